/*
 * Listener that TutorialPage2Task attaches to the second tutorial overlay. When that overlay is
 * hidden and MainActivity.fileDownloadEnabled is set, it gets the NsdManager from the owning
 * SelectFragment's activity and starts DNS-SD discovery of "_http._tcp." services. It reports
 * results to the fragment's discoveryListener and only logs failures, such as a fragment that is
 * no longer attached.
 */
package client;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.util.Log;

import com.mellalor.syncpic.MainActivity;
import com.mellalor.syncpic.SelectFragment;

public final class NsdDiscoveryStarter extends SimpleShowcaseEventListener {
    public final TutorialPage2Task owner;

    @Override
    public final void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        if (MainActivity.fileDownloadEnabled) {
            try {
                SelectFragment fragment = owner.fragment;
                fragment.nsdManager = (NsdManager) fragment.getActivity().getSystemService(Context.NSD_SERVICE);
                fragment.nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, fragment.discoveryListener);
            } catch (Exception ex) {
                Log.e(owner.fragment.logTag, "", ex);
            }
        }
    }

    public NsdDiscoveryStarter(TutorialPage2Task o) {
        super();
        owner = o;
    }
}
