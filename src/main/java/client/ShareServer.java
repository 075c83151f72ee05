/*
 * Runs a blocking accept loop on its own thread. Each client receives Helper.getConfig() plus a
 * newline as UTF-8, and try-with-resources then closes its socket. shutdown, called from another
 * thread, closes the server socket, so the pending accept throws; the inner catch logs it, the
 * loop test then sees the socket closed, and run returns. If the port cannot be bound, run ends at
 * once with a log entry.
 */
package client;

import android.app.Activity;
import android.util.Log;

import com.mellalor.syncpic.Helper;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the shared file list on port 8095 while sharing: each connection gets the nodes as
 * Helper.getConfig writes them, one Node a line, and is then closed.
 */
public final class ShareServer extends Thread {
    public String logTag = "_ShareServer";
    public Activity activity;
    public FileChangeListener listener;
    public ServerSocket serverSocket;

    @Override
    public final void run() {
        try {
            serverSocket = new ServerSocket(8095);
            while (!serverSocket.isClosed()) {
                // A failure with one client is only logged, and the loop goes on to the next
                // connection.
                try (Socket socket = serverSocket.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write((Helper.getConfig() + "\n").getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    Log.e(logTag, "serve: ", e);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "listen: ", e);
        }
    }

    public final void shutdown() {
        try {
            // May be called before run has created the socket; the null check then makes it do
            // nothing.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            Log.e(logTag, "shutdown: ", e);
        }
    }
}
