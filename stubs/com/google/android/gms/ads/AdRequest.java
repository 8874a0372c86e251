/*
 * Stand-in for the mobile ads SDK's request; with no ad server there is nothing to ask for, test
 * devices included.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
