/*
 * Builds the light green-white theme with its own radio button, country list, dimension,
 * result-row and row background resources, plus an orange highlight. ThemeManager creates it for
 * the name "green_white", which is also the default when no theme is stored. Unlike the dark
 * themes, it alternates table row drawables: getTableHeader resets a flag, and each getTableRow
 * call flips it. Callers must therefore request the header first and then one row per table row,
 * in order.
 */
package com.welrodor.eumatchcenter.settings.themes;

import android.graphics.Color;

import com.welrodor.eumatchcenter.R;

public class GreenWhiteTheme extends ThemeBase {
    public GreenWhiteTheme () {
        // The name "green_white" is the fallback that ThemeManager.getInstance reads when the
        // preference is missing, so it must match that default and the switch label.
        super(2,
              R.style.Theme_GreenWhite,
              "green_white",
              R.color.themeGreenWhiteWindowBgColor,
              R.color.themeListDividerGreenWhite,
              R.color.themeGreenWhiteStdTextColor,
              R.drawable.green_white_theme_btn_radio_holo_light,
              R.color.themeGreenWhiteCountryListTextColor,
              R.drawable.green_white_country_list_item_group_collapsed,
              R.drawable.green_white_country_list_item_group_expanded,
              R.drawable.green_white_country_list_item_child_normal,
              R.drawable.green_white_country_list_item_child_last);

        setItemBackground(R.drawable.base_dark_item_background_holo_dark);
        setClickableItemColor(R.color.themeGreenWhiteStdClickableItemColor);
        setPressedSelectorColor(R.color.themeDarkBaseStdPressedSelectorColor);
        setCountryListGroupCollapsed(R.drawable.green_white_country_list_group_collapsed_normal);
        setCountryListGroupExpanded(R.drawable.green_white_country_list_group_expanded_normal);
        setCountryListChildNormal(R.drawable.green_white_country_list_child_normal);
        setCountryListChildLast(R.drawable.green_white_country_list_child_last_normal);
        setCountryListPaddingTop(R.dimen.green_white_theme_countryListPaddingTop);
        setCountryListPaddingBottom(R.dimen.green_white_theme_countryListPaddingBottom);
        setCountryListMarginLeft(R.dimen.green_white_theme_countryListMarginLeft);
        setCountryListMarginRight(R.dimen.green_white_theme_countryListMarginRight);
        setResultRow(R.drawable.green_white_result_row);
        // Packs to the opaque ARGB value 0xFFFF9C00.
        setHighlightColor(Color.rgb(0xff, 0x9c, 0x00));
        setRowBgLeft(R.drawable.green_white_cool_readable_row_bg_left);
        setRowBgRight(R.drawable.green_white_cool_readable_row_bg_right);
    }

    /**
     * Shared between getTableHeader and getTableRow on this instance. true means the next row call
     * returns the odd drawable. ThemeManager keeps a single theme object, so every table built
     * through it uses this one flag.
     */
    private boolean nextRowOdd = true;

    @Override
    public int getTableHeader() {
        // Resetting here makes the first row after each header odd, whatever the previous table
        // ended on.
        nextRowOdd = true;
        return R.drawable.green_white_table_header;
    }

    @Override
    public int getTableRow() {
        // Trace: header, then three row calls return odd, even, odd. Calling a row without a new
        // header continues from where the last table stopped.
        if (nextRowOdd) {
            nextRowOdd = false;
            return R.drawable.green_white_table_row_odd;
        } else {
            nextRowOdd = true;
            return R.drawable.green_white_table_row_even;
        }
    }
}
