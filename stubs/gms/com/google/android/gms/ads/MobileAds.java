// Stand-in for com.google.android.gms.ads.MobileAds, written for this project: initialising only
// records that it happened; there is no ads service to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
