/*
 * Shows one football fixture: its kickoff date and time, a predicted score, each team's recent
 * form and past meetings between the two sides. onCreate reads the match identity from the
 * launching Intent, sizes the toolbar badge and measures the screen, then puts up a cancellable
 * progress dialog and starts FixtureLoader. The loader fetches and parses the match JSON off the
 * main thread into a FixtureData object. When it succeeds, onPostExecute calls the four bind
 * methods in turn and then dismisses the dialog; when it fails, it shows an error dialog that
 * closes the screen.
 */
package com.welrodor.eumatchcenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.popup.ActionItem;
import com.welrodor.eumatchcenter.popup.ActionPopup;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.DateUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.json.JSONObject;

public class FixtureInfoActivity extends AppCompatActivity {

    /**
     * Shown from onCreate and dismissed on load failure, after a successful bind, or in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the date, time and team names from the Intent first, then the loader fills in the
     * rest; the same object is passed to FixtureLoader.
     */
    private FixtureData fixture;
    AdView adView;
    /**
     * density is metrics.density rounded to an int and used as a roughly one-dp margin, e.g. 2.75
     * rounds to 3 px; badgeSize names the cached league badge file.
     */
    int badgeSize, screenWidth, screenHeight, density=0;
    /**
     * Diagonal of the display in inches, computed in onCreate and used by bindPreviousResults to
     * choose the table layout.
     */
    double screenSizeInches;
    /**
     * One popup per form cell, at the same index as the cell in the form list.
     */
    ActionPopup[] homeFormCells, awayFormCells;
    /**
     * Index of the last tapped home or away form cell, set in the click handlers.
     */
    int selected_home=0, selected_away=0;
    LinearLayout adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The locale and theme are applied before super.onCreate so the inflated views and
        // resources pick them up.
        LocaleManager.getInstance(this).applyLocale(this);
        setTheme(ThemeManager.getInstance(this).getStyleRes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixture_info);

        Intent intent = getIntent();
        // Both IDs default to -1 when the Intent lacks them; matchID is placed straight into the
        // loader's URL.
        int leagueID = intent.getIntExtra("leagueID", -1);
        String leagueName = intent.getStringExtra("leagueName");

        fixture = new FixtureData();
        int matchID = intent.getIntExtra("matchID", -1);
        // A launch can carry either a millisecond timestamp, which is formatted here in the
        // device's zone, or a date and time already in string form.
        if (intent.hasExtra("startTimestamp")) {
            Long timestamp = intent.getLongExtra("startTimestamp", -1);
            Date date = new Date(timestamp);
            // "Today" and "Tomorrow" are kept as plain markers, and bindHeader swaps them for
            // localized strings; any other date is shown as formatted, e.g. "Sat 5 Mar" with the
            // pattern "E d MMM".
            if (DateUtils.isToday(date))
                fixture.date = "Today";
            else if (DateUtils.isTomorrow(date))
                fixture.date = "Tomorrow";
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("E d MMM", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                fixture.date = sdf.format(date);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            fixture.time = sdf.format(date);
        } else {
            fixture.date = intent.getStringExtra("startDate");
            fixture.time = intent.getStringExtra("startTime");
        }   fixture.homeTeam = intent.getStringExtra("homeTeam");
        fixture.awayTeam = intent.getStringExtra("awayTeam");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The badge file name below contains this number, so a badge cached under a different size
        // will not be found and the fallback logo is used.
        badgeSize = Math.round(
                getResources().getDimension(R.dimen.ic_launcher_size) * metrics.density);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The cached badge is expected at files/league_badges/<leagueID>_badge_<badgeSize>.png in
        // the app's private storage.
        String leagueBadgePath = getFilesDir() + File.separator + "league_badges" +
                File.separator + leagueID + "_badge_" + badgeSize + ".png";
        File file = new File(leagueBadgePath);
        if (file.exists())
            getSupportActionBar().setHomeAsUpIndicator(Drawable.createFromPath(leagueBadgePath));
        else
            // fallback drawable when no cached league badge exists
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_logo);
        getSupportActionBar().setTitle(leagueName);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = Math.round(metrics.density);
        int padding_4dp = Math.round(4 * metrics.density);

        // The diagonal comes from the pixel width and height divided by the dpi on each axis. For
        // example, 1080x1920 px at 440 dpi gives about 2.45 by 4.36 inches, which is a diagonal of
        // about 5.0.
        double x = Math.pow(screenWidth/metrics.xdpi, 2);
        double y = Math.pow(screenHeight/metrics.ydpi, 2);
        screenSizeInches = Math.sqrt(x + y);

