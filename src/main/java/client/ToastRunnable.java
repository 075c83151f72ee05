package client;

import android.content.Context;
import android.widget.Toast;

import com.mellalor.syncpic.ServerCopyFragment;

public final class ToastRunnable implements Runnable {
    public final ServerCopyFragment fragment;
    public final String message;
    // Taken while the fragment is attached: it may be dismissed before this runs.
    public final Context context;

    public ToastRunnable(ServerCopyFragment f, String msg) {
        fragment = f;
        context = f.getActivity().getApplicationContext();
        message = msg;
    }

    @Override
    public final void run() {
        // Shows message as a long toast using the fragment's application context.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
