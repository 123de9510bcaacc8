// Stand-in for com.google.android.gms.ads.AdRequest, written for this project: a request with no
// options, built by its Builder. Nothing is sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
