/*
 * Keeps one lazily created manager and the active theme in static fields. The first getInstance
 * call reads the "theme" string from the private "settings" SharedPreferences, defaulting to
 * "green_white", and applies it through setTheme. The getters then delegate to whichever theme is
 * current. setTheme builds a new theme object only when the requested name differs from the
 * current one. On API levels up to KITKAT it also recolours the platform overscroll drawables with
 * the new theme's pressed selector colour.
 */
package com.welrodor.eumatchcenter.settings.themes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ThemeManager {
    private static ThemeManager instance;
    /**
     * Static, so every caller sees the same theme object and any row alternation state inside it.
     */
    private static ThemeBase currentTheme;

    private ThemeManager () {
        // Seeding a GreyTheme gives setTheme a non-null current name to compare against on the
        // first call.
        currentTheme = new GreyTheme();
    }

    // Tints the system overscroll glow and edge drawables with the given colour.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void tintOverscroll (Resources resources, int pressedSelectorColor) {
        // If a lookup fails, for example getIdentifier returning 0 so getDrawable throws, the
        // exception is caught and the theme change still completes without tinting.
        try {
            int glowDrawableId = resources.getIdentifier("overscroll_glow", "drawable", "android");
            Drawable androidGlow = resources.getDrawable(glowDrawableId);
            androidGlow.setColorFilter(resources.getColor(pressedSelectorColor), PorterDuff.Mode.SRC_ATOP);

            int edgeDrawableId = resources.getIdentifier("overscroll_edge", "drawable", "android");
            Drawable androidEdge = resources.getDrawable(edgeDrawableId);
            androidEdge.setColorFilter(resources.getColor(pressedSelectorColor), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {}
    }

    /**
     * Only the first call reads the preference. Later calls return the existing instance and
     * ignore both the context and any newer stored value, so later theme changes must go through
     * setTheme.
     */
    public static ThemeManager getInstance (Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new ThemeManager();

        // The "theme" key holds one of the names handled in setTheme.
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Trace: with nothing stored, "green_white" differs from "grey", so a GreenWhiteTheme
        // replaces the seeded grey one.
        instance.setTheme(context, preferences.getString("theme", "green_white"));

        return instance;
    }

    public int getTableHeader () {
        return currentTheme.getTableHeader();
    }

    public int getTableRow () {
        // With the green-white theme, each call advances the odd/even alternation, so call
        // getTableHeader first and then once per row.
        return currentTheme.getTableRow();
    }

    public ThemeBase getTheme () {
        return currentTheme;
    }

    public int getStyleRes () {
        return currentTheme.getStyleRes();
    }

    public void setTheme (Context context, String name) {
        // The name must not be null: equals returns false and the switch on a null String throws
        // NullPointerException. An equal name keeps the current object, its row state and the
        // existing tint.
        if (!currentTheme.getName().equals(name)) {
            switch (name) {
                case "blue":
                    currentTheme = new BlueTheme();
                    break;
                case "green":
                    currentTheme = new GreenTheme();
                    break;
                case "green_white":
                    currentTheme = new GreenWhiteTheme();
                    break;
                case "orange":
                    currentTheme = new OrangeTheme();
                    break;
                case "red":
                    currentTheme = new RedTheme();
                    break;
                // Any unrecognised name, and "grey" itself, ends up here.
                default:
                    currentTheme = new GreyTheme();
                    break;
            }

            // Tinting runs only on API level 19 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                tintOverscroll(context.getResources(), currentTheme.getPressedSelectorColor());
            }
        }
    }
}
