/*
 * Calls MobileAds.initialize at most once per process. The static flag, read and set inside a
 * synchronized method, makes repeated or concurrent callers skip the call after the first one.
 */
package com.welrodor.eumatchcenter.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads library once per process, before the first banner loads.
 */
public class AdsInitializer {

    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        if (!initialized) {
            MobileAds.initialize(context.getApplicationContext());
            initialized = true;
        }
    }
}
