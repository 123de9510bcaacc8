// Stand-in for com.google.android.gms.ads.AdListener, written for this project: the callback
// apps override. The stand-in AdView never calls it, since it loads no ads.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists here; the library's AdListener also has onAdFailedToLoad and other
 * callbacks.
 */
public abstract class AdListener {

    /** Called when an ad has loaded; does nothing unless overridden. */
    public void onAdLoaded() {
    }
}
