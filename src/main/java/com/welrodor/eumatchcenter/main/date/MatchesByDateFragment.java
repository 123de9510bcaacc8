/*
 * Hosts the date strip and the paged lists of matches and keeps the two in step. Swiping the pager
 * updates the strip's selected date, and picking a date in the strip moves the pager. The
 * encryption key is read from preferences in onCreate, before any page exists, and handed to the
 * adapter and to each loader. Pages the adapter did not load are loaded when they become selected.
 */
package com.welrodor.eumatchcenter.main.date;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.DateUtils;

import java.util.Calendar;

public class MatchesByDateFragment extends Fragment {
    /**
     * Static, so it is shared by all instances and refreshed on each onCreate.
     */
    private static String encKey;

    public static MatchesByDateFragment newInstance() {
        return new MatchesByDateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        encKey = getActivity().getApplicationContext().getSharedPreferences("settings",
                Context.MODE_PRIVATE).getString("encKey", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
                R.layout.fragment_main_matches_by_date, container, false);

        final ViewPager datePager = fragmentView.findViewById(R.id.datePager);
        // Keeps up to five pages on each side of the current one alive, so their loaded lists
        // survive nearby swipes.
        datePager.setOffscreenPageLimit(5);

        final DatePickerStripWidget datePicker = fragmentView.findViewById(R.id.datePickerStrip);

        datePager.setAdapter(new DatePagerAdapter(MatchesByDateFragment.this, datePicker,
                MatchesByDateFragment.encKey));

        // Only on a fresh start, jump to today's page, whose index is its day distance from the
        // minimum pickable date.
        if (savedInstanceState == null) {
            datePager.setCurrentItem(DateUtils.getDayDifference(DateUtils.getCurrentCalendar(), datePicker.getMinPickableCalendar()));
        }

        datePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Maps the position back to a date as the minimum pickable date plus position
                // days, matching the adapter's page indexing.
                Calendar pickedCalendar = datePicker.getMinPickableCalendar();
                pickedCalendar.add(Calendar.DATE, position);
                datePicker.setSelectedCalendar(pickedCalendar);

                // Finds the page through the tag set in instantiateItem; if the page is not built
                // yet, nothing is loaded here.
                ViewGroup group = datePager.findViewWithTag(position);
                if (group == null) {
                    return;
                }

                // Load the page's matches if they have not been loaded yet.
                if (group.findViewById(R.id.loadingBar).getVisibility() == View.VISIBLE) {
                    (new DatePagerAdapter.MatchesLoader(MatchesByDateFragment.this, group, pickedCalendar.getTime(),
                            MatchesByDateFragment.encKey,
                            getString(R.string.something_has_gone_wrong)))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        datePicker.setOnDateChangedListener(new DatePickerStripWidget.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePickerStripWidget picker, int year, int monthOfYear,
                                      int dayOfMonth) {
                // Starts from the current calendar so that only the date fields change before the
                // day distance to the minimum is computed. When the page changes, moving the pager
                // fires onPageSelected, which loads the page if needed.
                Calendar calendar = DateUtils.getCurrentCalendar();
                calendar.set(year, monthOfYear, dayOfMonth);
                datePager.setCurrentItem(DateUtils.getDayDifference(calendar, datePicker
                        .getMinPickableCalendar()));
            }
        });

        return fragmentView;
    }
}
