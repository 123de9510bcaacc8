/*
 * Robolectric tests of the favourites settings screen. Two tests open it from the main screen's
 * drawer with the countries-and-leagues home view, tick or tap rows, and leave through Up; they
 * then check the JSON files the screen saved and what the main screen shows. The third test builds
 * the screen alone over a hand-written favourites file to check badge handling in recycled rows.
 * The helpers share main, screen and list, so openFavourites must run before row, ticked, tap and
 * leave.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.google.android.material.navigation.NavigationView;
import com.welrodor.eumatchcenter.league.badges.CountryLeaguesFragment;
import com.welrodor.eumatchcenter.util.FileUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class FavouritesSettingsTest extends AppTestBase {
    private ActivityController<MainActivity> main;
    private ActivityController<FavouritesSettingsActivity> screen;
    private ExpandableListView list;

    /** From the app's start (home view: countries and leagues), the drawer's favourites item. */
    private void openFavourites() throws Exception {
        // The home view is stored as a menu resource id; this one makes the container hold the
        // CountryLeaguesFragment that the next lines cast to.
        prefs().edit().putInt("homeView", R.menu.main_nav_drawer_by_country).commit();
        main = startApp();
        CountryLeaguesFragment grid = (CountryLeaguesFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil("the league list's update", () -> grid.leagueListTask.getStatus() == AsyncTask.Status.FINISHED);
        ((NavigationView) main.get().findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.action_favourites, 0);
        // Main is paused and stopped, as when another screen covers it; leave restarts it.
        main.pause().stop();
        screen = follow(main.get(), FavouritesSettingsActivity.class);
        list = screen.get().findViewById(R.id.country_list);
    }

    /** Up, then back on the main screen. */
    private void leave() {
        // android.R.id.home is the action bar's Up item.
        screen.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Leaving sets favouritesModified; the first test shows that the main screen clears it
        // again once it has resumed.
        assertTrue(prefs().getBoolean("favouritesModified", false));
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        // The row is the name view's parent. A league's name is found only while its group is
        // expanded; otherwise findText gives null and this line throws.
        return (View) findText(list, name).getParent();
    }

    private boolean ticked(String name) {
        return ((CheckBox) row(name).findViewById(R.id.checkable)).isChecked();
    }

    /** A tap on the row, or with box set on the country row's check box. */
    private void tap(String name, boolean box) {
        View row = row(name);
        // With box false, the click goes through the list at the row's flat position, as a tap on
        // the row would.
        if (box) row.findViewById(R.id.checkable).performClick();
        else list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private JSONArray saved(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()))).getJSONArray("countries");
    }

    @Test
    public void unfavouredCountryShowsItsLeaguesInTheGrid() throws Exception {
        openFavourites();
        tap("England", true);
        tap("Spain", false);
        leave();

        // The first saved country stays in the favourites file, marked as not displayed.
        assertFalse(saved("favourites_league_list.json").getJSONObject(0).getBoolean("displayed"));
        GridView grid = main.get().findViewById(R.id.country_gridview);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) tiles.add(texts(grid.getChildAt(i)).get(0));
        assertEquals(Arrays.asList("Premier Division", "League Cup", "Europe"), tiles);
        assertFalse(prefs().getBoolean("favouritesModified", true));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The first tile starts a league screen for league 10, and that league's badge is then
        // saved under league_badges.
        assertEquals(10, shadowOf(main.get()).getNextStartedActivity().getIntExtra("leagueID", 0));
        waitUntil("the league's badge", () -> new File(app.getFilesDir(), "league_badges/10_badge.png").exists());
    }

    @Test
    public void countriesAndLeaguesAreTickedByTheRules() throws Exception {
        openFavourites();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_deselect_all));
        // Group 0 is expanded so that its league rows exist for ticked and tap.
        list.expandGroup(0);
        assertFalse(ticked("England") || ticked("Premier Division") || ticked("League Cup") || ticked("Europe"));
        tap("England", true);
        // A country cannot be ticked while none of its leagues is, so the tap shows this toast and
        // leaves the box clear.
        assertEquals("Please select at least one league in this country, before selecting the country itself.", ShadowToast.getTextOfLatestToast());
        assertFalse(ticked("England"));
        tap("League Cup", false);
        assertTrue(ticked("League Cup") && !ticked("England"));
        tap("England", true);
        assertTrue(ticked("England"));
        // Unticking the country's only ticked league clears the country too.
        tap("League Cup", false);
        assertFalse(ticked("League Cup") || ticked("England"));

        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        assertTrue(ticked("England") && ticked("Premier Division") && ticked("League Cup") && ticked("Spain"));
        tap("Europe", false);
        leave();
        // With Europe unticked, league_list.json keeps two countries. The favourites file keeps
        // Europe at index 2, with both the country and its first league marked as not displayed.
        assertEquals(2, saved("league_list.json").length());
        JSONObject europe = saved("favourites_league_list.json").getJSONObject(2);
        assertFalse(europe.getBoolean("displayed") || europe.getJSONArray("leagues").getJSONObject(0).getBoolean("displayed"));
    }

    /** A league row reused, while its badge downloads, for a league whose badge is cached keeps the cached badge. */
    @Test
    public void reusedRowKeepsItsCachedBadge() throws Exception {
        // League 11's badge is cached before the screen opens, and league 10's badge_url points at
        // the stub server's image path.
        FileUtils.saveBitmap(new File(app.getFilesDir(), "league_badges/11_badge.png"), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        FileUtils.writeFile(app.getFilesDir() + "/favourites_league_list.json", "{countries:[{id:1,name:England,displayed:true,leagues:[{id:10,name:A,"
                + "displayed:true,badge_url:'" + server.baseUrl().replace("api/v1/", "img/league/10.png") + "'},{id:11,name:B,displayed:true,badge_url:empty}]}]}");
        List<Runnable> downloads = new ArrayList<>();
        // Tasks handed to AsyncTask are queued instead of run, so league 10's download is still
        // pending when its row is reused.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        FavouritesSettingsActivity screen = Robolectric.buildActivity(FavouritesSettingsActivity.class).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.country_list)).getExpandableListAdapter();
        View row = adapter.getChildView(0, 0, false, null, null);
        // The view made for league 10 is passed back as convertView for league 11, as a scrolling
        // list would reuse it.
        adapter.getChildView(0, 1, false, row, null);
        ImageView flag = row.findViewById(R.id.flag);
        Drawable cached = flag.getDrawable();
        // The queued tasks run on another thread, and idling the main looper delivers their
        // results; the late league 10 badge must not replace the cached one.
        Thread download = new Thread(() -> downloads.forEach(Runnable::run));
        download.start();
        download.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cached, flag.getDrawable());
    }
}
