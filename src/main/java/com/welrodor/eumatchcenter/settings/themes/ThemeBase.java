/*
 * Holds the values that describe one theme and that ThemeManager and its callers read back through
 * getters. A subclass passes id, style, name and country list colour to the constructor, then
 * calls setters for the remaining values. Each subclass supplies its own table header and row
 * drawables through the two abstract methods. Most values are Android resource ids; the highlight
 * colour is a packed colour instead.
 */
package com.welrodor.eumatchcenter.settings.themes;

public abstract class ThemeBase {
    /**
     * A colour resource id, not a colour. ThemeManager resolves it with Resources.getColor before
     * tinting.
     */
    private int pressedSelectorColor;
    private int resultRow;
    /**
     * A packed ARGB colour from Color.rgb in each subclass, unlike the resource-id fields around
     * it.
     */
    private int highlightColor;
    private int rowBgLeft;
    private int rowBgRight;
    private int themeId;
    private int styleRes;
    /**
     * Key compared by ThemeManager.setTheme and matched against the "theme" preference value.
     */
    private String name;
    private int countryListTextColor;

    /**
     * Subclasses call this first and the setters afterwards. Setter-backed int fields read 0 until
     * their setter runs.
     */
    public ThemeBase (int themeId,
                      int styleRes,
                      String name,
                      int windowBgColor,
                      int dividerColor,
                      int textColor,
                      int radioButtonDrawable,
                      int countryListTextColor,
                      int countryListGroupCollapsed,
                      int countryListGroupExpanded,
                      int countryListChildNormal,
                      int countryListChildLast)
    {
        this.themeId = themeId;
        this.styleRes = styleRes;
        this.name = name;
        this.countryListTextColor = countryListTextColor;
    }

    public int getPressedSelectorColor () {
        return pressedSelectorColor;
    }

    public int getRowBgLeft() {
        return rowBgLeft;
    }

    public int getRowBgRight() {
        return rowBgRight;
    }

    public int getCountryListTextColor () {
        return countryListTextColor;
    }

    public int getThemeId () {
        return themeId;
    }

    public int getResultRow () {
        return resultRow;
    }

    public String getName () {
        return name;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getStyleRes () {
        return styleRes;
    }

    public void setPressedSelectorColor (int pressedSelectorColor) {
        this.pressedSelectorColor = pressedSelectorColor;
    }

    public void setRowBgLeft (int rowBgLeft) {
        this.rowBgLeft = rowBgLeft;
    }

    public void setRowBgRight (int rowBgRight) {
        this.rowBgRight = rowBgRight;
    }

    public void setResultRow (int resultRow) {
        this.resultRow = resultRow;
    }

    public void setHighlightColor (int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Expected to be called before a table's rows. An implementation may reset row state here, as
     * the green-white theme does.
     */
    public abstract int getTableHeader ();

    /**
     * Called once per row in display order. Successive calls may return different drawables.
     */
    public abstract int getTableRow ();

    public void setClickableItemColor (int clickableItemColor) {}

    public void setCountryListChildLast (int countryListChildLast) {}

    public void setCountryListChildNormal (int countryListChildNormal) {}

    public void setCountryListGroupCollapsed (int countryListGroupCollapsed) {}

    public void setCountryListGroupExpanded (int countryListGroupExpanded) {}

    public void setCountryListMarginLeft (int countryListMarginLeft) {}

    public void setCountryListMarginRight (int countryListMarginRight) {}

    public void setCountryListPaddingBottom (int countryListPaddingBottom) {}

    public void setCountryListPaddingTop (int countryListPaddingTop) {}

    public void setItemBackground (int itemBackground) {}
}
