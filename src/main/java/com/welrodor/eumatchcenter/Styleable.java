package com.welrodor.eumatchcenter;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes.
 */
public final class Styleable {

    /** Index 0 is the widget's title attribute. */
    public static final int[] IconListPreferenceWidget = R.styleable.IconListPreferenceWidget;

    private Styleable() {
    }
}
