/*
 * Shares picked pictures and documents over the local network. Each pick button sets fileType and
 * fires one shared picker launcher, and the result hands the chosen URIs through static fields to
 * a ServerCopyFragment. Pressing start runs an UploadServer and a ShareServer, shows a
 * QrcodeFragment dialog and registers an HTTP service with NSD. Dismissing that dialog reaches
 * onDismiss, which undoes the NSD registration and stops both servers. The list and labels are
 * drawn from the shared MainActivity.nodes vector, and they are refreshed on every change and
 * after teardown.
 */
package com.mellalor.syncpic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.Vector;

import client.FileChangeListener;
import client.QrcodeFragment;
import client.ShareServer;
import client.WifiNameListener;
import databinding.FragmentFirstBinding;

/**
 * Listens for three things: Wi-Fi name changes from MainActivity, dismissal of the QR code dialog,
 * and changes to the shared file list.
 */
public class ServerFragment extends Fragment implements WifiNameListener, DialogInterface.OnDismissListener, FileChangeListener {
    public FragmentFirstBinding binding;
    public String logTag = "_ServerFragment";
    /**
     * Static, so it outlives this fragment; the registration callbacks set and clear it, and the
     * start button skips a second NSD registration while it is true.
     */
    public static boolean serviceRegistered = false;

    /**
     * Name requested from NSD. onServiceRegistered overwrites it with the name NSD actually
     * assigned, so later registrations ask for that name.
     */
    public static String serviceName = "com_mellalor_syncpic_server";
    /**
     * Part of every sender's service name, also after NSD renames it; SelectFragment finds
     * senders by it.
     */
    public static final String serviceIdentifier = "com_mellalor_syncpic_server";
    /**
     * Port written into the NSD service record.
     */
    public int port = 8095;

    public NsdManager nsdManager = null;

    public ShareServer shareServer = null;
    public UploadServer uploadServer = null;
    /**
     * Set in onViewCreated from Helper.getAppDirectory; it becomes the UploadServer root and the
     * save directory given to ServerCopyFragment.
     */
    public static String appDirectory;
    /**
     * Each pick button writes this just before it launches the shared picker, and the result
     * callback passes it on, so it tags what the last picker returned.
     */
    public Node.FileType fileType = Node.FileType.PICTURE;

    public FileListAdapter adapter = null;

