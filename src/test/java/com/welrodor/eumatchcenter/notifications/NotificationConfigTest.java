/*
 * Tests the notification subscription screen, ActivityNotificationConfig, opened from the main
 * screen's drawer or with a league id extra as the league screen passes it. The
 * NotificationsAdapter holds subscriptions in country, league and team groups. The screen saves
 * them to notifications_settings.json behind a progress dialog when the user leaves. Tests seed
 * that file with groups() and read it back with saved(). Most steps go through dialogs, so
 * dialog() idles the main looper before taking the latest one and press() idles after each click,
 * which keeps each test's chain of dialogs in order.
 */
package com.welrodor.eumatchcenter.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import com.sun.net.httpserver.HttpServer;
import com.welrodor.eumatchcenter.AppTestBase;
import com.welrodor.eumatchcenter.MainActivity;
import com.welrodor.eumatchcenter.R;
import com.welrodor.eumatchcenter.util.FileUtils;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The notification subscriptions screen, from the drawer or with the extras the league screen passes. */
public class NotificationConfigTest extends AppTestBase {
    /**
     * JSON of two league subscriptions as they appear inside a saved group, used both to seed
     * files and as expected output.
     */
    static final String L10 = "{\"id\":10,\"name\":\"Premier Division\"}", L20 = "{\"id\":20,\"name\":\"Primera Liga\"}";
    /**
     * Short names for the dialog buttons: OK is positive, NO negative.
     */
    static final int OK = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;
    /**
     * Set by the first openFromDrawer and reused, so a test that reopens the screen goes through
     * the same main screen.
     */
    MainActivity main;

