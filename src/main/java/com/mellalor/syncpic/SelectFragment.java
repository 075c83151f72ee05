/*
 * Shows the start screen where the user picks server or client mode, and keeps a label showing the
 * current Wi-Fi name up to date. On any run after the first, it also browses the local network
 * over DNS-SD for a peer whose service name contains the server identifier. If such a peer
 * resolves to an address other than this device's, the fragment opens the client screen on its
 * own. The `discoveryStopped` flag and the `nsdManager` field are shared between `stopDiscovery`
 * and the asynchronous discovery and resolve callbacks, so a tap or a destroyed view cancels any
 * pending automatic navigation. Wi-Fi name changes arrive through the listener registered with
 * `MainActivity`.
 */
package com.mellalor.syncpic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.github.amlcurran.showcaseview.ShowcaseView;

import util.ViewFinder;

import views.FragmentSelectBinding;

/**
 * Acts as a `WifiNameListener` so `MainActivity` can push SSID changes into the label after the
 * view is built.
 */
public class SelectFragment extends Fragment implements client.WifiNameListener{
    public static final int REQUEST_CODE = 0;
    public FragmentSelectBinding binding;
    public String logTag = "_SelectFragment";
    public NsdManager nsdManager = null;
    public ShowcaseView showcaseView = null;
    public boolean discoveryStopped = false;

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Each required child is looked up in turn, and `id` always holds the one just tried. If
        // the lookup fails, the exception names the first missing view; for example, a missing
        // separator leaves `id` at `textview_separator`.
        View view = inflater.inflate(R.layout.fragment_zero, container, false);
        int id = R.id.button_start_client;
        Button buttonStartClient = (Button) ViewFinder.findChildViewById(view, R.id.button_start_client);
        if (buttonStartClient != null) {
            id = R.id.button_start_server;
            Button buttonStartServer = (Button) ViewFinder.findChildViewById(view, R.id.button_start_server);
            if (buttonStartServer != null) {
                id = R.id.textview_separator;
                TextView textviewSeparator = (TextView) ViewFinder.findChildViewById(view, R.id.textview_separator);
                if (textviewSeparator != null) {
                    id = R.id.textview_zero_wifi_name;
                    TextView textviewZeroWifiName = (TextView) ViewFinder.findChildViewById(view, R.id.textview_zero_wifi_name);
                    if (textviewZeroWifiName != null) {
                        // The binding is stored only when all four views exist, and the click
                        // listeners set in `onViewCreated` depend on it.
                        return (binding = new FragmentSelectBinding((ConstraintLayout) view,
                                buttonStartClient, buttonStartServer, textviewSeparator, textviewZeroWifiName)).root;
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Stopping here sets the flag that every resolve callback checks, so a late result cannot
        // navigate from a view that no longer exists.
        stopDiscovery();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers first and then shows the current SSID at once, so the label is filled before
        // any change notification arrives.
        MainActivity.addWifiListener(this);
        showWifiName(MainActivity.currentSsid);
        ((MainActivity) getActivity()).setFabVisibility(View.INVISIBLE);

        binding.buttonStartServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Disabling the button blocks a second tap from starting another navigation
                    // while this one runs.
                    binding.buttonStartServer.setEnabled(false);
                    // Discovery is stopped before navigating so a resolve still in flight cannot
                    // open the client screen on top of the server screen.
                    stopDiscovery();
                    NavHostFragment.findNavController(SelectFragment.this)
                                .navigate(R.id.action_ZeroFragment_to_ServerFragment);
                }
                catch (Exception ex) {
                    Log.e(logTag, "buttonStartServer click:", ex);
                }
            }
        });