    /**
     * Runs when the QR code dialog closes and tears down what the start button set up, while
     * keeping the picked files.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (nsdManager != null) {
            // unregisterService throws if the listener is not currently registered, for example
            // when registration failed; that case is only logged.
            try {
                nsdManager.unregisterService(registrationListener);
            } catch (Exception e) {
                Log.e(logTag, "stopServiceDiscovery err: ", e);
            }
        }

        try {
            if (uploadServer != null) {
                // The zip is deleted and the server stopped only if it was started, because the
                // start click may have failed. The instance is kept, so the next click starts it
                // again.
                if (uploadServer.wasStarted()) {
                    uploadServer.deleteZipFile();
                    uploadServer.stop();
                    Log.d(logTag, "The web server stopped.");
                }
            }
            if (shareServer != null) {
                shareServer.shutdown();
            }
            // Cleared so the next start click builds a new ShareServer, because the creation there
            // only happens when this is null.
            shareServer = null;
        } catch (Exception e) {

        }
        // Shows the start button again and re-enables it if files remain, because the click
        // handler disabled it.
        updateCountLabels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentFirstBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Keeps serviceRegistered in step with the NSD state. Failures are only logged, so after a
     * failed registration the flag stays false and the next start click tries again.
     */
    public NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int arg1) {
            Log.d(logTag, "Register failed");
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            serviceName = serviceInfo.getServiceName();
            serviceRegistered = true;
            try {
                Log.d(logTag, "Server socket setup.");
            } catch (Exception e) {
                Log.e(logTag, "", e);
            }
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo arg0) {
            serviceRegistered = false;
            Log.d(logTag, "Service Unregistered  ");
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int arg1) {
            Log.d(logTag, "Unregister failed");
        }

    };

    /**
     * Runs the same teardown as onDismiss, whether or not the dialog was shown. It also removes
     * this fragment from MainActivity's listener and client lists so they no longer hold the
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        if (nsdManager != null) {
            try {
                nsdManager.unregisterService(registrationListener);
            } catch (Exception e) {
                Log.e(logTag, "stopServiceDiscovery err: ", e);
            }
        }

        // Unlike onDismiss, this stops the server without checking wasStarted and drops the
        // instance.
        if (uploadServer != null) {
            uploadServer.stop();
            uploadServer.deleteZipFile();
            uploadServer = null;
            Log.d(logTag, "The web server stopped.");
        }
        if (shareServer != null) shareServer.shutdown();
        if (MainActivity.wifiListeners != null) MainActivity.wifiListeners.remove(this);
        if (MainActivity.activeClients != null) MainActivity.activeClients.remove(this);
    }

    @Override
    public void onFilesChanged() {
        // Both calls touch views, so under Android's threading rules this must be called on the
        // main thread.
        adapter.notifyDataSetChanged();
        updateCountLabels();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Resets shared state for a new session. activeClients holds only this fragment, and the
        // node list is cleared so nothing starts out picked.
        MainActivity.fileDownloadEnabled = false;
        MainActivity.addWifiListener(this);

        if (MainActivity.activeClients != null) {
            MainActivity.activeClients.removeAllElements();
            MainActivity.activeClients.add(this);
        }

        // Runs before the node list is cleared, so the new session starts with no picked entries.
        Helper.deleteTempFiles(getActivity());
        MainActivity.nodes.removeAllElements();
        MainActivity activity = (MainActivity) getActivity();
        activity.setFabVisibility(View.INVISIBLE);
        appDirectory = Helper.getAppDirectory(getActivity());
        // Registered here, before the fragment starts, as the Activity Result API requires. Both
        // pick buttons share this one launcher, and fileType tells the callback which kind was
        // picked.
        final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                // A cancelled picker returns no data, and nothing happens.
                if (data == null) return;
                Vector<Uri> uris = new Vector<>();
                try {
                    // A multi-select result arrives as ClipData and a single pick arrives as
                    // getData. A ClipData item that fails is skipped on its own, so the other
                    // items are still copied.
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            try {
                                uris.add(data.getClipData().getItemAt(i).getUri());
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        uris.add(data.getData());
                    }
                } catch (Exception e) {
                    Log.e(logTag, "ERR2: ", e);
                }
                // The copy fragment reads its inputs from static fields, so they must be set
                // before it is added. It is added without a container under the tag
                // "show_progress".
                if (!uris.isEmpty()) {
                    FragmentManager f = getActivity().getSupportFragmentManager();
                    ServerCopyFragment.serverFragment = ServerFragment.this;
                    ServerCopyFragment.pendingUris = uris;
                    ServerCopyFragment.saveDir = appDirectory;
                    ServerCopyFragment.fileType = fileType;
                    ServerCopyFragment copyFragment = new ServerCopyFragment();
                    FragmentTransaction ft = f.beginTransaction();
                    ft.add(copyFragment, "show_progress");
                    ft.commit();
                }
            }
        });

        TextView textView = getActivity().findViewById(R.id.add_picture_textvoew);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileType = Node.FileType.PICTURE;
                // ACTION_PICK on the external image collection lets the user choose several images
                // and grants read access to the returned URIs.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                launcher.launch(intent);
            }
        });

        TextView noFilePicked = getActivity().findViewById(R.id.no_file_or_pic_picked);
        noFilePicked.setVisibility(View.VISIBLE);
        TextView textViewPick = getActivity().findViewById(R.id.add_file_textvoew);
        textViewPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileType = Node.FileType.DOCUMENT;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                launcher.launch(intent);
            }
        });

        // Built once per view, with null as the second argument where UploadActivity passes
        // itself. onDismiss only stops it, so repeated start clicks reuse this instance.
        uploadServer = new UploadServer(appDirectory, null);
        binding.buttonStartShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Disabled so the session is not started twice; updateCountLabels, called from
                    // onDismiss, re-enables it.
                    binding.buttonStartShare.setEnabled(false);
                    uploadServer.start();
                } catch (Exception e) {
                    Log.e(logTag, "The server could not start.", e);
                }

                try {
                    // Created only when none exists; onDismiss nulls it, so each session after a
                    // dismissal gets a fresh server.
                    if (shareServer == null) {
                        shareServer = new ShareServer();
                        shareServer.activity = ServerFragment.this.getActivity();
                        shareServer.listener = ServerFragment.this;
                        shareServer.start();
                    }
                } catch (Exception e) {
                    Log.e(logTag, "", e);
                }
                MainActivity activity = (MainActivity) getActivity();
                activity.setFabVisibility(View.INVISIBLE);
                FragmentManager f = ServerFragment.this.getActivity().getSupportFragmentManager();
                // Hands this fragment to QrcodeFragment as its dismiss listener before the dialog
                // exists, so closing the dialog leads to onDismiss.
                QrcodeFragment.dismissListener = ServerFragment.this;
                QrcodeFragment dialogFragment = new QrcodeFragment();
                Bundle args = new Bundle();
                args.putString("param1", "");
                dialogFragment.setArguments(args);
                FragmentTransaction ft = f.beginTransaction();
                ft.add(dialogFragment, "show_qrcode");
                ft.commit();
                nsdManager = (NsdManager) ServerFragment.this.getActivity().getSystemService(Context.NSD_SERVICE);
                // The servers and the dialog are already running at this point, so an early return
                // here skips only the network announcement.
                if (nsdManager == null || serviceRegistered) return;
                try {
                    try {
                        NsdServiceInfo serviceInfo = new NsdServiceInfo();
                        serviceInfo.setServiceName(serviceName);
                        // Advertised as DNS-SD type "_http._tcp." with the port above;
                        // registerService reports back through registrationListener.
                        serviceInfo.setServiceType("_http._tcp.");
                        serviceInfo.setPort(port);
                        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
                    } catch (Exception e) {
                        Log.e(logTag, "registerService ERR: ", e);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "registerService ERR: ", e);
                }
            }
        });
        ListView listViewFileToShare = getActivity().findViewById(R.id.listviewfilestoshare);
        adapter = new FileListAdapter(this.getActivity(), MainActivity.nodes);
        // viewMode 1 is a display mode of FileListAdapter and is left as it stands.
        adapter.viewMode = 1;
        listViewFileToShare.setAdapter(adapter);
        listViewFileToShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long ix) {
                try {
                    // The branch depends on the id of the view passed for the clicked item. The
                    // delete id removes the entry, the thumbnail id opens its temp copy, and any
                    // other id does nothing.
                    if (view.getId() == R.id.img_delete) {
                        // The name is read before the node is removed, so the toast can still show
                        // it.
                        String fname = MainActivity.nodes.get(position).mUrl;
                        File f = new File(MainActivity.nodes.get(position).mTmpLocation);
                        try {
                            if (f.exists()) {
                                f.delete();
                                // For a picture, scanning the now-missing path lets the media
                                // store drop its entry.
                                if (MainActivity.nodes.get(position).mFileType == Node.FileType.PICTURE)
                                    MediaScannerConnection.scanFile(ServerFragment.this.getActivity(), new String[]{f.toString()}, null, null);
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "", e);
                        }
                        MainActivity.nodes.remove(position);
                        String msg = ServerFragment.this.getActivity().getString(R.string.deleted);
                        Toast.makeText(ServerFragment.this.getActivity(), fname + " " + msg, Toast.LENGTH_LONG).show();
                        adapter.notifyDataSetChanged();
                        updateCountLabels();
                    } else if (view.getId() == R.id.img_thumbnail) {
                        Helper.openFile(ServerFragment.this.getActivity(), MainActivity.nodes.get(position).mTmpLocation);
                    }
                } catch (Exception e) {

                }
            }
        });

        // Fills the Wi-Fi label at once from the last known SSID, without waiting for the next
        // change callback.
        onWifiNameChanged(MainActivity.currentSsid);
    }

    /**
     * Rebuilds the two pick labels, the start button and the summary line from MainActivity.nodes.
     * With an empty list it hides the button and shows the placeholder text.
     */
    public void updateCountLabels() {
        TextView tv_no_pictures = getActivity().findViewById(R.id.add_picture_textvoew);
        TextView tv_no_files = getActivity().findViewById(R.id.add_file_textvoew);
        int no_of_pictures = 0, no_of_files = 0;
        String selected_pictures = getActivity().getString(R.string.add_picture_label);
        String selected_files = getActivity().getString(R.string.add_files_label);
        if (!MainActivity.nodes.isEmpty()) {
            no_of_pictures = Helper.countFilesOfType(Node.FileType.PICTURE);
            no_of_files = Helper.countFilesOfType(Node.FileType.DOCUMENT);
            binding.buttonStartShare.setEnabled(true);
            binding.buttonStartShare.setVisibility(View.VISIBLE);
        } else {
            binding.buttonStartShare.setVisibility(View.INVISIBLE);
        }
        if (no_of_pictures > 0) {
            // The count line is appended after a line separator. Both spans start at the base
            // label's length, so only the appended part is drawn at 60 percent size and in gray.
            String no_pic = System.lineSeparator() + String.format(getString(R.string.num_of_picture_picked), no_of_pictures);
            SpannableString spannableString = new SpannableString(selected_pictures + no_pic);
            spannableString.setSpan(new RelativeSizeSpan(0.6f), selected_pictures.length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), selected_pictures.length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv_no_pictures.setText(spannableString, TextView.BufferType.SPANNABLE);
        } else {
            tv_no_pictures.setText(selected_pictures);
        }
        if (no_of_files > 0) {
            String no_pic = System.lineSeparator() + String.format(getString(R.string.num_of_files_picked), no_of_files);
            SpannableString spannableString = new SpannableString(selected_files + no_pic);
            spannableString.setSpan(new RelativeSizeSpan(0.6f), selected_files.length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), selected_files.length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv_no_files.setText(spannableString, TextView.BufferType.SPANNABLE);
        } else {
            tv_no_files.setText(selected_files);
        }
        TextView no_pictures = getActivity().findViewById(R.id.no_file_or_pic_picked);
        TextView file_pic_text = getActivity().findViewById(R.id.label_separator_file_pics);
        boolean isListViewPopulated = !MainActivity.nodes.isEmpty();
        if (isListViewPopulated) {
            no_pictures.setVisibility(View.GONE);
            file_pic_text.setTextSize(12.0f);
            file_pic_text.setTextColor(Color.GRAY);
            file_pic_text.setVisibility(View.VISIBLE);
            TextView sp_remarks = getActivity().findViewById(R.id.label_separator_file_pics);
            // Null entries are skipped in both the count and the total. For example, non-null
            // nodes of 1000, 2000 and 500 bytes give a count of 3 and pass 3500 to
            // Helper.formatSize.
            long all_pic_size_added = 0;
            int sp_no_of_files_added = 0;
            for (int ix = 0; ix < MainActivity.nodes.size(); ix++) {
                Node item = MainActivity.nodes.get(ix);
                if (item == null) continue;
                sp_no_of_files_added += 1;
                all_pic_size_added += item.mFileSize;
            }
            String total_pic_file_Size = Helper.formatSize(all_pic_size_added);
            sp_remarks.setText(String.format(getString(R.string.label_pic_file_added), sp_no_of_files_added, total_pic_file_Size));

        } else {
            no_pictures.setVisibility(View.VISIBLE);
            file_pic_text.setVisibility(View.GONE);
        }
    }

    /**
     * Also called directly from onViewCreated. If the name is null or empty, the
     * wifinameunavailable string is shown instead. Any exception from the lookup or setText is
     * ignored, and the label keeps its previous text.
     */
    @Override
    public void onWifiNameChanged(String name) {
        try {
            TextView tv = getActivity().findViewById(R.id.textview_first_wifi_name);
            String hot_spot_name;
            if (name != null && name.length() > 0) {
                hot_spot_name = name;
            } else {
                hot_spot_name = getResources().getString(R.string.wifinameunavailable);
            }
            tv.setText(hot_spot_name);
        } catch (Exception e) {

        }
    }
}
