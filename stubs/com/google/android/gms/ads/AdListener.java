/*
 * Stand-in for the mobile ads SDK's listener: onAdLoaded means the ad has loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
