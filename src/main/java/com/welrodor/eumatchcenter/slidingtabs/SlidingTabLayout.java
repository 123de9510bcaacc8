/*
 * Keeps one TextView per page in an inner TabStrip, a LinearLayout that also draws the indicator
 * bar in onDraw. A single PageListener passes the pager's position and offset both to
 * TabStrip.select and to scrollToTab. select records them and marks the nearest tab; scrollToTab
 * scrolls this view to keep the moving tab centred. setViewPager moves the listener from the old
 * pager to the new one and rebuilds all tabs, and it is the only place tabs are made.
 */
package com.welrodor.eumatchcenter.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager whose adapter is a FragmentTabPagerAdapter: one tab per page with the
 * page's icon and title. Tapping a tab selects its page, and a bar under the selected tab follows
 * the paging. The tabs share the width evenly and scroll when they do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private final PageListener pageListener = new PageListener();
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport makes the strip at least as wide as this view, so the weighted tabs share
        // that width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        // These LayoutParams resolve to the FrameLayout ones inherited through
        // HorizontalScrollView.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Colours of the bar under the selected tab, packed ARGB; tab i uses colors[i % length].
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's current adapter. Call it again after setting a new adapter.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaching from the previous pager stops it from moving the bar of tabs that now
            // belong to another pager.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        tabStrip.removeAllViews();
        // The pager's adapter must be set before this call and must be a FragmentTabPagerAdapter,
        // or the cast fails.
        FragmentTabPagerAdapter adapter = (FragmentTabPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setSingleLine();
            // dp converts at the current density, for example 12dp is 36px at density 3.
            tab.setPadding(dp(12), dp(12), dp(12), dp(12));
            tab.setCompoundDrawablePadding(dp(6));
            tab.setCompoundDrawablesWithIntrinsicBounds(adapter.getPageIconResId(i), 0, 0, 0);
            tab.setText(adapter.getPageTitle(i));
            // Copying i into a final local gives each click listener its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page change then comes back through PageListener, which moves the bar
                    // and the scroll.
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives each tab an equal share of the strip.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(pageListener);
        // Marks the current page at once, without waiting for a page event.
        tabStrip.select(pager.getCurrentItem(), 0f);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Example: a tab at left 300, width 100, with offset 0.5 gives x = 350. In a 400-wide
            // view, scrollTo(350 - 150) = 200 centres the point halfway across the tab.
            // HorizontalScrollView clamps values past either end.
            int x = tab.getLeft() + Math.round(offset * tab.getWidth());
            scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts idle, so a selection reported before any scroll is handled by onPageSelected.
         */
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.select(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager scrolls, onPageScrolled moves the bar; a jump without scrolling
            // only reports the selection.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.select(position, 0f);
                scrollToTab(position, 0f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Tracks the drag state so onPageSelected knows whether onPageScrolled is already
            // moving the bar.
            scrollState = state;
        }
    }

    /** The row of tabs; draws the bar under the selected tab, moved by the paging offset. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int barHeight;
        /**
         * Defaults to white, and setSelectedIndicatorColors replaces this array.
         */
        int[] colors = {Color.WHITE};
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            barHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
        }

        void select(int position, float offset) {
            this.position = position;
            this.offset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Example: position 2 with offset 0.6 rounds to 3, so the next tab shows as
                // selected once the swipe passes halfway.
                getChildAt(i).setSelected(i == Math.round(position + offset));
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // The bar slides linearly toward the next tab. With tabs at 0–100 and 100–200 and an
            // offset of 0.25, it spans 25 to 125.
            if (offset > 0f && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The colour follows position, not the rounded tab, so it changes only when position
            // moves on to the next page.
            paint.setColor(colors[position % colors.length]);
            canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), paint);
        }
    }
}
