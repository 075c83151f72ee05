/*
 * A Runnable that sets a TextView, so it must run on the UI thread. run puts name into the upload
 * screen's Wi-Fi label, and uses the wifinameunavailable string when name is null or empty.
 */
package client;

import android.widget.TextView;

import com.mellalor.syncpic.R;
import com.mellalor.syncpic.UploadActivity;

/**
 * Shows the Wi-Fi name on the upload screen, or the "unavailable" text when there is none.
 */
public final class WifiNameUpdater implements Runnable {
    public final UploadActivity activity;
    public final String name;

    public WifiNameUpdater(UploadActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final void run() {
        TextView tv = activity.findViewById(R.id.textview_upload_wifi_name);
        tv.setText(name != null && name.length() > 0 ? name : activity.getString(R.string.wifinameunavailable));
    }
}
