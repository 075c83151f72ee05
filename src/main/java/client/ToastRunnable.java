package client;

import android.widget.Toast;

import com.mellalor.syncpic.ServerCopyFragment;

public final class ToastRunnable implements Runnable {
    public final ServerCopyFragment fragment;
    public final String message;

    public ToastRunnable(ServerCopyFragment f, String msg) {
        fragment = f;
        message = msg;
    }

    @Override
    public final void run() {
        // Shows message as a long toast using the fragment's application context.
        Toast.makeText(fragment.getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
