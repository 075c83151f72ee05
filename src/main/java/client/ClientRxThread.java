/*
 * Connects to a server on port 8095, reads one JSON Node per line until the server closes the
 * stream or the thread is interrupted, and appends each Node with a new URL to the shared
 * MainActivity.nodes list. After closing the socket it warns by toast if the listed files may not
 * fit in internal storage. When a ClientFragment was given, it then dismisses that fragment's
 * config dialog and runs a scheduler loop. The loop keeps up to the "dropdownnumdownload"
 * preference count of DownloadFileThread workers running on idle nodes and refreshes the
 * fragment's UI about every 1.5 seconds until Helper reports all downloads finished.
 */
package client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mellalor.syncpic.ClientFragment;
import com.mellalor.syncpic.DownloadFileThread;
import com.mellalor.syncpic.Helper;
import com.mellalor.syncpic.MainActivity;
import com.mellalor.syncpic.Node;
import com.mellalor.syncpic.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import com.google.gson.Gson;

public final class ClientRxThread extends Thread {
    public String logTag = "_ClientRxThread";
    public Socket socket = null;
    public BufferedReader reader = null;
    public PrintWriter writer = null;
    public String serverAddress;
    public int port;
    public Activity activity;
    public ClientFragment fragment;

    @Override
    public final void run() {
        try {
            // When connecting fails, reader stays null, so the read loop below ends at once
            // through its catch and the rest of run still executes with whatever nodes the list
            // already holds.
            socket = new Socket(serverAddress, port);
            Log.d(logTag, "served connected " + serverAddress + ", port: " + port);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream(), true);
        } catch (SocketException e) {
            Helper.showToast(activity, activity.getString(R.string.unable_to_connect));
            Log.e(logTag, "ClientRxThread SocketException: ", e);
        } catch (Exception e) {
            Log.e(logTag, "ClientRxThread contructor: ", e);
        }

