/*
 * Covers the splash screen's start-up download. On first start it writes the favourites list and
 * the league list to app files and opens the main screen; on later starts it goes straight on.
 * Offline, it stores the device language and shows a no-internet dialog whose OK ends the app. A
 * failed download shows a retry question that comes back after each failed retry until it is
 * declined. read() returns a written file's countries array for the checks.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.welrodor.eumatchcenter.util.FileUtils;
import java.util.Locale;
import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashScreenActivityTest extends AppTestBase {

    /** Job: the first start writes both lists and opens the main screen; a later start opens it at once. */
    @Test
    public void firstStartWritesTheListsAndLaterStartsOpenAtOnce() throws Exception {
        startApp();
        assertEquals(3, read("favourites_league_list.json").length());
        assertEquals(2, read("league_list.json").getJSONObject(0).getJSONArray("leagues").length());
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A second splash finishes during setup because the lists already exist, and forwards to
        // MainActivity.
        assertTrue(again.isFinishing());
        follow(again, MainActivity.class);
    }

    /** With saved favourites the download keeps the choice: deselected leagues, even side by side, leave league_list.json. */
    @Test
    public void downloadWithSavedFavouritesDropsDeselectedLeagues() throws Exception {
        // Country 1 keeps both its leagues deselected and country 2 keeps its league; the keys are
        // unquoted, which org.json accepts.
        FileUtils.writeFile(app.getFilesDir() + "/favourites_league_list.json", "{countries:[{id:1,displayed:true,leagues:"
                + "[{id:10,displayed:false},{id:11,displayed:false}]},{id:2,displayed:true,leagues:[{id:20,displayed:true}]}]}");
        startApp();
        JSONArray shown = read("league_list.json"); // Europe is new, so not shown
        assertEquals(2, shown.length());
        // Country 1 stays listed, but its deselected leagues 10 and 11 are dropped, leaving an
        // empty array.
        assertEquals(0, shown.getJSONObject(0).getJSONArray("leagues").length());
    }

    /** Offline first start: the device language is stored, and the no-internet dialog's OK closes the app. */
    @Test
    public void offlineFirstStartStoresLanguageAndOkCloses() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Locale.setDefault(Locale.GERMANY); // Robolectric puts the default back after the test
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The language preference takes the default locale's language even though nothing was
        // downloaded.
        assertEquals("de", prefs().getString("language", null));
        assertEquals(app.getString(R.string.noInternetConn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }

    /** A failed download asks again: YES retries the download, NO closes the app. */
    @Test
    public void downloadErrorYesRetriesAndNoCloses() throws Exception {
        // With the shared server stopped, every download attempt fails.
        server.stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // null lets any alert count as new; the second call passes the first dialog, so it returns
        // only once the retry has produced a dialog of its own.
        AlertDialog first = errorDialog(null);
        click(first, AlertDialog.BUTTON_POSITIVE);
        click(errorDialog(first), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    private JSONArray read(String file) throws Exception {
        return new JSONObject(FileUtils.readFile(app.getFilesDir() + "/" + file)).getJSONArray("countries");
    }

    private static AlertDialog errorDialog(AlertDialog previous) throws InterruptedException {
        // Dialogs are compared by identity, so a repeated failure is told apart from the earlier
        // one by being a new instance.
        waitUntil("a new download error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        assertEquals(ShadowAlertDialog.getLatestAlertDialog().getContext().getString(R.string.problem_downloading_app_data_try_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted to the main looper before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
