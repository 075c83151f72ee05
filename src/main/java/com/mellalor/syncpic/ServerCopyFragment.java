/*
 * Copies a batch of content URIs into a local save directory behind a progress dialog, then tells
 * a listener that the file list changed. The caller fills the static pendingUris, fileType and
 * saveDir before showing the dialog. onViewCreated starts a worker thread that drops URIs already
 * held by a node in MainActivity.nodes and sums the sizes of the rest. It then checks free space
 * on whichever storage holds the temp directory and copies each file through copyOneFile, which
 * appends a Node. Every path of the worker ends in dismiss(), and onDismiss calls
 * serverFragment.onFilesChanged so the listener can refresh.
 */
package com.mellalor.syncpic;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import client.FileChangeListener;
import client.ToastRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Vector;

import storage.StorageLocation;

public class ServerCopyFragment extends DialogFragment {
    /**
     * Read only by onViewCreated; when it is null no worker starts and the dialog never dismisses
     * itself.
     */
    static public Vector<Uri> pendingUris;
    static public Node.FileType fileType;
    static public String saveDir;

    /**
     * Called from onDismiss after every batch, including one that stopped because space ran short
     * and copied nothing.
     */
    public static FileChangeListener serverFragment = null;
    public String logTag = "_ServerCopyFragment";

    public ServerCopyFragment() {
        super();
    }

    /**
     * Reads the provider's DISPLAY_NAME for the URI, removes every space, and lets
     * Helper.getUniqueFileName pick a name inside saveDir; for example "My Photo.jpg" is passed on
     * as "MyPhoto.jpg". When the query throws, for instance on a null cursor, the caught exception
     * sets the name to an empty string and it still goes through getUniqueFileName.
     */
    public final String extractFileName(Uri uri) {
        try {
            String oldfimeanem = "";
            String filename = "";
            int nameIndex = -1;
            // A null projection asks for all columns, and try-with-resources closes the cursor
            // even when reading fails.
            try (Cursor returnCursor =
                    getActivity().getContentResolver().query(uri, null, null, null, null)) {

                // Move to the first row and read the display name.
                returnCursor.moveToFirst();
                nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                oldfimeanem = returnCursor.getString(nameIndex);
            } catch(Exception e ) {
                oldfimeanem = "";
            }
            // Cursor.getString returns null for a null column value; that case skips renaming and
            // the method returns the empty string.
            if ( oldfimeanem != null ) {
                filename = Helper.getUniqueFileName(saveDir, oldfimeanem.replaceAll(" ", ""));
                Log.d(logTag, "extractFileName::  oldfimeanem: " + oldfimeanem+ ", new filename: " + filename);
                return filename;
            }
        } catch( Exception e) {
            Log.e(logTag, "", e);
        }

        return "";
    }

