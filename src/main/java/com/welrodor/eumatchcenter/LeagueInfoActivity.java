/*
 * Shows one league's results, fixtures, table, top scorers and news in swipeable tabs. onCreate
 * reads the league from the launching Intent and starts a ContentLoadTask. That task fetches one
 * JSON document, parses each section into an AllContent and then builds a LeaguePagerAdapter with
 * one tab per non-empty section; each tab fragment reads the activity's content field to build its
 * rows. Static fields hold the league id, the league name and the screen measurements that the
 * static nested fragments and the badge loader read. AllContent is saved to the instance state so
 * a recreated activity skips the network call, and two more background tasks fetch the toolbar
 * badge and the notification state that drives the options menu.
 */
package com.welrodor.eumatchcenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welrodor.eumatchcenter.notifications.ActivityNotificationConfig;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.slidingtabs.FragmentTabPagerAdapter;
import com.welrodor.eumatchcenter.slidingtabs.SlidingTabLayout;
import com.welrodor.eumatchcenter.util.EncryptionUtils;
import com.welrodor.eumatchcenter.util.FileUtils;
import com.welrodor.eumatchcenter.util.ImageUtils;
import com.welrodor.eumatchcenter.util.NetworkUtils;
import com.welrodor.eumatchcenter.util.PlayServicesChecker;
import com.welrodor.eumatchcenter.util.TimeAgoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the toolbar, the sliding tabs, the ViewPager and the banner ad. The loading dialog is
 * shown in onCreate and by the refresh action, and is dismissed by whichever path ends the load.
 */
public class LeagueInfoActivity extends AppCompatActivity {

