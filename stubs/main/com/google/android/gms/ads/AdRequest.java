// Stand-in for Google Mobile Ads (not served): an ad request with no parameters.
package com.google.android.gms.ads;

/**
 * The request carries nothing, unlike the SDK's, whose Builder also takes keywords.
 */
public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
