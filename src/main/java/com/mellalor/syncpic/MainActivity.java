/*
 * Runs the main screen: onCreate ties the toolbar to the navigation graph, makes the floating
 * button open the live camera preview, stores the download service, registers a Wi-Fi receiver
 * when location permission is held, starts the ad view and empties the app directory. Other
 * classes share state through the static fields and the static add and remove methods, which hold
 * Wi-Fi name listeners and download-complete receivers keyed by id. When a Wi-Fi connection
 * completes, WifiStateReceiver stores the network name in currentSsid and passes it to each
 * non-null listener. Permission replies arrive in onRequestPermissionsResult, and onDestroy
 * releases the ad view, temp files and receiver.
 */
package com.mellalor.syncpic;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.mlkit.vision.demo.java.LivePreviewActivity;
import com.mellalor.syncpic.databinding.ActivityMainBinding;

import client.StringCallback;
import client.WifiNameListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Hosts the navigation graph and the scan button, and owns process-wide static state (the active
 * screen, scan listeners, nodes, download receivers, Wi-Fi listeners). That state lives on the class, so it
 * outlives an activity recreated on rotation.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Notified by WifiStateReceiver in list order each time a connection reaches COMPLETED; null
     * entries are skipped there.
     */
    public static Vector<WifiNameListener> wifiListeners = new Vector<>();
    public String TAG="_MainActivity";
    public static Vector<Object> activeClients=new Vector<Object>();
    public static Vector<Object> clientListeners=new Vector<Object>();
    public static Vector<Object> downloadListeners=new Vector<Object>();
    public static Vector<StringCallback> scanListeners = new Vector();
    public AppBarConfiguration appBarConfiguration;
    public ActivityMainBinding binding;
    public static Vector<Node> nodes = new Vector<Node>();
    /**
     * Written only by WifiStateReceiver, just before the listeners are called, so it matches the
     * name they receive.
     */
    public static String currentSsid;
    public static boolean fileDownloadEnabled=true;
    /**
     * Stays null until the first onCreate assigns it.
     */
    public static DownloadManager downloadManager = null;
    /**
     * Holds at most one receiver per download id; addCompleteListener replaces an entry and
     * removeCompleteListener unregisters it with the given context.
     */
    public static HashMap<Integer, DownloadFileThread.DownloadCompleteReceiver> completeListeners = new HashMap();
    /**
     * Stays null until ads initialization completes, so onPause, onResume and onDestroy check it
     * before use.
     */
    public AdView adView = null;
    /**
     * Set only after a location permission check or grant, so it can be null at onDestroy, which
     * then skips unregistering.
     */
    public WifiStateReceiver wifiStateReceiver = null;

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp returns false at a top-level destination, and the call then falls through to
        // the default behaviour.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        // Built from the whole graph, so the graph's start destination counts as top level and
        // gets no Up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        binding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result of 0 ends the click here; the request code 3 branch of
                // onRequestPermissionsResult starts the same preview activity when the first
                // result is a grant.
                if (Helper.checkCameraPermission(MainActivity.this) == 0){
                    return;
                }
                // A launch failure is logged rather than allowed to propagate out of the click
                // handler.
                try {
                    Intent intent = new Intent(MainActivity.this, LivePreviewActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("start2ScanQrcode", "launch error: ", e);
                }
            }
        });

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        registerWifiReceiver();

        try{
            // Initialization finishes asynchronously, so adView is assigned only inside the
            // callback and may still be null during the first lifecycle calls.
            MobileAds.initialize(this, new MainActivityCallback(this) {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    List <String> testDeviceIds = Arrays.asList("59722B78CEF3ACFCAF66A9C0A737FFE0");
                    // The configuration is applied before the ad request below is built, so that
                    // request already uses it.
                    RequestConfiguration configuration =
                            new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                    MobileAds.setRequestConfiguration(configuration);

                    adView = findViewById(R.id.ad_view);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // Here this is the anonymous callback, not the activity.
                    adView.setAdListener(new ShowViewTask(this));
                }
            });
        }catch(Exception e){
            // If initialize throws, adView stays null and the lifecycle methods leave ads alone.
            Log.e("Copy2SIM create adview", "", e);
            adView = null;
        }

        // Runs each time the activity is created, so files left in the app directory from an
        // earlier run are removed before new ones arrive.
        String destdirectory = Helper.getAppDirectory(getApplicationContext());
        File df = new File(destdirectory);
        Helper.deleteRecursive(df);

    }

    /**
     * Does nothing without location permission; any exception while registering is swallowed,
     * leaving wifiStateReceiver as it was or newly set.
     */
    public void registerWifiReceiver(){
        try {
            if (Helper.checkLocationPermission(MainActivity.this)) {
                wifiStateReceiver = new WifiStateReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                registerReceiver(wifiStateReceiver, intentFilter);
            }
        }catch(Exception ignore){}
    }

    /**
     * Posts to the UI thread, so any thread may call it; visibility takes a View constant such as
     * VISIBLE or GONE, and a missing fab is ignored.
     */
    public void setFabVisibility(final int visibility){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingActionButton fab = findViewById(R.id.fab);
                    if(fab == null){
                        return;
                    }
                    fab.setVisibility(visibility);
                }
            });
        }catch(Exception e){
            Log.e(TAG, "runOnUiThread error: ", e);
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, while the activity is still fully active.
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch(Exception e){

            Log.e("onPause", "", e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Mirrors onPause: super runs first and the ad resumes afterwards.
        super.onResume();
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch(Exception e){

            Log.e("onResume", "", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
            Context cc=getApplicationContext();
            // Stays false if reading preferences throws; a missing setting reads as true, so temp
            // files are deleted by default.
            boolean delFiles=false;
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cc);
                delFiles = sharedPref.getBoolean("switchdelfilesafterquit", true);
            }catch(Exception e){
            }

            if (delFiles) {
                Helper.deleteTempFiles(MainActivity.this);
            }
            // Unregistered here because registerReceiver was called on this activity's context.
            if (wifiStateReceiver != null) {
                unregisterReceiver(wifiStateReceiver);
            }
        } catch(Exception e){

            Log.e("onDestroy", "", e);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; unknown ids go to super.
        int id = item.getItemId();

        if (id == R.id.action_upload){
            Intent intent = new Intent(this, UploadActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.About) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            StringBuilder title = new StringBuilder();
            // Produces the app name, two spaces and "v"; if the package lookup fails, the title
            // ends with "v".
            title.append(getResources().getString(R.string.app_name) + "  v");
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = pInfo.versionName;
                title.append(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, e.toString());
            }
            dialog.setTitle(title);
            dialog.setMessage(getResources().getString(R.string.feedback_message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogDismissListener());
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any earlier entry for the id is removed before the put, so the map keeps one receiver per
     * id; errors in either step are logged separately.
     */
    public static void addCompleteListener(int id, DownloadFileThread.DownloadCompleteReceiver receiver){
        try {
            if(completeListeners == null) {
                return;
            }

            if(completeListeners.containsKey(id)) {
                completeListeners.remove(id);
            }
        }catch(Exception e){
            Log.e("addCompleteListener", "", e);
        }
        try {
            completeListeners.put(id, receiver);
        }catch(Exception e){
            Log.e("addCompleteListener2", "", e);
        }


    }

    /**
     * Listeners are appended without a duplicate check, so one added twice is called twice.
     */
    public static void addWifiListener(WifiNameListener wifiListener){
        if(wifiListeners != null){
            wifiListeners.add(wifiListener);
        }
    }

    /**
     * The context must be the one the receiver was registered with; if unregisterReceiver throws,
     * the remove is skipped and the entry stays in the map.
     */
    public static void removeCompleteListener(Context context, int id){

        try {
            if(completeListeners == null) {
                return;
            }

            DownloadFileThread.DownloadCompleteReceiver rr=completeListeners.get(id);
            if(rr != null) {
                context.unregisterReceiver(rr);
            }

            completeListeners.remove(id);
        }catch(Exception e){
            Log.e("removeCompleteListener", "", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(permissions == null){
            return;
        }

        // Only the first grant result is checked, so each request code is treated as one
        // permission.
        if (grantResults != null  &&  grantResults.length > 0) {
            switch (requestCode) {
                // Starts the live preview the floating button could not open before the grant.
                case 3: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        try{
                            Intent intent = new Intent(MainActivity.this, LivePreviewActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("start2ScanQrcode", "launch error: ", e);
                        }
                    }
                    break;
                }

                case 2: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Registers the receiver here without the location check in
                        // registerWifiReceiver, then reads the Wi-Fi name; the returned name is
                        // not stored here.
                        wifiStateReceiver = new WifiStateReceiver();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                        registerReceiver(wifiStateReceiver, intentFilter);
                        Helper.getWifiName(MainActivity.this);
                    }
                    break;
                }

                // A grant retries registerWifiReceiver; a denial shows a message and closes the
                // activity.
                case 1: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        registerWifiReceiver();
                    } else {

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.accessdeniedbyuser), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Listens for the end of the ads initialization; ShowViewTask reaches the activity through it.
     */
    public abstract static class MainActivityCallback implements OnInitializationCompleteListener {
        public final MainActivity activity;

        public MainActivityCallback(MainActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * An inner class, so each instance belongs to one MainActivity and reads the Wi-Fi name
     * through it.
     */
    public class WifiStateReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            try {
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // Any other supplicant state, or an invalid one, is ignored; only COMPLETED
                    // updates the name and notifies listeners.
                    if (SupplicantState.isValidState(state)) {
                        if(state == SupplicantState.COMPLETED) {
                            currentSsid = Helper.getWifiName(MainActivity.this);
                            // An exception from a listener ends the loop, and the catch below
                            // swallows it, so later listeners miss that update.
                            for (WifiNameListener wifiListener : wifiListeners) {
                                if(wifiListener == null){
                                    continue;
                                }
                                wifiListener.onWifiNameChanged(currentSsid);
                            }
                        }
                    }
                }
            }catch(Exception e){

            }
        }
    }


}
