/*
 * Shows one football match's details: a header with date or live minute, teams and scores, then a
 * swipeable Events tab and, when both line-ups are known, a Lineups tab. In onCreate a background
 * MatchDataLoader reads the match JSON from a cache file or the API and parses it into an
 * AllContent object. onPostExecute stores it in the static cachedContent and calls populateViews,
 * which builds MatchTabsAdapter; the fragments then read cachedContent and the static screen sizes
 * directly. cachedContent therefore has to be set before populateViews runs and before any
 * fragment is created. On rotation the parcelled AllContent is restored instead of loading again.
 */
package com.welrodor.eumatchcenter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.slidingtabs.FragmentTabPagerAdapter;
import com.welrodor.eumatchcenter.slidingtabs.SlidingTabLayout;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchInfoActivity extends AppCompatActivity {
    
    // for dpi-based UI element sizing
    static int screenWidthPx = 0;
    /**
     * Set in onCreate from the display metrics and read by the static fragment classes, which have
     * no reference to the activity.
     */
    static int screenHeightPx = 0;
    /**
     * Screen diagonal in inches; EventsFragment compares it to 5.8 to choose between the
     * full-width table and the narrower layout.
     */
    static double screenInches = 0;
    
    /**
     * Shown in onCreate and dismissed by the restore path, by onPostExecute or by onDestroy,
     * whichever comes first.
     */
    private ProgressDialog progressDialog;
    /**
     * Static so that MatchTabsAdapter, EventsFragment and LineupFragment, all static nested
     * classes, can read the parsed match without an activity reference. It outlives the activity
     * and keeps whatever match was loaded last.
     */
    private static AllContent cachedContent;
    
    /**
     * Pixel gap between ViewPager pages, 10dp converted with the screen density in onCreate.
     */
    int pageMargin = 0;
    
    // called when the back button is pressed
    @Override
    public void onBackPressed() {
        // The slide-in-from-left and slide-out-to-right animation pair is also used by the up
        // button in onOptionsItemSelected, so both exits look the same.
        super.onBackPressed();
        this.overridePendingTransition(
                R.anim.in_from_left,  
                R.anim.out_to_right);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate and setContentView so that the
        // inflated layout picks up both.
        LocaleManager.getInstance(this).applyLocale(this);
        setTheme(ThemeManager.getInstance(this).getStyleRes());
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_match_info);
        
        // get intent extras
        Intent intent = getIntent();
        // All extras come from the caller. matchID names the API resource and the cache file, and
        // the team names, when present, replace the names from the JSON.
        String matchID = intent.getStringExtra("matchID");
        // Defaults to -1 when absent; the badge lookup below then simply finds no file and falls
        // back to the app logo.
        int leagueID = intent.getIntExtra("leagueID", -1);
        String leagueName = intent.getStringExtra("leagueName");
        String homeTeamName = intent.getStringExtra("homeTeamName");
        String awayTeamName = intent.getStringExtra("awayTeamName");

        // dpi for sizing icons/images on this activity
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills displayMetrics, which supplies the density for badgeSize and pageMargin and the
        // pixel and dpi values for the screen statics.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // pixel size of the league badge shown in the action bar
        badgeSize = Math.round(getResources().getDimension(R.dimen.ic_launcher_size) * displayMetrics.density);
        
        // Attaching the layout to the toolbar object
        toolbar = (Toolbar) findViewById(R.id.toolbar);                
        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(toolbar);
        // Shows the up affordance, which onOptionsItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        // set the actionbar icon
        String localImagePath = getFilesDir() + File.separator + "league_badges" + File.separator + leagueID + "_badge_" + badgeSize + ".png";
        // The badge is looked up per league and per pixel size, e.g. leagueID 3 with badgeSize 144
        // gives league_badges/3_badge_144.png under the files directory; the app logo is used when
        // no such file exists.
        File localImage = new File(localImagePath);
        if (localImage.exists())
            getSupportActionBar().setHomeAsUpIndicator(Drawable.createFromPath(localImagePath));
        else
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_logo);
        
        // and the league name
        getSupportActionBar().setTitle(leagueName);

        // screen size, used for sizing the tab contents
        screenWidthPx = displayMetrics.widthPixels;
        // The width and height come in pixels, so their values swap when the device is rotated and
        // the activity is recreated.
        screenHeightPx = displayMetrics.heightPixels;
        // margin between the ViewPager pages
        pageMargin = Math.round(10 * displayMetrics.density);
        
        // Diagonal by Pythagoras on physical inches per axis. For example, 1080x1920 px at 440 dpi
        // on both axes gives 2.45 and 4.36 inches, and sqrt(6.03 + 19.04) is about 5.0, which is
        // under the 5.8 limit.
        screenInches = Math.sqrt(
                Math.pow(screenWidthPx / displayMetrics.xdpi, 2) +  
                Math.pow(screenHeightPx / displayMetrics.ydpi, 2));
        
        // show the ProgressDialog, while content is downloaded and populated
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loadingPlsWaitMsg), true, true);
        // The dialog is indeterminate and cancelable; cancelling it, e.g. with back, leaves the
        // screen instead of showing an empty one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Closes the screen. A loader still running delivers its result to a finishing
                // activity, and onPostExecute drops it.
                finish();
            }
        });
        
        // on orientation change, just use the cached content
        if (savedInstanceState != null && savedInstanceState.getParcelable("allContent") != null) {
            // A restore with content never restarts the loader; the parcelled content is used as
            // is. A screen that had shown no content yet (still loading, or the load failed)
            // stored null and loads afresh below.
            cachedContent = savedInstanceState.getParcelable("allContent");
            // cachedContent has just been replaced with the parcelled copy, so the header and tabs
            // are built at once with no network or file access.
            populateViews();
            progressDialog.dismiss();
        } else // start loading fresh!
            new MatchDataLoader(matchID, homeTeamName, awayTeamName, this).execute();
        
        // set up the ad
        adView = findViewById(R.id.banner_adview);
        
        // The ad container stays hidden until an ad actually loads; it is then made visible and
        // slid in from the bottom.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The AdView's parent is assumed to be the LinearLayout that wraps it in the
                // layout.
                adContainer = (LinearLayout) adView.getParent();
                adContainer.setVisibility(View.VISIBLE);            
                adShown = true;
                adContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });
        
        // A default request with no targeting; the result comes back through the listener above.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();        
        adView.loadAd(adRequestBuilder.build());
    }
    
    /**
     * adShown, adContainer and adView are written only by the ad setup and its listener in
     * onCreate.
     */
    boolean adShown;
    LinearLayout adContainer;
    AdView adView;
    
    // the home (up) button closes the activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The up button finishes the activity with the same animation pair as onBackPressed.
            case android.R.id.home:
                    finish();
                    this.overridePendingTransition(
                            R.anim.in_from_left,
                            R.anim.out_to_right);
                return true;
            default:
                    return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * The parcelled AllContent lets onCreate rebuild the screen straight away after a
     * configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save content to avoid background thread when rotating the device
        super.onSaveInstanceState(outState);
        // Stores cachedContent only once this screen has shown it (populateViews sets
        // tabsAdapter); before that it may hold another match's content, so null is stored and
        // onCreate loads again.
        outState.putParcelable("allContent", tabsAdapter != null ? cachedContent : null);
    }

    /**
     * A dialog still attached to a destroyed activity's window would leak it, so the dialog is
     * dismissed here whether or not loading has finished.
     */
    @Override
    protected void onDestroy() {
        // A screen destroyed while loading (e.g. on rotation) takes its dialog's window with it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * toolbar and badgeSize are set once in onCreate.
     */
    Toolbar toolbar;
    int badgeSize;
    /**
     * Null until populateViews runs, so onSaveInstanceState also uses it to tell whether this
     * screen has shown content.
     */
    MatchTabsAdapter tabsAdapter;
    ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    
    /**
     * Replaces the score header, tab strip and pager with a single message. It is used only when
     * the loader returns no content.
     */
    public void showError(String msg) {
        findViewById(R.id.score).setVisibility(View.GONE);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setVisibility(View.GONE);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setVisibility(View.GONE);

        TextView errorMessageTV = (TextView) findViewById(R.id.errorMessageTV);
        errorMessageTV.setVisibility(View.VISIBLE);
        errorMessageTV.setText(msg);
    }
    
    /**
     * Fills the header from cachedContent and builds the tabs; cachedContent must be non-null.
     * statusText is either the live minute, e.g. "67", a formatted date, or a keyword that is
     * mapped to a localised word here.
     */
    public void populateViews() {
        TextView dateTV = (TextView) findViewById(R.id.dateTV);
        TextView homeTeamNameTV = (TextView) findViewById(R.id.homeTeamTV);
        TextView scoreTV = (TextView) findViewById(R.id.scoreTV);
        TextView awayTeamNameTV = (TextView) findViewById(R.id.awayTeamTV);
        
        // Live matches get a live icon to the left of the minute text.
        if (cachedContent.isLive)
            dateTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_live_match, 0, 0, 0);

        // A switch on a String compares with equals, so the keyword cases match only exact text;
        // anything else, such as a date or a minute, is shown as it is.
        switch (cachedContent.statusText) {
            case "Today":
                dateTV.setText(R.string.today);
                break;

            case "Yesterday":
                dateTV.setText(R.string.yesterday);
                break;

            case "Tomorrow":
                dateTV.setText(R.string.tomorrow);
                break;

            // The red colour applies only to this status; execution falls through to default,
            // which also sets the text.
            case "PPND":
                dateTV.setTextColor(Color.parseColor("#f44336")); // material design red 500
                // don't break

            default:
                dateTV.setText(cachedContent.statusText);
        }

        homeTeamNameTV.setText(cachedContent.homeTeamName);
        
        // The loader sets extraTimeScore and penaltyScore to an empty string when absent, so the
        // equals checks below never see null from a load.
        scoreTV.setText(cachedContent.score);
        if (!cachedContent.extraTimeScore.equals("")) {
            findViewById(R.id.etScoreTR).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.etScoreTV)).setText(getString(R.string.ExtraTime)+" "+cachedContent.extraTimeScore);
        }
        
        // Penalty and extra-time rows are independent; a shoot-out after extra time shows both.
        if (!cachedContent.penaltyScore.equals("")) {
            View penScoreTR = findViewById(R.id.penScoreTR);
             penScoreTR.setVisibility(View.VISIBLE);
             ((TextView) findViewById(R.id.penScoreTV)).setText(getString(R.string.Penalties)+" "+cachedContent.penaltyScore);
        }
        
        // will be none or one
        if (cachedContent.postponed)
            findViewById(R.id.postponedTR).setVisibility(View.VISIBLE);
        else if (cachedContent.abandoned)
            findViewById(R.id.abandonedTR).setVisibility(View.VISIBLE);
                
        awayTeamNameTV.setText(cachedContent.awayTeamName);
        
        // A new adapter on every call reads the current cachedContent, which decides whether the
        // Lineups tab exists.
        tabsAdapter = new MatchTabsAdapter(this, getSupportFragmentManager());
        
        // The pager and tab strip are shown again explicitly, since showError may have hidden them
        // on an earlier run.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(tabsAdapter);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(viewPager);
        // With only the Events tab, a strip with one label is hidden.
        if (tabsAdapter.tabTitles.size() > 1)
            tabLayout.setVisibility(View.VISIBLE);
        else
            tabLayout.setVisibility(View.GONE);

        // Set the color of tab indicator.
        tabLayout.setSelectedIndicatorColors(ThemeManager.getInstance(this).getTheme().getHighlightColor());
    }
    
    /**
     * tabIcons and tabTitles are parallel lists: index i of each describes page i. Events is
     * always page 0; Lineups is page 1 when both line-ups are non-empty.
     */
    public static class MatchTabsAdapter extends FragmentTabPagerAdapter {
        
        /**
         * The icon IDs also tell getItem which fragment type a page needs.
         */
        ArrayList<Integer> tabIcons = new ArrayList<>();
        ArrayList<String> tabTitles = new ArrayList<>();
        
        public MatchTabsAdapter(MatchInfoActivity activity, FragmentManager fm) {
            super(fm);
            // Events is added unconditionally. Lineups follows only when both home and away
            // starting line-ups have at least one name, so a match with just one side's line-up
            // shows no Lineups tab.
            tabIcons.add(R.drawable.ic_tab_results);
            tabTitles.add(activity.getResources().getString(R.string.Events));
            
            // for upcoming games, not yet lineup so don't show this tab
            if (cachedContent.homeLineup.size() > 0 && cachedContent.awayLineup.size() > 0) {
                tabIcons.add(R.drawable.ic_tab_lineup);
                tabTitles.add(activity.getResources().getString(R.string.Lineups));
            }
        }
        
        @Override
        public int getCount() {
            return tabTitles.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }        
        
        @Override
        public Fragment getItem(int position) {
            // Any icon other than the line-up icon maps to EventsFragment; for example, position 1
            // in a two-tab adapter holds the line-up icon and yields LineupFragment.
            if (tabIcons.get(position) != R.drawable.ic_tab_lineup)
                return new EventsFragment();
            else
                return new LineupFragment();
        }
        
        @Override
        public int getPageIconResId(int index) {
            return tabIcons.get(index);
        }
        
        @Override
        public int getItemPosition(Object object) {
            // force the ViewPager to reload all fragments of
            // this PagerAdapter (POSITION_NONE)
            return POSITION_NONE;
        }
    }
    
    /**
     * Turns one goal object into an event with icon, label, minute, side and scorer. "penalty" and
     * "owngoal" get their own icons, and every other type, including absent ones, counts as an
     * ordinary goal. A missing "type", "time" or "player_name" throws JSONException, which reaches
     * doInBackground and makes the whole load fail.
     */
    private static MatchEvent parseGoal(JSONObject goal, boolean home) throws JSONException {
        switch (goal.getString("type")) {
            case "penalty":
                return new MatchEvent(R.drawable.icon_goal_pen, R.string.Pen_Goal, goal.getInt("time"), home, goal.getString("player_name"));
            case "owngoal":
                return new MatchEvent(R.drawable.icon_goal_own, R.string.Own_Goal, goal.getInt("time"), home, goal.getString("player_name"));
            default:
                return new MatchEvent(R.drawable.icon_goal, R.string.Goal, goal.getInt("time"), home, goal.getString("player_name"));
        }
    }
    
    /**
     * Only "red" and "yellow" produce an event; any other type returns null, which addCards checks
     * for and skips.
     */
    private static MatchEvent parseCard(JSONObject card, boolean home) throws JSONException {
        switch (card.getString("type")) {
            case "red":
                return new MatchEvent(R.drawable.icon_red, R.string.Red_Card, card.getInt("time"), home, card.getString("player_name"));
            case "yellow":
                return new MatchEvent(R.drawable.icon_yellow, R.string.Yellow_Card, card.getInt("time"), home, card.getString("player_name"));
            default:
                return null;
        }
    }
    
    /**
     * Runs the load off the UI thread. It is static and holds the activity only weakly, so a
     * pending task does not keep a closed or rotated activity alive.
     */
    private static class MatchDataLoader extends AsyncTask<Void, Void, AllContent> {
        
        /**
         * Cleared once the activity is garbage-collected; onPostExecute then has nothing to
         * update.
         */
        private final WeakReference<MatchInfoActivity> activityRef; 
        private final String matchID;
        private final String homeTeamNameOverride;
        private final String awayTeamNameOverride;
        final String cacheDirPath;
        private String url;
        
        /**
         * The URL and cache directory are built here on the calling thread, since they need the
         * activity's resources and directories.
         */
        MatchDataLoader(String matchID, String homeTeamNameOverride, String awayTeamNameOverride, MatchInfoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.matchID = matchID;
            this.homeTeamNameOverride = homeTeamNameOverride;
            this.awayTeamNameOverride = awayTeamNameOverride;            
            // The request URL is the configured API base followed by match/<matchID> and the
            // api_key query parameter.
            this.url = NetworkUtils.getApiUrl(activity) + "match/" + matchID + "?api_key=" + activity.getString(R.string.api_key);
            // One cached JSON file per match lives under match_infos in the app's cache directory.
            this.cacheDirPath = activity.getCacheDir() + File.separator + "match_infos";
        }
        
        // called when the background thread is launched from its execute() method
        @Override
        protected AllContent doInBackground(Void... params) {
            
            // Gets the raw JSON from the cache file if one exists, otherwise from the API, then
            // parses it into a new AllContent. Any read, download, non-200 status or parse failure
            // returns null, which onPostExecute turns into an error message. Only successfully
            // parsed, finished matches are written to the cache file.
            String matchInfo = null;
            
            // first look for a cache file containing data for this match
            File matchInfoCacheFile = new File(cacheDirPath + File.separator + matchID + ".json");
            // A cache file exists only for a match that had finished when it was first loaded, so
            // live matches go to the network every time.
            if (matchInfoCacheFile.exists()) {
                
                try {
                    // read in the cache file
                    matchInfo = FileUtils.readFile(cacheDirPath + File.separator + matchID + ".json");
                } catch(Exception e) {
                    System.out.println("ERROR LOADING MATCH DATA FROM FILE: " + e.getMessage());
                    return null;
                }
            } else {
                
                // Connect and read timeouts of 10 000 ms each bound how long the dialog can wait
                // on a stalled server.
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 10 * 1000; // 10 seconds
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10 * 1000; // 10 seconds
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);
                // Sends the device language code, e.g. "en", so the server can localise names.
                httpGet.addHeader("Accept-Language", Locale.getDefault().getLanguage());
                HttpResponse response;
                try {
                    // Only HTTP 200 yields a body; any other status returns null without reading
                    // the entity.
                    response = httpClient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                        matchInfo = EntityUtils.toString(response.getEntity());
                    else
                        return null;
                } catch (Exception e) {
                    System.out.println("ERROR DOWNLOADING MATCH DATA");
                    e.printStackTrace();
                    return null;
                } finally {
                    // The finally block runs on every path out of the try, including the early
                    // returns, so the client's connections are released each time.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            
            // Fields not set during parsing keep their defaults: false flags, null managers, empty
            // lists.
            AllContent allContent = new AllContent();

            try {
      
                // Every field is read from the top-level "match" object; a missing required key
                // throws and ends in the catch below with a null result.
                JSONObject matchObject = new JSONObject(matchInfo).getJSONObject("match");
                
                // The status text, under "cdata", decides whether the match counts as live and
                // which statusText it gets.
                String status = matchObject.getJSONObject("status").getString("cdata");
                // Only these five codes mean the match is not in progress; any other status value
                // marks it live.
                if (!Arrays.asList("FT", "PPND", "INT", "CANC", "ABAND").contains(status))
                    allContent.isLive = true;
                
                // A live match shows its current minute, read as an int under status/time, e.g. 67
                // becomes "67"; finished, cancelled or interrupted matches get a date instead.
                if (allContent.isLive)
                    allContent.statusText = Integer.toString(matchObject.getJSONObject("status").getInt("time"));
                else {
                    // match is postponed or abandoned?
                    if (status.equals("PPND"))
                        allContent.postponed = true;
                    else if (status.equals("ABAND"))
                        allContent.abandoned = true;

                    // loaded data is in UTC, convert it to local time zone
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    // The fixture time string is interpreted as UTC, e.g. "2015-05-23 14:00:00" is
                    // 14:00 UTC; the date formatters below use the default time zone, so the shown
                    // day is the local one.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A string that does not match yyyy-MM-dd HH:mm:ss throws ParseException and
                    // the load fails.
                    Date date = dateFormat.parse(matchObject.getJSONObject("date").getString("cdata"));
                    // remove timezone info
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    date = dateFormat.parse(dateFormat.format(date));
                    
                    // cut-off date for showing the year
                    final Calendar twoMonthsPreviousToday = Calendar.getInstance();
                    // Worked example: on 15 July, going back two months gives 15 May, and
                    // subtracting the day of month, 15, lands on 30 April.
                    twoMonthsPreviousToday.add(Calendar.MONTH, -2);
                    // The time of day is kept, so the cut-off is that last day of the month at the
                    // current clock time.
                    twoMonthsPreviousToday.add(Calendar.DAY_OF_MONTH, -twoMonthsPreviousToday.get(Calendar.DAY_OF_MONTH)); // last day of the previous month

                    // Older fixtures show the year, e.g. "23 May 2015", while recent ones show the
                    // weekday instead, e.g. "Sat 23 May".
                    SimpleDateFormat shortDateFormat;
                    // if the date is before the cut-off, show the year too, e.g. 23 May 2015
                    if (date.before(twoMonthsPreviousToday.getTime()))
                        shortDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    // otherwise e.g. Sat 23 May
                    else
                        shortDateFormat = new SimpleDateFormat("E d MMM", Locale.getDefault());
                    // The formatters use the device locale, so weekday and month names are
                    // localised.
                    String fixtureDate = shortDateFormat.format(date);

                    // Today and yesterday are rendered with the same formatter as the fixture, so
                    // a match counts as today exactly when the formatted strings are equal.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    String yesterday = shortDateFormat.format(cal.getTime());
                    String today = shortDateFormat.format(new Date());
                    // The keywords are mapped to localised words in populateViews; any other date
                    // stays as formatted here.
                    if (today.equals(fixtureDate)) {
                        allContent.statusText = "Today";
                    } else if (yesterday.equals(fixtureDate)) {
                        allContent.statusText = "Yesterday";
                    } else {
                        allContent.statusText = fixtureDate;
                    }

                }
                
                // The main score is required; its absence fails the whole load.
                allContent.score = matchObject.getJSONObject("score").getString("cdata");
                
                // Extra-time and penalty scores are optional: any failure to read them leaves an
                // empty string, which populateViews uses to hide those rows.
                try {
                    allContent.extraTimeScore = matchObject.getJSONObject("et_score").getString("cdata");
                } catch (Exception e) { allContent.extraTimeScore = ""; }
                
                try {
                    allContent.penaltyScore = matchObject.getJSONObject("pen_score").getString("cdata");      
                } catch (Exception e) { allContent.penaltyScore = ""; }
                
                // Team names passed in the intent take priority, so the header matches the screen
                // this one was opened from; the JSON name is used only when an override is null.
                JSONObject homeTeamObject = matchObject.getJSONObject("home_team");                
                // A missing home_team object or a missing name when there is no override throws
                // and fails the load.
                allContent.homeTeamName = homeTeamNameOverride == null ? homeTeamObject.getJSONObject("name").getString("cdata") : homeTeamNameOverride;
                addLineup(allContent, homeTeamObject, true);
                
                JSONObject awayTeamObject = matchObject.getJSONObject("away_team");
                allContent.awayTeamName = awayTeamNameOverride == null ? awayTeamObject.getJSONObject("name").getString("cdata") : awayTeamNameOverride;
                // addLineup also appends that side's goals, missed penalties, assists,
                // substitutions and cards to the shared events list.
                addLineup(allContent, awayTeamObject, false);
                
                // sort the events by minute
                Collections.sort(allContent.events, new Comparator<MatchEvent>() {
                        // Ascending by minute. Collections.sort is stable, so events in the same
                        // minute keep insertion order: home before away, and within a side goals,
                        // missed penalties, assists, substitutions, then cards.
                        @Override
                        public int compare(MatchEvent lhs, MatchEvent rhs) {
                            return lhs.minute - rhs.minute;
                        }
                });
                
            } catch(Exception e) {
                // Any parsing failure, including those from the add methods outside addLineup's
                // own try, discards the partly filled content.
                System.out.println("ERROR PARSING MATCH EVENT DATA." + e.getMessage());                
                return null;
            }
            
            // cache the downloaded data of matches that are no longer live
            if (!allContent.isLive && !matchInfoCacheFile.exists()) {
                // Writing happens only after a successful parse and only for matches that are no
                // longer live; a failed write is logged and the parsed content is still returned.
                try {
                    FileUtils.writeFile(matchInfoCacheFile, matchInfo);
                } catch (Exception e) {
                    System.out.println("ERROR SAVING DOWNLOADED MATCH EVENT DATA: " + e.getMessage());
                }
            }
            
            // Delivered to onPostExecute on the UI thread.
            return allContent;
        }
        
        /**
         * Adds one event per goal of one team. A missing "goals" or "goal" key adds nothing; a
         * malformed entry throws.
         */
        void addGoals(AllContent tabData, JSONObject teamObject, boolean home) throws JSONException {
            if (!teamObject.has("goals"))
                return;
            
            JSONObject teamGoals= teamObject.getJSONObject("goals");                    
            if (!teamGoals.has("goal"))
                return;
            
            // several goals come as an array, a single goal as an object
            Object goalSubObject = teamGoals.get("goal");
            // Both shapes go through parseGoal, so single and repeated goals get identical events.
            if (goalSubObject instanceof JSONArray) {
                JSONArray goals = (JSONArray) goalSubObject;
                for (int goalIndex = 0; goalIndex < goals.length(); goalIndex++) {
                    JSONObject goal = goals.getJSONObject(goalIndex);
                    tabData.events.add(parseGoal(goal, home));
                }
            } else {
                JSONObject goal = (JSONObject) goalSubObject;
                tabData.events.add(parseGoal(goal, home));
            }
        }
        
        /**
         * Same pattern as addGoals, with the array-or-object handling done inline and every entry
         * mapped to an assist event.
         */
        void addAssists(AllContent tabData, JSONObject teamObject, boolean home) throws JSONException {
            if (!teamObject.has("assists"))
                return;
            
            JSONObject teamAssists = teamObject.getJSONObject("assists");
            if (!teamAssists.has("assist"))
                return;
            
            Object assistSubObject = teamAssists.get("assist");
            if (assistSubObject instanceof JSONArray) {
                JSONArray assists = (JSONArray) assistSubObject;
                for (int assistIndex = 0; assistIndex < assists.length(); assistIndex++) {
                    JSONObject assist = assists.getJSONObject(assistIndex);
                    tabData.events.add(new MatchEvent(R.drawable.icon_assist, R.string.Assist, assist.getInt("time"), home, assist.getString("player_name")));
                }
            } else {
                JSONObject assist = (JSONObject) assistSubObject;
                tabData.events.add(new MatchEvent(R.drawable.icon_assist, R.string.Assist, assist.getInt("time"), home, assist.getString("player_name")));
            }
        }
        
        /**
         * Adds missed-penalty events for one team; the outer and the inner key are both
         * "missed_penalties".
         */
        void addMissedPenalties(AllContent tabData, JSONObject teamObject, boolean home) throws JSONException {
            if (!teamObject.has("missed_penalties"))
                return;
            
            JSONObject missedPenalties = teamObject.getJSONObject("missed_penalties");
            // A missing inner key adds nothing, as in the other add methods.
            if (!missedPenalties.has("missed_penalties"))
                return;
            
            Object missedPenaltiesObject = missedPenalties.get("missed_penalties");
            if (missedPenaltiesObject instanceof JSONArray) {
                JSONArray missedPensIndividual = (JSONArray) missedPenaltiesObject;
                for (int penaltyIndex = 0; penaltyIndex < missedPensIndividual.length(); penaltyIndex++) {
                    JSONObject penMissed = missedPensIndividual.getJSONObject(penaltyIndex);
                    tabData.events.add(new MatchEvent(R.drawable.icon_missed_pen, R.string.Missed_Pen, penMissed.getInt("time"), home, penMissed.getString("player_name")));
                }
            } else {
                JSONObject penMissed = (JSONObject) missedPenaltiesObject;
                tabData.events.add(new MatchEvent(R.drawable.icon_missed_pen, R.string.Missed_Pen, penMissed.getInt("time"), home, penMissed.getString("player_name")));
            }
        }
        
        /**
         * Adds card events for one team; an entry of an unknown card type is dropped rather than
         * failing the load.
         */
        void addCards(AllContent tabData, JSONObject teamObject, boolean home) throws JSONException {
            if (!teamObject.has("cards"))
                return;
            
            JSONObject teamCards = teamObject.getJSONObject("cards");
            if (!teamCards.has("card"))
                return;
            
            Object cardObject = teamCards.get("card");
            if (cardObject instanceof JSONArray) {
                JSONArray cards = (JSONArray) cardObject;
                for (int cardIndex = 0; cardIndex < cards.length(); cardIndex++) {
                    JSONObject card = cards.getJSONObject(cardIndex);
                    // parseCard returns null for card types other than red and yellow.
                    MatchEvent matchEvent = parseCard(card, home);
                    if (matchEvent != null)
                        tabData.events.add(matchEvent);
                }
            } else {
                JSONObject card = (JSONObject) cardObject;
                MatchEvent matchEvent = parseCard(card, home);
                if (matchEvent != null)
                    tabData.events.add(matchEvent);
            }
        }
        
        /**
         * Fills one side's line-up, substitutes and manager and appends its events, in the order
         * goals, missed penalties, assists, substitutions, cards. Goal, penalty, assist and card
         * errors propagate and fail the load; any error inside the line-up block is swallowed,
         * keeping whatever was added before it.
         */
        void addLineup(AllContent tabData, JSONObject teamObject, boolean home) throws JSONException {
            
            // add goals before lineup in the events Array
            addGoals(tabData, teamObject, home);
            // Called outside the try below, so a malformed missed penalty fails the whole load
            // rather than just the line-up.
            addMissedPenalties(tabData, teamObject, home);
            addAssists(tabData, teamObject, home);
            
            // Picks the home or away lists once so the rest of the block fills the right side.
            try {
                ArrayList<String> startingXI;
                ArrayList<String> substitutesList;
                if (home) {
                    startingXI = tabData.homeLineup;
                    substitutesList = tabData.homeSubstitutes;
                } else {
                    startingXI = tabData.awayLineup;
                    substitutesList = tabData.awaySubstitutes;
                }
                
                // If "lineup" is absent this throws, skipping substitutes, substitutions and
                // manager; the line-up stays empty and the Lineups tab is not offered.
                JSONObject teamLineup = teamObject.getJSONObject("lineup");
                // "player" must be an array here; a single player object throws and ends the
                // line-up block.
                JSONArray lineup = teamLineup.getJSONArray("player");
                for (int playerIndex = 0; playerIndex < lineup.length(); playerIndex++) {
                    JSONObject player = lineup.getJSONObject(playerIndex);
                    startingXI.add(player.getString("cdata"));
                }
                
                // A "substitutes" list, when present, fills the bench directly; otherwise it is
                // derived from the substitutions below.
                if (teamObject.has("substitutes")) {
                    JSONObject subs = teamObject.getJSONObject("substitutes");
                    JSONArray substitutes = subs.getJSONArray("player");
                    for (int playerIndex = 0; playerIndex < substitutes.length(); playerIndex++) {
                        JSONObject player = substitutes.getJSONObject(playerIndex);
                        substitutesList.add(player.getString("cdata"));
                    }
                }
                
                if (teamLineup.has("substitution")) {
                    // A single substitution arrives as an object and is wrapped in a one-element
                    // array so that one loop handles both shapes.
                    Object substColl = teamLineup.get("substitution");
                    if (!(substColl instanceof JSONArray))
                        substColl = new JSONArray().put(substColl);

                    JSONArray subst = (JSONArray) substColl;                
                    for (int i = 0; i < subst.length(); i++) {
                        // Each entry's cdata looks like "<on> for <off> (<minute>)".
                        JSONObject sub = subst.getJSONObject(i);
                        
                        // the text ends with the minute of the substitution in brackets
                        int substStart = sub.getString("cdata").lastIndexOf('(') + 1;
                        // Worked example: "Smith for Jones (67)" has '(' at 16 and ')' at 19, so
                        // the minute is the text from 17 to 19, "67". Cutting at 15 drops the " ("
                        // and leaves "Smith for Jones".
                        int substEnd = sub.getString("cdata").lastIndexOf(')');
                        int subTime = Integer.parseInt(sub.getString("cdata").substring(substStart, substEnd));
                        // Text without brackets, or a non-number between them, throws and ends the
                        // line-up block.
                        String subString = sub.getString("cdata").substring(0, substStart-2);
                        // With no "substitutes" key, the part before " for ", e.g. "Smith", goes
                        // into the bench list; a text without " for " makes indexOf return -1 and
                        // substring throw, which ends the line-up block.
                        tabData.events.add(new MatchEvent(R.drawable.icon_sub, R.string.Substitution, subTime, home, subString));
                        // if substitutes are not specified, add the player who came on
                        if (!teamObject.has("substitutes"))
                            substitutesList.add(subString.substring(0, subString.indexOf(" for ")));
                    }
                }
                
                // The first and last names are preferred; otherwise "display" is used, and when
                // neither is present the getString throws into the catch below.
                if (teamObject.has("manager")) {
                    JSONObject name = teamObject.getJSONObject("manager").getJSONObject("name");
                    String managerName;
                    // Both parts are needed; with only one of them the display name is used.
                    if (name.has("first") && name.has("last"))
                        managerName = name.getString("first") + " " + name.getString("last");
                    else
                        managerName = name.getString("display");
                            
                    if (home)
                        tabData.homeManager = managerName;
                    else
                        tabData.awayManager = managerName;
                }
            } catch (Exception e) {
                
                // ignore lineup errors so the events can still be shown
                System.out.println("OVERALL LINEUP EXCEPTION: " + e.getMessage());
                
            }
            
            // add cards after lineup in events array
            addCards(tabData, teamObject, home);
        }

        /**
         * Runs on the UI thread. Non-null content is stored in the static field and shown; a null
         * result shows an offline message when there is no connectivity, and a generic error
         * otherwise.
         */
        @Override
        protected void onPostExecute(AllContent allContent) {
            // Null once the activity has been garbage-collected.
            MatchInfoActivity activity = activityRef.get();
            // A result for a closed, finishing or destroyed (e.g. rotated) activity is dropped, and
            // cachedContent is not updated.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // cachedContent is replaced only here and in onCreate's restore path.
                if (allContent != null) {
                    cachedContent = allContent;
                    activity.populateViews();
                } else if (!NetworkUtils.isOnline(activity.getApplicationContext())) {
                    activity.showError(activity.getString(R.string.could_not_conn_to_internet));
                } else {
                    activity.showError(activity.getString(R.string.something_has_gone_wrong));
                }
                // Dismissed only for a live activity; for a destroyed one, onDestroy has already
                // dismissed it.
                activity.progressDialog.dismiss();
            }
        }
    }
    
    /**
     * One row of the Events tab: icon and label resources, minute, side and player text. It is
     * Parcelable so that the event list survives in saved state inside AllContent.
     */
    static class MatchEvent implements Parcelable {
        
        MatchEvent(int icon, int message, int minute, boolean home, String playerName) {
            this.iconRes = icon;
            this.messageRes = message;
            this.minute = minute;
            this.home = home;
            this.playerName = playerName;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order here must match the read order in the Parcel constructor below.
            out.writeInt(iconRes);
            out.writeInt(messageRes);
            out.writeInt(minute);
            out.writeByte((byte) (home ? 1 : 0));
            out.writeString(playerName);
        }
        
        /**
         * Reads fields back in exactly the order writeToParcel wrote them; the boolean travels as
         * one byte, 1 or 0.
         */
        private MatchEvent(Parcel in) {
            iconRes = in.readInt();
            messageRes = in.readInt();
            minute = in.readInt();
            home = in.readByte() != 0;
            playerName = in.readString();
        }
        
        /**
         * Required by Parcel.readTypedList in AllContent to rebuild each event.
         */
        public static final Parcelable.Creator<MatchEvent> CREATOR = new Parcelable.Creator<MatchEvent>() {
            public MatchEvent createFromParcel(Parcel in) {
                return new MatchEvent(in);
            }
            
            public MatchEvent[] newArray(int size) {
                return new MatchEvent[size];
            }
        };
        
        /**
         * Drawable and string resource IDs, so the label is resolved in the device language only
         * when shown.
         */
        int iconRes;
        int messageRes;
        int minute;
        boolean home;
        String playerName;
    }
    
    /**
     * Builds the Lineups tab as a three-column table: home name, a thin divider, away name. Rows
     * for starting XI, substitutes and managers read the static cachedContent.
     */
    public static class LineupFragment extends Fragment {
        
        /**
         * Sizes are in pixels, computed in onCreateView before any row is built, so the helper
         * methods rely on that order.
         */
        private int spacing;
        private int sidePadding;
        private int columnWidth;
        private int rowBackground;
        
        /**
         * Creates a full-width title row; its span of 3 covers the home, divider and away columns.
         */
        private TableRow makeHeaderRow(int headerTextRes) {
            TableRow header = new TableRow(getActivity());            
            header.setBackgroundResource(rowBackground);
            header.setPadding(spacing * 4, 0, spacing * 4, spacing);
            TextView homeTeamHeader = new TextView(getActivity());
            homeTeamHeader.setText(headerTextRes);
            homeTeamHeader.setTextAppearance(getActivity(), R.style.TableHeaderFontStyle);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            params.span = 3;            
            homeTeamHeader.setLayoutParams(params);
            
            homeTeamHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            header.addView(homeTeamHeader);
            return header;
        }
        
        /**
         * A 1 px wide vertical rule between the two team columns, padded on both sides.
         */
        private View makeDivider() {
            View divider = new View(getActivity());
            int gray = getResources().getColor(android.R.color.darker_gray);
            // Alpha 32 of 255, about 12.5 %, gives a faint version of the platform's darker gray.
            divider.setBackgroundColor(Color.argb(32, Color.red(gray), Color.green(gray), Color.blue(gray)));                    
            TableRow.LayoutParams verticalDividerParams = new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
            verticalDividerParams.setMargins(sidePadding, spacing, sidePadding, spacing);
            divider.setLayoutParams(verticalDividerParams);
            return divider;
        }

        /**
         * Reuses the results layout and adds the table to its ScrollView, so long line-ups scroll
         * vertically.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);

            TableLayout lineupTable = new TableLayout(getActivity());
            lineupTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Base spacing of 2dp; the side padding is four times that, 8dp.
            spacing = Math.round(2 * displayMetrics.density);
            sidePadding = spacing * 4;
            // Each team column gets half of the screen width left after 16 spacings. For example,
            // at 1080 px and density 2.75, spacing rounds to 6 px and each column is (1080 - 96) /
            // 2 = 492 px.
            columnWidth = Math.round((screenWidthPx - (spacing * 16)) / 2f);            
            TypedValue outValue = new TypedValue();
            
            // get row background for clickabilty effect
            getActivity().getTheme().resolveAttribute(R.attr.readOnlyListSelector, outValue, true);
            // The theme attribute resolves to a drawable resource ID used as every row's
            // background, so rows get the theme's press feedback.
            rowBackground = outValue.resourceId;

            lineupTable.addView(makeHeaderRow(R.string.StartingXI));
            addLineupRows(lineupTable);

            // The substitutes section appears when either side has at least one name.
            if (cachedContent.homeSubstitutes.size() > 0 || cachedContent.awaySubstitutes.size() > 0) {
                lineupTable.addView(makeHeaderRow(R.string.Substitutes));
                addSubstituteRows(lineupTable);
            }

            // Manager row is last; it adds nothing when neither manager is known.
            addManagerRow(lineupTable);

            ((ScrollView) rootView.findViewById(R.id.contentSV)).addView(lineupTable);
            return rootView;
        }
        
        /**
         * Adds a header and one row with both managers. The home cell is added even when empty so
         * that the away manager stays in the third column.
         */
        public void addManagerRow(TableLayout lineupTable) {
        
            if (cachedContent.homeManager == null && cachedContent.awayManager == null)
                return;
            
            lineupTable.addView(makeHeaderRow(R.string.Manager));
            
            TableRow managerRow = new TableRow(getActivity());
            managerRow.setBackgroundResource(rowBackground);
            managerRow.setPadding(sidePadding, 0, sidePadding, spacing);

            // The home cell gets an empty string when the home manager is unknown.
            TextView homeManager = new TextView(getActivity());
            homeManager.setTextAppearance(getActivity(), R.style.ContentFontStyle);
            if (cachedContent.homeManager != null)
                homeManager.setText(cachedContent.homeManager);
            else
                homeManager.setText("");
            homeManager.setLayoutParams(new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            homeManager.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            managerRow.addView(homeManager);
            
            // add divider
            managerRow.addView(makeDivider());
        
            // An unknown away manager leaves the row with only two cells.
            if (cachedContent.awayManager != null) {
                TextView awayManager = new TextView(getActivity());
                awayManager.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                awayManager.setText(cachedContent.awayManager);
                awayManager.setLayoutParams(new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));            
                awayManager.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                managerRow.addView(awayManager);
            }

            lineupTable.addView(managerRow);
        }
        
        /**
         * One row per index up to the longer starting line-up; the shorter side's cells are blank
         * past its end.
         */
        public void addLineupRows(TableLayout lineupTable) {
        
            // For example, 11 home and 10 away names give 11 rows, the last with an empty away
            // cell.
            for (int i = 0; i < Math.max(cachedContent.homeLineup.size(), cachedContent.awayLineup.size()); i++) {
                TableRow lineupRow = new TableRow(getActivity());                
                lineupRow.setBackgroundResource(rowBackground);
                lineupRow.setPadding(sidePadding, 0, sidePadding, spacing);

                TextView homeTV = new TextView(getActivity());
                homeTV.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                // Blank text keeps the cell, and so the divider and away column, aligned.
                homeTV.setText(i < cachedContent.homeLineup.size() ? cachedContent.homeLineup.get(i) : "");
                homeTV.setLayoutParams(new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                homeTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                lineupRow.addView(homeTV);

                // add divider
                lineupRow.addView(makeDivider());

                TextView awayTV = new TextView(getActivity());
                awayTV.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                awayTV.setText(i < cachedContent.awayLineup.size() ? cachedContent.awayLineup.get(i) : "");
                awayTV.setLayoutParams(new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                awayTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                lineupRow.addView(awayTV);
                lineupTable.addView(lineupRow);
            }
        }
        
        /**
         * Like addLineupRows, but past the end of the away list the away cell is left out rather
         * than blanked.
         */
        public void addSubstituteRows(TableLayout lineupTable) {

            // use the longer of the two substitute lists
            int substituteNamesSize = cachedContent.homeSubstitutes.size();
            if (substituteNamesSize < cachedContent.awaySubstitutes.size())
                substituteNamesSize = cachedContent.awaySubstitutes.size();

            // For example, 7 home and 5 away substitutes give 7 rows, the last two with a home
            // name only.
            for (int i = 0; i < substituteNamesSize; i++) {

                TableRow lineupRow = new TableRow(getActivity());
                lineupRow.setBackgroundResource(rowBackground);
                lineupRow.setPadding(sidePadding, 0, sidePadding, spacing);

                TextView homeTV = new TextView(getActivity());
                homeTV.setTextAppearance(getActivity(), R.style.ContentFontStyle);

                if (cachedContent.homeSubstitutes.size() > i) {
                    homeTV.setText(cachedContent.homeSubstitutes.get(i));
                } else {
                    homeTV.setText("");
                }

                homeTV.setLayoutParams(new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                homeTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                lineupRow.addView(homeTV);

                // add divider
                lineupRow.addView(makeDivider());

                // A row whose away list has ended ends at the divider.
                if (cachedContent.awaySubstitutes.size() > i) {
                    TextView awayTV = new TextView(getActivity());
                    awayTV.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                    awayTV.setText(cachedContent.awaySubstitutes.get(i));
                    awayTV.setLayoutParams(new TableRow.LayoutParams(columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                    awayTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    lineupRow.addView(awayTV);
                }

                lineupTable.addView(lineupRow);
            }
        }
    }
    
    /**
     * Builds the Events tab: one table row per MatchEvent, with home events on the left and away
     * events mirrored on the right, or a single message when there are none.
     */
    public static class EventsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // The same layout as LineupFragment; the table goes into its ScrollView.
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
            
            TableLayout eventsTable = new TableLayout(getActivity());
            
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // 3 * 8 / 2 is 12dp of name padding, e.g. 24 px at density 2; it also sets the minimum
            // table width below.
            int eventsTablePadding = Math.round(3 * 8 * displayMetrics.density / 2f);
            int spacing = Math.round(4 * displayMetrics.density); // row side padding
            
            // The row side padding of 4dp and the name padding are passed in, as both depend on
            // the density.
            populateEvents(eventsTable, spacing, eventsTablePadding);
                        
            ((ScrollView) rootView.findViewById(R.id.contentSV)).addView(eventsTable);
            
            return rootView;
        }
        
        /**
         * Fills the table from cachedContent.events, which the loader has already sorted by
         * minute.
         */
        public void populateEvents(TableLayout eventsTable, int spacing, int eventsTablePadding) {
        
            // An empty list yields one row with a no-data message instead of an empty table.
            if (cachedContent.events.size() == 0) {
                TableRow row = new TableRow(getActivity());
                TextView noEventDataMessage = new TextView(getActivity());
                noEventDataMessage.setText(getString(R.string.no_match_data));
                noEventDataMessage.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                row.addView(noEventDataMessage, 0);
                eventsTable.addView(row);
            } else if (cachedContent.events.size() > 0) {

                // Measuring a two-line sample, with a capital and a descender, in the content text
                // style gives the height of two text lines; every name cell uses it, so one- and
                // two-line names get rows of equal height.
                TextView sampleTV = new TextView(getActivity());
                sampleTV.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                sampleTV.setText("A\ny");
                // Zero is MeasureSpec.UNSPECIFIED for both axes, so the text is measured at its
                // natural size.
                sampleTV.measure(0, 0);
                int nameCellHeight = sampleTV.getMeasuredHeight();

                // small screen portrait view, display all as table
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && screenInches <= 5.8) {
                    // Narrow portrait: the table spans the full screen width and column 2, the
                    // name, stretches to fill it.
                    eventsTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT));
                    eventsTable.setColumnStretchable(2, true);
                } else {
                    // wider screen or landscape, display as checkerboard
                    eventsTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Otherwise the table wraps its content but is at least 24 times the name
                    // padding wide, e.g. 576 px at density 2.
                    eventsTable.setMinimumWidth(eventsTablePadding * 24);
                }

                // The event is final so the long-click listener below can read its label resource.
                for (final MatchEvent event : cachedContent.events) {

                    TableRow eventRow = new TableRow(getActivity());
                    eventRow.setGravity(Gravity.CENTER_VERTICAL);

                    // Column 0 is always the minute, followed by spaces to separate it from the
                    // icon.
                    TextView minuteTV = new TextView(getActivity());
                    minuteTV.setText(event.minute + "   ");
                    minuteTV.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                    eventRow.addView(minuteTV, 0);

                    // The icon is set as a background, so the view takes the drawable's size.
                    ImageView eventIcon = new ImageView(getActivity());
                    eventIcon.setBackgroundResource(event.iconRes);
                    // A long press on the icon shows the event's name, such as the card or goal
                    // type, next to it.
                    eventIcon.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            showEventToast(v, event.messageRes, Toast.LENGTH_SHORT);
                            // Returning false reports the long click as not consumed.
                            return false;
                        }
                    });
                    
                    TextView playerName = new TextView(getActivity());
                    playerName.setText(event.playerName);
                    playerName.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                    playerName.setPadding(eventsTablePadding, 0, eventsTablePadding, 0);
                    // Height is fixed to nameCellHeight and weight 1 lets the name take the spare
                    // width; together with two max lines and the end ellipsis, longer names are
                    // cut.
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, nameCellHeight, 1);
                    playerName.setLayoutParams(layoutParams);
                    // home events sit on the left, away events on the right behind an empty column
                    playerName.setMaxLines(2);
                    playerName.setEllipsize(TextUtils.TruncateAt.END);
                    // Home rows run minute, icon, name; the row background and name alignment come
                    // from the theme's left-side variant.
                    if (event.home) {
                        playerName.setGravity(Gravity.CENTER_VERTICAL);
                        eventRow.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTheme().getRowBgLeft());
                        eventRow.addView(eventIcon, 1);
                        eventRow.addView(playerName, 2);
                    } else {
                        playerName.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        eventRow.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTheme().getRowBgRight());
                        // Away rows put an empty view in column 1 so the name falls into column 2
                        // and the icon into column 3, mirroring the home layout.
                        eventRow.addView(new TextView(getActivity()), 1);
                        eventRow.addView(playerName, 2);
                        eventRow.addView(eventIcon, 3);
                    }

                    // The side padding is applied to every row whether home or away.
                    eventRow.setPadding(spacing, 0, spacing, 0);
                    eventsTable.addView(eventRow);
                }
            }
        }
        
        /**
         * Places the toast beside the anchor view: to its right normally, or to its left when
         * fewer than 50 px would remain between the view's right edge and the screen edge.
         */
        public void showEventToast(View v, int eventStringRes, int duration) {
            
            // The toast text is the event's string resource, so it follows the app locale.
            Toast toast = Toast.makeText(getActivity(), eventStringRes, duration);
            int[] anchorCoordinates = new int[2];
            // Worked example at 1080 px width: an icon at x 1000 and 60 px wide leaves 1080 - 1060
            // = 20 px, under 50, so the toast is anchored bottom-right with x offset 1080 - 1000 =
            // 80, putting its right edge at the icon's left edge. The y offset of screenHeightPx
            // minus the icon's top puts the toast's bottom at the icon's top.
            v.getLocationOnScreen(anchorCoordinates);
            // if the toast were to appear off the right hand side of the screen
            if (screenWidthPx - (anchorCoordinates[0]+v.getWidth()) < 50) {
                // adjust toast to the left of icon
                toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, screenWidthPx - anchorCoordinates[0], screenHeightPx - anchorCoordinates[1]);
            } else {
                // adjust toast to the right of icon
                toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, anchorCoordinates[0]+v.getWidth(), screenHeightPx - anchorCoordinates[1]);                
            }
            // Offsets are measured from the bottom and from the right or left edge, matching the
            // gravity chosen above.
            toast.show();
        }
    }
    
    /**
     * All data shown for one match, filled by the loader and read by populateViews, the tab
     * adapter and both fragments. Parcelable so the screen can be rebuilt after rotation without
     * loading again.
     */
    static class AllContent implements Parcelable {

        boolean isLive;
        String homeTeamName;
        String statusText;
        String score;
        String extraTimeScore;
        String penaltyScore;
        String awayTeamName;
        boolean postponed;
        boolean abandoned;
        
        /**
         * The lists are created at declaration, so both the loader and the Parcel constructor fill
         * existing lists rather than assigning new ones.
         */
        ArrayList<MatchEvent> events = new ArrayList<>();
        ArrayList<String> homeLineup = new ArrayList<>();
        ArrayList<String> homeSubstitutes = new ArrayList<>();
        String homeManager;
        ArrayList<String> awayLineup = new ArrayList<>();
        ArrayList<String> awaySubstitutes = new ArrayList<>();
        String awayManager;

        /**
         * No file descriptors are written, so the contents flag is 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order here must match the reading order in the Parcel constructor; booleans
            // are written as bytes of 1 or 0.
            out.writeByte((byte) (isLive ? 1 : 0));
            out.writeString(homeTeamName);
            out.writeString(statusText);
            out.writeString(score);
            out.writeString(extraTimeScore);
            out.writeString(penaltyScore);
            out.writeString(awayTeamName);
            out.writeByte((byte) (postponed ? 1 : 0));
            out.writeByte((byte) (abandoned ? 1 : 0));
            out.writeTypedList(events);
            out.writeStringList(homeLineup);
            out.writeStringList(homeSubstitutes);
            out.writeString(homeManager);
            out.writeStringList(awayLineup);
            out.writeStringList(awaySubstitutes);
            out.writeString(awayManager);
        }
        
        /**
         * Used by the loader, which then fills the fields while parsing.
         */
        AllContent() { }
        
        /**
         * Field initialisers run before this body, so the read*List calls fill the already created
         * lists.
         */
        private AllContent(Parcel in) {            
            isLive = in.readByte() != 0;
            homeTeamName = in.readString();
            statusText = in.readString();
            score = in.readString();
            extraTimeScore = in.readString();
            penaltyScore = in.readString();
            awayTeamName = in.readString();
            postponed = in.readByte() != 0;
            abandoned = in.readByte() != 0;
            // Uses MatchEvent.CREATOR to rebuild each event of the typed list written above.
            in.readTypedList(events, MatchEvent.CREATOR);
            in.readStringList(homeLineup);
            in.readStringList(homeSubstitutes);
            homeManager = in.readString();
            in.readStringList(awayLineup);
            in.readStringList(awaySubstitutes);
            awayManager = in.readString();
        }
        
        /**
         * Used by Bundle.getParcelable in onCreate to rebuild the saved content.
         */
        public static final Parcelable.Creator<AllContent> CREATOR = new Parcelable.Creator<AllContent>() {
            @Override
            public AllContent createFromParcel(Parcel in) {
                return new AllContent(in);
            }

            @Override
            public AllContent[] newArray(int size) {
                return new AllContent[size];
            }
        };
    }
}
