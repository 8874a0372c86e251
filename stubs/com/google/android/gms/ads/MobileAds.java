/*
 * Stand-in for the mobile ads SDK's start-up call (short names of a shrunk build); with no ad
 * server there is nothing to initialise.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void a(Context context, String appId) {
    }
}
