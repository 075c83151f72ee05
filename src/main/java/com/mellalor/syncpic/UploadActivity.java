/*
 * Runs an UploadServer rooted in the app directory for as long as the activity lives, and shows
 * the upload address built from the Wi-Fi IP. The Wi-Fi label follows MainActivity's SSID through
 * WifiNameUpdater, posted to the UI thread. The directory picker hands MainActivity.nodes and the
 * chosen tree URI to a ClientCopyFragment through static fields. onFilesChanged then reports the
 * saved count and disables the save button.
 */
package com.mellalor.syncpic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import client.FileChangeListener;
import client.UploadDoneListener;
import client.WifiNameListener;
import client.WifiNameUpdater;

public class UploadActivity extends AppCompatActivity implements WifiNameListener, UploadDoneListener, FileChangeListener {
    public String logTag = "_UploadFragment";
    public UploadServer uploadServer = null;

    public UploadActivity() {
        super();
        // Registered in the constructor, before the activity is created, as the Activity Result
        // API requires. The field initializer below runs after super() and before this body, so
        // its null does not overwrite this launcher.
        pickDirectoryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @SuppressLint("ResourceType")
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                // A cancelled directory picker returns no data, and nothing is copied.
                if (data == null) return;
                Uri treeUri = data.getData();
                try {
                    FragmentManager f = UploadActivity.this.getSupportFragmentManager();
                    // ClientCopyFragment reads all its inputs from static fields, so these must be
                    // set before the fragment is added. It is added without a container under the
                    // tag "show_progress".
                    ClientCopyFragment.appContext = UploadActivity.this;
                    ClientCopyFragment.treeUri = treeUri;
                    ClientCopyFragment.listener = UploadActivity.this;
                    ClientCopyFragment.nodes = MainActivity.nodes;
                    ClientCopyFragment copyFragment = new ClientCopyFragment();
                    androidx.fragment.app.FragmentTransaction ft = f.beginTransaction();
                    ft.add(copyFragment, "show_progress");
                    ft.commit();
                } catch (Exception e) {
                    Log.e(logTag, "show copyFragment: ", e);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registered again on each resume. The current SSID is then posted at once, so the
            // label is correct even if the name changed while the activity was paused.
            MainActivity.addWifiListener(this);
            String ssid = MainActivity.currentSsid;
            try {
                this.runOnUiThread(new WifiNameUpdater(this, ssid));
            } catch (Exception e) {
                Log.e(logTag, "wifiname error: ", e);
            }
        } catch (Exception e) {
            Log.e("onResume", "", e);
        }
    }

    public ActivityResultLauncher<Intent> pickDirectoryLauncher = null;

    @Override
    public void onFilesChanged() {
        // Posted to the UI thread, so any thread may call this method. The label shows the size of
        // MainActivity.nodes, and disabling the save button blocks a second save.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView tv = findViewById(R.id.label_save_to_permant_location);
                    String text = String.format(getString(R.string.action_save_to_location_done), MainActivity.nodes.size());
                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);

                    Button btnSave = findViewById(R.id.button_upload_pick_directory);
                    btnSave.setEnabled(false);
                } catch (Exception e) {
                    Log.e(logTag, "", e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_upload);
        TextView textview = findViewById(R.id.tv_upload_instructions);
        String ip_address = Helper.getWifiIpAddress(this);
        // The address combines the Wi-Fi IP with a fixed port 8080 and the /upload path. indexOf
        // finds where String.format placed it, so only the URL text is colored blue.
        String url = "http://" + ip_address + ":8080/upload";
        String formatStr = getString(R.string.upload_instructions);
        String instructions = String.format(formatStr, url);
        SpannableString spannableStr = new SpannableString(instructions);
        int startIndexOfLink = instructions.indexOf(url);
        spannableStr.setSpan(new ForegroundColorSpan(Color.BLUE), startIndexOfLink, startIndexOfLink + url.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textview.setText(spannableStr, TextView.BufferType.SPANNABLE);
        String uploadPath = Helper.getAppDirectory(this);
        try {
            // Passes this activity as the second argument, unlike ServerFragment, which passes
            // null. A failure to start is only logged, and the instructions stay on screen.
            uploadServer = new UploadServer(uploadPath, this);
            uploadServer.start();
        } catch (Exception e) {
            Log.e(logTag, "The server could not start.", e);
        }
    }

    @Override
    public void onDestroy() {
        // The server is stopped and its zip deleted before super.onDestroy. Errors are logged so
        // teardown still reaches super.
        try {
            if (uploadServer != null) {
                uploadServer.stop();
                uploadServer.deleteZipFile();
                uploadServer = null;
            }
        } catch (Exception e) {
            Log.e("onDestroy", "", e);
        }
        super.onDestroy();
    }

    @Override
    public void onWifiNameChanged(String name) {
        try {
            // Posted with runOnUiThread because the callback may arrive off the main thread.
            this.runOnUiThread(new WifiNameUpdater(UploadActivity.this, name));
        } catch (Exception e) {
            Log.e(logTag, "wifiname error: ", e);
        }
    }
}
