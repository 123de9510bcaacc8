/*
 * Turns a league badge into a square bitmap of the size its cached file name uses. getBadgeSize
 * gives the pixel side from a dimension resource and the display density, and scaleBitmap draws
 * the source on a transparent square of that side, keeping its aspect ratio and centring it.
 */
package com.welrodor.eumatchcenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.welrodor.eumatchcenter.R;

/**
 * Sizing of the league badges saved under files/league_badges.
 */
public class ImageUtils {

    /**
     * The pixel size of a saved badge, which is part of its file name ("<id>_badge_<size>.png").
     * It is computed as the activities that read those files compute it.
     */
    public static int getBadgeSize(Context context) {
        // The dimension's pixel value is multiplied by the density and rounded to the nearest int,
        // so 48 px at density 2.0 gives 96. Code that writes the files and code that reads them
        // must both use this same formula.
        return Math.round(context.getResources().getDimension(R.dimen.ic_launcher_size)
                * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a size x size bitmap with a transparent background and the source, keeping its
     * aspect ratio, fitted into factor x size and centred. For example size 100 and factor 0.85
     * fit a 200 x 100 badge into 85 x 43 pixels in the middle of a 100 x 100 square.
     */
    public static Bitmap scaleBitmap(Bitmap source, int size, float factor) {
        float box = size * factor;
        // The smaller of the two ratios keeps both sides inside the box.
        float scale = Math.min(box / source.getWidth(), box / source.getHeight());
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float left = (size - width) / 2;
        float top = (size - height) / 2;

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
