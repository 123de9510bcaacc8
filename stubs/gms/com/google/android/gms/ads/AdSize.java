// Stand-in for com.google.android.gms.ads.AdSize, written for this project: only the smart
// banner size (full width, height chosen by the screen) that the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /** Width -1 means full width, height -2 means chosen from the screen height. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    /**
     * This constructor is private here, while the library's AdSize(width, height) constructor is
     * public.
     */
    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