    /** A picked spinner row reports its row view after layout, as on a device. */
    @Before public void realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }
    /**
     * Cleared after each test so the real-selection setting does not reach other test classes.
     */
    @After public void fakeSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection"); }

    private ActivityNotificationConfig openFromDrawer() throws Exception {
        if (main == null) main = startApp().get();
        // The selection handler is called directly with a fake menu item in place of a drawer tap.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.action_notifications));
        return loaded(follow(main, ActivityNotificationConfig.class).get());
    }

    /** As LeagueInfoActivity's menu opens the screen for a league. */
    private ActivityNotificationConfig openForLeague(String extra, int leagueId) throws Exception {
        // The app is started first; its main screen only serves as the intent's context.
        Intent in = new Intent(startApp().get(), ActivityNotificationConfig.class).putExtra(extra, leagueId);
        return loaded(Robolectric.buildActivity(ActivityNotificationConfig.class, in).setup().get());
    }

    private static ActivityNotificationConfig loaded(ActivityNotificationConfig screen) throws Exception {
        // The screen counts as loaded once its loadingBar is hidden.
        waitUntil("the subscriptions", () -> screen.findViewById(R.id.loadingBar).getVisibility() == View.GONE);
        return screen;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        dialog();
    }

    private static ActivityNotificationConfig.NotificationsAdapter adapter(ActivityNotificationConfig screen) {
        return (ActivityNotificationConfig.NotificationsAdapter) screen.notifList.getExpandableListAdapter();
    }

    /** Presses back and returns the dialog the save ends with (null when it closed the screen). */
    private static AlertDialog leave(ActivityNotificationConfig screen) throws Exception {
        screen.onBackPressed();
        waitUntil("the save", () -> !screen.progressDialog.isShowing());
        // A finishing screen means the save closed it; otherwise the save ended with a dialog,
        // such as a warning, an error or an offline question.
        return screen.isFinishing() ? null : dialog();
    }

    private static String groups(String type, String items) {
        // Builds a one-group file layout, e.g. groups("league", L20) gives
        // {"groups":[{"type":"league","notifications":[{"id":20,...}]}]}; items that close the
        // group and open another yield two-group files.
        return "{\"groups\":[{\"type\":\"" + type + "\",\"notifications\":[" + items + "]}]}";
    }

    private File file() {
        return new File(app.getFilesDir(), "notifications_settings.json");
    }

    private String saved() throws Exception {
        return FileUtils.readFile(file().getPath());
    }

    private static String toastOf(Runnable action) {
        // Resetting first means a null result shows the action raised no toast.
        ShadowToast.reset();
        action.run();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensFromDrawerEmptyAndLeavesUnchanged() throws Exception {
        var screen = openFromDrawer();
        assertEquals(View.VISIBLE, screen.emptyContainer.getVisibility());
        assertEquals(View.GONE, screen.notifList.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addsCountryLeagueAndTeamByDialogs() throws Exception {
        var screen = openFromDrawer();
        screen.emptyContainer.performClick();
        // The type dialog lists country, league and team in that order; index 0 picks country,
        // then index 1 in the next dialog picks the country.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1); // Spain
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_notif));
        // Index 1 picks the league type; the league dialog's custom view holds spinners, the
        // second of which lists leagues.
        shadowOf(dialog()).clickOnItem(1);
        ViewGroup picker = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((Spinner) picker.getChildAt(1)).setSelection(1); // England's League Cup
        press(dialog(), OK);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_notif));
        // Index 2 picks the team type; OK is pressed only once the team spinner shows the loaded
        // teams.
        shadowOf(dialog()).clickOnItem(2);
        AlertDialog teams = dialog();
        waitUntil("England's teams", () -> teams.findViewById(R.id.teamSpinner).getVisibility() == View.VISIBLE);
        press(dialog(), OK);
        // Each group shows a header and its count against the limit: 1 for countries, 3 for
        // leagues, 5 for teams.
        assertEquals("[Country notifications, 1/1, Spain, League notifications, 1/3, League Cup, "
                + "Team notifications, 1/5, Ashford Rovers]", texts(screen.notifList).toString());
    }

    @Test
    public void deletesSavedSubscriptionOnConfirm() throws Exception {
        FileUtils.writeFile(file(), groups("league", L10 + "," + L20));
        var screen = openFromDrawer();
        ((View) findText(screen.notifList, "Premier Division").getParent()).findViewById(R.id.deleteBtn).performClick();
        assertEquals("You will no longer receive notifications for Premier Division!", shadowOf(dialog()).getMessage());
        press(dialog(), OK);
        assertEquals("[League notifications, 1/3, Primera Liga]", texts(screen.notifList).toString());
    }

    @Test
    public void savesChangesOnLeaving() throws Exception {
        var screen = openFromDrawer();
        screen.emptyContainer.performClick();
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(0);
        // Leaving with a change saves and closes without any dialog.
        assertNull(leave(screen));
        assertEquals(groups("country", "{\"id\":1,\"name\":\"England\"}"), saved());
    }

    @Test
    public void limitsDuplicatesAndCountryCover() throws Exception {
        var a = adapter(openFromDrawer());
        // The second argument matches each group's limit shown in the headers (1, 3, 5); all three
        // leagues get the name Primera Liga, which is why L20 matches the survivor below.
        for (int id : new int[] {10, 11, 20}) a.addNotification("league", 3, id, "Primera Liga");
        assertEquals("League notifications - limit reached!", toastOf(() -> a.addNotification("league", 3, 30, "L30")));
        // Adding country 1 drops the leagues it covers, 10 and 11, so only league 20 is left in
        // the league group.
        a.addNotification("country", 1, 1, "E");
        assertEquals(groups("country", "{\"id\":1,\"name\":\"E\"}]},{\"type\":\"league\",\"notifications\":[" + L20),
                a.toJson().toString());
        // League 10 is refused while country 1 is subscribed.
        assertEquals("This league is already covered by a country notification",
                toastOf(() -> a.addNotification("league", 3, 10, "L10")));
        assertEquals("This notification already exists", toastOf(() -> a.addNotification("league", 3, 20, "L20")));
        assertEquals("Country notifications - limit reached!", toastOf(() -> a.addNotification("country", 1, 2, "S")));
        // Five team entries reach the team limit; a sixth is refused.
        for (int id : new int[] {101, 102, 103, 104, 201}) a.addNotification("team", 5, id, "T");
        assertEquals("Team notifications - limit reached!", toastOf(() -> a.addNotification("team", 5, 202, "T")));
    }

    @Test
    public void teamDialogMessagesAndNoTeam() throws Exception {
        var screen = openFromDrawer();
        // Stand-in team source for this test: no teams for country 1, an error for the others.
        HttpServer teamServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 12-byte empty teams body, with status 200 only for country 1's
        // team path and 500 otherwise; the length given to sendResponseHeaders must equal that
        // byte count.
        teamServer.createContext("/", ex -> {
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/country/1/team") ? 200 : 500, 12);
            ex.getResponseBody().write("{\"teams\":[]}".getBytes());
            ex.close();
        });
        teamServer.start();
        // Pointing api_url at this server makes team lists come from it for the rest of the test.
        prefs().edit().putString("api_url", "http://127.0.0.1:" + teamServer.getAddress().getPort() + "/").commit();
        try {
            screen.emptyContainer.performClick();
            shadowOf(dialog()).clickOnItem(2);
            AlertDialog teams = dialog();
            View message = teams.findViewById(R.id.teamLoadFailTV);
            waitUntil("the message", () -> message.getVisibility() == View.VISIBLE);
            // Country 1 answers with an empty list, which the dialog reports as unselectable
            // rather than as a failure.
            assertEquals("[Teams from this country cannot be chosen.]", texts(message).toString());
            ((Spinner) teams.findViewById(R.id.countrySpinner)).setSelection(1);
            // The second country gets the 500 response, shown as a loading failure.
            waitUntil("the failure", () -> texts(message).contains("There was a problem loading the teams."));
            assertEquals("No team selected", toastOf(() -> press(teams, OK)));
            // Nothing was added, so the empty view remains.
            assertEquals(View.VISIBLE, screen.emptyContainer.getVisibility());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            teamServer.stop(0);
        }
    }

    @Test
    public void leagueScreenAddPreselectsLeague() throws Exception {
        // The preselect extra skips the type and league choices: the dialog opens straight on
        // Spain and Primera Liga.
        var screen = openForLeague("addNotifDialogPreSelectedLeagueID", 20);
        assertEquals("[Choose a league, Spain, Primera Liga, Cancel, Add]", texts(dialog().getWindow().getDecorView()).toString());
        press(dialog(), OK);
        assertNull(leave(screen));
        // Result code 1 follows an add opened from the league screen, while a removal gives 2, as
        // the next test shows.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals(groups("league", L20), saved());
    }

    @Test
    public void leagueScreenRemoveConfirmsAtOnce() throws Exception {
        FileUtils.writeFile(file(), groups("league", L10 + "," + L20));
        var screen = openForLeague("deleteDialogPreSelectedLeagueID", 20);
        assertEquals("You will no longer receive notifications for Primera Liga!", shadowOf(dialog()).getMessage());
        press(dialog(), OK);
        assertNull(leave(screen));
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals(groups("league", L10), saved());
    }

    @Test
    public void leagueScreenRemoveOfUnsavedLeagueDeletesNothing() throws Exception {
        FileUtils.writeFile(file(), groups("league", L10 + "," + L20));
        // League 30 is not saved, so confirming removes nothing; a file with no league group
        // likewise stays as it was.
        var screen = openForLeague("deleteDialogPreSelectedLeagueID", 30);
        press(dialog(), OK);
        assertEquals("[League notifications, 2/3, Premier Division, Primera Liga]", texts(screen.notifList).toString());
        FileUtils.writeFile(file(), groups("country", "{\"id\":1,\"name\":\"England\"}"));
        var noLeagues = openForLeague("deleteDialogPreSelectedLeagueID", 20);
        press(dialog(), OK);
        assertEquals("[Country notifications, 1/1, England]", texts(noLeagues.notifList).toString());
    }

    @Test
    public void malformedSettingsShowTheLoadError() throws Exception {
        // The second group's league item has no name; loading such a file ends in the load error
        // message.
        FileUtils.writeFile(file(), groups("country", "{\"id\":1,\"name\":\"England\"}]},{\"type\":\"league\",\"notifications\":[{\"id\":10}"));
        openFromDrawer();
        assertEquals("Your notification settings could not be loaded.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void backWhileLoadingLeaves() throws Exception {
        // A task blocks AsyncTask's serial executor so anything the screen queues behind it cannot
        // run while home is pressed; the latch frees it in finally.
        CountDownLatch loading = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { loading.await(); } catch (InterruptedException e) { }
        });
        try {
            var screen = Robolectric.buildActivity(ActivityNotificationConfig.class).setup().get();
            // Home while loading finishes the screen at once.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(screen.isFinishing());
        } finally {
            loading.countDown();
        }
    }

    @Test
    public void warningAndRejectionOfferTryAgain() throws Exception {
        // Team 999 is saved beforehand, and the save after adding a new team answers with a
        // warning naming it.
        FileUtils.writeFile(file(), groups("team", "{\"id\":999,\"name\":\"Old Town\"}"));
        var screen = openFromDrawer();
        adapter(screen).addNotification("team", 5, 101, "Northbridge FC");
        AlertDialog warning = leave(screen);
        assertEquals("Warning", shadowOf(warning).getTitle());
        assertEquals("Your notification settings were saved with a warning: Saved; unknown here: [team 999]\n"
                + "Try saving the settings again?", shadowOf(warning).getMessage());
        assertTrue(saved().contains("Northbridge FC"));
        press(warning, OK); // try again
        // OK saves again; the wait needs a new dialog and a closed progress dialog.
        waitUntil("the second answer", () -> dialog() != warning && !screen.progressDialog.isShowing());
        assertEquals("Warning", shadowOf(dialog()).getTitle());
        // NO after the second warning closes the screen, the changes having been saved already.
        press(dialog(), NO);
        assertTrue(screen.isFinishing());

        FileUtils.writeFile(file(), groups("player", "")); // a type the server does not take
        var again = openFromDrawer();
        adapter(again).addNotification("country", 1, 2, "Spain");
        AlertDialog rejection = leave(again);
        assertEquals("Save error", shadowOf(rejection).getTitle());
        assertTrue(shadowOf(rejection).getMessage().toString().startsWith("The server rejected your notification settings: "));
        // A rejected save leaves the file as it was.
        assertEquals(groups("player", ""), saved());
    }

    @Test
    public void offlineAsksBeforeLeaving() throws Exception {
        var screen = openFromDrawer();
        adapter(screen).addNotification("country", 1, 2, "Spain");
        // Connectivity is dropped after loading, so only the save on leaving meets it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.onBackPressed();
        assertEquals("No internet connection", shadowOf(dialog()).getTitle());
        // NO keeps the screen open; OK then leaves without saving, so no file is written.
        press(dialog(), NO);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        press(dialog(), OK);
        assertTrue(screen.isFinishing());
        assertFalse(file().exists());
    }
}