        try {
            do {
                // readLine blocks until a full line or end of stream arrives; null means the
                // server closed the connection, which is the normal end of the list.
                String msg = reader.readLine();
                if (msg == null) {
                    break;
                }
                // Blank lines are skipped; any other line must parse as a Node, and a parse error
                // ends the whole receive loop through the outer catch.
                if (msg != null && !msg.isEmpty()) {
                    Gson gson = new Gson();
                    Node n = gson.fromJson(msg, Node.class);
                    // Once the list exists, containsUrl returns true for a null or empty URL, so
                    // such nodes are dropped here along with case-insensitive duplicates.
                    if (!containsUrl(n.mUrl)) {
                        MainActivity.nodes.add(n);
                    }
                }

                // Thread.interrupted clears the flag while reading it, and it is seen only after
                // the current readLine returns.
                if (Thread.interrupted()) {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            Log.e("Client", "received file error: ", e);
        } finally {
            Log.d(logTag, "finally dwonlaod configurtion .");
            // Closing the socket also closes the reader's input stream.
            if (socket != null) {
                try {
                    writer.close();
                    socket.close();
                } catch (Exception e) {
                    Log.e(logTag, "finally error: ", e);
                }
            }
        }
        // The list is shared, so nodes left from earlier connections are counted too.
        if (MainActivity.nodes.size() > 0) {
            long spaceAvailable = Helper.getAvailableInternalMemorySize();

            long totalFilesSize = 0;
            long maxFileSize = 0;
            for (int i = 0; i < MainActivity.nodes.size(); ++i) {
                Node n = MainActivity.nodes.get(i);
                if (n == null) {
                    continue;
                }
                totalFilesSize = totalFilesSize + n.mFileSize;
                if (n.mFileSize > maxFileSize) {
                    maxFileSize = n.mFileSize;
                }
            }
            // keep room for the largest file on top of the total
            totalFilesSize += maxFileSize;
            // An exact match also counts as short, giving a shortage of zero.
            if (totalFilesSize >= spaceAvailable) {
                long spaceShortage = totalFilesSize - spaceAvailable;
                String needSpace = Helper.formatSize(spaceShortage);
                Helper.showToast(activity, String.format(activity.getResources().getString(R.string.lackofspace), needSpace));
            }
        }
        if (fragment != null) {
            fragment.serverAddress = serverAddress;

            try {
                if (fragment.configFragment != null) {
                    fragment.configFragment.dismiss();
                    fragment.configFragment = null;
                }
            } catch (Exception e) {
                Log.e(fragment.logTag, e.getMessage());
            }

            try {
                fragment.updateDownloadUi();
                Log.d(fragment.logTag, "server addr: " + serverAddress);

                long now = System.currentTimeMillis();
                // downloadMonitor is posted once before the loop; this thread then does its own
                // polling.
                ClientFragment.mainHandler.post(fragment.downloadMonitor);
                long last_updatetime = System.currentTimeMillis();
                // Each pass sleeps about 100 ms, so the 1500 ms refresh fires roughly every 15
                // passes; completion is checked only on those refreshes.
                do {
                    long now_time = System.currentTimeMillis();
                    if ((now_time - last_updatetime) > 1500) {
                        fragment.updateDownloadUi();

                        boolean finished = Helper.allDownloadsFinished();
                        if (finished) {
                            long endTime = System.currentTimeMillis();
                            // Integer division truncates: 150000 ms gives 2 minutes.
                            Log.d(fragment.logTag, "It took " + ((endTime - now) / 1000 / 60) + " miuntes in downloading all files.");
                            break;
                        }
                        last_updatetime = System.currentTimeMillis();
                    }

                    int downloadingFileCount = fragment.countDownloading();

                    Context context = fragment.getActivity();
                    String maxSimultaneousDowndloadCountStr = "0";
                    int maxSimultaneousDownloadCount = 0;
                    try {
                        // The preference is stored as a string with default "4"; any exception
                        // while reading or parsing leaves 0, which the next check raises to 1, so
                        // at least one download may always run.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        maxSimultaneousDowndloadCountStr = sp.getString("dropdownnumdownload", "4");
                        maxSimultaneousDownloadCount = Integer.parseInt(maxSimultaneousDowndloadCountStr);
                    } catch (Exception Ex) {
                    }

                    if (maxSimultaneousDownloadCount <= 0) {
                        maxSimultaneousDownloadCount = 1;
                    }

                    // start another download while below the configured limit
                    if (downloadingFileCount < maxSimultaneousDownloadCount) {
                        int idleIndex = fragment.findIdleNodeIndex();
                        // A negative index means no node is waiting; continue goes straight to the
                        // next pass and skips the 100 ms sleep.
                        if (idleIndex < 0) {
                            continue;
                        }
                        Node fileMd = MainActivity.nodes.get(idleIndex);
                        // The worker gets the list index, so nodes must keep their positions while
                        // downloads run; status and timestamp are set right after start, before
                        // the next pass looks for idle nodes again.
                        new DownloadFileThread(serverAddress, fragment.getActivity(), fileMd.mUrl, idleIndex).start();
                        MainActivity.nodes.get(idleIndex).mDownloadStatus = Node.DownloadStatus.DOWNLOADING;
                        MainActivity.nodes.get(idleIndex).timestampLastUpdated = System.currentTimeMillis();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception sErr) {
                        Log.e(fragment.logTag, "sleep err: ", sErr);
                    }
                } while (true);
            } catch (Exception Ex) {
                Log.e(fragment.logTag, "scanConfigFinished ERR: ", Ex);
            }
        }
    }

    /**
     * The port is fixed at 8095.
     */
    public ClientRxThread(String serverAddress, Activity context, ClientFragment frag) {
        this.serverAddress = serverAddress;
        port = 8095;
        activity = context;
        fragment = frag;
    }

    /**
     * Linear, case-insensitive scan that skips null entries; a null list counts as no match, while
     * a null or empty URL counts as a match. Example: "A.JPG" matches a node whose mUrl is
     * "a.jpg".
     */
    public final boolean containsUrl(String url) {
        if (MainActivity.nodes == null) {
            return false;
        }
        if (url == null || url.isEmpty()) {
            return true;
        }
        for (int i = 0; i < MainActivity.nodes.size(); ++i) {
            Node n = MainActivity.nodes.get(i);
            if (n == null) {
                continue;
            }
            if (url.equalsIgnoreCase(n.mUrl)) {
                return true;
            }
        }
        return false;
    }
}
