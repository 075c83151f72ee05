// Stand-in for Google Mobile Ads (not served): holds the test device ids it is given.
package com.google.android.gms.ads;

import java.util.List;

/**
 * Test device ids are exposed as a public field, while the SDK offers getTestDeviceIds().
 */
public final class RequestConfiguration {
    public final List<String> testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static final class Builder {
        private List<String> testDeviceIds;

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = ids;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
