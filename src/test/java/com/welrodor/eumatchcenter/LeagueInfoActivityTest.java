/*
 * Robolectric tests of the league screen. They cover its tabs built from encrypted league info
 * (plain after serve(null)), the screens their rows open, the notification menu, refresh, badge
 * caching, error messages, a body from a local HttpServer, and rotation during a load. Most tests
 * open the screen directly with open or start; loaded then waits until the pager has an adapter or
 * the error message shows, and tab finds a page's view through the fragment tag the pager adapter
 * gives it.
 */
package com.welrodor.eumatchcenter;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LeagueInfoActivityTest extends AppTestBase {

    /** Job: a day page's league header opens the league screen, encrypted info in tabs; a result opens its match. */
    @Test
    public void leagueHeaderOpensLeagueScreen() throws Exception {
        MainActivity main = startApp().get();
        ViewPager days = main.findViewById(R.id.datePager);
        // Pages are numbered 7 plus the day offset from today, so today is page 7. The offset here
        // is that of yesterday at 19:45 UTC in the device's zone: in UTC it gives page 6, while at
        // UTC+5 the same instant falls at 00:45 today and gives page 7.
        int day = 7 + (int) Period.between(LocalDate.now(), LocalDate.ofInstant(LocalDate.now(ZoneOffset.UTC).minusDays(1)
                .atTime(19, 45).toInstant(ZoneOffset.UTC), ZoneId.systemDefault())).getDays(); // match 1005's day
        days.setCurrentItem(day, false);
        waitUntil("the day page", () -> days.findViewWithTag(day).findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE);
        ExpandableListView list = days.findViewWithTag(day).findViewById(R.id.matchList);
        // League headers read "country - league", and a click on one opens the league screen.
        TextView header = findText(list, "England - Premier Division");
        list.performItemClick(header, list.getPositionForView(header), 0);
        LeagueInfoActivity league = loaded(follow(main, LeagueInfoActivity.class).get());
        assertEquals("Premier Division", league.getSupportActionBar().getTitle());
        assertEquals(asList("Results", "Fixtures", "Table", "Top scorers", "News"), texts(league.findViewById(R.id.sliding_tabs)));
        assertSub(texts(tab(league, "Results")), "67'", "Harbour City", "1-1", "Northbridge FC");
        tab(league, "Results").findViewById(1005).performClick();
        Intent i = shadowOf(league).getNextStartedActivity();
        Bundle x = i.getExtras();
        // Bundle.get keeps the extras' types: the match id travels as the String "1005" and the
        // league id as an int.
        assertEquals(asList(".MatchInfoActivity", "1005", 10, "Premier Division", "Northbridge FC", "Ashford Rovers"), asList(i.getComponent()
                .getShortClassName(), x.get("matchID"), x.get("leagueID"), x.get("leagueName"), x.get("homeTeamName"), x.get("awayTeamName")));
    }

    /** Job: the menu offers remove or add from files/notifications_settings.json; the config screen's result flips it. */
    @Test
    public void notificationMenuFollowsSettingsAndResult() throws Exception {
        // The file lists league 10 under a league group, so the menu first offers removal.
        Files.write(new File(app.getFilesDir(), "notifications_settings.json").toPath(),
                "{\"groups\":[{\"type\":\"league\",\"notifications\":[{\"id\":10,\"name\":\"L10\"}]}]}".getBytes());
        LeagueInfoActivity league = open(10, null);
        Menu menu = ((Toolbar) league.findViewById(R.id.toolbar)).getMenu();
        // Menu item 3 appears only after the screen has checked the settings.
        waitUntil("the notification check", () -> menu.findItem(3) != null);
        // Each step is {item id, expected title, result code, item id expected after}. Item 3
        // removes, and result 2 leaves item 2; item 2 adds, and result 1 brings item 3 back.
        for (int[] step : new int[][] {{3, R.string.removeNotification, 2, 2}, {2, R.string.addNotification, 1, 3}}) {
            assertEquals(app.getString(step[1]), menu.findItem(step[0]).getTitle().toString());
            shadowOf(league).clickMenuItem(step[0]);
            Intent config = shadowOf(league).getNextStartedActivity();
            assertEquals(".notifications.ActivityNotificationConfig", config.getComponent().getShortClassName());
            // The config screen gets the league preselected under a key that depends on whether it
            // is removing or adding.
            assertEquals(10, config.getIntExtra(step[0] == 3 ? "deleteDialogPreSelectedLeagueID" : "addNotifDialogPreSelectedLeagueID", 0));
            // receiveResult delivers the result code to the screen with no data Intent.
            shadowOf(league).receiveResult(config, step[2], null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(menu.findItem(step[3]));
        }
    }

    /** Plain body: tabs per non-empty section, group tables, none for a cup; labels, scorers, news age, a fixture. */
    @Test
    public void sectionsOfPlainBody() throws Exception {
        // The encrypted server is replaced by one that sends plain JSON; the @After step stops
        // only this new one.
        server.stop();
        serve(null);
        LeagueInfoActivity league = open(10, null);
        assertSub(texts(tab(league, "Results")), "PPND");
        assertSub(texts(tab(league, "Top scorers")), "1", "B. Nash", "Northbridge FC", "4");
        List<String> t = texts(tab(league, "News"));
        assertTrue(t.toString(), t.contains("2 hours ago") && t.contains("1 day ago"));
        t = texts(tab(open(30, null), "Table"));
        // League 30 has group tables: "Group B" is followed by a header row, and two "Pos" headers
        // mean two groups.
        assertSub(t, "Group B", "Pos");
        assertEquals(2, Collections.frequency(t, "Pos"));
        assertEquals("1", t.get(t.lastIndexOf("Pts") + 1));
        league = open(11, null);
        // League 11 is a cup, so it has no table tab.
        assertEquals(asList("Results", "Fixtures", "Top scorers"), texts(league.findViewById(R.id.sliding_tabs)));
        t = texts(tab(league, "Results"));
        assertSub(t, "Pen", "Harbour City", "4-3");
        assertSub(t, "AET", "Northbridge FC", "2-1");
        ViewGroup fixture = tab(league, "Fixtures").findViewById(1103);
        fixture.performClick();
        Intent i = shadowOf(league).getNextStartedActivity();
        // Kick-off is 19:00 UTC ten days after today's UTC date, shown in the device's zone, for
        // example 20:00 at UTC+1.
        String kickOff = LocalDate.now(ZoneOffset.UTC).plusDays(10).atTime(19, 0).atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));
        // The startDate extra must equal the row's first text, its date label.
        assertEquals(asList(".FixtureInfoActivity", 1103, 11, texts(fixture).get(0), kickOff, "Northbridge FC", "Harbour City"),
                asList(i.getComponent().getShortClassName(), i.getIntExtra("matchID", 0), i.getIntExtra("leagueID", 0),
                        i.getStringExtra("startDate"), i.getStringExtra("startTime"), i.getStringExtra("homeTeam"), i.getStringExtra("awayTeam")));
    }

    /** Refresh reloads and keeps the tab; in landscape each group's header has the GF and GA columns. */
    @Test
    @Config(qualifiers = "land")
    public void refreshKeepsTheTabAndLandscapeTableHasGoals() throws Exception {
        LeagueInfoActivity league = open(30, null);
        findText(league.findViewById(R.id.sliding_tabs), "Table").performClick();
        // Menu item 1 is refresh, which shows a dialog until the reload ends.
        shadowOf(league).clickMenuItem(1);
        waitUntil("the refresh", () -> !ShadowDialog.getLatestDialog().isShowing());
        ViewPager pager = league.findViewById(R.id.viewpager);
        assertEquals("Table", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        List<String> t = texts(tab(league, "Table"));
        assertSub(t, "Group B", "Pos", "Team", "P", "W", "D", "L", "GF", "GA");
        assertEquals(2, Collections.frequency(t, "GF"));
    }

    @Test
    public void offlineAndFailedLoadsShowTheirMessage() throws Exception {
        // League 99 gives the general error text. With no active network, isOnline is false, so
        // even league 10 gives the connection message.
        assertEquals(app.getString(R.string.something_has_gone_wrong), texts(open(99, null).findViewById(R.id.errorMessageTV)).get(0));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.could_not_conn_to_internet), texts(open(10, null).findViewById(R.id.errorMessageTV)).get(0));
    }

    /** The badge is downloaded and cached under its density-scaled size, where the next visit reads it. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void badgeIsCachedForTheNextVisit() throws Exception {
        // The badge URL is the stub server's image path, and the toolbar's logo appears once the
        // download is done.
        Toolbar toolbar = open(20, server.baseUrl().replace("api/v1/", "img/league/20.png")).findViewById(R.id.toolbar);
        waitUntil("the badge", () -> toolbar.getLogo() != null);
        // Opened again without a URL, the screen still gets a bitmap icon, read from the cached
        // file. xhdpi fixes the density, and with it the size in the file name, for both visits.
        assertTrue(((Toolbar) open(20, null).findViewById(R.id.toolbar)).getNavigationIcon() instanceof BitmapDrawable);
    }

    /** A body that lacks one section (here top scorers) still shows the sections after it. */
    @Test
    public void missingSectionKeepsTheLaterOnes() throws Exception {
        // The body has results, fixtures, a table and news, but no top scorers key. Sections with
        // empty arrays get no tab, so only News is expected.
        byte[] body = ("{\"results\":[],\"fixtures\":[],\"league_table\":[],\"news\":[{\"article_id\":1,\"article_url\":\"a\","
                + "\"publish_date\":\"2020-01-01 00:00:00\",\"thumbnail\":\"t\",\"title\":\"Cup draw\",\"summary\":\"S\"}]}").getBytes();
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 takes a free port, and every path gets the same 200 answer with this body.
        local.createContext("/", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        local.start();
        prefs().edit().putString("api_url", "http://127.0.0.1:" + local.getAddress().getPort() + "/").commit();
        try {
            assertEquals(asList("News"), texts(open(10, null).findViewById(R.id.sliding_tabs)));
        } finally {
            // The server is stopped in finally so it goes even when the assertion fails; the stub
            // server from the base class keeps running until @After.
            local.stop(0);
        }
    }

    /** Rotated while the first load runs: the old dialog goes with its screen, and the new screen loads again. */
    @Test
    public void rotationDuringFirstLoadLoadsAgain() throws Exception {
        // This executor drops tasks, so the first screen's load never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> {}); // the first screen's load does not end before the rotation
        ActivityController<LeagueInfoActivity> screen = start(10, null);
        Dialog first = ShadowDialog.getLatestDialog();
        // null restores the default executor, so the recreated screen's load does run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.recreate();
        assertFalse(first.isShowing());
        assertEquals(asList("Results", "Fixtures", "Table", "Top scorers", "News"), texts(loaded(screen.get()).findViewById(R.id.sliding_tabs)));
    }

    /** The league screen as the country page opens it, loaded. */
    static LeagueInfoActivity open(int leagueId, String badgeUrl) throws InterruptedException {
        return loaded(start(leagueId, badgeUrl).get());
    }

    static ActivityController<LeagueInfoActivity> start(int leagueId, String badgeUrl) {
        // The screen is started without the splash screen, so encKey() is written to the settings
        // here first.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("encKey", encKey()).commit();
        return Robolectric.buildActivity(LeagueInfoActivity.class, new Intent(app, LeagueInfoActivity.class)
                .putExtra("leagueName", "L" + leagueId).putExtra("leagueID", leagueId).putExtra("leagueBadgeURL", badgeUrl)).setup();
    }

    static LeagueInfoActivity loaded(LeagueInfoActivity league) throws InterruptedException {
        ViewPager pager = league.findViewById(R.id.viewpager);
        // The pager gets an adapter once the info has loaded, while a failure shows the error text
        // instead. Idling afterwards lets the tab fragments build their views.
        waitUntil("the league info", () -> pager.getAdapter() != null || league.findViewById(R.id.errorMessageTV).isShown());
        shadowOf(Looper.getMainLooper()).idle();
        return league;
    }

    static ViewGroup tab(LeagueInfoActivity league, String title) {
        ViewPager pager = league.findViewById(R.id.viewpager);
        // FragmentPagerAdapter tags each page's fragment as "android:switcher:<pager
        // id>:<position>", which is how the page's view is found.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (title.equals(pager.getAdapter().getPageTitle(i)))
                return (ViewGroup) league.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getView();
        // A title that no page has fails the test.
        throw new AssertionError("no tab " + title);
    }

    static void assertSub(List<String> texts, String... run) {
        // indexOfSubList finds the run only as a contiguous block, so ["a","b","c"] contains
        // ("b","c") but not ("a","c").
        assertTrue(texts + " lacks " + asList(run), Collections.indexOfSubList(texts, asList(run)) >= 0);
    }
}
