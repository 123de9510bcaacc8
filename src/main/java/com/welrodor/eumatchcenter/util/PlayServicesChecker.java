/*
 * Asks GoogleApiAvailability for the device's Play services status and treats only SUCCESS as
 * usable; any other result code gives false.
 */
package com.welrodor.eumatchcenter.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether the device's Google Play services can be used (the notification screens need them).
 */
public class PlayServicesChecker {

    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}
