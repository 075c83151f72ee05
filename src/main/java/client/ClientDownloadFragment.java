/*
 * Shows a non-cancelable progress dialog and, once its view exists, starts a ClientRxThread from a
 * short-lived background thread using the static serverAddress and clientFragment values at that
 * moment. The static clientThread is shared by every instance: while one is set, a new dialog
 * starts nothing, and dismissing the dialog interrupts that thread and clears the field so the
 * next dialog can start a fresh one.
 */
package client;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.mellalor.syncpic.ClientFragment;
import com.mellalor.syncpic.R;

public final class ClientDownloadFragment extends DialogFragment {

    public String logTag = "_ClientDownloadProfileFragment";
    public static String serverAddress;
    public static ClientRxThread clientThread;
    public static ClientFragment clientFragment;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_circularrogressindicator, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // With cancel disabled, back presses and outside taps do not close the dialog, so it ends
        // only through dismiss, which is where the client thread is stopped.
        setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (clientThread != null) {
                        return;
                    }
                    clientThread = new ClientRxThread(serverAddress, getActivity(), clientFragment);
                    clientThread.start();
                } catch (Exception e) {
                    Log.e(logTag, " start client thread error: ", e);
                }
            }
        }).start();
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        try {
            if (clientThread != null) {
                // Interrupting only sets the thread's flag; ClientRxThread checks it after each
                // received line, so a blocked socket read is not cut short by this call.
                clientThread.interrupt();
                clientThread = null;
            }
        } catch (Exception ex) {
            Log.e(logTag, "onDismiss error: ", ex);
        }
    }
}
