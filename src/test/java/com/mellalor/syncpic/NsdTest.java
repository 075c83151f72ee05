/*
 * Checks how the start screen reacts to a service found by network discovery: senderRegisters()
 * puts a service on the simulated network before launch, and the tests differ only in whether the
 * phone then has another address than the one that registered.
 */
package com.mellalor.syncpic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import syncpic.host.Device;

public class NsdTest extends AppTest {
    /** A sender on this phone's network registers, as ServerFragment does on Share. */
    void senderRegisters() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("com_mellalor_syncpic_server");
        info.setServiceType("_http._tcp.");
        info.setPort(8095);
        ((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE))
                .registerService(info, NsdManager.PROTOCOL_DNS_SD, new NsdManager.RegistrationListener() {
                    // The callbacks are empty because only the registration itself matters to
                    // these tests.
                    public void onRegistrationFailed(NsdServiceInfo s, int e) { }
                    public void onUnregistrationFailed(NsdServiceInfo s, int e) { }
                    public void onServiceRegistered(NsdServiceInfo s) { }
                    public void onServiceUnregistered(NsdServiceInfo s) { }
                });
        Device.idle(100);
    }

    @Test
    public void aSenderFoundOnTheNetworkOpensTheReceiveScreen() throws Exception {
        senderRegisters();
        Device.setUp("TestNet", "127.0.0.2");
        MainActivity activity = launch();
        Device.waitFor(5000, () -> activity.findViewById(R.id.tv_scan) != null);
        assertNotNull(activity.findViewById(R.id.tv_scan));

        // Back on the start screen, discovery runs again and the sender is still found.
        View first = activity.findViewById(R.id.tv_scan);
        // Going back shows the start screen; a new tv_scan view, not the first one, proves
        // discovery ran again and reopened the receive screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Device.waitFor(5000, () -> activity.findViewById(R.id.tv_scan) != null
                && activity.findViewById(R.id.tv_scan) != first));
    }

    @Test
    public void itsOwnServiceKeepsTheStartScreen() {
        senderRegisters();
        MainActivity activity = launch();
        // Registered at the phone's own address, the service must not take it off the start screen
        // within two seconds.
        Device.idle(2000);
        assertNull(activity.findViewById(R.id.tv_scan));
        assertNotNull(activity.findViewById(R.id.button_start_client));
    }
}
