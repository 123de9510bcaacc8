/*
 * Builds one page per pickable day for a ViewPager of matches, each page holding a pull-to-refresh
 * expandable list of leagues and their matches. Pages are created by instantiateItem, tagged with
 * their position so the hosting fragment can find them, and wired to open league or match detail
 * screens on click. MatchesLoader fetches a day's matches off the main thread, decrypting the body
 * when it is not plain JSON, and maps the JSON into LeagueGroup and Match objects. Back on the
 * main thread it fills the page or shows an error text. Only the first page this adapter builds
 * starts a load itself; later pages are loaded by the fragment's page-change listener or by
 * pull-to-refresh.
 */
package com.welrodor.eumatchcenter.main.date;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.welrodor.eumatchcenter.FixtureInfoActivity;
import com.welrodor.eumatchcenter.LeagueInfoActivity;
import com.welrodor.eumatchcenter.MatchInfoActivity;
import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.DateUtils;
import com.welrodor.eumatchcenter.util.EncryptionUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DatePagerAdapter extends PagerAdapter {

    private Fragment fragment;
    private DatePickerStripWidget datePicker;
    /**
     * Static, so every adapter, and every loader started from one, shares the key passed to the
     * most recently constructed adapter.
     */
    private static String encKey;
    /**
     * Also static and overwritten by each new adapter; it is read here, where a Context is at
     * hand, so the loaders can receive it as a plain String.
     */
    private static String errorMessage;
    /**
     * Set by the first instantiateItem call so that only that one page starts its own load.
     */
    private boolean initialLoadDone = false;

    public DatePagerAdapter(Fragment fragment, DatePickerStripWidget datePicker, String encKey) {
        this.fragment = fragment;
        this.datePicker = datePicker;
        DatePagerAdapter.encKey = encKey;
        errorMessage = fragment.getString(R.string.something_has_gone_wrong);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view itself, as returned by instantiateItem, so it can be removed
        // from the container directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages serve as their own key objects, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        // Both bounds are inclusive: if the helper reports 6 days between the minimum and maximum
        // pickable dates, there are 7 pages.
        return DateUtils.getDayDifference(datePicker.getMaxPickableCalendar(), datePicker.getMinPickableCalendar()) + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        final ViewGroup page = (ViewGroup) LayoutInflater.from(fragment.getContext()).inflate(R.layout.matches_by_date, collection, false);

        // The position tag lets the fragment's page-change listener find this page with
        // findViewWithTag.
        page.setTag(position);

        final ExpandableListView list = page.findViewById(R.id.matchList);

        final SwipeRefreshLayout refresh = page.findViewById(R.id.srlRefresh);

        // Reloads the day currently selected in the strip rather than a date derived from this
        // page's position; the loader stops the swipe spinner when it finishes.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                (new MatchesLoader(fragment, page, datePicker.getSelectedCalendar().getTime(),
                        encKey, errorMessage)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                boolean enable = false;

                // Refresh is allowed only when the list is scrolled fully to the top, so dragging
                // down inside a scrolled list scrolls it instead of starting a reload.
                if(list != null){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = list.getFirstVisiblePosition() == 0;

                    // check if the top of the first item is visible
                    View firstChild = list.getChildAt(0);
                    // An empty list has no first child and counts as being at the top.
                    boolean topOfFirstItemVisible = firstChild == null || firstChild.getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                refresh.setEnabled(enable);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        });

        // Click on the league header.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                LeagueGroup group = (LeagueGroup) parent.getExpandableListAdapter().getGroup(groupPosition);
                Intent showLeagueInfo = new Intent(fragment.getActivity(), LeagueInfoActivity.class);
                showLeagueInfo.putExtra("leagueName", group.leagueName);
                showLeagueInfo.putExtra("leagueID", group.leagueId);
                fragment.startActivity(showLeagueInfo);
                fragment.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                // Consuming the click stops the group from collapsing and opens the league screen
                // instead.
                return true;
            }
        });

        // Click on the match item.
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                LeagueGroup group = (LeagueGroup) parent.getExpandableListAdapter().getGroup(groupPosition);
                Match match = (Match) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Intent showMatchInfo;

                // Fixtures and other matches go to different screens with different extras:
                // matchID is an int here but a String in the other branch, and the team names use
                // different keys. Each target activity must read the type and key it is sent.
                if (match.status == Match.MatchStatus.Fix) {
                    showMatchInfo = new Intent(fragment.getActivity(), FixtureInfoActivity.class);
                    showMatchInfo.putExtra("matchID", match.id);
                    showMatchInfo.putExtra("leagueID", group.leagueId);
                    showMatchInfo.putExtra("leagueName", group.leagueName);
                    // The start time is passed as epoch milliseconds.
                    showMatchInfo.putExtra("startTimestamp", match.startTime.getTime());
                    showMatchInfo.putExtra("homeTeam", match.homeTeam);
                    showMatchInfo.putExtra("awayTeam", match.awayTeam);
                } else {
                    showMatchInfo = new Intent(fragment.getActivity(), MatchInfoActivity.class);
                    showMatchInfo.putExtra("matchID", Integer.toString(match.id));
                    showMatchInfo.putExtra("leagueID", group.leagueId);
                    showMatchInfo.putExtra("leagueName", group.leagueName);
                    showMatchInfo.putExtra("homeTeamName", match.homeTeam);
                    showMatchInfo.putExtra("awayTeamName", match.awayTeam);
                }
                fragment.startActivity(showMatchInfo);
                fragment.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                return false;
            }
        });

        if (!initialLoadDone) {
            // The page's date is the minimum pickable date plus position days; for example,
            // position 3 with a minimum of the 1st gives the 4th.
            Calendar initialCalendar = datePicker.getMinPickableCalendar();
            initialCalendar.add(Calendar.DATE, position);
            (new MatchesLoader(fragment, page, initialCalendar.getTime(),
                    encKey, errorMessage)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            initialLoadDone = true;
        }

        // The page must be added to the container before it is returned; destroyItem removes it
        // again.
        collection.addView(page);

        return page;
    }

    /**
     * Holds only weak references to the fragment and the page, so a pending request does not keep
     * a destroyed screen alive. doInBackground returns either a LinkedList of LeagueGroup on
     * success or the error message String, and onPostExecute tells the two apart with instanceof.
     */
    public static class MatchesLoader extends AsyncTask<Void, Void, Object> {

        private final WeakReference<ViewGroup> groupRef;
        private final WeakReference<Fragment> fragmentRef;
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        private final String errorMessage;
        private final String url;
        private final String encKey;

        public MatchesLoader(Fragment fragment, ViewGroup group, Date date,
                             String encKey, String errorMessage) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.groupRef = new WeakReference<>(group);
            // The path date is a four-digit year, then two-digit month and day in ASCII digits,
            // formatted in the default time zone.
            this.url = NetworkUtils.getApiUrl(group.getContext()) + "match/" + dateFormat.format(date) + "?api_key=" +
                    group.getResources().getString(R.string.api_key);
            this.encKey = encKey;
            this.errorMessage = errorMessage;
        }

        @Override
        protected Object doInBackground(Void... params) {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            // Both the connect and the read timeouts are 10 seconds; a timeout throws, is caught
            // below and yields the error message.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            try {
                HttpGet httpGET = new HttpGet(url);
                // The server receives the device language and time zone ID with each request.
                httpGET.addHeader("Accept-Language", Locale.getDefault().getLanguage());
                httpGET.addHeader("Time-Zone", TimeZone.getDefault().getID());
                HttpResponse response = httpClient.execute(httpGET);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    String apiResponse = EntityUtils.toString(response.getEntity());

                    // An empty body makes the first-character check throw, which lands in the
                    // catch and returns the error message.
                    JSONObject jsonObject;

                    // Responses that are not a plain JSON object are encrypted with the stored key.
                    if (apiResponse.charAt(0) != '{') {
                        jsonObject = EncryptionUtils.decryptToJson(encKey, apiResponse);
                    } else {
                        jsonObject = new JSONObject(apiResponse);
                    }

                    // The expected shape is a country object keyed by numeric country ID. Each
                    // country has a name and a league object keyed by numeric league ID, and each
                    // league has a name and a matches array. Groups are appended in the order the
                    // key iterators return them.
                    LinkedList<LeagueGroup> mappedData = new LinkedList<>();

                    JSONObject countries = jsonObject.getJSONObject("country");
                    Iterator<String> itCountry = countries.keys();
                    int countryId;

                    // Start times in the feed are UTC wall-clock strings; parsing them with a UTC
                    // zone yields the correct instant, which the row later formats in the device
                    // zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    while (itCountry.hasNext()) {
                        String countryIdStr = itCountry.next();
                        // Keys must be integer strings; a non-numeric key throws
                        // NumberFormatException and the whole day fails with the error message.
                        countryId = Integer.parseInt(countryIdStr);
                        JSONObject country = countries.getJSONObject(countryIdStr);
                        JSONObject leagues = country.getJSONObject("league");
                        Iterator<String> itLeague = leagues.keys();

                        while (itLeague.hasNext()) {
                            String leagueIdStr = itLeague.next();
                            JSONObject league = leagues.getJSONObject(leagueIdStr);

                            LeagueGroup leagueGroup = new LeagueGroup(Integer.parseInt(leagueIdStr), league.getString("name"),
                                    countryId, country.getString("name"));

                            JSONArray matchesArray = league.getJSONArray("matches");
                            JSONObject matchObject;

                            for (int i = 0; i < matchesArray.length(); ++i) {
                                matchObject = matchesArray.getJSONObject(i);
                                // A missing required field, a status string that is not an enum
                                // constant name, or an unparseable start time throws and discards
                                // the whole response, not just this match.
                                Match match = new Match(matchObject.getInt("id"),
                                        Match.MatchStatus.valueOf(matchObject.getString("status")), sdf.parse(matchObject.getString("start_time")),
                                        matchObject.getString("home_team"), matchObject.getString("away_team"), matchObject.getString("score"));

                                // The optional fields are set only when present, so absent ones
                                // stay null; time arrives as a string and is parsed into minutes.
                                if (matchObject.has("time")) {
                                    match.elapsedMinutes = Integer.parseInt(matchObject.getString("time"));
                                }
                                if (matchObject.has("et_score")) {
                                    match.etScore = matchObject.getString("et_score");
                                }
                                if (matchObject.has("pen_score")) {
                                    match.penScore = matchObject.getString("pen_score");
                                }

                                leagueGroup.matches.add(match);
                            }
                            // A league with an empty matches array is still added, as a group with
                            // no children.
                            mappedData.add(leagueGroup);
                        }
                    }
                    return mappedData;
                } else {
                    // A non-200 status returns the error message without reading the body; the
                    // finally block still runs.
                    return errorMessage;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including both returns above, and releases the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
            // Reached only after an exception.
            return errorMessage;
        }

        @Override
        protected void onPostExecute(Object result) {
            ViewGroup group = groupRef.get();
            Fragment fragment = fragmentRef.get();
            // The page or fragment may have been collected, or the activity may have finished,
            // while the request ran; in that case no views are touched.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing() || group == null) {
                return;
            }

            final View loadingBar = group.findViewById(R.id.loadingBar);

            SwipeRefreshLayout refresh = group.findViewById(R.id.srlRefresh);

            // A pull-to-refresh shows the swipe spinner, while a first load shows loadingBar, and
            // whichever is active is cleared. The fragment treats a hidden loadingBar as a page
            // that is already loaded.
            if (refresh.isRefreshing()) {
                refresh.setRefreshing(false);
            } else {
                loadingBar.setVisibility(View.GONE);
            }

            refresh.setVisibility(View.VISIBLE);

            TextView errorTV = group.findViewById(R.id.tvError);

            // Any non-list result is the error String; the list view keeps whatever adapter it
            // already had.
            if (!(result instanceof LinkedList)) {
                errorTV.setText((String) result);
                errorTV.setVisibility(View.VISIBLE);
                return;
            }

            LinkedList<LeagueGroup> mappedData = (LinkedList<LeagueGroup>) result;

            // A successful but empty day shows a no-data text instead of an empty list.
            if (mappedData.size() != 0) {
                ExpandableListView matchListView = group.findViewById(R.id.matchList);
                // A new adapter is built for each load, replacing any earlier one.
                MatchesAdapter adapter = new MatchesAdapter(fragment.getContext(), mappedData);

                errorTV.setVisibility(View.GONE);

                matchListView.setAdapter(adapter);

                matchListView.setVisibility(View.VISIBLE);
            } else {
                errorTV.setText(R.string.match_data_not_available);
                errorTV.setVisibility(View.VISIBLE);
            }
        }
    }
}