    /**
     * Streams the URI's content into saveDir in 32 KiB chunks, then appends a Node holding the
     * local absolute path, the provider's MIME type and the source URI. That URI is what
     * onViewCreated later compares against to skip files already copied. Any exception is logged
     * and no node is added.
     */
    static public void copyOneFile(ServerCopyFragment fragment, Uri uri, Node.FileType fileType) {
        try {
            InputStream in = fragment.getActivity().getContentResolver().openInputStream(uri);
            byte[] buf = new byte[32*1024];
            int len = -1;
            long size = 0;
            String filename = fragment.extractFileName(uri);
            File f = new File(saveDir, filename);
            Timestamp start = new Timestamp(System.currentTimeMillis());
            // The Java 9 resource form "in;" closes the input stream as well as the output file.
            try (in; FileOutputStream out = new FileOutputStream(f)) {
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0 ,len);
                }
            }
            Timestamp end = new Timestamp(System.currentTimeMillis());
            // The size stored in the node comes from the provider's descriptor, not from a count
            // of the bytes written.
            AssetFileDescriptor fileDescriptor = fragment.getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");
            size = fileDescriptor.getLength();
            fileDescriptor.close();
            Log.d(fragment.logTag, "It tooks " + (end.getTime()-start.getTime()) + " milli seconds to copy the file. size = " + size);
            Node node = new Node(f.getAbsolutePath(), fileType, size, filename);
            node.mimeType = fragment.getActivity().getContentResolver().getType(uri);
            node.mUri = uri;
            // This append runs on the worker thread, not the UI thread.
            MainActivity.nodes.add(node);
        } catch(Exception e) {
            Log.e(fragment.logTag, "processOneFile ERR: ", e);
        }
    }

    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_circularrogressindicator, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if ( pendingUris == null ) {
            return;
        }

        // The dialog can't be closed by back or outside taps, so it closes only through the
        // worker's dismiss() calls.
        setCancelable(false);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A URI is queued only when it is non-null and no node has an equal mUri; a null
                // URI leaves hasIt true and is dropped. Repeats inside pendingUris itself are both
                // queued, because only nodes are checked.
                Vector<Uri> notIncludedYetUri = new Vector<Uri>();
                for ( int i = 0; i < pendingUris.size(); i ++ ) {
                    Uri u = pendingUris.get(i);
                    boolean hasIt = true;
                    if ( u != null ) {
                        hasIt = false;
                        if ( MainActivity.nodes != null ) {
                            for (int j = 0; j < MainActivity.nodes.size(); j++) {
                                try {
                                    if (u.equals(MainActivity.nodes.get(j).mUri)) {
                                        hasIt = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    if ( !hasIt ) {
                        notIncludedYetUri.add(u);
                    }
                }

                boolean enough_space = true;
                long internal_free_space = Helper.getAvailableInternalMemorySize();
                long external_free_space = Helper.getAvailableExternalMemorySize();
                long total_size_of_files_inbytes = 0;

                if ( !notIncludedYetUri.isEmpty() ) {
                    try {
                        for (int i = 0; i < notIncludedYetUri.size(); i++) {
                            try {
                                // Pauses 10 ms after every tenth descriptor, that is at i = 9, 19,
                                // 29 and so on.
                                if (i % 10 == 9) {
                                    Thread.sleep(10);
                                }
                                AssetFileDescriptor fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(notIncludedYetUri.get(i), "r");
                                // A URI whose descriptor fails to open adds nothing to the total,
                                // and the inner catch lets the loop go on.
                                total_size_of_files_inbytes += fileDescriptor.getLength();
                                fileDescriptor.close();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "ERR2: ", e);
                    }

                    boolean save_tmp_dir_is_internal_memory = StorageLocation.is_tmp_dir_internal(getActivity());
                    // && binds tighter than ||, so only the free space of the storage holding the
                    // temp directory is compared. Example: 500 MB needed on internal storage with
                    // 300 MB free gives a 200 MB shortfall.
                    if ( save_tmp_dir_is_internal_memory && total_size_of_files_inbytes > internal_free_space || !save_tmp_dir_is_internal_memory && total_size_of_files_inbytes > external_free_space ) {
                        enough_space = false;
                        // The shortfall is total bytes minus free bytes on the chosen storage.
                        long lack_space_in_kbytes = total_size_of_files_inbytes - (save_tmp_dir_is_internal_memory ? internal_free_space : external_free_space);
                        String lack_space_in_readable_size = Helper.formatSize(lack_space_in_kbytes);
                        String notification = String.format(getResources().getString(R.string.lackofspace),lack_space_in_readable_size);
                        try {
                            getActivity().runOnUiThread(new ToastRunnable(ServerCopyFragment.this, notification));
                        } catch (Exception e) {
                            Log.e(logTag, "displayToolstip error: ", e);
                        }
                    }
                }

                // When space is short, nothing is copied and the dialog closes, which still fires
                // the listener.
                if ( !enough_space ) {
                    dismiss();
                    return;
                }

                // Files are copied in queue order with a 10 ms pause before each one, and one
                // failure does not stop the others.
                for (int i = 0; i < notIncludedYetUri.size(); i++) {
                    try {
                        Thread.sleep(10);
                    } catch ( Exception e) {
                    }
                    try {
                        copyOneFile(ServerCopyFragment.this, notIncludedYetUri.get(i), fileType);
                    } catch (Exception er) {
                        Log.e(logTag, "Runnableerr: ", er);
                    }
                }

                dismiss();
            }
        });
        thread.start();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The superclass handles the dialog first, then the listener is notified; an exception
        // from the listener is only logged.
        super.onDismiss(dialog);
        try {
            if (serverFragment != null) {
                serverFragment.onFilesChanged();
            }
        } catch(Exception e) {
            Log.e(logTag, "onDismiss", e);
        }
    }
}
