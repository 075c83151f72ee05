/*
 * Receiving side of a transfer: it registers itself in MainActivity's shared listener lists when
 * its view is created and removes itself when the view is destroyed. While the view exists it
 * shows the Wi-Fi name and opens the QR scanner once camera permission is held. When a server
 * address arrives through accept, it shows a ClientDownloadFragment, but only if none is open yet
 * and no node is downloading. downloadMonitor polls DownloadManager once a second for every node
 * in MainActivity.nodes, resetting stalled or failed nodes to IDLE with an errorTtl that
 * findIdleNodeIndex later counts down. When every download has finished, the picked directory is
 * handed to ClientCopyFragment through static fields, and onFileSaved then locks the save button.
 */
package com.mellalor.syncpic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import client.ClientDownloadFragment;
import client.ClientListener;
import client.StringCallback;
import client.WifiNameListener;
import com.google.mlkit.vision.demo.java.LivePreviewActivity;
import databinding.FragmentSecondBinding;
import storage.StorageLocation;

public class ClientFragment extends Fragment implements WifiNameListener, StringCallback, ClientListener {

    /**
     * Static, so every instance shares it, and downloadMonitor reposts itself through it; the
     * no-argument constructor binds it to the looper of the thread that first loads this class.
     */
    public static Handler mainHandler = new Handler();
    public FragmentSecondBinding binding;
    public String logTag = "_ClientFragment";
    public FileListAdapter downloadAdapter = null;
    /**
     * Holds the ClientDownloadFragment shown by accept; while it is non-null, accept's delayed
     * task returns without opening another, and onDestroyView dismisses it.
     */
    public ClientDownloadFragment configFragment = null;
    /**
     * Consulted only when a download fails, to decide whether to show the connection-problem
     * toast; a null value skips that check.
     */
    public String serverAddress = null;
    /**
     * Registered while the field is initialised, because registerForActivityResult must be called
     * before the fragment reaches STARTED; it receives the tree URI chosen through the
     * pick-directory button.
     */
    public ActivityResultLauncher<Intent> directoryPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public final void onActivityResult(ActivityResult result) {
                    Intent resultData = result.getData();
                    // A cancelled picker returns no data, so nothing is copied and no fragment is
                    // added.
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        try {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            ClientFragment ref = ClientFragment.this;
                            // ClientCopyFragment takes its input through static fields, so all
                            // four are set before the instance is created and added; it reports
                            // back to this fragment as its listener.
                            ClientCopyFragment.listener = ref;
                            ClientCopyFragment.treeUri = uri;
                            ClientCopyFragment.appContext = ref.getActivity();
                            ClientCopyFragment.nodes = MainActivity.nodes;
                            ClientCopyFragment copier = new ClientCopyFragment();
                            FragmentTransaction fr = fm.beginTransaction();
                            // Added without a container, so the copier runs as a tagged fragment
                            // that has no view slot in this layout.
                            fr.add(copier, "show_progress");
                            fr.commit();
                        } catch (Exception e) {
                            Log.e(logTag, "show copyFragment: ", e);
                        }
                    }
                }
            });
    /**
     * Runs one pass over all nodes per call and reposts itself every 1000 ms until every non-null
     * node is DOWNLOADED; with an empty node list the first pass finds nothing pending and the
     * polling stops.
     */
    public Runnable downloadMonitor = new Runnable() {
        @Override
        @SuppressLint("Range")
        public final void run() {
            boolean alldownloaded = true;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                // The filter lists all five statuses, so a download record is never excluded by
                // status; the same query object is narrowed to one download ID per node further
                // down.
                query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED
                        | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                DownloadManager dm = MainActivity.downloadManager;
                for (int i = 0; i < MainActivity.nodes.size(); i++) {
                    try {
                        Node node = MainActivity.nodes.get(i);
                        // Null entries are skipped, so they never keep the polling alive.
                        if (node == null) continue;
                        if (node.mDownloadStatus != Node.DownloadStatus.DOWNLOADED) {
                            alldownloaded = false;
                        }
                        long dId = node.mDownloadId;
                        if (node.mDownloadStatus == Node.DownloadStatus.DOWNLOADING) {
                            long curr = System.currentTimeMillis();
                            long noupdate = curr - node.timestampLastUpdated;
                            // Stall check: timestampLastUpdated is refreshed only when the RUNNING
                            // branch sees the byte count change, so with a last change at 10 000
                            // ms and now at 26 000 ms, noupdate is 16 000, which exceeds 15 000,
                            // and the download is cancelled.
                            if (noupdate > 15 * 1000) {
                                long fSpace;
                                if (StorageLocation.is_tmp_dir_internal(getActivity())) {
                                    fSpace = Helper.getAvailableInternalMemorySize();
                                } else {
                                    fSpace = Helper.getAvailableExternalMemorySize();
                                }
                                // 100 * 1024 * 1024 is 104 857 600 bytes; below that only a toast
                                // is shown, and the stalled download is removed in either case.
                                if (fSpace < 100 * 1024 * 1024) {
                                    Log.d(logTag, "Not enough space, free disk size: " + fSpace);
                                    Helper.showToast(getActivity(), getString(R.string.not_enough_free_space));
                                }
                                dm.remove(dId);
                                MainActivity.nodes.get(i).mDownloadStatus = Node.DownloadStatus.IDLE;
                                // Moves the node back to IDLE with a retry delay that
                                // findIdleNodeIndex counts down, and clears the ID so the removed
                                // download is not queried again.
                                MainActivity.nodes.get(i).errorTtl = 4;
                                MainActivity.nodes.get(i).mDownloadId = 0;
                                MainActivity.removeCompleteListener(getActivity(), i);
                                Log.d(logTag, "STATUS_FAILED_no_update_in_15_seconds " + dId + ", " + MainActivity.nodes.get(i).mUrl);
                                // Skips the status query, since this download has just been
                                // removed.
                                continue;
                            }
                            // setFilterById replaces the ID on the shared query, so each node is
                            // looked up by its own download only.
                            Cursor cur = dm.query(query.setFilterById(dId));
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    int colIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int st = cur.getInt(colIndex);
                                    int errcode = 0;
                                    // Only STATUS_FAILED changes node state; paused and pending
                                    // downloads are just logged, and a running one only updates
                                    // progress bookkeeping.
                                    switch (st) {
                                        case DownloadManager.STATUS_FAILED:
                                            errcode = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                                            Log.d(logTag, "Fail Reason: " + dId + ", errcode= " + errcode);

                                            // A sender that is no longer reachable is reported as a
                                            // connection problem.
                                            if (serverAddress != null && !Helper.isHostReachable(serverAddress)) {
                                                Helper.showToast(getActivity(), getString(R.string.unable_to_connect));
                                            }
                                            MainActivity.nodes.get(i).mDownloadStatus = Node.DownloadStatus.IDLE;
                                            MainActivity.nodes.get(i).errorTtl = 4;
                                            MainActivity.nodes.get(i).mDownloadId = 0;
                                            // A download that cannot resume gets a longer retry
                                            // delay (10 instead of 4) in findIdleNodeIndex's first
                                            // pass.
                                            if (DownloadManager.ERROR_CANNOT_RESUME == errcode) {
                                                MainActivity.nodes.get(i).errorTtl = 10;
                                            }
                                            dm.remove(dId);
                                            MainActivity.removeCompleteListener(getActivity(), i);
                                            break;
                                        case DownloadManager.STATUS_PAUSED:
                                            errcode = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                                            Log.d(logTag, "STATUS_PAUSED: " + st + ", " + dId + ", errcode= " + errcode);
                                            break;
                                        case DownloadManager.STATUS_PENDING:
                                            errcode = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                                            Log.d(logTag, "STATUS_PENDING: " + st + ", " + dId + ", errcode= " + errcode);
                                            break;
                                        case DownloadManager.STATUS_RUNNING:
                                            long downloadedbytes = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                            // An unchanged byte count leaves the timestamp alone,
                                            // which is what lets the 15-second stall check fire on
                                            // a later pass.
                                            if (downloadedbytes != node.bytedownloadedsofar) {
                                                MainActivity.nodes.get(i).timestampLastUpdated = curr;
                                                MainActivity.nodes.get(i).bytedownloadedsofar = downloadedbytes;
                                            }
                                    }
                                }
                                cur.close();
                            }
                        }
                    } catch (Exception e) {
                        // Failures are caught per node, so one bad entry does not stop the checks
                        // for the rest.
                        Log.e(logTag, "runnableCode: ", e);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "manageDownloadProcess", e);
            }
            // Reposting happens even after an exception in the outer block, unless every node was
            // already seen as downloaded.
            if (!alldownloaded) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // The binding is released in onDestroyView, so it is valid only between these two
        // callbacks.
        binding = FragmentSecondBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }

    /**
     * Undoes onViewCreated's registrations in each shared list that exists and dismisses any open
     * download dialog, before the binding is cleared.
     */
    @Override
    public void onDestroyView() {
        try {
            if (MainActivity.wifiListeners != null) {
                MainActivity.wifiListeners.remove(this);
            }
            if (MainActivity.clientListeners != null) {
                MainActivity.clientListeners.remove(this);
            }
            if (MainActivity.downloadListeners != null) {
                MainActivity.downloadListeners.remove(this);
            }
            if (MainActivity.activeClients != null) {
                MainActivity.activeClients.remove(this);
            }
            if (MainActivity.scanListeners != null) {
                MainActivity.scanListeners.remove(this);
            }
            if (configFragment != null) {
                configFragment.dismiss();
            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
        super.onDestroyView();

        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts with an empty node list, and activeClients is emptied so that this
        // fragment is its only entry.
        MainActivity.fileDownloadEnabled = true;
        MainActivity.nodes.removeAllElements();
        MainActivity.addWifiListener(this);
        if (MainActivity.clientListeners != null)
            MainActivity.clientListeners.add(this);
        if (MainActivity.activeClients != null) {
            MainActivity.activeClients.removeAllElements();
            MainActivity.activeClients.add(this);
        }
        if (MainActivity.downloadListeners != null) {
            MainActivity.downloadListeners.add(this);
        }
        if (MainActivity.scanListeners != null) {
            MainActivity.scanListeners.add(this);
        }

        ((MainActivity) getActivity()).setFabVisibility(View.VISIBLE);

        // Without camera permission the request is made (request code 3) and this click ends; the
        // scanner opens only on a tap made while the permission is held.
        getActivity().findViewById(R.id.tv_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Log.d(logTag, "scan button clicked.");
                try {
                    FragmentActivity activity = getActivity();
                    boolean granted = false;
                    try {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 3);
                        } else {
                            granted = true;
                        }
                    } catch (Exception e) {
                        // a failed permission check counts as not granted
                    }
                    if (!granted) {
                        return;
                    }
                    Intent i = new Intent(getActivity(), LivePreviewActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                    Log.e("start2ScanQrcode", "launch error: ", e);
                }
            }
        });
        // Shows the SSID already known to MainActivity; later changes arrive through
        // onWifiNameChanged.
        updateWifiName(MainActivity.currentSsid);
        binding.buttonPickDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Asks the system for a directory tree; the chosen URI comes back through
                // directoryPickerLauncher.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                directoryPickerLauncher.launch(intent);
            }
        });
        ListView lv = getActivity().findViewById(R.id.listviewfilestodownload);
        downloadAdapter = new FileListAdapter(getActivity(), MainActivity.nodes);
        downloadAdapter.viewMode = 2;
        lv.setAdapter(downloadAdapter);
        // The list stays hidden until updateDownloadUi finds at least one node.
        lv.setVisibility(View.GONE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Dispatches on the ID of the clicked item view; only the thumbnail case acts,
                    // and only for a DOWNLOADED node, preferring its temporary file path and
                    // otherwise opening its URI with its MIME type.
                    switch (v.getId()) {
                        case R.id.img_thumbnail:
                            if (MainActivity.nodes.get(position).mDownloadStatus == Node.DownloadStatus.DOWNLOADED) {
                                if (MainActivity.nodes.get(position).mTmpLocation != null && !MainActivity.nodes.get(position).mTmpLocation.isEmpty()) {
                                    Helper.openFile(getActivity(), MainActivity.nodes.get(position).mTmpLocation);
                                } else {
                                    Helper.openUriWithType(getActivity(), MainActivity.nodes.get(position).mUri, MainActivity.nodes.get(position).mimeType);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "", e);
                }
            }
        });
    }

    /**
     * Called after the copy has been saved: it refreshes the screen, then disables the save button
     * with a success text and hides the save-location hint.
     */
    @Override
    public final void onFileSaved() {
        try {
            updateDownloadUi();
            Button button = getActivity().findViewById(R.id.button_pick_directory);
            button.setEnabled(false);
            button.setText(getString(R.string.file_saved_suc));
            TextView tv = getActivity().findViewById(R.id.label_save_to_permant_location);
            tv.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    /**
     * The 200 ms delayed task re-checks state when it runs, so it returns early if a download
     * dialog is already set or any node is DOWNLOADING; the Handler posts to the looper of the
     * thread that calls accept.
     */
    @Override
    public final void accept(String serverAddress) {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (configFragment != null) return;
                        int nDownloading = countDownloading();
                        if (nDownloading > 0) {
                            return;
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        ClientDownloadFragment.serverAddress = serverAddress;
                        ClientDownloadFragment.clientFragment = ClientFragment.this;
                        configFragment = new ClientDownloadFragment();
                        FragmentTransaction fr = fragmentManager.beginTransaction();
                        fr.add(configFragment, "show_progress");
                        fr.commit();
                    } catch (Exception e) {
                        Log.e(logTag, "conf downloaded: ", e);
                    }
                }
            }, 200);
        } catch (Exception e) {
            Log.e(logTag, "scanConfigFinished: ", e);
        }
    }

    /**
     * Counts non-null DOWNLOADING nodes; if the list throws part-way, the count reached so far is
     * returned.
     */
    public final int countDownloading() {
        int t = 0;
        try {
            for (int i = 0; i < MainActivity.nodes.size(); i++) {
                Node n = MainActivity.nodes.get(i);
                if (n == null) continue;
                if (n.mDownloadStatus != Node.DownloadStatus.DOWNLOADING) continue;
                t++;
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return t;
    }

    /**
     * Finds the next IDLE node in two passes. The first returns the first IDLE node whose errorTtl
     * is 0, decrementing errorTtl on each IDLE node it passes. The second returns the first IDLE
     * node whatever its errorTtl. Example: A IDLE with ttl 2 and B IDLE with ttl 0 gives B, and A
     * drops to 1. With only A, the first pass drops it to 1 and the second returns A anyway.
     * Returns -1 when no node is IDLE.
     */
    public final int findIdleNodeIndex() {
        try {
            for (int i = 0; i < MainActivity.nodes.size(); i++) {
                Node n = MainActivity.nodes.get(i);
                if (n == null) continue;
                if (n.mDownloadStatus != Node.DownloadStatus.IDLE) continue;
                if (n.errorTtl > 0) {
                    MainActivity.nodes.get(i).errorTtl--;
                    continue;
                }
                return i;
            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
        try {
            for (int i = 0; i < MainActivity.nodes.size(); i++) {
                Node n = MainActivity.nodes.get(i);
                if (n == null) continue;
                if (n.mDownloadStatus != Node.DownloadStatus.IDLE) continue;
                return i;
            }
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
        return -1;
    }

    /**
     * Runs on the UI thread; a null or empty name shows the unavailable text, and a detached
     * fragment or a missing text view makes it do nothing.
     */
    public final void updateWifiName(final String wifiName) {
        try {
            Activity s = getActivity();
            if (s != null)
                s.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        TextView textview = s.findViewById(R.id.textview_second_wifi_name);
                        if (textview == null) return;
                        textview.setText(wifiName != null && wifiName.length() > 0 ? wifiName : getResources().getString(R.string.wifinameunavailable));
                    }
                });
        } catch (Exception e) {
            Log.e(logTag, "wifiname error: ", e);
        }
    }

    /**
     * Shown on the UI thread. With no nodes, the scan prompt is shown and the list, labels and
     * button are hidden. Otherwise the list and progress label appear, and the button stays
     * disabled as downloading until Helper.allDownloadsFinished reports true; then it is enabled
     * for picking a save directory and its hint is shown.
     */
    public final void updateDownloadUi() {
        try {
            Activity s = getActivity();
            if (s != null)
                s.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        TextView tv = getActivity().findViewById(R.id.tv_scan);
                        ListView lv = getActivity().findViewById(R.id.listviewfilestodownload);
                        Button button = getActivity().findViewById(R.id.button_pick_directory);
                        TextView tv1 = getActivity().findViewById(R.id.label_separator_receving);
                        TextView tv2 = getActivity().findViewById(R.id.label_save_to_permant_location);
                        // The button is made visible first and then hidden again in the empty
                        // case, so only the non-empty branch leaves it on screen.
                        button.setVisibility(View.VISIBLE);
                        if (MainActivity.nodes.isEmpty()) {
                            tv.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.GONE);
                            tv1.setVisibility(View.GONE);
                            tv2.setVisibility(View.INVISIBLE);
                            button.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).setFabVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                            lv.setVisibility(View.VISIBLE);
                            tv1.setVisibility(View.VISIBLE);
                            boolean allfinished = Helper.allDownloadsFinished();
                            tv2.setVisibility(View.INVISIBLE);
                            if (!allfinished) {
                                button.setEnabled(false);
                                button.setText(getString(R.string.downloading));
                                ((MainActivity) getActivity()).setFabVisibility(View.INVISIBLE);
                            } else {
                                button.setEnabled(true);
                                button.setText(getString(R.string.pick_save_directory));
                                tv2.setVisibility(View.VISIBLE);
                                ((MainActivity) getActivity()).setFabVisibility(View.VISIBLE);
                            }
                        }
                        // Refreshes the rows so that status changes made by downloadMonitor appear
                        // in the list.
                        downloadAdapter.notifyDataSetChanged();
                        if (MainActivity.nodes != null && MainActivity.nodes.size() > 0) {
                            TextView tv3 = getActivity().findViewById(R.id.label_separator_receving);
                            long totalfilesize = 0;
                            long filesizefinished = 0;
                            int countFinished = 0;
                            int totalitem = 0;
                            // Example: three nodes of 10, 20 and 30 bytes with the first two
                            // downloaded give 2 of 3 items and 30 of 60 bytes, formatted by
                            // Helper.formatSize; null entries are not counted.
                            for (int i = 0; i < MainActivity.nodes.size(); i++) {
                                Node n = MainActivity.nodes.get(i);
                                if (n == null) continue;
                                totalitem++;
                                totalfilesize += n.mFileSize;
                                if (n.mDownloadStatus == Node.DownloadStatus.DOWNLOADED) {
                                    countFinished++;
                                    filesizefinished += n.mFileSize;
                                }
                            }
                            String totalfilesizeString = Helper.formatSize(totalfilesize);
                            String finishedfilesizeString = Helper.formatSize(filesizefinished);
                            tv3.setText(String.format(getString(R.string.label_pic_file_receving), countFinished, totalitem, finishedfilesizeString, totalfilesizeString));
                        }
                    }
                });
        } catch (Exception e) {
            Log.e(logTag, "updateUIwhendownloading error: ", e);
        }
    }

    @Override
    public final void onWifiNameChanged(String wifiName) {
        updateWifiName(wifiName);
    }
}
