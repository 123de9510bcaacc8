// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView), written for
// this project: it serves no ads. The view stays empty (it measures 0 x 0 with wrap_content) and
// its listener is never told that an ad loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These setters can be called repeatedly here, whereas the library's AdView throws
     * IllegalStateException if the size or ad unit id is set twice.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Records the request; no ad is fetched, so the listener hears nothing. */
    public void loadAd(AdRequest request) {
        this.lastRequest = request;
    }

    /** Nothing to release: no ad is held. */
    public void destroy() {
    }
}
