/*
 * Stand-in for the mobile ads SDK's start-up call; with no ad server there is nothing to
 * initialise.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
