/*
 * Copies every downloaded node's file into the directory granted by the static treeUri, on a
 * background thread, while a non-cancelable dialog shows a progress layout. The static fields must
 * be assigned before the view is created, because the thread reads them without any locking. The
 * nodes list is read and updated in place, and each copied node gets its mUri pointed at the new
 * document. After the loop the optional listener runs on the UI thread, then the fragment
 * dismisses itself, and onDismiss closes the separate progressDialog.
 */
package com.mellalor.syncpic;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.documentfile.provider.DocumentFile;
import progress.ProgressPopup;
import client.FileChangeListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ClientCopyFragment extends DialogFragment
{
    public String logTag = "_ClientCopyFragment";
    /**
     * These fields are static, so every instance shares them. They are read from the copy thread
     * started in onViewCreated.
     */
    public static Uri treeUri;
    public static Context appContext;
    public static Vector<Node> nodes;
    public static ProgressPopup progressDialog;
    public static FileChangeListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_circularrogressindicator, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Blocks back-press and outside-touch dismissal, so the dialog stays until the copy thread
        // calls dismiss itself.
        setCancelable(false);
        // The copy runs off the main thread because it does blocking content-resolver I/O for
        // every node.
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                // convert the uri to documentfile
                FragmentActivity activity = getActivity();
                // Turns the tree URI into the document URI of the tree's root, so fromTreeUri
                // yields a DocumentFile for the picked directory itself.
                Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                DocumentFile targetDirectory = DocumentFile.fromTreeUri(activity, treeDocument);

                // no files to process.
                if (nodes == null)
                {
                    // This early exit dismisses without calling listener, unlike the normal end of
                    // run.
                    dismiss();
                    return;
                }

                // save as same name instead of default name (title)
                // iterate each file and copy to sd card.
                for (int i = 0; i < nodes.size(); ++i)
                {
                    // Each node is handled in its own try, so one failure is logged and the loop
                    // moves on to the next node.
                    try
                    {
                        // skip files that were not downloaded
                        if (nodes.get(i).mDownloadStatus != Node.DownloadStatus.DOWNLOADED)
                            continue;

                        // create a new document for sd card
                        // maybe finding an existing file instead???
                        String displayName = nodes.get(i).mUrl;
                        String mimeType = nodes.get(i).mimeType;
                        Uri newDocument = null;

                        // a failed creation leaves the target empty
                        try
                        {
                            // A new document is created with the node's mUrl as display name. No
                            // existing file of the same name is looked up.
                            newDocument = targetDirectory.createFile(mimeType, displayName).getUri();
                        }
                        catch (Exception ee)
                        {
                            Log.e(logTag, "createFile: ", ee);
                        }
                        DocumentFile target = null;
                        if (newDocument != null)
                            target = DocumentFile.fromSingleUri(activity, newDocument);

                        Uri source = nodes.get(i).mUri;

                        // try-with-resources closes both streams. The source is the node's current
                        // mUri, which DownloadCompleteReceiver sets to a file URI in the app's
                        // external documents folder.
                        try (InputStream inputStream = getActivity().getContentResolver().openInputStream(source);
                             OutputStream outputStream = getActivity().getContentResolver().openOutputStream(target.getUri()))
                        {
                            BufferedOutputStream baos = new BufferedOutputStream(outputStream);
                            DataOutputStream dos = new DataOutputStream(baos);
                            // Copies in 32 KB chunks. read returns -1 only at end of stream and
                            // may fill less than the buffer, so only count bytes are written.
                            byte[] buffer = new byte[32768];
                            int count = 0;

                            while ((count = inputStream.read(buffer)) != -1)
                                dos.write(buffer, 0, count);

                            // Flushing dos pushes the BufferedOutputStream contents down to
                            // outputStream.
                            dos.flush();
                            outputStream.flush();

                            dos.close();
                        }

                        // delete the temp file (to save space)
                        nodes.get(i).mTmpLocation = "";
                        // source.getPath() is used as a plain file path. For the file: URIs set by
                        // the download step, this is the cached copy in the app's documents
                        // folder.
                        File file = new File(source.getPath());

                        try
                        {
                            // Only an existing file is deleted and, for pictures, rescanned. Any
                            // exception here is logged, and the node is still re-pointed below.
                            if (file.exists())
                            {
                                file.delete();

                                // rescan pictures
                                if (nodes.get(i).mFileType == Node.FileType.PICTURE)
                                    MediaScannerConnection.scanFile(getActivity(), new String[] { file.toString() }, null, null);
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e(logTag, "delete: ", ex);
                        }

                        // point the node at the copied document
                        nodes.get(i).mUri = target.getUri();
                    }
                    catch (IOException io)
                    {
                        try
                        {
                            // Helper.showToast posts to the UI thread; a failure is guarded and
                            // the IOException is still logged below.
                            String errMsg = appContext.getString(R.string.not_enough_free_space);
                            Helper.showToast(activity, errMsg);
                        }
                        catch (Exception ex)
                        {
                        }

                        // report the err
                        Log.e(logTag, "Err1: ", io);
                    }
                    catch (Exception e)
                    {
                        // Any other exception is logged, and the node keeps its previous mUri.
                        Log.e(logTag, "Err2: ", e);
                    }
                } // end-for (int i = 0; i < nodes.size(); ++i)

                // Runs once after the loop, whether or not any copy succeeded. The screen is told
                // here, since a dismissal racing the fragment's own start may skip onDismiss.
                if (listener != null)
                    activity.runOnUiThread(listener::onFilesChanged);
                dismiss();
            }
        }).start();
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        try
        {
            // progressDialog is a popup separate from this fragment's own dialog. Any exception
            // from closing it is swallowed.
            if (progressDialog != null)
                progressDialog.close();
        }
        catch (Exception e)
        {

        }
    }

}
