/*
 * Stand-in for the mobile ads SDK's request (short names of a shrunk build); with no ad server
 * there is nothing to ask for, test devices included.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        // test device
        public Builder b(String deviceId) {
            return this;
        }

        // build
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
