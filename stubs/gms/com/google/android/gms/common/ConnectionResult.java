// Stand-in for com.google.android.gms.common.ConnectionResult, written for this project: only the
// SUCCESS code that the availability check returns.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
