/*
 * Tests the countries-and-leagues grid of the main screen: which favourite countries it lists,
 * what tapping a country or league opens, and how badges, live marks and today's fixture counts
 * reach the rows. openGrid starts the app once per test, reuses that MainActivity on later calls,
 * and returns only when the live feed, today's games and the league list task have all finished.
 * Other tests call CountryLeaguesFragment.GameStatusUpdater directly with hand-built JSON, or age
 * the fragment's update timestamps and cycle the activity to see when feeds are fetched again.
 */
package com.welrodor.eumatchcenter.league.badges;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.View;
import android.widget.*;
import com.google.android.material.navigation.NavigationView;
import com.welrodor.eumatchcenter.*;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CountryLeaguesTest extends AppTestBase {
    /**
     * Kept across openGrid calls within a test, so later calls navigate the same activity and the
     * lifecycle can be cycled through the controller.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** From the app's start, the drawer's countries and leagues item; waits for the grid's downloads. */
    private CountryLeaguesFragment openGrid() throws Exception {
        if (main == null) main = (controller = startApp()).get();
        ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.action_countries_and_leagues, 0);
        // Idling commits the fragment switch the menu action queued, so findFragmentById sees the
        // grid.
        shadowOf(Looper.getMainLooper()).idle();
        CountryLeaguesFragment grid = (CountryLeaguesFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil("the grid's downloads", () -> grid.liveLeagueJson != null && grid.todayGamesJson != null
                && grid.leagueListTask.getStatus() == AsyncTask.Status.FINISHED);
        // A second idle lets the finished downloads' results reach the views on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static View row(View list, String name) {
        // A row is found through its visible text, taking the text view's direct parent as the
        // row.
        return (View) findText(list, name).getParent();
    }

    /** Taps the row; returns the extras of the LeagueInfoActivity it starts, or the popup it opens. */
    private Object tap(AbsListView list, String name) {
        View row = row(list, name);
        // performItemClick needs the row's adapter position, which the list itself supplies.
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // No started activity means the tap opened the league popup instead, so its content view,
        // the league list, is returned.
        if (next == null) return shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(LeagueInfoActivity.class.getName(), next.getComponent().getClassName());
        return next.getExtras();
    }

    private static boolean badgeShown(View row) {
        // Exact class comparison: only a plain BitmapDrawable counts as a loaded badge.
        return ((ImageView) row.findViewById(R.id.flag)).getDrawable().getClass() == BitmapDrawable.class;
    }

    private static boolean live(View list, String name) {
        return row(list, name).findViewById(R.id.live_indicator).getVisibility() == View.VISIBLE;
    }

    @Test
    public void gridShowsFavouriteCountriesAndOpensTheirLeagues() throws Exception {
        GridView grid = openGrid().countryGridView;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.country);
            names.add(name.getText().toString());
            // Every country name is painted in the current theme's country-list text colour.
            assertEquals(main.getColor(ThemeManager.getInstance(main).getTheme().getCountryListTextColor()), name.getCurrentTextColor());
        }
        assertEquals(Arrays.asList("England", "Spain", "Europe"), names);
        assertTrue(live(grid, "England") && !live(grid, "Europe"));

        Bundle spain = (Bundle) tap(grid, "Spain");
        assertEquals(Arrays.asList(20, "Primera Liga", server.baseUrl().replace("api/v1/", "img/league/20.png")),
                Arrays.asList(spain.getInt("leagueID"), spain.getString("leagueName"), spain.getString("leagueBadgeURL")));

        ListView leagues = (ListView) tap(grid, "England");
        assertTrue(live(leagues, "Premier Division") && !live(leagues, "League Cup"));
        Bundle cup = (Bundle) tap(leagues, "League Cup");
        // A league without a badge passes the literal "empty" as its badge URL.
        assertTrue(cup.getInt("leagueID") == 11 && cup.getString("leagueBadgeURL").equals("empty"));
    }

    @Test
    public void badgesAreDownloadedOnceIntoFiles() throws Exception {
        GridView grid = openGrid().countryGridView;
        ListView first = (ListView) tap(grid, "England");
        waitUntil("the downloaded badge", () -> badgeShown(row(first, "Premier Division")));
        File badge = new File(main.getFilesDir(), "league_badges/10_badge.png");
        // Stamping a known modification time lets the second visit show the file was reused rather
        // than written again.
        assertTrue(badge.setLastModified(1_000_000_000_000L));
        shadowOf(app).getLatestPopupWindow().dismiss();

        ListView again = (ListView) tap(grid, "England");
        waitUntil("the saved badge", () -> badgeShown(row(again, "Premier Division")));
        assertEquals(1_000_000_000_000L, badge.lastModified());
        // League Cup has no badge, so neither a drawable nor an 11_badge.png file appears.
        assertFalse(badgeShown(row(again, "League Cup")) || new File(badge.getParent(), "11_badge.png").exists());
    }

    @Test
    public void todayCountsAndLiveMarksGoToCountriesAndLeagues() throws Exception {
        // England (id 1) holds Premier (10) and Cup (11); solo (30) is a separate entry, and the
        // map is keyed 1 and 30.
        League england = new League("E"), premier = new League("P"), cup = new League("C"), solo = new League("S");
        england.id = 1; premier.id = 10; cup.id = 11; solo.id = 30;
        england.leagues = new ArrayList<>(Arrays.asList(premier, cup));
        Map<Integer, League> map = new HashMap<>(Map.of(1, england, 30, solo));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Times are formatted in UTC; now falls on today, while before is the epoch, which lies on
        // another day and is not counted.
        String now = "'" + utc.format(new Date()) + "'", before = "'" + utc.format(new Date(0)) + "'";
        CountryLeaguesFragment.GameStatusUpdater updater = new CountryLeaguesFragment.GameStatusUpdater();

        updater.applyTodayGames(new JSONObject("{countries:[{id:1,leagues:[{league_id:10,fixture_dates:[" + now + "," + before
                + "]},{league_id:11,fixture_dates:[" + now + "]}]},{id:3,leagues:[{league_id:30,fixture_dates:[" + now + "," + now + "]}]}]}"), map);
        // Trace: Premier has one of its two dates today, 1; Cup 1; England sums them, 2; country 3
        // has no map key, so league 30 resolves to solo, which counts both of its dates, 2.
        assertEquals(Arrays.asList(2, 1, 1, 2), Arrays.asList(england.todayFixtures, premier.todayFixtures, cup.todayFixtures, solo.todayFixtures));

        premier.live = true;
        updater.applyLiveStatus(new JSONObject("{live_countries:[{id:1,live_leagues:[{league_id:11}]},{id:3,live_leagues:[{league_id:30}]}]}"), map);
        // Live marks are rebuilt from the feed: Premier, set true beforehand, turns false because
        // only league 11 is listed under country 1; England and Cup turn live through that entry,
        // solo through league 30.
        assertEquals(Arrays.asList(true, false, true, true), Arrays.asList(england.live, premier.live, cup.live, solo.live));
    }

    @Test
    public void liveAndTodayFeedsAreFetchedAgainWhenOlderThanAMinute() throws Exception {
        CountryLeaguesFragment grid = openGrid();
        long now = System.currentTimeMillis();
        // Both timestamps are 50 s old, inside the one-minute limit, so resuming must leave them
        // unchanged.
        grid.lastLiveUpdateTime = grid.lastTodayGamesUpdateTime = now - 50_000;
        controller.pause().resume();
        // Gives a fetch, if one did start, time to update a timestamp before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The sum checks both timestamps at once; any refresh would raise it above 2 × (now − 50
        // 000).
        assertTrue(grid.lastLiveUpdateTime + grid.lastTodayGamesUpdateTime == 2 * (now - 50_000));

        // At 61 s old both feeds are past the limit, so resume must fetch them again and stamp
        // them at or after now.
        grid.lastLiveUpdateTime = grid.lastTodayGamesUpdateTime = now - 61_000;
        controller.pause().resume();
        waitUntil("both feeds again", () -> grid.lastLiveUpdateTime >= now && grid.lastTodayGamesUpdateTime >= now);
    }

    @Test
    public void leagueListIsDownloadedAgainOnlyWhenTheServersIsNewer() throws Exception {
        openGrid();
        File list = new File(main.getFilesDir(), "league_list.json");
        long saved = list.lastModified();
        // The list on disk is replaced by an empty country list, then its original timestamp is
        // put back.
        String text = new String(Files.readAllBytes(list.toPath())), empty = "{\"countries\":[]}";
        Files.write(list.toPath(), empty.getBytes());
        assertTrue(list.setLastModified(saved));
        // With the timestamp unchanged the server's list is not newer, so the empty file survives
        // this visit.
        openGrid();
        assertEquals(empty, new String(Files.readAllBytes(list.toPath())));

        assertTrue(list.setLastModified(1_700_000_000_000L)); // 2023, before the server's list
        openGrid();
        // Once the file is older than the server's list, the download restores the original
        // contents.
        assertEquals(text, new String(Files.readAllBytes(list.toPath())));
    }
}