        binding.buttonStartClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    binding.buttonStartClient.setEnabled(false);
                    stopDiscovery();
                    NavHostFragment.findNavController(SelectFragment.this)
                            .navigate(R.id.action_ZeroFragment_to_ClientFragment);
                }
                catch (Exception ex) {
                    Log.e(logTag, "buttonStartClient error: ", ex);
                }
            }
        });

        // Reads the first-run flag and clears it for later starts
        Context context = getContext();
        boolean firstTimeRun = false;
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key defaults to true, so only the very first start sees true. The flag is
            // then written as false, and `commit` saves it synchronously.
            firstTimeRun = defaultSharedPreferences.getBoolean("firsttimerunsetting", true);
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putBoolean("firsttimerunsetting", false);
            editor.commit();
        } catch (Exception ex) {
            Log.e("isFirstTimeRunProgram", "", ex);
        }

        // The tutorial and automatic discovery are mutually exclusive: a first run shows the
        // tutorial and does not browse the network.
        if (firstTimeRun) {
            final Runnable runnable = new client.TutorialPage1Runnable(this);
            // Posting defers the tutorial until the view has been attached and laid out.
            view.post(runnable);
        }
        else if (MainActivity.fileDownloadEnabled) {
            try {
                nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);
                // A view coming back from the back stack starts a new discovery.
                discoveryStopped = false;
                // The service type here must match the type that `onServiceFound` accepts, or
                // every found service is rejected as unknown.
                nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            } catch (Exception ex) {
                Log.e(logTag, "", ex);
            }
        }
    }

    @Override
    public void onWifiNameChanged(String changedName) {
        showWifiName(changedName);
    }

    public final void showWifiName(String changedName) {
        try {

            Activity act=getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Looks the label up through the activity rather than the binding, and
                        // does nothing if that view is not currently shown.
                        TextView tv = act.findViewById(R.id.textview_zero_wifi_name);
                        if (tv == null) return;
                        // A null or empty name shows the "unavailable" string instead of a blank
                        // label.
                        tv.setText(changedName != null && changedName.length() > 0 ?
                                    changedName : getResources().getString(R.string.wifinameunavailable));
                    }
                });
            }
        } catch (Exception er) {
            Log.e(logTag, "wifiname error: ", er);
        }
        Log.d(logTag, "wifiname set to " + changedName);

    }

    public final void stopDiscovery() {
        try {
            // Set before stopping and cleared only when a new discovery starts. Every resolve step
            // checks it, so callbacks already in flight become no-ops.
            discoveryStopped = true;
            if (nsdManager != null) {
                nsdManager.stopServiceDiscovery(discoveryListener);
                // Clearing the manager makes a repeated call skip `stopServiceDiscovery`. It also
                // makes the `nsdManager != null` guard in `onServiceFound` fail from now on.
                nsdManager = null;
            }
        }
        catch (Exception err)
        {
            Log.e(logTag, "stopServiceDiscovery: ", err);
        }
    }

    public NsdManager.DiscoveryListener discoveryListener  = new NsdManager.DiscoveryListener() {

        // Called as soon as service discovery begins.
        @Override
        public void onDiscoveryStarted(String regType) {
            Log.d(logTag, "Service discovery started");
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            if (service == null)
                return;
            Log.d(logTag, "Service discovery success : " + service);
            if (service.getServiceName() == null)
                return;
            // A service is resolved only if all three checks pass: its type is `_http._tcp.`, its
            // name is not the client's own name, and its name contains
            // `ServerFragment.serviceIdentifier`.
            if (!service.getServiceType().equals("_http._tcp.")) {
                // Service type is the string containing the protocol and
                // transport layer for this service.
                Log.d(logTag, "Unknown Service Type: " + service.getServiceType());
            } else if (service.getServiceName().equals("com_mellalor_syncpic_client")){
                // Service name is human readable.
                Log.d(logTag, "Same type: com_mellalor_syncpic_client");
            } else {
                Log.d(logTag, "Diff Type : " + service.getServiceName() + " servicename: " + service.getServiceName());
                if (service.getServiceName().indexOf(ServerFragment.serviceIdentifier) != -1){
                    try {
                        Log.d(logTag, "resolveService called." );
                        // Both conditions are checked because discovery callbacks can still arrive
                        // after `stopDiscovery` has run.
                        if (nsdManager != null && !discoveryStopped)
                            nsdManager.resolveService(service, new SelectFragment.ServiceResolver());
                    }catch(Exception err)
                    {
                        Log.e(logTag, "resolveService error: ", err);
                    }
                }
            }
        }


        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Log.d(logTag, "service host: " + service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(logTag, "Discovery stopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.d(logTag, "Discovery failed: Error code:" + errorCode);
            // A failed start is answered by asking the manager to stop discovery with this same
            // listener.
            if (nsdManager != null)
                nsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.d(logTag, "Discovery failed: Error code:" + errorCode);
            if (nsdManager != null)
                nsdManager.stopServiceDiscovery(this);
        }
    };


    /**
     * A new resolver is created for each resolve request, so every found server gets its own
     * callback.
     */
    public final class ServiceResolver implements NsdManager.ResolveListener {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.d(logTag,"Resolve failed " + errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            if (serviceInfo == null)
                return;
            try {
                // Resolution finishes asynchronously, possibly after a button tap or
                // `onDestroyView` has stopped discovery, so a late result is dropped here.
                if (discoveryStopped)
                    return;
                Log.d(logTag, "onServiceResolved Succeeded. " + serviceInfo);

                if (serviceInfo.getServiceName().equals("com_mellalor_syncpic_client")) {
                    Log.d(logTag, "Same type.");
                }
                else {

                    // If reading the port or host throws, the defaults remain: `host` stays null,
                    // and the self-address comparison below cannot match it.
                    int port = 0;
                    String host = null;
                    try {
                        port = serviceInfo.getPort();
                        host = serviceInfo.getHost().getHostAddress();
                    } catch (Exception ex) {
                        Log.e(logTag, "", ex);
                    }
                    String ownip = Helper.getWifiIpAddress(getActivity());
                    Log.d(logTag, "ip address of my phone is: " + ownip);
                    // An unknown own address (null) is treated as self and ignored. An address
                    // equal to the resolved host means this device found its own advertisement.
                    if (ownip == null || ownip.equals(host)) {
                        Log.d(logTag, "it is myself.");
                        return;
                    }

                    try {
                        Activity act = getActivity();

                        if (act != null) {
                            // Resolve callbacks do not arrive on the main thread, so the
                            // navigation is posted to the UI thread.
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again because the user may have stopped
                                        // discovery between posting this runnable and running it.
                                        if (discoveryStopped)
                                            return;
                                        NavHostFragment.findNavController(SelectFragment.this)
                                                .navigate(R.id.action_ZeroFragment_to_ClientFragment);
                                    } catch (Exception ex) {
                                        Log.e(logTag, "onServiceResolved err: ", ex);
                                    }
                                }
                            });

                        }
                    } catch (Exception ex) {
                        Log.e(logTag, "onServiceResolved error: ", ex);
                    }
                }
            }catch (Exception ex) {
                Log.e("onServiceResolved", "ERR: ", ex);
            }
        }
    }

}