        // The dialog is indeterminate and can be cancelled; cancelling it closes the screen
        // through the listener below, and the loader then drops its result.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.loadingPlsWaitMsg), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        // The loader holds the activity only weakly, so a closed screen is not kept alive while
        // the request runs.
        new FixtureLoader(matchID, fixture, this).execute();

        adView = (AdView) findViewById(R.id.banner_adview);
        // The ad container stays as the layout declares it until an ad arrives; only then is it
        // made visible and slid in from the bottom.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainer = (LinearLayout) adView.getParent();
                adContainer.setVisibility(View.VISIBLE);
                adContainer.startAnimation(AnimationUtils.makeInChildBottomAnimation(adView.getContext()));
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) closes the screen with the same slide-out
        // animation as the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed while loading (e.g. on rotation) takes its dialog's window with it.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Returns a Configuration.ORIENTATION_* value, which bindPreviousResults compares against
     * portrait.
     */
    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public void bindHeader() {
        // The markers set in onCreate become localized strings; any other value is shown as it
        // stands.
        switch (fixture.date) {
            case "Today":
                ((TextView) findViewById(R.id.dateTV)).setText(R.string.today);
                break;
            case "Tomorrow":
                ((TextView) findViewById(R.id.dateTV)).setText(R.string.tomorrow);
                break;
            default:
                ((TextView) findViewById(R.id.dateTV)).setText(fixture.date);
        }
        ((TextView) findViewById(R.id.homeTeamTV)).setText(fixture.homeTeam);
        ((TextView) findViewById(R.id.timeTV)).setText(fixture.time);
        ((TextView) findViewById(R.id.awayTeamTV)).setText(fixture.awayTeam);
    }

    /**
     * predictedScore is the "home-away" goals string built by the loader, e.g. "2-1".
     */
    public void bindPrediction() {
        ((TextView) findViewById(R.id.predHomeTeamTV)).setText(fixture.homeTeam);
        ((TextView) findViewById(R.id.predScore)).setText(fixture.predictedScore);
        ((TextView) findViewById(R.id.predAwayTeamTV)).setText(fixture.awayTeam);
    }

    /**
     * Builds one coloured letter cell per recent match for each team, attaches to each cell a
     * popup showing that match, and then narrows the longer team-name label so that it fits beside
     * its row of cells.
     */
    public void bindTeamForms() {
        // Only the home list is checked; the section stays as the layout defines it when the home
        // form is empty.
        if (fixture.homeForm.size() < 1)
            return;

        findViewById(R.id.teamForm).setVisibility(View.VISIBLE);
        TextView homeFormTitleTV = (TextView) findViewById(R.id.homeTeamFormTitleTV);
        homeFormTitleTV.setText(fixture.homeTeam + ": ");
        TextView awayFormTitleTV = (TextView) findViewById(R.id.awayTeamFormTitleTV);
        awayFormTitleTV.setText(fixture.awayTeam + ": ");
        LinearLayout homeFormLayout = (LinearLayout) findViewById(R.id.homeTeamFormLL);
        LinearLayout awayFormLayout = (LinearLayout) findViewById(R.id.awayTeamFormLL);
        // The loader adds a form letter and a TeamMatch together for every match, so homeMatches
        // and awayMatches have the same sizes as the form lists indexed here.
        homeFormCells = new ActionPopup[fixture.homeForm.size()];
        awayFormCells = new ActionPopup[fixture.awayForm.size()];

        // Each row is built by a loop over its own side's form and matches.
        for (int i = 0; i < fixture.homeForm.size(); i++) {
            TextView tv = new TextView(this);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(density, 0, density, 0);

            // Only "W" and "L" get their own colour; every other value, which in practice means
            // "D", is drawn as a blue draw cell.
            switch (fixture.homeForm.get(i)) {
                case "W":
                    tv.setBackgroundResource(R.drawable.ic_form_green);
                    tv.setText(R.string.W_win);
                    break;
                default:
                    tv.setBackgroundResource(R.drawable.ic_form_blue);
                    tv.setText(R.string.D_draw);
                    break;
                case "L":
                    tv.setBackgroundResource(R.drawable.ic_form_red);
                    tv.setText(R.string.L_loss);
                    break;
            }

            homeFormLayout.addView(tv, lp);

            // view ids encode the cell index so the click handler can find its popup
            tv.setId(10 + i);
            // Each popup lists four items for that match in order: date, home team, score and away
            // team.
            homeFormCells[i] = new ActionPopup(this, LinearLayout.HORIZONTAL);
            TeamMatch match = fixture.homeMatches.get(i);
            homeFormCells[i].addItem(new ActionItem(0, match.date), false);
            homeFormCells[i].addItem(new ActionItem(0, match.homeTeam), false);
            homeFormCells[i].addItem(new ActionItem(0, match.score), false);
            homeFormCells[i].addItem(new ActionItem(0, match.awayTeam), false);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is recovered from the view id, e.g. the third home cell has id 12
                    // and opens homeFormCells[2].
                    homeFormCells[v.getId()-10].show(v);
                    selected_home = v.getId()-10;
                }
            });
        }

        for (int i = 0; i < fixture.awayForm.size(); i++) {
            TextView tv = new TextView(this);
            // This text is replaced inside the switch below, so the cell shows the localized
            // letter rather than the raw form value.
            tv.setText(fixture.awayForm.get(i));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(density, 0, density, 0);
            tv.setLayoutParams(lp);

            switch (fixture.awayForm.get(i)) {
                case "W":
                    tv.setBackgroundResource(R.drawable.ic_form_green);
                    tv.setText(R.string.W_win);
                    break;
                default:
                    tv.setBackgroundResource(R.drawable.ic_form_blue);
                    tv.setText(R.string.D_draw);
                    break;
                case "L":
                    tv.setBackgroundResource(R.drawable.ic_form_red);
                    tv.setText(R.string.L_loss);
                    break;
            }

            awayFormLayout.addView(tv);

            // Away cells use ids starting at 20, so their click handler subtracts 20 to reach the
            // matching popup.
            tv.setId(20 + i);
            awayFormCells[i] = new ActionPopup(this, LinearLayout.HORIZONTAL);
            TeamMatch awayMatch = fixture.awayMatches.get(i);
            awayFormCells[i].addItem(new ActionItem(0, awayMatch.date), false);
            awayFormCells[i].addItem(new ActionItem(0, awayMatch.homeTeam), false);
            awayFormCells[i].addItem(new ActionItem(0, awayMatch.score), false);
            awayFormCells[i].addItem(new ActionItem(0, awayMatch.awayTeam), false);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    awayFormCells[v.getId()-20].show(v);
                    selected_away = v.getId()-20;
                }
            });
        }

        // measure(0, 0) asks for an unspecified size, giving each label's natural one-line width.
        homeFormTitleTV.measure(0, 0);
        awayFormTitleTV.measure(0, 0);
        int contWidth = (int) getResources().getDimension(R.dimen.predContainerLL_width);
        // Only the wider of the two labels is checked. The room left for it is the smaller of the
        // screen width and the container width, minus its form row and two density units.
        if (homeFormTitleTV.getMeasuredWidth() > awayFormTitleTV.getMeasuredWidth()) {
            homeFormLayout.measure(0, 0);
            if (screenWidth < contWidth) {
                // For example, with a screen 1080 px wide, a container 1200 px wide, a 300 px form
                // row and density 3, w = 1080 - 300 - 6 = 774, so a title 900 px wide is cut to
                // 774.
                int w = screenWidth - homeFormLayout.getMeasuredWidth() - 2*density;
                if (w < homeFormTitleTV.getMeasuredWidth())
                    homeFormTitleTV.setWidth(w);
            }
            else {
                int w = contWidth - homeFormLayout.getMeasuredWidth() - 2*density;
                if (w < homeFormTitleTV.getMeasuredWidth())
                    homeFormTitleTV.setWidth(w);
            }
        }
        else {
            awayFormLayout.measure(0, 0);
            if (screenWidth < contWidth) {
                int w = screenWidth - awayFormLayout.getMeasuredWidth() - 2*density;
                if (w < awayFormTitleTV.getMeasuredWidth())
                    awayFormTitleTV.setWidth(w);
            }
            else {
                int w = contWidth - awayFormLayout.getMeasuredWidth() - 2*density;
                if (w < awayFormTitleTV.getMeasuredWidth())
                    awayFormTitleTV.setWidth(w);
            }
        }
    }

    /**
     * Adds one table row per previous meeting; the section stays as the layout defines it when the
     * list is empty.
     */
    public void bindPreviousResults() {
        if (fixture.previousResults.size() < 1)
            return;

        findViewById(R.id.previousResultsLL).setVisibility(View.VISIBLE);
        TableLayout tl = (TableLayout) findViewById(R.id.previousResultsTL);
        int layoutResourceRow = R.layout.fixtures_row_portrait;
        // On a portrait screen of 5.8 inches or less, the table fills the screen width with
        // stretched columns and uses the portrait row layout. Otherwise it wraps its content and
        // uses the landscape row layout.
        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT &&
                screenSizeInches <= 5.8) {
            tl.setLayoutParams(new LinearLayout.LayoutParams(
                    screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            tl.setStretchAllColumns(true);
        } else {
            tl.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutResourceRow = R.layout.fixtures_row_landscape;
        }
        for (int i = 0; i < fixture.previousResults.size(); ++i) {
            // Inflating with a null parent gives a row without parent layout params, and
            // tl.addView then supplies its own.
            TableRow tableRow = (TableRow) getLayoutInflater().inflate(layoutResourceRow, null);
            TextView tv = (TextView) tableRow.findViewById(R.id.playDateTV);
            tv.setText(fixture.previousResults.get(i).date);
            tv = (TextView) tableRow.findViewById(R.id.homeTeamTV);
            // Each row shows the current fixture's team names in their current home and away
            // places, and takes only the date and score from the past match.
            tv.setText(fixture.homeTeam);
            tv = (TextView) tableRow.findViewById(R.id.awayTeamTV);
            tv.setText(fixture.awayTeam);
            // The score is written into the row's play-time view.
            tv = (TextView) tableRow.findViewById(R.id.playTimeTV);
            tv.setText(fixture.previousResults.get(i).score);

            tl.addView(tableRow);
        }
    }

    /**
     * One past meeting of the two teams: a display date in "d MMM yyyy" form and the score string
     * as the server sent it.
     */
    private static class PreviousResult {
        String date;
        String score;

        PreviousResult(String date, String score) {
            this.date = date;
            this.score = score;
        }
    }

    /**
     * One recent match used for a form popup; the four strings are shown in field order.
     */
    private static class TeamMatch {
        String date;
        String homeTeam;
        String score;
        String awayTeam;

        TeamMatch(String date, String homeTeam, String score, String awayTeam) {
            this.date = date;
            this.homeTeam = homeTeam;
            this.score = score;
            this.awayTeam = awayTeam;
        }
    }

    /**
     * All the lists start empty, so the bind methods can test their sizes before any data arrives.
     * A failed load leaves them partly filled, but they are then never bound.
     */
    private static class FixtureData {
        String date;
        String time;
        String homeTeam;
        String predictedScore;
        String awayTeam;
        ArrayList<String> homeForm;
        ArrayList<TeamMatch> homeMatches;
        ArrayList<String> awayForm;
        ArrayList<TeamMatch> awayMatches;
        ArrayList<PreviousResult> previousResults;
        FixtureData() {
            homeForm = new ArrayList<>();
            homeMatches = new ArrayList<>();
            awayForm = new ArrayList<>();
            awayMatches = new ArrayList<>();
            previousResults = new ArrayList<>();
        }
    }

    /**
     * Runs the HTTP request and JSON parsing in doInBackground, writing into the shared
     * FixtureData, then binds or reports on the main thread in onPostExecute.
     */
    private static class FixtureLoader extends AsyncTask<Void, Void, Boolean> {

        private String url;
        private FixtureData fixture;
        private final WeakReference<FixtureInfoActivity> activityRef;

        /**
         * The URL is built here on the calling thread while the activity is still available;
         * doInBackground uses only the stored URL.
         */
        FixtureLoader(int matchID, FixtureData fixture, FixtureInfoActivity activity) {
            this.fixture = fixture;
            activityRef = new WeakReference<>(activity);
            // The request URL has the form <api base>match/<matchID>?api_key=<key>.
            url = NetworkUtils.getApiUrl(activity) + "match/" + matchID +
                    "?api_key=" + activity.getString(R.string.api_key);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connecting and waiting for data each time out after 10 seconds; a timeout throws
                // and is caught below, giving false.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                HttpClient client = new DefaultHttpClient(httpParameters);

                HttpGet httpGet = new HttpGet(url);
                // Sends the device's language code, e.g. "en", so the server can localize its
                // text.
                String acceptLanguage = Locale.getDefault().getLanguage();
                httpGet.addHeader("Accept-Language", acceptLanguage);
                HttpResponse response = client.execute(httpGet);

                // Any status other than 200 fails the load without reading the body, and the
                // connection manager is shut down first.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    client.getConnectionManager().shutdown();
                    return false;
                }

                String json_string = EntityUtils.toString(response.getEntity());
                client.getConnectionManager().shutdown();
                // The keys prediction, home_team, away_team, their goals, home_matches,
                // away_matches and previous_matches are all required. A missing one makes the JSON
                // getters throw, which fails the whole load.
                JSONObject data = new JSONObject(json_string);
                JSONObject prediction = data.getJSONObject("prediction");
                JSONObject homeTeamData = prediction.getJSONObject("home_team");
                JSONObject awayTeamData = prediction.getJSONObject("away_team");
                fixture.predictedScore = homeTeamData.getInt("goals") + "-" +
                        awayTeamData.getInt("goals");

                // Server times are parsed with English rules in "yyyy-MM-dd HH:mm:ss" form and
                // shown as "d MMM" in the device locale.
                SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                SimpleDateFormat sdf;
                sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
                JSONArray matches = homeTeamData.getJSONArray("home_matches");
                for (int i = 0; i < matches.length(); ++i) {
                    JSONObject match = matches.getJSONObject(i);
                    // From the home team's point of view in its home games, more home goals is a
                    // win, e.g. 3 to 1 adds "W" and 1 to 1 adds "D".
                    if (match.getInt("home_goals") > match.getInt("away_goals"))
                        fixture.homeForm.add("W");
                    else if (match.getInt("home_goals") < match.getInt("away_goals"))
                        fixture.homeForm.add("L");
                    else
                        fixture.homeForm.add("D");
                    // The opponent is the match's away team, because these are the home team's
                    // home games.
                    fixture.homeMatches.add(new TeamMatch(sdf.format(serverDateFormat.parse(match.getString("start_time"))), fixture.homeTeam,
                            match.getString("score"), match.getString("away_team")));
                }

                // the away team played these away, so fewer home goals means a win
                matches = awayTeamData.getJSONArray("away_matches");
                for (int i = 0; i < matches.length(); ++i) {
                    JSONObject match = matches.getJSONObject(i);
                    if (match.getInt("home_goals") > match.getInt("away_goals"))
                        fixture.awayForm.add("L");
                    else if (match.getInt("home_goals") < match.getInt("away_goals"))
                        fixture.awayForm.add("W");
                    else
                        fixture.awayForm.add("D");
                    // The opponent is the match's home team, and the fixture's away team is placed
                    // in the away slot.
                    fixture.awayMatches.add(new TeamMatch(sdf.format(serverDateFormat.parse(match.getString("start_time"))), match.getString("home_team"),
                            match.getString("score"), fixture.awayTeam));
                }

                matches = prediction.getJSONArray("previous_matches");
                // Previous meetings get their own date pattern that includes the year, since they
                // can span several seasons.
                if (matches.length() > 0) {
                    serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    for (int i = 0; i < matches.length(); ++i) {
                        JSONObject match = matches.getJSONObject(i);
                        PreviousResult pr = new PreviousResult(
                                sdf.format(serverDateFormat.parse(match.getString("start_time"))),
                                match.getString("score"));
                        fixture.previousResults.add(pr);
                    }
                }
            } catch (Exception e) {
                // Any failure, whether network, HTTP body, JSON or date parsing, ends in the same
                // false result and the same error dialog.
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A null reference means the activity has already been collected, so the result is
            // simply dropped.
            final FixtureInfoActivity activity = activityRef.get();
            if (activity != null) {
                // A cancelled progress dialog finishes the activity, and a rotation destroys it, so a
                // late result is dropped here rather than bound to a closing screen.
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                // On failure the progress dialog is dismissed first. The alert cannot be
                // cancelled, so OK is the only way out, and it closes the screen.
                if (!result) {
                    activity.progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.Error)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.problem_processing_fixture_info)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.finish();
                                }
                            });
                    builder.create().show();
                    return;
                }

                // This is the same object the activity passed in at construction, now filled in by
                // doInBackground.
                activity.fixture = fixture;
                // The header goes first, and the sections follow in page order.
                activity.bindHeader();
                activity.bindPrediction();
                activity.bindTeamForms();
                activity.bindPreviousResults();

                // The dialog is dismissed only after all four bind calls, so it covers the screen
                // while the views are being built.
                activity.progressDialog.dismiss();
            }
        }
    }
}
