/*
 * Holds one popup entry: an action id, an optional title and an optional icon, plus a checked flag
 * that starts false; the shorter constructors pass null for missing parts and -1 when no id is
 * given.
 */
package com.welrodor.eumatchcenter.popup;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private int actionId = -1;
    private String title;
    private Drawable icon;
    private boolean checked;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public ActionItem() {
        this(-1, null, null);
    }

    public ActionItem(int actionId, String title) {
        this(actionId, title, null);
    }
}
