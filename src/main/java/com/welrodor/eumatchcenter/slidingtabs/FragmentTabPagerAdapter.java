/*
 * Adds a per-page icon to FragmentPagerAdapter. SlidingTabLayout casts the pager's adapter to this
 * type and places getPageIconResId(i) left of each tab's title, where 0 shows no icon.
 */
package com.welrodor.eumatchcenter.slidingtabs;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A FragmentPagerAdapter whose pages also have an icon, shown in their SlidingTabLayout tab.
 */
public abstract class FragmentTabPagerAdapter extends FragmentPagerAdapter {

    public FragmentTabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** Drawable id of the tab icon of the page at position. */
    public abstract int getPageIconResId(int position);
}
