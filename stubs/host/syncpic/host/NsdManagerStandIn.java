// Stand-in for the Wi-Fi network's DNS-SD under Robolectric, whose own NsdManager shadow carries
// nothing from one app run to another: a registration is a file in a folder that every app run on
// this machine shares (java.io.tmpdir/syncpic-nsd, or -Dsyncpic.nsd.dir), holding the type, the
// host (the registering run's Wi-Fi address), the port and the process id; registrations of
// processes that have ended are skipped. Callbacks arrive on the main thread.
package syncpic.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.mellalor.syncpic.Helper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(NsdManager.class)
public class NsdManagerStandIn extends ShadowNsdManager {
    static final Map<NsdManager.RegistrationListener, File> registrations = new ConcurrentHashMap<>();
    static final Map<NsdManager.DiscoveryListener, Thread> discoveries = new ConcurrentHashMap<>();

    static File folder() {
        File folder = new File(System.getProperty("syncpic.nsd.dir", System.getProperty("java.io.tmpdir") + "/syncpic-nsd"));
        folder.mkdirs();
        return folder;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The lines of a live registration: type, host, port, process id; null if there is none. */
    static List<String> read(File file) {
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            if (ProcessHandle.of(Long.parseLong(lines.get(3))).isPresent()) {
                return lines;
            }
            file.delete();
        } catch (Exception e) {
            // no registration under this name
        }
        return null;
    }

    static NsdServiceInfo info(String name, String type, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setPort(port);
        return info;
    }

    @Implementation
    @Override
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, NsdManager.RegistrationListener listener) {
        // protocolType is never checked, whereas the real NsdManager throws
        // IllegalArgumentException for anything but PROTOCOL_DNS_SD.
        String name = serviceInfo.getServiceName();
        File file = new File(folder(), name);
        for (int n = 2; read(file) != null; n++) {
            file = new File(folder(), name + " (" + n + ")");
        }
        try {
            Files.write(file.toPath(), List.of(serviceInfo.getServiceType(),
                    Helper.getWifiIpAddress(RuntimeEnvironment.getApplication()),
                    String.valueOf(serviceInfo.getPort()), String.valueOf(ProcessHandle.current().pid())));
        } catch (Exception e) {
            post(() -> listener.onRegistrationFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
            return;
        }
        registrations.put(listener, file);
        NsdServiceInfo registered = info(file.getName(), serviceInfo.getServiceType(), serviceInfo.getPort());
        post(() -> listener.onServiceRegistered(registered));
    }

    @Implementation
    @Override
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        File file = registrations.remove(listener);
        if (file == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        file.delete();
        post(() -> listener.onServiceUnregistered(info(file.getName(), null, 0)));
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        Thread thread = new Thread(() -> {
            Set<String> found = new HashSet<>();
            while (!Thread.currentThread().isInterrupted()) {
                Set<String> live = new HashSet<>();
                File[] files = folder().listFiles();
                for (File file : files == null ? new File[0] : files) {
                    List<String> lines = read(file);
                    if (lines != null && lines.get(0).equals(serviceType) && live.add(file.getName())
                            && found.add(file.getName())) {
                        post(() -> listener.onServiceFound(info(file.getName(), serviceType, 0)));
                    }
                }
                // A registration that disappears is dropped from found without onServiceLost,
                // which the real NsdManager would call. If the name comes back, it is reported as
                // found again.
                found.retainAll(live);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        discoveries.put(listener, thread);
        post(() -> listener.onDiscoveryStarted(serviceType));
        thread.start();
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        Thread thread = discoveries.remove(listener);
        if (thread == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        thread.interrupt();
        // The listener gets null for the service type here, while the real NsdManager passes the
        // type that was being discovered.
        post(() -> listener.onDiscoveryStopped(null));
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        List<String> lines = read(new File(folder(), serviceInfo.getServiceName()));
        try {
            NsdServiceInfo resolved = info(serviceInfo.getServiceName(), lines.get(0), Integer.parseInt(lines.get(2)));
            resolved.setHost(InetAddress.getByName(lines.get(1)));
            post(() -> listener.onServiceResolved(resolved));
        } catch (Exception e) {
            post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
        }
    }

    @Resetter
    public static void reset() {
        ShadowNsdManager.reset();
        for (Thread thread : discoveries.values()) {
            thread.interrupt();
        }
        discoveries.clear();
        for (File file : registrations.values()) {
            file.delete();
        }
        registrations.clear();
    }
}