    /**
     * These are static so the static nested fragments and LeagueBadgeLoader can read them without
     * holding an activity. onCreate overwrites them, so they always describe the most recently
     * created instance of this activity.
     */
    private static int leagueId;
    private static String leagueName;
    /**
     * Read from the "settings" preferences in onCreate. It is used only when a response body does
     * not start with '{' and is therefore decrypted before it is parsed.
     */
    private static String encryptionKey;
    private String leagueBadgeUrl;
    Toolbar toolbar;
    private SlidingTabLayout tabLayout;
    private ProgressDialog loadingDialog;
    /**
     * screenWidth, density and the padding values below are static so the fragments can size their
     * tables. onCreate fills them from the default display's metrics before any adapter exists.
     */
    static int screenWidth;
    int screenHeight;
    static float density;
    static int pageMargin;
    static int smallPadding;
    static int tinyPadding;
    /**
     * Diagonal screen size in inches. The fragments compare it against 5.1, or 4.9 for the league
     * table, to choose their compact portrait layouts.
     */
    static double screenInches;
    /**
     * The latest content load. onSaveInstanceState reads its status, and both onDestroy and the
     * refresh dialog's cancel listener cancel it.
     */
    private ContentLoadTask contentTask;
    LeaguePagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Set by ContentLoadTask only when at least one section parsed, or restored from the saved
     * state. Every tab fragment reads it in onCreateView, so it must be set before a
     * LeaguePagerAdapter is attached to the pager.
     */
    private AllContent content;
    AdView bannerAd;
    boolean adShown;
    LinearLayout bannerContainer;
    /**
     * Badge size in pixels from ImageUtils.getBadgeSize. It is part of the cached badge file name,
     * so a different size looks for, and downloads, a separate file.
     */
    int badgeSize;
    /**
     * Tells whether this league already has a notification. onPrepareOptionsMenu uses it to offer
     * either the add item or the remove item.
     */
    boolean notifEnabled;
    

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 1 && resultCode == 1) {
			notifEnabled = true;
			invalidateOptionsMenu();
		} else if (requestCode == 1 && resultCode == 2) {
			notifEnabled = false;
			invalidateOptionsMenu();
		}
	}

    @Override
    public void onBackPressed() {
        // Plays the left-to-right slide, which mirrors the right-to-left slide the tab rows use
        // when they open a detail screen.
        super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale and theme are applied before super.onCreate and setContentView, because a
        // theme set after the views are inflated would not style them.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        LocaleManager.getInstance(this).applyLocale(this);
        setTheme(ThemeManager.getInstance(this).getStyleRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_info);
        encryptionKey = sp.getString("encKey", "");
        Intent myIntent = getIntent(); // gets the previously created intent
        leagueName = myIntent.getStringExtra("leagueName");
        // The id is -1 when the extra is absent. It is then used as is in the badge file names, in
        // the request URL and in the notification lookup.
        leagueId = myIntent.getIntExtra("leagueID", -1);
        leagueBadgeUrl = myIntent.getStringExtra("leagueBadgeURL");
        // Filled from the default display. The width, height, xdpi and ydpi are read further down
        // for the static size fields.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        badgeSize = ImageUtils.getBadgeSize(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The settings icon is only the initial up indicator. A cached badge replaces it at once,
        // while a freshly downloaded badge is set as the toolbar logo by
        // LeagueBadgeLoader.onPostExecute instead.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_settings);
        // The path must match the one LeagueBadgeLoader writes:
        // <filesDir>/league_badges/<leagueId>_badge_<badgeSize>.png, for example 12_badge_96.png
        // for league 12 at size 96.
        File badgeFile = new File(getFilesDir() + File.separator + "league_badges" + File.separator + leagueId + "_badge_" + badgeSize + ".png");
        if (badgeFile.exists()) {
            getSupportActionBar().setHomeAsUpIndicator(Drawable.createFromPath(getFilesDir() + File.separator + "league_badges" + File.separator + leagueId + "_badge_" + badgeSize + ".png"));
        } else {
            // Runs on the thread pool, so the badge download does not queue behind the content
            // load, which is started on the same pool.
            new LeagueBadgeLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, leagueBadgeUrl);
        }
        getSupportActionBar().setTitle(leagueName);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        // These sizes are scaled by density and rounded to whole pixels. At density 2.625, 10dp
        // gives 26 px, 4dp gives 11 px because 10.5 rounds up, and 2dp gives 5 px from 5.25.
        pageMargin = Math.round(10 * density);
        smallPadding = Math.round(4 * dm.density);
        tinyPadding = Math.round(2 * dm.density);
        // The diagonal comes from Pythagoras on the physical width and height. For example,
        // 1080x1920 px at 440 dpi on both axes gives about 2.45 and 4.36 inches, and a diagonal of
        // about 5.01 inches, which is under 5.1, so the compact portrait layouts are used.
        screenInches = Math.sqrt(Math.pow(screenWidth / dm.xdpi, 2) + Math.pow(screenHeight / dm.ydpi, 2));
		// The dialog is indeterminate and cancelable. Cancelling it during the first load closes
		// the activity, since there is nothing yet to show.
		loadingDialog = ProgressDialog.show(LeagueInfoActivity.this, "", getString(R.string.loadingPlsWaitMsg), true, true);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
        // A saved state restores the content without a network call and skips the notification
        // check. Null content means the earlier load had failed, so only the error text is shown.
        // A first load that was still running is started again, as with no saved state.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("isFirstLoadRunning")) {
            content = savedInstanceState.getParcelable("allContent");
            notifEnabled = savedInstanceState.getBoolean("isLeagueNotifEnabled");
            if (content != null) {
                pagerAdapter = new LeaguePagerAdapter(getSupportFragmentManager(), this, content);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                // An offscreen limit of 4 keeps all five possible tabs alive once they are
                // created, so swiping back does not rebuild their tables.
                viewPager.setOffscreenPageLimit(4);
                viewPager.setPageMargin(pageMargin);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setVisibility(View.VISIBLE);
                tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                tabLayout.setViewPager(viewPager);
                tabLayout.setVisibility(View.VISIBLE);
				// The tab indicator takes the current theme's highlight color. The success path of
				// ContentLoadTask.onPostExecute repeats this step.
				tabLayout.setSelectedIndicatorColors(ThemeManager.getInstance(this).getTheme().getHighlightColor());
            } else {
				tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                tabLayout.setVisibility(View.GONE);
				viewPager = (ViewPager) findViewById(R.id.viewpager);
                viewPager.setVisibility(View.GONE);
				TextView errorMessageTV = (TextView) findViewById(R.id.errorMessageTV);
				errorMessageTV.setVisibility(View.VISIBLE);
				errorMessageTV.setText(R.string.something_has_gone_wrong);
            }
            // No load runs on this path, so the dialog is closed here rather than by
            // ContentLoadTask.
            loadingDialog.dismiss();
        } else {
            contentTask = new ContentLoadTask();
            contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The notification check runs only when PlayServicesChecker.isAvailable returns
            // true. The same test in onPrepareOptionsMenu hides the
            // notification menu items.
            if (PlayServicesChecker.isAvailable(this)) {
                new NotificationCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        bannerAd = (AdView) findViewById(R.id.banner_adview);
        // The banner container is shown and slid up only after an ad loads. A failed request
        // leaves its visibility unchanged.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerContainer = (LinearLayout) bannerAd.getParent();
                bannerContainer.setVisibility(View.VISIBLE);
                adShown = true;
                Animation bottomUp = AnimationUtils.makeInChildBottomAnimation(bannerAd.getContext());
                bannerContainer.startAnimation(bottomUp);
            }
        });
        bannerAd.loadAd(new AdRequest.Builder().build());
    }

	/**
	 * Downloads the league badge, caches it in two sizes and shows it as the toolbar logo. The
	 * sizes and the directory are copied in the constructor on the main thread so that
	 * doInBackground does not touch the activity. The activity is held weakly and may be gone by
	 * the time onPostExecute runs.
	 */
	private static class LeagueBadgeLoader extends AsyncTask<String, Void, Drawable> {

		private final String badgesDir;
		private final WeakReference<LeagueInfoActivity> activityRef;
		private final int iconSize;
		private final int badgeSize;

		LeagueBadgeLoader(LeagueInfoActivity activity) {
			this.activityRef = new WeakReference<>(activity);
			this.badgeSize = activity.badgeSize;
			iconSize = Math.round(activity.getResources().getDimension(R.dimen.icon_size));
			this.badgesDir = activity.getFilesDir().getAbsolutePath() + File.separator + "league_badges";
		}

		@Override
		protected Drawable doInBackground(String... badgeUrls) {
			// A null URL or the literal "empty" means there is no badge. The task then returns
			// null and onPostExecute does nothing.
			if (badgeUrls[0] != null && !badgeUrls[0].equals("empty")) {
				try {
					// Any failure while downloading or scaling falls into the outer catch, and the
					// task returns null.
					Bitmap badge = ImageUtils.scaleBitmap(NetworkUtils.downloadBitmap(badgeUrls[0]), badgeSize, 0.85f);
					final String badgePath = badgesDir + File.separator + leagueId + "_badge_" + badgeSize + ".png";
					try {
						// If the full-size badge cannot be saved, the task gives up, because the
						// Drawable it returns is read back from that file.
						FileUtils.saveBitmap(new File(badgePath), badge);
					} catch (Exception ex) {
						System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: " + ex.getMessage());
						return null;
					}
					// The icon copy is square at the icon_size dimension and is saved as
					// <leagueId>_badge.png, without a size in the name. A failure here is only
					// logged, and the badge is still returned.
					Bitmap icon = Bitmap.createScaledBitmap(badge, iconSize, iconSize, true);
					String iconFileName = leagueId + "_badge.png";
					try {
						FileUtils.saveBitmap(new File(badgesDir + File.separator + iconFileName), icon);
					} catch (Exception ex) {
						System.out.println("ERROR SAVING DOWNLOADED LEAGUE LOGO: " + ex.getMessage());
					}
					// The Drawable is read from the file that was just written, which is the same
					// path onCreate checks on later launches.
					return Drawable.createFromPath(badgePath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable badge) {
			super.onPostExecute(badge);
			if (badge == null) {
				return;
			}
			LeagueInfoActivity activity = activityRef.get();
			// A finishing or collected activity is skipped. Otherwise the logo is set and the
			// options menu is rebuilt.
			if (activity != null && !activity.isFinishing()) {
				activity.toolbar.setLogo(badge);
				activity.invalidateOptionsMenu();
			}
		}
	}

    /**
     * An inner task that fetches and parses the league data off the main thread. On success
     * onPostExecute swaps in a new pager and tabs; on failure it shows the error text.
     * doInBackground writes the activity's content field only when parsing produced something, and
     * onPostExecute reads that field.
     */
    class ContentLoadTask extends AsyncTask<Void, Void, LoadResult> {

        @Override
        protected LoadResult doInBackground(Void... voids) {
            // With no connection, no request is made and the failure result carries the connection
            // message.
            if (!NetworkUtils.isOnline(getApplicationContext())) {
				return new LoadResult(false, getString(R.string.could_not_conn_to_internet));
            }
            BasicHttpParams httpParams = new BasicHttpParams();
            // Both the connect timeout and the read timeout are 10 seconds. A timeout throws into
            // the catch below, which leaves every section null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
			JSONArray resultsJSON = null;
			JSONArray fixturesJSON = null;
			JSONArray leagueTableJSON = null;
			JSONArray topScorersJSON = null;
			JSONArray newsJSON = null;
			boolean groupLeagueTable = false;
            try {
                String url = NetworkUtils.getApiUrl(LeagueInfoActivity.this) + "league/info" +
                        "?api_key=" + getString(R.string.api_key) +
                        "&league_id=" + leagueId;
                HttpGet httpGet = new HttpGet(url);
				// Sends the device's language code so the server can localize text such as team
				// names or news.
				httpGet.addHeader("Accept-Language", Locale.getDefault().getLanguage());
                HttpResponse response = httpClient.execute(httpGet);
                // Any status other than 200 ends the load at once with the generic failure
                // message.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return new LoadResult(false, getString(R.string.something_has_gone_wrong));
                }
                String responseString = EntityUtils.toString(response.getEntity());
				JSONObject responseJSON;
				// A body whose first character is not '{' is taken as encrypted and is decrypted
				// with the stored key. An empty body makes charAt throw, and the catch below
				// absorbs it.
				if (responseString.charAt(0) != '{') {
					responseJSON = EncryptionUtils.decryptToJson(encryptionKey, responseString);
				} else {
					responseJSON = new JSONObject(responseString);
				}
                // A missing section stays null here, and only its own parsing below fails.
                resultsJSON = responseJSON.optJSONArray("results");
                fixturesJSON = responseJSON.optJSONArray("fixtures");
                // A body without "league_table" makes getJSONArray throw. The code then reads
                // "group_league_table" and marks the table as grouped. If neither array exists,
                // the table stays null and its parsing fails on its own.
                try {
                    leagueTableJSON = responseJSON.getJSONArray("league_table");
                } catch (Exception ex) {
                    leagueTableJSON = responseJSON.optJSONArray("group_league_table");
                    groupLeagueTable = true;
                }
                topScorersJSON = responseJSON.optJSONArray("top_scorers");
                newsJSON = responseJSON.optJSONArray("news");
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The client's connections are released whether the request succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }

			// Each section below is parsed in its own try block. One exception ends only that
			// section's loop, and the entries added before it are kept.
			AllContent allContent = new AllContent();
			try {
				// This label uses the same pattern as recent matches, so only matches within the
				// two-month window can be relabelled as yesterday.
				SimpleDateFormat displayDateFormat = new SimpleDateFormat("E d MMM", Locale.getDefault());
				Date nowDate = new Date();
				Calendar todayMinusDayCal = Calendar.getInstance();
				todayMinusDayCal.add(Calendar.DATE, -1);
				String yesterdayDateText = displayDateFormat.format(todayMinusDayCal.getTime());
				for (int i = 0; i < resultsJSON.length(); i++) {
					String matchID = resultsJSON.getJSONObject(i).getString("match_id");
					String dateText;
					Date matchDate;
					JSONObject resultJSON = resultsJSON.getJSONObject(i);
					String matchStatus = resultJSON.getJSONObject("status").getString("cdata");
					// Any status outside the five listed counts as live. Such a row shows the
					// minute with an apostrophe, for example a time of 67 gives 67', instead of a
					// date.
					boolean matchInProgress = !Arrays.asList("FT", "PPND", "INT", "ABAND", "CANC").contains(matchStatus);
					if (matchInProgress) {
						dateText = resultJSON.getJSONObject("status").getInt("time") + "'";
					} else {
						// The timestamp is read as UTC. The later formatters use the default zone,
						// so every label shows local time.
						String dateAndTime = resultJSON.getJSONObject("date").getString("cdata");
						SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						matchDate = utcFormat.parse(dateAndTime);
						utcFormat.setTimeZone(TimeZone.getDefault());
						String localDateAndTime = utcFormat.format(matchDate);
						matchDate = utcFormat.parse(localDateAndTime);
						// The cutoff is the last day of the month before the one two months back.
						// For example, on 15 May, two months back is 15 March, and moving back 15
						// days gives the last day of February. Older matches get a pattern with
						// the year.
						Calendar twoMonthsAgoCal = Calendar.getInstance();
						twoMonthsAgoCal.add(Calendar.MONTH, -2);
						int dayOfMonth = twoMonthsAgoCal.get(Calendar.DAY_OF_MONTH);
						twoMonthsAgoCal.add(Calendar.DATE, -dayOfMonth);
						SimpleDateFormat dateFormat;
						if (matchDate.before(twoMonthsAgoCal.getTime())) {
							dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
						} else {
							dateFormat = new SimpleDateFormat("E d MMM", Locale.getDefault());
						}
						dateText = dateFormat.format(matchDate);
						String todayDateText = dateFormat.format(nowDate);
						// Matches that fall on today's or yesterday's date get the localized word
						// instead of a date. Older-format labels carry a year, so they never equal
						// yesterday's label.
						if (todayDateText.equals(dateText)) {
							dateText = getString(R.string.today);
						} else if (yesterdayDateText.equals(dateText)) {
							dateText = getString(R.string.yesterday);
						}
					}
					String score;
					// 1 = full time, 2 = extra time, 3 = penalties, 4 = postponed, 5 = abandoned
					int scoreType = 1;
					JSONObject matchJSON = resultsJSON.getJSONObject(i);
					// A penalty score takes precedence over an extra-time score, which takes
					// precedence over the full-time score. A postponed or abandoned status then
					// overrides the type with 4 or 5 and keeps whichever score string was found.
					if (matchJSON.has("pen_score")) {
						score = matchJSON.getJSONObject("pen_score").getString("cdata");
						scoreType = 3;
					} else if (matchJSON.has("et_score")) {
						score = matchJSON.getJSONObject("et_score").getString("cdata");
						scoreType = 2;
					} else {
						score = matchJSON.getJSONObject("ft_score").getString("cdata");
					}
					if (matchJSON.getJSONObject("status").getString("cdata").equals("PPND")) {
						scoreType = 4;
					} else if (matchJSON.getJSONObject("status").getString("cdata").equals("ABAND")) {
						scoreType = 5;
					}
					String homeTeamName = resultsJSON.getJSONObject(i).getJSONObject("home_team").getString("cdata");
					String awayTeamName = resultsJSON.getJSONObject(i).getJSONObject("away_team").getString("cdata");
					// The match id stays a string here. ResultsFragment parses it to an int to use
					// as the row id.
					allContent.results.add(new Result(matchID, dateText, matchInProgress, homeTeamName, scoreType, score, awayTeamName));
				}
			} catch (Exception ex) {
				System.out.println("Error loading results.");
				ex.printStackTrace();
			}

			try {
				// Fixtures can also be labelled tomorrow, because upcoming matches are what this
				// section lists.
				SimpleDateFormat displayDateFormat = new SimpleDateFormat("E d MMM", Locale.getDefault());
				Calendar yesterdayCal = Calendar.getInstance();
				yesterdayCal.add(Calendar.DATE, -1);
				String yesterdayDateText = displayDateFormat.format(yesterdayCal.getTime());
				Date todayDate = new Date();
				Calendar tomorrowCal = Calendar.getInstance();
				tomorrowCal.add(Calendar.DATE, 1);
				String tomorrowDateText = displayDateFormat.format(tomorrowCal.getTime());
				for (int i = 0; i < fixturesJSON.length(); i++) {
					JSONObject fixtureJSON = fixturesJSON.getJSONObject(i);
					int matchID = fixtureJSON.getInt("id");
					String dateAndTime = fixtureJSON.getString("start_time");
					Date matchDate;
					SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					matchDate = utcFormat.parse(dateAndTime);
					utcFormat.setTimeZone(TimeZone.getDefault());
					String localDateAndTime = utcFormat.format(matchDate);
					matchDate = utcFormat.parse(localDateAndTime);
					// Fixtures that start before three minutes from now are dropped. For example,
					// at 14:58 a 15:00 kick-off is before the 15:01 cutoff and is skipped, while a
					// 15:02 kick-off is kept.
					Calendar pastCutoffCal = Calendar.getInstance();
					pastCutoffCal.add(Calendar.MINUTE, 3);
					if (matchDate.before(pastCutoffCal.getTime())) {
						continue;
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("E d MMM", Locale.getDefault());
					String dateText = dateFormat.format(matchDate);
					String todayDateText = dateFormat.format(todayDate);
					if (todayDateText.equals(dateText)) {
						dateText = getString(R.string.today);
					} else if (yesterdayDateText.equals(dateText)) {
						dateText = getString(R.string.yesterday);
					} else if (tomorrowDateText.equals(dateText)) {
						dateText = getString(R.string.tomorrow);
					}
					// Kick-off time in 24-hour local time, shown next to the date label.
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
					String timeText = timeFormat.format(matchDate);
					String homeTeamName = fixtureJSON.getString("home_team");
					String awayTeamName = fixtureJSON.getString("away_team");
					allContent.fixtures.add(new Fixture(matchID, dateText, homeTeamName, timeText, awayTeamName));
				}
			} catch (Exception ex) {
				System.out.println("Error loading fixtures.");
				ex.printStackTrace();
			}

			if (groupLeagueTable) {
				try {
					for (int i = 0; i < leagueTableJSON.length(); i++) {
						// The groups are flattened into one list, and each entry carries its group
						// name. LeagueTableFragment detects group boundaries by comparing the
						// group of consecutive entries, so the order of teams within each group
						// must be kept.
						String group = leagueTableJSON.getJSONObject(i).getString("name");
						JSONArray groupTeamsJSON = leagueTableJSON.getJSONObject(i).getJSONArray("team");
						for (int j = 0; j < groupTeamsJSON.length(); j++) {
							JSONObject leagueTeamJSON = groupTeamsJSON.getJSONObject(j);
							String teamName = leagueTeamJSON.getString("name");
							String p = leagueTeamJSON.getString("played");
							String w = leagueTeamJSON.getString("wins");
							String d = leagueTeamJSON.getString("draws");
							String l = leagueTeamJSON.getString("losses");
							String gf = leagueTeamJSON.getString("goals_for");
							String ga = leagueTeamJSON.getString("goals_against");
							String pts = leagueTeamJSON.getString("pts");
							// The LeagueTableEntry constructor parses goals for and against as
							// ints. A non-numeric value throws here and ends the table section.
							allContent.leagueTable.add(new LeagueTableEntry(group, teamName, p, w, d, l, gf, ga, pts));
						}
					}
				} catch (Exception ex) {
					System.out.println("Error loading league table.");
					ex.printStackTrace();
				}
			} else {
				try {
					for (int i = 0; i < leagueTableJSON.length(); i++) {
						JSONObject leagueTeamJSON = leagueTableJSON.getJSONObject(i);
						String teamName = leagueTeamJSON.getString("name");
						String p = leagueTeamJSON.getString("played");
						String w = leagueTeamJSON.getString("wins");
						String d = leagueTeamJSON.getString("draws");
						String l = leagueTeamJSON.getString("losses");
						String gf = leagueTeamJSON.getString("goals_for");
						String ga = leagueTeamJSON.getString("goals_against");
						String pts = leagueTeamJSON.getString("pts");
						// A null group tells LeagueTableFragment to draw one table with no group
						// titles.
						allContent.leagueTable.add(new LeagueTableEntry(null, teamName, p, w, d, l, gf, ga, pts));
					}
				} catch (Exception ex) {
					System.out.println("Error loading league table.");
					ex.printStackTrace();
				}
			}

			try {
				for (int i = 0; i < topScorersJSON.length(); i++) {
					JSONObject topScorerJSON = topScorersJSON.getJSONObject(i);
					String scorerName = topScorerJSON.getString("cdata");
					// The "team_id" value is stored as the team text and shown as it is in the top
					// scorers tab.
					String teamName = topScorerJSON.getString("team_id");
					String goals = topScorerJSON.getString("goals");
					allContent.topScorers.add(new TopGoalScorer(scorerName, teamName, goals));
				}
			} catch (Exception ex) {
				System.out.println("Error loading top scorers.");
				ex.printStackTrace();
			}

			try {
				for (int i = 0; i < newsJSON.length(); i++) {
					JSONObject newsArticleJSON = newsJSON.getJSONObject(i);
					int articleID = newsArticleJSON.getInt("article_id");
					String articleURL = newsArticleJSON.getString("article_url");
					String dateAndTime = newsArticleJSON.getString("publish_date");
					Date now = new Date();
					SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date articlePublishDate = utcFormat.parse(dateAndTime);
					utcFormat.setTimeZone(TimeZone.getDefault());
					String localDateAndTime = utcFormat.format(articlePublishDate);
					articlePublishDate = utcFormat.parse(localDateAndTime);
					// The publish time is turned into a relative text against the current time.
					// The text is computed once here, so it does not update while the content is
					// kept or restored.
					String timeAgo = TimeAgoUtils.timeAgo(LeagueInfoActivity.this, articlePublishDate.getTime(), now.getTime());
					String thumbnailURL = newsArticleJSON.getString("thumbnail");
					String title = newsArticleJSON.getString("title");
					String summary = newsArticleJSON.getString("summary");
					allContent.news.add(new NewsArticle(articleID, thumbnailURL, timeAgo, title, summary, articleURL));
				}
			} catch (Exception ex) {
				System.out.println("Error loading news.");
				ex.printStackTrace();
			}

			// The load fails only when all five sections came out empty. Any single non-empty
			// section is enough for success.
			if (allContent.isEmpty()) {
				return new LoadResult(false, getString(R.string.something_has_gone_wrong));
			} else {
				// The field is written on the background thread and read in onPostExecute on the
				// main thread, after this method returns.
				content = allContent;
				return new LoadResult(true, null);
			}
        }

        @Override
        protected void onPostExecute(LoadResult loadResult) {
            // On success, a new adapter replaces any earlier one, and the earlier tab selection is
            // carried over when possible.
            if (loadResult.success) {
                findViewById(R.id.errorMessageTV).setVisibility(View.GONE);
                // The values stay at -1 on the first load, when there is no pager yet, and then no
                // tab is reselected.
                int currentPageIndex = -1;
                int currentPageType = -1;
                int oldTabsCount = -1;
                if (viewPager != null && pagerAdapter != null) {
                    currentPageIndex = viewPager.getCurrentItem();
                    currentPageType = pagerAdapter.getPageIconResId(currentPageIndex);
                    oldTabsCount = pagerAdapter.getCount();
                }
                pagerAdapter = new LeaguePagerAdapter(getSupportFragmentManager(), LeagueInfoActivity.this, content);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                viewPager.setOffscreenPageLimit(4);
                viewPager.setPageMargin(pageMargin);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setVisibility(View.VISIBLE);
                tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                tabLayout.setViewPager(viewPager);
                tabLayout.setVisibility(View.VISIBLE);
                if (currentPageIndex > -1) {
                    // If the tab count is unchanged, the same index is reselected. Otherwise the
                    // tab with the same icon is found. For example, if Table was selected at index
                    // 2 and the Fixtures tab disappears, the Table icon is now at index 1. If the
                    // old tab no longer exists, the pager keeps its default selection.
                    if (pagerAdapter.getCount() == oldTabsCount) {
                        viewPager.setCurrentItem(currentPageIndex);
                    } else {
                        // Each icon is added at most once by LeaguePagerAdapter, so at most one
                        // index matches.
                        for (int ti = 0; ti < pagerAdapter.getCount(); ti++) {
                            if (currentPageType == pagerAdapter.getPageIconResId(ti)) {
                                viewPager.setCurrentItem(ti);
                            }
                        }
                    }
                }
				tabLayout.setSelectedIndicatorColors(ThemeManager.getInstance(LeagueInfoActivity.this).getTheme().getHighlightColor());
                loadingDialog.dismiss();
            } else {
				// On failure, content keeps any earlier successful data, so onSaveInstanceState
				// can still save it. The tabs and pager are hidden in favour of the message.
				tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
				tabLayout.setVisibility(View.GONE);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
				viewPager.setOffscreenPageLimit(4);
                viewPager.setVisibility(View.GONE);
                TextView errorMessageTV = (TextView) findViewById(R.id.errorMessageTV);
                errorMessageTV.setVisibility(View.VISIBLE);
                errorMessageTV.setText(loadResult.message);
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The ids are the ones onPrepareOptionsMenu adds: 1 is refresh, 2 is add notification and
        // 3 is remove notification.
        final int itemId = item.getItemId();
		switch (itemId) {
			case 1:
				// Unlike the first-load dialog, cancelling this one only cancels the task.
				// AsyncTask then skips onPostExecute, so the tabs already shown stay.
				loadingDialog = ProgressDialog.show(LeagueInfoActivity.this, "", getString(R.string.loadingPlsWaitMsg), true, true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						contentTask.cancel(true);
					}
				});
				contentTask = new ContentLoadTask();
				// Runs on AsyncTask's default serial executor, unlike the first load, which uses
				// the thread pool.
				contentTask.execute();
				return true;
			case 2:
				final Intent addNotifIntent = new Intent(this, ActivityNotificationConfig.class);
				// ActivityNotificationConfig receives the league id under a key that selects the
				// add flow or the delete flow. Both flows report back through onActivityResult
				// with request code 1.
				addNotifIntent.putExtra("addNotifDialogPreSelectedLeagueID", leagueId);
				startActivityForResult(addNotifIntent, 1);
				return true;
			case 3:
				final Intent intent = new Intent(this, ActivityNotificationConfig.class);
				intent.putExtra("deleteDialogPreSelectedLeagueID", leagueId);
				startActivityForResult(intent, 1);
				return true;
			// The up button finishes the activity with the same slide as the back button.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on every invalidateOptionsMenu call, so each
		// notification item appears at most once and matches the current flag.
		menu.clear();
        // Without Play Services, neither notification item is offered and only refresh remains.
        if (PlayServicesChecker.isAvailable(this)) {
            if (!notifEnabled) {
                menu.add(0, 2, 1, R.string.addNotification)
                        .setIcon(R.drawable.ic_action_add_notification)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                menu.add(0, 3, 1, R.string.removeNotification)
                        .setIcon(R.drawable.ic_action_remove_notification)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        // Refresh has order 2, so it sits after the notification item.
        menu.add(0, 1, 2, R.string.Refresh)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // content may be null after a failed first load; onCreate then shows the error text. It is
        // also null while the first load runs; onCreate then loads again.
        savedInstanceState.putParcelable("allContent", content);
        // True only while the first load is still running and has produced no content. onCreate
        // then starts a new load instead of restoring. After any successful load, content is
        // non-null and this is false.
        savedInstanceState.putBoolean("isFirstLoadRunning", content == null && contentTask != null && contentTask.getStatus() != AsyncTask.Status.FINISHED);
        savedInstanceState.putBoolean("isLeagueNotifEnabled", notifEnabled);
    }

    @Override
    protected void onDestroy() {
        // A load still running, e.g. when the device is rotated, must not finish on this destroyed
        // activity and its dialog.
        if (contentTask != null) {
            contentTask.cancel(true);
        }
        // The dialog is dismissed here as well, because a dialog still attached to a destroyed
        // activity would leak its window.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Holds the five parsed sections for the tabs and for the saved state. The parcel writes and
     * reads the lists in the same order, and that order must stay matched.
     */
    private static class AllContent implements Parcelable {
        /**
         * True only when all five lists are empty. ContentLoadTask uses it to decide between
         * failure and success.
         */
        boolean isEmpty() {
            return results.size() == 0 && fixtures.size() == 0 && leagueTable.size() == 0 && topScorers.size() == 0 && news.size() == 0;
        }

        ArrayList<Result> results = new ArrayList<>();
        ArrayList<Fixture> fixtures = new ArrayList<>();
        ArrayList<LeagueTableEntry> leagueTable = new ArrayList<>();
        ArrayList<TopGoalScorer> topScorers = new ArrayList<>();
        ArrayList<NewsArticle> news = new ArrayList<>();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(results);
            dest.writeTypedList(fixtures);
            dest.writeTypedList(leagueTable);
            dest.writeTypedList(topScorers);
            dest.writeTypedList(news);
        }

		AllContent() {}

        /**
         * Reads the lists back in the order writeToParcel wrote them, each with its element type's
         * CREATOR.
         */
        private AllContent(Parcel in) {
            in.readTypedList(results, Result.CREATOR);
            in.readTypedList(fixtures, Fixture.CREATOR);
            in.readTypedList(leagueTable, LeagueTableEntry.CREATOR);
            in.readTypedList(topScorers, TopGoalScorer.CREATOR);
            in.readTypedList(news, NewsArticle.CREATOR);
        }

        public static final Creator<AllContent> CREATOR = new Creator<AllContent>() {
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

    /**
     * Builds the fixtures tab as a table of inflated rows. Tapping a row opens FixtureInfoActivity
     * with the fixture's details and the static league id and name.
     */
    public static class FixturesFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
            LeagueInfoActivity activity = (LeagueInfoActivity) getActivity();
            final AllContent content = activity.content;
            TableLayout fixturesTable = new TableLayout(getActivity());
            TableRow row = new TableRow(getActivity());
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int fixtureRowPadding = Math.round(13 * metrics.density);
            int fixtureRowMargin = Math.round(1 * metrics.density);
            // Compact portrait, which means a diagonal under 5.1 inches, pins the table to the
            // screen width and stretches the columns. Otherwise rows keep their natural width
            // until one is too wide.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    screenInches < 5.1) {
                fixturesTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                fixturesTable.setStretchAllColumns(true);
                for (final Fixture curFixture : content.fixtures) {
                    row = (TableRow) inflater.inflate(R.layout.fixtures_row_portrait, container, false);
                    // The fixture id is stored as the row id, and the click listener reads it back
                    // as the match id.
                    row.setId(curFixture.fixtureId);
                    // The layout's bottom padding is reused for the left, right and bottom sides,
                    // and the top padding is set to 0.
                    int rowPadding = row.getPaddingBottom();
                    row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTheme().getResultRow());
                    row.setPadding(rowPadding,
                            0,
                            rowPadding,
                            rowPadding);
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), FixtureInfoActivity.class);
                            i.putExtra("matchID", v.getId());
                            i.putExtra("leagueID", leagueId);
                            i.putExtra("leagueName", leagueName);
                            i.putExtra("startDate", curFixture.dateLabel);
                            i.putExtra("startTime", curFixture.kickOffTime);
                            i.putExtra("homeTeam", curFixture.homeTeam);
                            i.putExtra("awayTeam", curFixture.awayTeam);
                            startActivity(i);
							getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                    ((TextView) row.findViewById(R.id.playDateTV)).setText(curFixture.dateLabel);
                    ((TextView) row.findViewById(R.id.homeTeamTV)).setText(curFixture.homeTeam);
                    ((TextView) row.findViewById(R.id.awayTeamTV)).setText(curFixture.awayTeam);
                    ((TextView) row.findViewById(R.id.playTimeTV)).setText(curFixture.kickOffTime);
                    fixturesTable.addView(row);
                }
            } else {
                // The landscape path measures rows one by one, and only until the first row wider
                // than the screen is found.
                boolean maxLayoutWidthReached = false;
                for (final Fixture curFixture : content.fixtures) {
                    row = (TableRow) inflater.inflate(R.layout.fixtures_row_landscape, container, false);
                    row.setId(curFixture.fixtureId);
                    int rowPadding = row.getPaddingBottom();
                    row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTheme().getResultRow());
                    row.setPadding(rowPadding,
                            0,
                            rowPadding,
                            rowPadding);
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), FixtureInfoActivity.class);
                            i.putExtra("matchID", v.getId());
                            i.putExtra("leagueID", leagueId);
                            i.putExtra("leagueName", leagueName);
                            i.putExtra("startDate", curFixture.dateLabel);
                            i.putExtra("startTime", curFixture.kickOffTime);
                            i.putExtra("homeTeam", curFixture.homeTeam);
                            i.putExtra("awayTeam", curFixture.awayTeam);
                            startActivity(i);
							getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                    ((TextView) row.findViewById(R.id.playDateTV)).setText(curFixture.dateLabel);
                    ((TextView) row.findViewById(R.id.homeTeamTV)).setText(curFixture.homeTeam);
                    ((TextView) row.findViewById(R.id.awayTeamTV)).setText(curFixture.awayTeam);
                    ((TextView) row.findViewById(R.id.playTimeTV)).setText(curFixture.kickOffTime);
                    fixturesTable.addView(row);
                    if (!maxLayoutWidthReached) {
                        // A measure spec of 0 is UNSPECIFIED, so the row reports its natural width
                        // without any parent limit.
                        row.measure(0, 0);
                        if (row.getMeasuredWidth() > screenWidth) {
                            maxLayoutWidthReached = true;
                            fixturesTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                            fixturesTable.setStretchAllColumns(true);
                        }
                    }
                }
                // After the loop, a table that needed stretching is given a wrap-content width.
                // Column stretching remains switched on.
                if (maxLayoutWidthReached) {
                    fixturesTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.contentSV);
            scrollView.addView(fixturesTable);
            return rootView;
        }
    }

    public static class ResultsFragment extends Fragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Builds the results tab. Live matches get a dot before the minute, and finished ones
            // get a label for extra time, penalties, postponed or abandoned.
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
			LeagueInfoActivity activity = (LeagueInfoActivity) getActivity();
            final AllContent content = activity.content;
            TableLayout resultsTable = new TableLayout(getActivity());
            TableRow row;
            // The live dot is 12dp square and shifted down 1dp. At density 2 its bounds are (0, 2,
            // 24, 26). setCompoundDrawables needs these bounds to be set.
            int liveIndicatorSize = Math.round(12 * density);
            int liveIndicatorShiftDown = Math.round(1 * density);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    screenInches < 5.1) {
                resultsTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                resultsTable.setStretchAllColumns(true);
                for (final Result curResult : content.results) {
                    row = (TableRow) inflater.inflate(R.layout.result_row_portrait, container, false);
                    // The string match id is parsed to an int for the row id, and it is turned
                    // back into a string for MatchInfoActivity.
                    row.setId(Integer.parseInt(curResult.matchId));
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), MatchInfoActivity.class);
                            i.putExtra("matchID", Integer.toString(v.getId()));
                            i.putExtra("leagueID", leagueId);
                            i.putExtra("leagueName", leagueName);
                            i.putExtra("homeTeamName", curResult.homeTeam);
                            i.putExtra("awayTeamName", curResult.awayTeam);
                            startActivity(i);
							getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                    TextView dateTV = (TextView) row.findViewById(R.id.playDateTV);
                    if (curResult.inProgress) {
                        Drawable liveDot = getActivity().getResources().getDrawable(R.drawable.live_dot);
                        liveDot.setBounds(0, liveIndicatorShiftDown, liveIndicatorSize, liveIndicatorSize + liveIndicatorShiftDown);
                        dateTV.setCompoundDrawables(liveDot, null, null, null);
                    } else {
                        // Type 1, full time, adds no label. Types 2 and 3 add AET or Pen, and
                        // types 4 and 5 add PPND or ABAND in a fixed warning color.
                        if (curResult.scoreType == 2) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("AET");
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        } else if (curResult.scoreType == 3) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("Pen");
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        } else if (curResult.scoreType == 4) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("PPND");
                            scoreTypeTV.setTextColor(Color.parseColor("#f44336"));
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        } else if (curResult.scoreType == 5) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("ABAND");
                            scoreTypeTV.setTextColor(Color.parseColor("#f44336"));
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        }
                    }
                    dateTV.setText(curResult.dateLabel);
                    ((TextView) row.findViewById(R.id.homeTeamTV)).setText(curResult.homeTeam);
                    ((TextView) row.findViewById(R.id.scoreTV)).setText(curResult.score);
                    ((TextView) row.findViewById(R.id.awayTeamTV)).setText(curResult.awayTeam);
                    resultsTable.addView(row);
                }
            } else {
                boolean maxLayoutWidthReached = false;
                for (final Result curResult : content.results) {
                    row = (TableRow) inflater.inflate(R.layout.result_row_landscape, container, false);
                    row.setId(Integer.parseInt(curResult.matchId));
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), MatchInfoActivity.class);
                            i.putExtra("matchID", Integer.toString(v.getId()));
                            i.putExtra("leagueID", leagueId);
                            i.putExtra("leagueName", leagueName);
                            i.putExtra("homeTeamName", curResult.homeTeam);
                            i.putExtra("awayTeamName", curResult.awayTeam);
                            startActivity(i);
							getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    });
                    TextView dateTV = (TextView) row.findViewById(R.id.playDateTV);
                    if (curResult.inProgress) {
                        Drawable liveDot = getActivity().getResources().getDrawable(R.drawable.live_dot);
                        liveDot.setBounds(0, liveIndicatorShiftDown, liveIndicatorSize, liveIndicatorSize + liveIndicatorShiftDown);
                        dateTV.setCompoundDrawables(liveDot, null, null, null);
                    } else {
                        if (curResult.scoreType == 2) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("AET");
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        } else if (curResult.scoreType == 3) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("Pen");
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        } else if (curResult.scoreType == 4) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("PPND");
                            scoreTypeTV.setTextColor(Color.parseColor("#f44336"));
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        } else if (curResult.scoreType == 5) {
                            TextView scoreTypeTV = ((TextView) row.findViewById(R.id.scoreTypeTV));
                            scoreTypeTV.setText("ABAND");
                            scoreTypeTV.setTextColor(Color.parseColor("#f44336"));
                            scoreTypeTV.setVisibility(View.VISIBLE);
                        }
                    }
                    dateTV.setText(curResult.dateLabel);
                    ((TextView) row.findViewById(R.id.homeTeamTV)).setText(curResult.homeTeam);
                    ((TextView) row.findViewById(R.id.scoreTV)).setText(curResult.score);
                    ((TextView) row.findViewById(R.id.awayTeamTV)).setText(curResult.awayTeam);
                    resultsTable.addView(row);
                    if (!maxLayoutWidthReached) {
                        row.measure(0, 0);
                        if (row.getMeasuredWidth() > screenWidth) {
                            maxLayoutWidthReached = true;
                            resultsTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            resultsTable.setStretchAllColumns(true);
                        }
                    }
                }
                if (maxLayoutWidthReached) {
                    resultsTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.contentSV);
            scrollView.addView(resultsTable);
            return rootView;
        }
    }

    /**
     * Builds the league table tab. currentGroup, position, the styles and cellPadding are fields,
     * because addTableRow reads and updates them while rows are added in list order.
     */
    public static class LeagueTableFragment extends Fragment {
        String currentGroup;
        int cellPadding;
        int headerStyle;
        int contentStyle;
        int position;

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // With tinyPadding at 5 px, for example at density 2.625, cellPadding is 20 px.
            cellPadding = tinyPadding * 4;
            currentGroup = null;
            position = 0;
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
			LeagueInfoActivity activity = (LeagueInfoActivity) getActivity();
            final AllContent content = activity.content;
            TableLayout leagueTableTable = new TableLayout(getActivity());
            leagueTableTable.setPadding(0, tinyPadding, 0, 0);
            TableRow row;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    screenInches < 4.9) {
                leagueTableTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                leagueTableTable.setStretchAllColumns(true);
                headerStyle = R.style.SmallerTableHeaderFontStyle;
                contentStyle = R.style.SmallerContentFontStyle;
                // Assumes the list is not empty. LeaguePagerAdapter creates this tab only when the
                // table has entries.
                currentGroup = content.leagueTable.get(0).group;
				if (currentGroup != null) {
					row = new TableRow(getActivity());
					row.setPadding(tinyPadding, 0, 0, 0);
					TextView groupTV = new TextView(getActivity());
					groupTV.setText(currentGroup);
					groupTV.setTextAppearance(getActivity(), headerStyle);
					groupTV.setPadding(0, 0, cellPadding, 0);
					TableRow.LayoutParams tlp = new TableRow.LayoutParams();
					// The group title spans four columns so it is not squeezed into the position
					// column.
					tlp.span = 4;
					groupTV.setLayoutParams(tlp);
					row.addView(groupTV, 0);
					leagueTableTable.addView(row);
				}
                row = (TableRow) inflater.inflate(R.layout.league_table_row_portrait, container, false);
                row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTableHeader());
                row.setPadding(smallPadding, 0, smallPadding, smallPadding);
                bindHeaderRow(row, headerStyle);
                leagueTableTable.addView(row);
                for (int i = 0; i < content.leagueTable.size(); i++) {
                    addTableRow(content, leagueTableTable, i, true);
                }
            } else {
                headerStyle = R.style.TableHeaderFontStyle;
                contentStyle = R.style.ContentFontStyle;
                currentGroup = content.leagueTable.get(0).group;
				if (currentGroup != null) {
					row = new TableRow(getActivity());
					row.setPadding(tinyPadding, 0, 0, 0);
					TextView groupTV = new TextView(getActivity());
					groupTV.setText(currentGroup);
					groupTV.setTextAppearance(getActivity(), headerStyle);
					groupTV.setPadding(0, 0, cellPadding, 0);
					TableRow.LayoutParams tlp = new TableRow.LayoutParams();
					tlp.span = 4;
					groupTV.setLayoutParams(tlp);
					row.addView(groupTV, 0);
					leagueTableTable.addView(row);
				}
                // The landscape header adds the goals-for and goals-against columns that the
                // portrait header lacks.
                row = (TableRow) inflater.inflate(R.layout.league_table_row_landscape, container, false);
				row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTableHeader());
				row.setPadding(smallPadding, 0, smallPadding, smallPadding);
                bindHeaderRow(row, headerStyle);
                TextView gfTV = ((TextView) row.findViewById(R.id.gfTV));
                gfTV.setText(R.string.GF_goals_for);
                gfTV.setTextAppearance(getActivity(), headerStyle);
                gfTV.setPadding(0, 0, cellPadding, 0);
                TextView gaTV = ((TextView) row.findViewById(R.id.gaTV));
                gaTV.setText(R.string.GA_goals_against);
                gaTV.setTextAppearance(getActivity(), headerStyle);
                gaTV.setPadding(0, 0, cellPadding, 0);
                leagueTableTable.addView(row);
                for (int i = 0; i < content.leagueTable.size(); i++) {
                    addTableRow(content, leagueTableTable, i, false);
                }
                // The whole table is measured once. If it is wider than the screen, it is pinned
                // to the screen width and stretched; otherwise it wraps its content.
                leagueTableTable.measure(0, 0);
                if (leagueTableTable.getMeasuredWidth() > screenWidth) {
                    leagueTableTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                    leagueTableTable.setStretchAllColumns(true);
                } else {
                    leagueTableTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.contentSV);
            scrollView.addView(leagueTableTable);
            return rootView;
        }

        /**
         * Fills a header row with the column titles in the given style. GF and GA are not set
         * here; the callers add them for landscape.
         */
        private void bindHeaderRow(TableRow row, int style) {
			TextView positionTV = ((TextView) row.findViewById(R.id.positionTV));
			positionTV.setText(R.string.Pos);
			positionTV.setTextAppearance(getActivity(), style);
			positionTV.setPadding(0, 0, cellPadding, 0);
			TextView teamNameTV = ((TextView) row.findViewById(R.id.teamTV));
			teamNameTV.setText(R.string.Team);
			teamNameTV.setTextAppearance(getActivity(), style);
			teamNameTV.setPadding(0, 0, cellPadding, 0);
			TextView pTV = ((TextView) row.findViewById(R.id.pTV));
			pTV.setText(R.string.P_played);
			pTV.setTextAppearance(getActivity(), style);
			pTV.setPadding(0, 0, cellPadding, 0);
			TextView wTV = ((TextView) row.findViewById(R.id.wTV));
			wTV.setText(R.string.W_win);
			wTV.setTextAppearance(getActivity(), style);
			wTV.setPadding(0, 0, cellPadding, 0);
			TextView dTV = ((TextView) row.findViewById(R.id.dTV));
			dTV.setText(R.string.D_draw);
			dTV.setTextAppearance(getActivity(), style);
			dTV.setPadding(0, 0, cellPadding, 0);
			TextView lTV = ((TextView) row.findViewById(R.id.lTV));
			lTV.setText(R.string.L_loss);
			lTV.setTextAppearance(getActivity(), style);
			lTV.setPadding(0, 0, cellPadding, 0);
			TextView gdTV = ((TextView) row.findViewById(R.id.gdTV));
			gdTV.setText(getString(R.string.GD_goal_difference) + " ");
			gdTV.setTextAppearance(getActivity(), style);
			gdTV.setPadding(0, 0, cellPadding, 0);
			((TextView) row.findViewById(R.id.ptsTV)).setText(R.string.Pts);
			((TextView) row.findViewById(R.id.ptsTV)).setTextAppearance(getActivity(), style);
		}

        /**
         * Adds the row for entry i. When the group differs from the previous entry's group, it
         * first adds a group title row and a new header row. currentGroup is null for ungrouped
         * tables, so no break is ever inserted.
         */
        private void addTableRow(AllContent content, TableLayout leagueTableTable, int i, boolean portrait) {
            boolean newGroup = false;
            if (currentGroup != null) {
                if (!currentGroup.equals(content.leagueTable.get(i).group)) {
                    currentGroup = content.leagueTable.get(i).group;
                    newGroup = true;
                }
            }
            if (newGroup) {
                TableRow row = new TableRow(getActivity());
                row.setPadding(tinyPadding, 0, 0, 0);
                TextView groupTV = new TextView(getActivity());
                groupTV.setText(currentGroup);
                groupTV.setTextAppearance(getActivity(), headerStyle);
                TableRow.LayoutParams tlp = new TableRow.LayoutParams();
                // This top margin is 5 raw pixels, not dp, so it looks smaller on denser screens.
                tlp.topMargin = 5;
                tlp.span = 4;
                groupTV.setLayoutParams(tlp);
                row.addView(groupTV, 0);
                leagueTableTable.addView(row);
                if (portrait) {
                    row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.league_table_row_portrait, null);
                } else {
                    row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.league_table_row_landscape, null);
                }
				row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTableHeader());
				row.setPadding(smallPadding, 0, smallPadding, smallPadding);
                bindHeaderRow(row, headerStyle);
                if (!portrait) {
                    TextView gfTV = ((TextView) row.findViewById(R.id.gfTV));
                    gfTV.setText(R.string.GF_goals_for);
                    gfTV.setTextAppearance(getActivity(), headerStyle);
                    gfTV.setPadding(0, 0, cellPadding, 0);
                    TextView gaTV = ((TextView) row.findViewById(R.id.gaTV));
                    gaTV.setText(R.string.GA_goals_against);
                    gaTV.setTextAppearance(getActivity(), headerStyle);
                    gaTV.setPadding(0, 0, cellPadding, 0);
                }
                leagueTableTable.addView(row);
                // The numbering restarts for each group. For example, with four teams in group A,
                // their positions are 1 to 4, and the first team of group B becomes 1 after the
                // increment below.
                position = 0;
            }
            position++;
            TableRow row;
            if (portrait) {
                // The row is inflated without a parent. The TableLayout applies its own row layout
                // parameters when the row is added.
                row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.league_table_row_portrait, null);
            } else {
                row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.league_table_row_landscape, null);
            }
			row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTableRow());
			row.setPadding(smallPadding, 0, smallPadding, smallPadding);
			TextView positionTV = ((TextView) row.findViewById(R.id.positionTV));
			positionTV.setText("" + position);
			positionTV.setTextAppearance(getActivity(), contentStyle);
			positionTV.setPadding(0, 0, cellPadding, 0);
			TextView teamNameTV = ((TextView) row.findViewById(R.id.teamTV));
			teamNameTV.setText(content.leagueTable.get(i).teamName);
			teamNameTV.setTextAppearance(getActivity(), contentStyle);
			teamNameTV.setPadding(0, 0, cellPadding, 0);
			TextView pTV = ((TextView) row.findViewById(R.id.pTV));
			pTV.setText(content.leagueTable.get(i).played);
			pTV.setTextAppearance(getActivity(), contentStyle);
			pTV.setPadding(0, 0, cellPadding, 0);
			TextView wTV = ((TextView) row.findViewById(R.id.wTV));
			wTV.setText(content.leagueTable.get(i).wins);
			wTV.setTextAppearance(getActivity(), contentStyle);
			wTV.setPadding(0, 0, cellPadding, 0);
			TextView dTV = ((TextView) row.findViewById(R.id.dTV));
			dTV.setText(content.leagueTable.get(i).draws);
			dTV.setTextAppearance(getActivity(), contentStyle);
			dTV.setPadding(0, 0, cellPadding, 0);
			TextView lTV = ((TextView) row.findViewById(R.id.lTV));
			lTV.setText(content.leagueTable.get(i).losses);
			lTV.setTextAppearance(getActivity(), contentStyle);
			lTV.setPadding(0, 0, cellPadding, 0);
			if (!portrait) {
				TextView gfTV = ((TextView) row.findViewById(R.id.gfTV));
				gfTV.setText(content.leagueTable.get(i).goalsFor);
				gfTV.setTextAppearance(getActivity(), contentStyle);
				gfTV.setPadding(0, 0, cellPadding, 0);
				TextView gaTV = ((TextView) row.findViewById(R.id.gaTV));
				gaTV.setText(content.leagueTable.get(i).goalsAgainst);
				gaTV.setTextAppearance(getActivity(), contentStyle);
				gaTV.setPadding(0, 0, cellPadding, 0);
			}
			TextView gdTV = ((TextView) row.findViewById(R.id.gdTV));
			// The goal difference was computed when the entry was built, not from the GF and GA
			// shown here.
			gdTV.setText(content.leagueTable.get(i).goalDifference);
			gdTV.setTextAppearance(getActivity(), contentStyle);
			gdTV.setPadding(0, 0, cellPadding, 0);
			TextView ptsTV = ((TextView) row.findViewById(R.id.ptsTV));
			ptsTV.setText(content.leagueTable.get(i).points);
			ptsTV.setTextAppearance(getActivity(), contentStyle);
			leagueTableTable.addView(row);
		}
    }

    /**
     * Builds the top scorers tab. Positions are numbered in list order, 1 for the first entry.
     */
    public static class TopScorersFragment extends Fragment {
        int cellPadding;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // cellPadding is twice the league table's, for example 40 px when tinyPadding is 5 px.
            cellPadding = tinyPadding * 8;
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
			LeagueInfoActivity activity = (LeagueInfoActivity) getActivity();
            final AllContent content = activity.content;
            TableLayout topScorersTable = new TableLayout(getActivity());
            topScorersTable.setPadding(0, tinyPadding, 0, 0);
            TableRow row;
            int headerStyle;
            int contentStyle;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    screenInches < 5.1) {
                topScorersTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                topScorersTable.setStretchAllColumns(true);
                headerStyle = R.style.TopScorerPortraitHeaderFontStyle;
                contentStyle = R.style.TopScorerPortraitFontStyle;
            } else {
                headerStyle = R.style.TableHeaderFontStyle;
                contentStyle = R.style.ContentFontStyle;
            }
            // The portrait row layout is used in every orientation. Only the text styles and the
            // width rule change.
            row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.top_scorer_row_portrait, container, false);
            row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTableHeader());
            row.setPadding(smallPadding, 0, smallPadding, smallPadding);
            TextView positionTV = ((TextView) row.findViewById(R.id.positionTV));
            positionTV.setText(R.string.Pos);
            positionTV.setTextAppearance(getActivity(), headerStyle);
            positionTV.setPadding(0, 0, cellPadding, 0);
            TextView playerNameTV = ((TextView) row.findViewById(R.id.playerTV));
            playerNameTV.setText(R.string.Player);
            playerNameTV.setTextAppearance(getActivity(), headerStyle);
            playerNameTV.setPadding(0, 0, cellPadding, 0);
            TextView teamNameTV = ((TextView) row.findViewById(R.id.teamTV));
            teamNameTV.setText(R.string.Team);
            teamNameTV.setTextAppearance(getActivity(), headerStyle);
            teamNameTV.setPadding(0, 0, cellPadding, 0);
            TextView goalsTV = ((TextView) row.findViewById(R.id.goalsTV));
            goalsTV.setText(R.string.Goals);
            goalsTV.setTextAppearance(getActivity(), headerStyle);
            topScorersTable.addView(row);
            int position = 0;
            for (int i = 0; i < content.topScorers.size(); i++) {
                position++;
                row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.top_scorer_row_portrait, container, false);
                row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTableRow());
                row.setPadding(smallPadding, 0, smallPadding, smallPadding);
                TextView posTV = ((TextView) row.findViewById(R.id.positionTV));
                posTV.setText("" + position);
                posTV.setTextAppearance(getActivity(), contentStyle);
                posTV.setPadding(0, 0, cellPadding, 0);
                TextView nameTV = ((TextView) row.findViewById(R.id.playerTV));
                nameTV.setText(content.topScorers.get(i).playerName);
                nameTV.setTextAppearance(getActivity(), contentStyle);
                nameTV.setPadding(0, 0, cellPadding, 0);
                TextView teamTV = ((TextView) row.findViewById(R.id.teamTV));
                teamTV.setText(content.topScorers.get(i).teamId);
                teamTV.setTextAppearance(getActivity(), contentStyle);
                teamTV.setPadding(0, 0, cellPadding, 0);
                TextView goalNumTV = ((TextView) row.findViewById(R.id.goalsTV));
                goalNumTV.setText(content.topScorers.get(i).goals);
                goalNumTV.setTextAppearance(getActivity(), contentStyle);
                topScorersTable.addView(row);
            }
            // Measured after all rows are added. The table is pinned and stretched only if its
            // natural width exceeds the screen.
            topScorersTable.measure(0, 0);
            if (topScorersTable.getMeasuredWidth() > screenWidth) {
                topScorersTable.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                topScorersTable.setStretchAllColumns(true);
            } else {
                topScorersTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.contentSV);
            scrollView.addView(topScorersTable);
            return rootView;
        }
    }

    /**
     * Builds the news tab as one row per article, with a thumbnail placeholder and a text column.
     * NewsThumbnailTask fills the thumbnails in afterwards. newsTable is a field so the task can
     * reach the rows.
     */
    public static class NewsFragment extends Fragment {
        TableLayout newsTable;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
			LeagueInfoActivity activity = (LeagueInfoActivity) getActivity();
            final AllContent content = activity.content;
            newsTable = new TableLayout(getActivity());
            TableRow row;
            // The text width leaves room for the 70dp thumbnail, the row and text padding, and
            // half the page margin. For example, at 1080 px and density 3: 1080 - 210 - 24 - 15 =
            // 831 px.
            int textMaxWidth = screenWidth - Math.round(70 * density) - tinyPadding * 4 - pageMargin / 2;
            for (int i = 0; i < content.news.size(); i++) {
                row = new TableRow(getActivity());
                row.setBackgroundResource(ThemeManager.getInstance(getActivity()).getTheme().getResultRow());
                row.setPadding(tinyPadding, tinyPadding, tinyPadding, tinyPadding);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setId(content.news.get(i).articleId);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), NewsArticleActivity.class);
                        i.putExtra("leagueID", leagueId);
                        i.putExtra("leagueName", leagueName);
                        // The row tag holds the article's index, so a tap looks up that article's
                        // URL in the shared content.
                        i.putExtra("articleURL", content.news.get((Integer) v.getTag()).articleUrl);
                        startActivity(i);
						getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                });
                ImageView imageView = new ImageView(getActivity());
                imageView.setBackgroundResource(R.drawable.news_thumbnail_placeholder);
                row.addView(imageView, 0);
                LinearLayout textLayout = new LinearLayout(getActivity());
                textLayout.setPadding(pageMargin / 2, 0, 0, 0);
                textLayout.setOrientation(LinearLayout.VERTICAL);
                TextView titleTextView = new TextView(getActivity());
                // The title is rendered as bold HTML with a trailing colon. The summary is also
                // parsed as HTML, so any markup in it is rendered.
                titleTextView.setText(Html.fromHtml("<b>" + content.news.get(i).title + ":</b>"));
                titleTextView.setTextAppearance(getActivity(), R.style.ContentFontStyle);
                titleTextView.setMaxWidth(textMaxWidth);
                textLayout.addView(titleTextView);
                TextView summaryTextView = new TextView(getActivity());
                summaryTextView.setText(Html.fromHtml(content.news.get(i).summary));
                summaryTextView.setTextAppearance(getActivity(), R.style.SmallerContentFontStyle);
                summaryTextView.setMaxWidth(textMaxWidth);
                textLayout.addView(summaryTextView);
                TextView dateTextView = new TextView(getActivity());
                dateTextView.setText(content.news.get(i).publishedAgo);
                dateTextView.setTextAppearance(getActivity(), R.style.SmallerContentFontStyle);
                dateTextView.setMaxWidth(textMaxWidth);
                dateTextView.setGravity(Gravity.RIGHT);
                textLayout.addView(dateTextView);
                row.addView(textLayout, 1);
                row.setTag(i);
                newsTable.addView(row);
            }
            // Started after all rows exist, because onPostExecute finds each row by the article's
            // index.
            new NewsThumbnailTask(content).execute(getActivity());
            final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.contentSV);
            scrollView.addView(newsTable);
            return rootView;
        }

        /**
         * Loads each article thumbnail from the files directory, or downloads it, scales it and
         * caches it. Indexes in the result array match article indexes and row indexes.
         */
        class NewsThumbnailTask extends AsyncTask<Context, Void, Bitmap[]> {

            AllContent articles;

            NewsThumbnailTask(AllContent allArticles) {
                articles = allArticles;
            }

            @Override
            protected Bitmap[] doInBackground(Context... params) {
                Bitmap[] thumbnails = new Bitmap[articles.news.size()];
                for (int i = 0; i < articles.news.size(); i++) {
                    // The cache file name is the URL with every '/' and ':' removed. Two URLs that
                    // differ only in those characters share one file.
                    String thumbnailFileName = articles.news.get(i).thumbnailUrl.replaceAll("[/:]", "");
                    File thumbnailFile = new File(params[0].getFilesDir() + "/" + thumbnailFileName);
                    if (thumbnailFile.exists()) {
                        try {
                            thumbnails[i] = BitmapFactory.decodeFile(params[0].getFilesDir() + "/" + thumbnailFileName);
                        } catch (Exception ex) {
                            System.out.println("ERROR LOADING ARTICLE THUMBNAIL FROM FILE: " + ex.getMessage());
                        }
                    } else {
                        try {
                            Bitmap downloadedBitmap = NetworkUtils.downloadBitmap(articles.news.get(i).thumbnailUrl);
                            // Downloaded thumbnails are scaled to 70x42dp, the same 70dp width the
                            // text width calculation reserves.
                            thumbnails[i] = Bitmap.createScaledBitmap(downloadedBitmap, Math.round(70 * density), Math.round(42 * density), true);
                            try {
                                // Saved under the same name that the existence check looks for, so
                                // the next build reads from disk. A failed save still leaves the
                                // bitmap in the result.
                                FileOutputStream out = params[0].openFileOutput(thumbnailFileName, Context.MODE_PRIVATE);
                                thumbnails[i].compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                            } catch (Exception ex) {
                                System.out.println("ERROR SAVING DOWNLOADED NEWS ARTICLE THUMBNAIL: " + ex.getMessage());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return thumbnails;
            }

            @Override
            protected void onPostExecute(Bitmap[] thumbnails) {
                // Null entries, whether failed downloads or failed decodes, keep the placeholder
                // background.
                for (int i = 0; i < thumbnails.length; i++) {
                    if (thumbnails[i] == null) {
                        continue;
                    }
                    TableRow row = (TableRow) newsTable.getChildAt(i);
                    ImageView imageView = (ImageView) row.getChildAt(0);
                    imageView.setImageBitmap(thumbnails[i]);
                }
            }
        }
    }

    /**
     * Creates one tab per non-empty section, in a fixed order: results, fixtures, table, top
     * scorers, news. The icon resource id also serves as the page's type. getItem and
     * ContentLoadTask's tab reselection both rely on it.
     */
    public static class LeaguePagerAdapter extends FragmentTabPagerAdapter {
        ArrayList<String> tabTitles = new ArrayList<>();
        ArrayList<Integer> tabIcons = new ArrayList<>();

        public LeaguePagerAdapter(FragmentManager fm, Context context, AllContent allContent) {
            super(fm);
            if (allContent.results.size() > 0) {
                tabIcons.add(R.drawable.ic_tab_results);
                tabTitles.add(context.getResources().getString(R.string.results));
            }
            if (allContent.fixtures.size() > 0) {
                tabIcons.add(R.drawable.ic_tab_fixtures);
                tabTitles.add(context.getResources().getString(R.string.fixtures));
            }
            if (allContent.leagueTable.size() > 0) {
                tabIcons.add(R.drawable.ic_tab_table);
                tabTitles.add(context.getResources().getString(R.string.table));
            }
            if (allContent.topScorers.size() > 0) {
                tabIcons.add(R.drawable.ic_tab_top_scorers);
                tabTitles.add(context.getResources().getString(R.string.top_scorers));
            }
            if (allContent.news.size() > 0) {
                tabIcons.add(R.drawable.ic_tab_news);
                tabTitles.add(context.getResources().getString(R.string.news));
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
            // The fragment is chosen by icon, not by position, because the positions shift when
            // sections are empty.
            switch (tabIcons.get(position)) {
                case R.drawable.ic_tab_results:
                    return new ResultsFragment();
                case R.drawable.ic_tab_fixtures:
                    return new FixturesFragment();
                case R.drawable.ic_tab_table:
                    return new LeagueTableFragment();
                case R.drawable.ic_tab_top_scorers:
                    return new TopScorersFragment();
                case R.drawable.ic_tab_news:
                    return new NewsFragment();
            }
            // Reached only if an icon matched no case. The constructor adds only the five handled
            // icons.
            return new ResultsFragment();
        }

        @Override
        public int getPageIconResId(int index) {
            return tabIcons.get(index);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager treat every existing page as removed
            // when the data set changes, so pages are recreated instead of reused.
            return POSITION_NONE;
        }
    }

    /**
     * One news item. The relative publish text is fixed when the item is parsed. Field order in
     * the parcel must match between writeToParcel and the Parcel constructor.
     */
    private static class NewsArticle implements Parcelable {
        int articleId;
        String thumbnailUrl;
        String title;
        String summary;
        String articleUrl;
        String publishedAgo;

        NewsArticle(int articleId, String thumbnailUrl, String publishedAgo, String title, String summary, String articleUrl) {
            this.articleId = articleId;
            this.thumbnailUrl = thumbnailUrl;
            this.publishedAgo = publishedAgo;
            this.title = title;
            this.summary = summary;
            this.articleUrl = articleUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(articleId);
            dest.writeString(thumbnailUrl);
            dest.writeString(publishedAgo);
            dest.writeString(title);
            dest.writeString(summary);
            dest.writeString(articleUrl);
        }

        NewsArticle(Parcel in) {
            articleId = in.readInt();
            thumbnailUrl = in.readString();
            publishedAgo = in.readString();
            title = in.readString();
            summary = in.readString();
            articleUrl = in.readString();
        }

        public static final Creator<NewsArticle> CREATOR = new Creator<NewsArticle>() {
            @Override
            public NewsArticle createFromParcel(Parcel in) {
                return new NewsArticle(in);
            }

            @Override
            public NewsArticle[] newArray(int size) {
                return new NewsArticle[size];
            }
        };
    }

    /**
     * One top scorer row. teamId holds whatever "team_id" contained and is shown as the team text.
     */
    private static class TopGoalScorer implements Parcelable {
        String playerName;
        String teamId;
        String goals;

        TopGoalScorer(String playerName, String teamId, String goals) {
            this.playerName = playerName;
            this.teamId = teamId;
            this.goals = goals;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(playerName);
            dest.writeString(teamId);
            dest.writeString(goals);
        }

        TopGoalScorer(Parcel in) {
            playerName = in.readString();
            teamId = in.readString();
            goals = in.readString();
        }

        public static final Creator<TopGoalScorer> CREATOR = new Creator<TopGoalScorer>() {
            @Override
            public TopGoalScorer createFromParcel(Parcel in) {
                return new TopGoalScorer(in);
            }

            @Override
            public TopGoalScorer[] newArray(int size) {
                return new TopGoalScorer[size];
            }
        };
    }

    /**
     * One team row. group is null for ungrouped tables, and the other numbers stay the strings the
     * server sent.
     */
    private static class LeagueTableEntry implements Parcelable {
        String group;
        String teamName;
        String goalDifference;
        String played;
        String wins;
        String draws;
        String losses;
        String goalsFor;
        String goalsAgainst;
        String points;

        LeagueTableEntry(String group, String teamName, String p, String w, String d, String l, String gf, String ga, String pts) {
            this.group = group;
            this.teamName = teamName;
            this.played = p;
            this.wins = w;
            this.draws = d;
            this.losses = l;
            this.goalsFor = gf;
            this.goalsAgainst = ga;
            // For example, a goals-for of "12" and a goals-against of "15" give "-3". Non-numeric
            // input throws NumberFormatException to the parsing loop.
            this.goalDifference = String.valueOf(Integer.parseInt(goalsFor) - Integer.parseInt(goalsAgainst));
            this.points = pts;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The goal difference is written and read back as stored, not recomputed, so a restored
         * entry skips the integer parsing.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(group);
            dest.writeString(teamName);
            dest.writeString(played);
            dest.writeString(wins);
            dest.writeString(draws);
            dest.writeString(losses);
            dest.writeString(goalsFor);
            dest.writeString(goalsAgainst);
            dest.writeString(goalDifference);
            dest.writeString(points);
        }

        LeagueTableEntry(Parcel in) {
            group = in.readString();
            teamName = in.readString();
            played = in.readString();
            wins = in.readString();
            draws = in.readString();
            losses = in.readString();
            goalsFor = in.readString();
            goalsAgainst = in.readString();
            goalDifference = in.readString();
            points = in.readString();
        }

        public static final Creator<LeagueTableEntry> CREATOR = new Creator<LeagueTableEntry>() {
            @Override
            public LeagueTableEntry createFromParcel(Parcel in) {
                return new LeagueTableEntry(in);
            }

            @Override
            public LeagueTableEntry[] newArray(int size) {
                return new LeagueTableEntry[size];
            }
        };
    }

    /**
     * One upcoming match. The date label and kick-off time are already formatted local text, and
     * the id becomes the row id in FixturesFragment.
     */
    private static class Fixture implements Parcelable {
        int fixtureId;
        String dateLabel;
        String homeTeam;
        String kickOffTime;
        String awayTeam;

        Fixture(int id, String dateLabel, String homeTeam, String kickOffTime, String awayTeam) {
            this.fixtureId = id;
            this.dateLabel = dateLabel;
            this.homeTeam = homeTeam;
            this.kickOffTime = kickOffTime;
            this.awayTeam = awayTeam;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(fixtureId);
            dest.writeString(dateLabel);
            dest.writeString(homeTeam);
            dest.writeString(kickOffTime);
            dest.writeString(awayTeam);
        }

        Fixture(Parcel in) {
            fixtureId = in.readInt();
            dateLabel = in.readString();
            homeTeam = in.readString();
            kickOffTime = in.readString();
            awayTeam = in.readString();
        }

        public static final Creator<Fixture> CREATOR = new Creator<Fixture>() {
            @Override
            public Fixture createFromParcel(Parcel in) {
                return new Fixture(in);
            }

            @Override
            public Fixture[] newArray(int size) {
                return new Fixture[size];
            }
        };
    }

    /**
     * One played or live match. scoreType uses the values listed in ContentLoadTask: 1 full time,
     * 2 extra time, 3 penalties, 4 postponed and 5 abandoned.
     */
    private static class Result implements Parcelable {
        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
        String matchId;
        String dateLabel;
        boolean inProgress;
        String homeTeam;
        int scoreType;
        String score;
        String awayTeam;

        Result(String matchID, String dateText, boolean inPlay, String homeTeamName, int scoreType, String score, String awayTeamName) {
            this.matchId = matchID;
            this.dateLabel = dateText;
            this.inProgress = inPlay;
            this.homeTeam = homeTeamName;
            this.scoreType = scoreType;
            this.score = score;
            this.awayTeam = awayTeamName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(matchId);
            dest.writeString(dateLabel);
            // The boolean is written as one byte, 1 or 0, and read back as true for any non-zero
            // byte.
            dest.writeByte((byte) (inProgress ? 1 : 0));
            dest.writeString(homeTeam);
            dest.writeInt(scoreType);
            dest.writeString(score);
            dest.writeString(awayTeam);
        }

        Result(Parcel in) {
            matchId = in.readString();
            dateLabel = in.readString();
            inProgress = in.readByte() != 0;
            homeTeam = in.readString();
            scoreType = in.readInt();
            score = in.readString();
            awayTeam = in.readString();
        }
    }

    /**
     * The outcome of ContentLoadTask. message is the text for the error view and is null on
     * success.
     */
    class LoadResult {
        boolean success;
        String message;

        LoadResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

	/**
	 * Decides whether this league already has a notification by reading the stored notification
	 * settings. Any missing file or malformed content, or any other exception, yields false.
	 */
	private class NotificationCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				// The settings file lives in the app's files directory. If there is no file, there
				// is no notification.
				String notifConfigFilePath = getFilesDir().getAbsolutePath() + File.separator + "notifications_settings.json";
				File notifConfigFile = new File(notifConfigFilePath);
				if (!notifConfigFile.exists()) {
					return false;
				}
				String currentNotifsJSONStr = FileUtils.readFile(notifConfigFilePath);
				// The file is expected to hold a "groups" array whose items have a "type" and a
				// "notifications" array of objects with an "id".
				JSONArray notifGroupsJSON = new JSONObject(currentNotifsJSONStr).getJSONArray("groups");
				for (int i = 0; i < notifGroupsJSON.length(); i++) {
					JSONObject curGroup = notifGroupsJSON.getJSONObject(i);
					if (!curGroup.getString("type").equalsIgnoreCase("league")) {
						continue;
					}
					JSONArray groupNotificationsJSON = curGroup.getJSONArray("notifications");
					for (int q = 0; q < groupNotificationsJSON.length(); q++ ){
						JSONObject curNotif = groupNotificationsJSON.getJSONObject(q);
						// A league notification matches when its id equals the static league id
						// set in onCreate.
						if (curNotif.getInt("id") == leagueId) {
							return true;
						}
					}
					// only the first league group is checked
					break;
				}
			} catch (Exception ignored) {}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. It stores the flag and rebuilds the menu to show add or
			// remove.
			notifEnabled = result;
			invalidateOptionsMenu();
		}
	}
}
