/*
 * A Runnable run on the UploadActivity UI thread that replaces the contents of MainActivity.nodes
 * with a given list and redraws the upload screen. An empty list shows only the instructions.
 * Otherwise the screen shows the file count and total size, the directory-picker button, and a
 * list whose item clicks open or delete entries. A delete removes the node and posts a new
 * UploadUiRunnable with a copy of the list, so every redraw goes through this same method.
 */
package com.mellalor.syncpic;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

public final class UploadUiRunnable implements Runnable {

    public final UploadActivity activity;
    /**
     * Raw Vector that fills MainActivity.nodes and also backs the adapter, so list positions match
     * node indices.
     */
    public final Vector nodes;

    public UploadUiRunnable(UploadActivity activity, Vector nodes) {
        this.activity = activity;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        try {
            // The shared vector is cleared and refilled in place, so other holders of it see the
            // change. The caller must pass a different Vector: if nodes were MainActivity.nodes
            // itself, the clear would empty it before the addAll.
            MainActivity.nodes.removeAllElements();
            MainActivity.nodes.addAll(nodes);
            TextView uploadInstructions = activity.findViewById(R.id.tv_upload_instructions);
            TextView how_many_uploaded_file = activity.findViewById(R.id.how_many_files_uploaded);
            TextView label_save_to_permant_location = activity.findViewById(R.id.label_save_to_permant_location);
            Button bt_pick_directory = activity.findViewById(R.id.button_upload_pick_directory);
            ListView listviewfilesuploaded = activity.findViewById(R.id.listviewfilesuploaded);
            // Looks up the same id as label_save_to_permant_location, so both names refer to one
            // view.
            TextView description = activity.findViewById(R.id.label_save_to_permant_location);
            // No files: only the instructions stay visible and the count, picker and list are
            // hidden.
            if ( MainActivity.nodes.size() == 0 ) {
                uploadInstructions.setVisibility(View.VISIBLE);
                how_many_uploaded_file.setVisibility(View.GONE);
                label_save_to_permant_location.setVisibility(View.GONE);
                bt_pick_directory.setVisibility(View.GONE);
                listviewfilesuploaded.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
            } else {
                uploadInstructions.setVisibility(View.GONE);

                // Total of mFileSize over all nodes, skipping null entries; for example nodes of
                // 1,500,000 and 500,000 bytes give 2,000,000 before formatting.
                long size = 0;
                for ( int i = 0; i < MainActivity.nodes.size(); i ++ ) {
                    Node n = MainActivity.nodes.get(i);
                    if ( n != null ) {
                        size += n.mFileSize;
                    }
                }
                String totalSizeOfAllFiles = Helper.formatSize(size);
                how_many_uploaded_file.setText(String.format(activity.getString(R.string.how_many_files_uploaded_str), MainActivity.nodes.size(), totalSizeOfAllFiles));
                how_many_uploaded_file.setVisibility(View.VISIBLE);
                label_save_to_permant_location.setVisibility(View.VISIBLE);
                bt_pick_directory.setVisibility(View.VISIBLE);
                listviewfilesuploaded.setVisibility(View.VISIBLE);
                description.setVisibility(View.VISIBLE);

                // Each run sets a new click listener, replacing the one from the last redraw.
                bt_pick_directory.setEnabled(true);
                bt_pick_directory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Opens the system directory-tree picker; the chosen tree is handled by
                        // pickDirectoryLauncher's callback in UploadActivity.
                        activity.pickDirectoryLauncher.launch(intent);
                    }
                });

                FileListAdapter filelisteAdapter = new FileListAdapter(activity, nodes);
                filelisteAdapter.viewMode = 1;
                listviewfilesuploaded.setAdapter(filelisteAdapter);
                listviewfilesuploaded.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Acts on the id of the view passed in; only the thumbnail and delete
                            // ids do anything, and other ids fall through.
                            switch (view.getId()) {
                                //----------------------------------------------- open
                                case R.id.img_thumbnail:
                                    // A local copy is opened by path when there is one; otherwise
                                    // the content URI is opened with its MIME type.
                                    if (MainActivity.nodes.get(position).mTmpLocation != null && !MainActivity.nodes.get(position).mTmpLocation.isEmpty()) {
                                        Helper.openFile(activity, MainActivity.nodes.get(position).mTmpLocation);
                                    } else {
                                        Helper.openUriWithType(activity, MainActivity.nodes.get(position).mUri, MainActivity.nodes.get(position).mimeType);
                                    }
                                    break;
                                //----------------------------------------------- delete
                                case R.id.img_delete:
                                    // The name is read before the node is removed so the toast can
                                    // still show it.
                                    String file_name = MainActivity.nodes.get(position).mUrl;
                                    // An entry with only a content URI has no file to delete.
                                    File file = MainActivity.nodes.get(position).mTmpLocation == null ? null : new File(MainActivity.nodes.get(position).mTmpLocation);
                                    try {
                                        if (file != null && file.exists()) {
                                            file.delete();
                                            // After a picture is deleted, a media scan of its path
                                            // updates the media store.
                                            if (MainActivity.nodes.get(position).mFileType == Node.FileType.PICTURE) {
                                                MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, null);
                                            }
                                        }
                                    }
                                    catch(Exception e) {
                                        Log.e(activity.logTag, "", e);
                                    }
                                    // The node is removed even when there was no local file or the
                                    // file delete failed.
                                    MainActivity.nodes.remove(position);
                                    String message = activity.getString(R.string.deleted);
                                    Toast.makeText(activity, file_name + " " + message, Toast.LENGTH_LONG).show();
                                    // The copy is needed because run() clears MainActivity.nodes
                                    // before adding the given list back.
                                    Vector<Node> newList = new Vector<>();
                                    newList.addAll(MainActivity.nodes);
                                    try {
                                        // This already runs on the UI thread, so runOnUiThread
                                        // runs the redraw at once.
                                        activity.runOnUiThread(new UploadUiRunnable(activity, newList));
                                    } catch (Exception e) {
                                        Log.e(activity.logTag, "updateUI: ", e);
                                    }
                                    break;
                            }
                        } catch (Exception err) {
                            Log.e(activity.logTag, "", err);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(activity.logTag, "runOnUiThread: ", e);
        }
    }
}
