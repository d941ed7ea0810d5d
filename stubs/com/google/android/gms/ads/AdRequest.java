package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's request, which is not served here. It carries nothing.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            // Ignores the device id, unlike the SDK, which records it.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
