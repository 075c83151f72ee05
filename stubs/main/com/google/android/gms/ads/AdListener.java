// Stand-in for Google Mobile Ads (not served): told when the banner has loaded.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists here; the SDK's AdListener also has failure, click and close callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
