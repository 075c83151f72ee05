/*
 * Starts one DownloadManager download for a server path and, when it finishes, copies the file
 * into the app's external documents folder. run checks that path stays inside the app files
 * directory, registers a DownloadCompleteReceiver under position, enqueues the HTTP request and
 * records the returned id on the matching node in MainActivity.nodes. On a completion broadcast,
 * the receiver finds the node by that id and queries DownloadManager for the result. If the
 * download succeeded, it copies the file under a unique name, marks the node DOWNLOADED and points
 * its mUri at the copy.
 */
package com.mellalor.syncpic;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DownloadFileThread extends Thread
{
    /**
     * Host only; run adds the http scheme and port 8080.
     */
    public String address;
    public Activity activity;
    /**
     * Relative path used both as the URL path and as the subpath under getFilesDir given to
     * DownloadManager. It must equal a node's mUrl, ignoring case, for the download id to be
     * recorded.
     */
    public String path;
    /**
     * Key under which the receiver is registered with MainActivity. The receiver compares it with
     * the index of the matching node to decide when to remove itself.
     */
    public int position;
    public String logTag = "_ClientDownloadFileThread";
    /**
     * run stores the full DownloadManager destination here, and the receiver later replaces it
     * with the bare unique name of the copy.
     */
    public String fileName;
    public DownloadCompleteReceiver receiver = null;

    public DownloadFileThread(String address, Activity activity, String path, int position)
    {
        super();
        this.address = address;
        this.activity = activity;
        this.path = path;
        this.position = position;
    }

    /**
     * Resolves both paths with getCanonicalPath, which drops . and .. segments and follows
     * symlinks, then checks the prefix with a trailing separator. Example: with base /data/files,
     * the file /data/files/../x canonicalizes to /data/x, which does not start with /data/files/,
     * so the result is false. The separator also keeps /data/files2/a from matching.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Inner class, so it reads and writes the enclosing thread's position, activity, logTag and
     * fileName.
     */
    public final class DownloadCompleteReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // incase something unexpected
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                return;

            // -1 is returned when the id extra is absent.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(logTag, "action = " + action + ", download id = " + downloadId);

            // locate the downloadId and retrieve new status/uri
            for (int i = 0; i < MainActivity.nodes.size(); ++i)
            {
                Node node = MainActivity.nodes.get(i);
                // A receiver gets every download-complete broadcast, so each scans all nodes and
                // acts only on the one whose id matches. It unregisters itself only when that
                // node's index equals its own position.
                if (node != null && node.mDownloadId == downloadId)
                {
                    // remove the listener once its own download has completed.
                    if (i == position)
                        MainActivity.removeCompleteListener(context, position);

                    // it was downloaded already
                    if (node.mDownloadStatus == Node.DownloadStatus.DOWNLOADED)
                        return;

                    // use downloadId to get download uri from DownloadManager
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // The DOWNLOADED check above returns from onReceive for a repeated broadcast,
                    // before any query runs.
                    Cursor cursor = null;

                    try
                    {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        cursor = downloadManager.query(query);
                        // Only a missing row resets the node to IDLE in the else below. A row
                        // whose status is not successful leaves the node unchanged.
                        if (cursor != null && cursor.moveToFirst())
                        {
                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
                            {
                                String contentUriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                String filesize = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // new Integer throws NumberFormatException on a null or
                                // non-numeric size, which the outer catch logs. A size of 0
                                // continues to the next node without removing the entry.
                                if (contentUriString != null && !contentUriString.isEmpty() && new Integer(filesize) != 0)
                                {
                                    Uri downloadFileUri = Uri.parse(contentUriString);

                                    Node n = null;
                                    InputStream inputStream = null;

                                    try
                                    {
                                        n = MainActivity.nodes.get(i);
                                        // The local URI is opened through the content resolver, so
                                        // both file: and content: URIs can be read.
                                        inputStream = context.getContentResolver().openInputStream(downloadFileUri);

                                        try
                                        {
                                            byte[] buffer = new byte[32768];
                                            int count = 0;

                                            // copy the file to an app doc folder
                                            fileName = Helper.getUniqueFileName(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString(), n.mUrl);
                                            Log.d(logTag, "downloadOneFile::  oldurl: " + n.mUrl + ", new save filename: " + fileName);

                                            // fileName was made unique within this same folder
                                            // from the node's mUrl. isInsideFolder then rejects a
                                            // name that would resolve outside the folder, before
                                            // any file is created.
                                            File externalFilesDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                                            if (!externalFilesDir.exists())
                                                externalFilesDir.mkdirs();
                                            File myFile = new File(externalFilesDir, fileName);
                                            if (!isInsideFolder(externalFilesDir, myFile))
                                                throw new IOException("Invalid file name: " + fileName);
                                            // If the file is missing and createNewFile returns
                                            // false, the exception reaches the inner catch and the
                                            // node stays unmarked.
                                            if (!myFile.exists())
                                            {
                                                if (!myFile.createNewFile())
                                                    throw new Exception("Cant able to create file");
                                            }
                                            Log.d(logTag, "want to save file to: " + myFile.getAbsolutePath());
                                            // FileOutputStream truncates an existing file, and
                                            // try-with-resources closes it even if the read loop
                                            // throws.
                                            try (OutputStream output = new FileOutputStream(myFile))
                                            {
                                                OutputStream outputStream = new BufferedOutputStream(output);
                                                DataOutputStream dos = new DataOutputStream(outputStream);

                                                while ((count = inputStream.read(buffer)) != -1)
                                                    dos.write(buffer, 0, count);
                                                dos.flush();
                                                output.flush();
                                                dos.close();
                                            }

                                            // remember the tmp/cached location
                                            MainActivity.nodes.get(i).mTmpLocation = externalFilesDir.getAbsolutePath() + File.separator + fileName;
                                            // The status is set only after the copy completes, so
                                            // a failed copy leaves the node not DOWNLOADED, and
                                            // ClientCopyFragment skips it.
                                            MainActivity.nodes.get(i).mDownloadStatus = Node.DownloadStatus.DOWNLOADED;
                                            MainActivity.nodes.get(i).mUri = Uri.fromFile(myFile);

                                            // ask the media scanner to pick up pictures
                                            if (n.mFileType == Node.FileType.PICTURE)
                                            {
                                                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(myFile));
                                                context.sendBroadcast(scanIntent);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(logTag, "Err: ", e);
                                        }
                                        finally
                                        {
                                            // A failure while closing the input stream goes to the
                                            // outer catch.
                                            if (inputStream != null)
                                                inputStream.close();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(logTag, "DOWNLOAD ERR: ", e);
                                    }

                                    // clean, remove downloadId from downloadManager
                                    // The entry is removed even when the copy failed. Removing it
                                    // also deletes DownloadManager's own copy of the file.
                                    downloadManager.remove(downloadId);
                                }
                                else
                                    continue;
                            }
                        }
                        else
                        {
                            // mark to idle
                            MainActivity.nodes.get(i).mDownloadStatus = Node.DownloadStatus.IDLE;
                        }
                    }
                    catch (Exception e)
                    {
                        // Failures in the query or size parse end handling of this node only. The
                        // finally still closes the cursor, and the loop continues.
                        Log.e(logTag, "downloadOneFile ERR: ", e);
                    }
                    finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                } // end-if node

            } // end-for
        }
    }

    /**
     * Everything is in one try, so a path outside the files directory throws before any receiver
     * is registered or download enqueued.
     */
    @Override
    public final void run()
    {
        try
        {
            File filesDir = activity.getApplicationContext().getFilesDir();
            // Rejects a path such as ../x that resolves outside getFilesDir, before it is used in
            // the URL and the destination.
            if (!isInsideFolder(filesDir, new File(filesDir + File.separator + path)))
                throw new IOException("Invalid path: " + path);

            // The receiver is registered before the download is enqueued.
            receiver = new DownloadCompleteReceiver();
            activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            Log.d(logTag, "addr: " + address);
            // Registered under position so the receiver can remove it by the same key once its
            // own download completes.
            MainActivity.addCompleteListener(position, receiver);

            String url = "http://" + address + ":8080/" + path;
            StringBuffer buffer = new StringBuffer(url);
            buffer.append("?useqrcode=1");
            Log.d(logTag, "request url: " + buffer);

            // DownloadManager writes into the app's internal files directory under path. The
            // receiver later copies the result to the external documents folder.
            fileName = activity.getApplicationContext().getFilesDir() + File.separator + path;
            Log.d(logTag, "downloadmanager location:" + fileName);

            // remember id (id returned by DownloadManager) in the locally cached fileList
            long downloadId = Helper.enqueueDownload(activity, buffer.toString(), fileName);

            // no files to download.
            if (MainActivity.nodes == null)
                return;

            // search the associated path from local nodes and record its download id
            for (int i = 0; i < MainActivity.nodes.size(); ++i)
            {
                // Only the first node whose mUrl equals path, ignoring case, receives the id. If
                // none matches, the receiver will find no node for this download.
                try
                {
                    Node node = MainActivity.nodes.get(i);
                    if (node != null && path.equalsIgnoreCase(node.mUrl))
                    {
                        MainActivity.nodes.get(i).mDownloadId = downloadId;
                        break;
                    }
                }
                catch (Exception ex)
                {
                    Log.e(logTag, "error: ", ex);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(logTag, "ClientDownloadFileThread err: ", e);
        }
    }
}
