/*
 * Builds the orange theme with id 4, the Theme_Orange style and the name "orange". It mixes
 * orange-specific drawables for the radio button, country list items, item background and pressed
 * selector colour with the dark-base country list, dimension and row resources. ThemeManager
 * creates it for the name "orange". The header and row overrides are stateless.
 */
package com.welrodor.eumatchcenter.settings.themes;

import android.graphics.Color;

import com.welrodor.eumatchcenter.R;

public class OrangeTheme extends ThemeBase {
    public OrangeTheme () {
        super(4,
              R.style.Theme_Orange,
              "orange",
              R.color.themeDarkBaseWindowBgColor,
              R.color.themeListDividerDarkBase,
              R.color.themeDarkBaseStdTextColor,
              R.drawable.orange_theme_btn_radio_holo_dark,
              R.color.themeDarkBaseCountryListTextColor,
              R.drawable.orange_country_list_item_group_collapsed,
              R.drawable.orange_country_list_item_group_expanded,
              R.drawable.orange_country_list_item_child_normal,
              R.drawable.orange_country_list_item_child_last);

        setItemBackground(R.drawable.orange_item_background_holo_dark);
        setClickableItemColor(R.color.themeDarkBaseStdClickableItemColor);
        // This colour resource id is also what ThemeManager resolves and uses to tint the
        // overscroll drawables on older platform versions.
        setPressedSelectorColor(R.color.themeOrangeStdPressedSelectorItemColor);
        setCountryListGroupCollapsed(R.drawable.base_dark_country_list_group_collapsed_normal);
        setCountryListGroupExpanded(R.drawable.base_dark_country_list_group_expanded_normal);
        setCountryListChildNormal(R.drawable.base_dark_country_list_child_normal);
        setCountryListChildLast(R.drawable.base_dark_country_list_child_last_normal);
        setCountryListPaddingTop(R.dimen.base_dark_theme_countryListPaddingTop);
        setCountryListPaddingBottom(R.dimen.base_dark_theme_countryListPaddingBottom);
        setCountryListMarginLeft(R.dimen.base_dark_theme_countryListMarginLeft);
        setCountryListMarginRight(R.dimen.base_dark_theme_countryListMarginRight);
        setResultRow(R.drawable.result_row);
        // Packs to the opaque ARGB value 0xFF66A300, which differs from the 0xFFE99C4A used by the
        // other dark themes.
        setHighlightColor(Color.rgb(0x66, 0xa3, 0x00));
        setRowBgLeft(R.drawable.base_dark_cool_readable_row_bg_left);
        setRowBgRight(R.drawable.base_dark_cool_readable_row_bg_right);
    }

    @Override
    public int getTableHeader() {
        return R.drawable.base_dark_table_header;
    }

    @Override
    public int getTableRow() {
        return R.drawable.base_dark_table_row;
    }
}
