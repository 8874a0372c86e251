/*
 * Stand-in for the mobile ads SDK's listener (short names of a shrunk build): a() means the ad has
 * loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }
}
