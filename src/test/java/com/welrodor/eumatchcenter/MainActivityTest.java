/*
 * Drives the main screen through its drawer under Robolectric. Each test starts the app, acts on
 * the NavigationView menu, then reads either the fragment in the container or the next activity
 * the shadow recorded. select idles the main looper after acting, so fragment switches and
 * activity starts land before the checks. The favourites test calls the menu directly when that
 * idling must not happen yet.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.*;
import android.view.Menu;
import com.google.android.material.navigation.NavigationView;
import com.welrodor.eumatchcenter.league.badges.CountryLeaguesFragment;
import com.welrodor.eumatchcenter.main.date.MatchesByDateFragment;
import com.welrodor.eumatchcenter.notifications.ActivityNotificationConfig;
import com.welrodor.eumatchcenter.settings.SettingsActivity;
import org.junit.Test;
import org.robolectric.shadows.*;

public class MainActivityTest extends AppTestBase {

    /** Job: the home view in prefs picks the first screen; the drawer switches screen and menu together, opens
     *  notifications and settings; settings' RESULT_OK restarts the main screen. */
    @Test
    public void drawerSwitchesViewsAndOpensScreens() throws Exception {
        // commit rather than apply writes the value before startApp, so the first screen is the
        // country view.
        prefs().edit().putInt("homeView", R.string.country_and_leagues).commit();
        MainActivity main = startApp().get();
        assertTrue(content(main) instanceof CountryLeaguesFragment);
        assertTrue(drawer(main).findItem(R.id.action_countries_and_leagues).isChecked());
        select(main, R.id.action_calendar);
        assertTrue(content(main) instanceof MatchesByDateFragment);
        assertTrue(drawer(main).findItem(R.id.action_calendar).isChecked());
        select(main, R.id.action_notifications);
        assertEquals(ActivityNotificationConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        select(main, R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // RESULT_OK from settings finishes this instance, and follow then takes up the
        // MainActivity that replaces it.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        follow(main, MainActivity.class);
    }

    /** Favourites waits while the country view updates its league list, then opens. */
    @Test
    public void favouritesWaitsForTheLeagueListUpdate() throws Exception {
        MainActivity main = startApp().get();
        drawer(main).performIdentifierAction(R.id.action_countries_and_leagues, 0);
        main.getSupportFragmentManager().executePendingTransactions(); // the update has not finished: the looper has not run
        // This calls the menu directly rather than through select, so the looper is not idled. The
        // league list task is therefore still running when favourites is picked, which shows a
        // toast instead of a new screen.
        drawer(main).performIdentifierAction(R.id.action_favourites, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Updating league list"));
        assertNull(shadowOf(main).getNextStartedActivity());
        CountryLeaguesFragment countries = (CountryLeaguesFragment) content(main);
        // Only after the fragment's AsyncTask reaches FINISHED does picking favourites start its
        // settings screen.
        waitUntil("the league list update", () -> countries.leagueListTask.getStatus() == AsyncTask.Status.FINISHED);
        select(main, R.id.action_favourites);
        assertEquals(FavouritesSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
    }

    /**
     * Idling the main looper runs what the drawer handler posted, so the next check sees the new
     * fragment, checked item or intent.
     */
    private static void select(MainActivity main, int item) {
        drawer(main).performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
