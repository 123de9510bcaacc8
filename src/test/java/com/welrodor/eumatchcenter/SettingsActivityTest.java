/*
 * Exercises the settings screen reached from the main screen's drawer. Each row opens a
 * single-choice dialog, the pick is stored, and leaving settings hands RESULT_OK back to the main
 * screen, which finishes and starts itself again with the new choice. Theme and language picks
 * also restart the settings screen itself, so tests go on with the follow-up instance while
 * replaying the first instance's result to the main screen. A language change downloads the league
 * list before leaving, behind a progress dialog and with a retry question on failure.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.welrodor.eumatchcenter.league.badges.CountryLeaguesFragment;
import com.welrodor.eumatchcenter.settings.LocaleManager;
import com.welrodor.eumatchcenter.settings.SettingsActivity;
import com.welrodor.eumatchcenter.settings.themes.ThemeManager;
import com.welrodor.eumatchcenter.util.FileUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen's rows, reached from the main screen's drawer. */
public class SettingsActivityTest extends AppTestBase {
    /**
     * JVM default locale captured before each test and put back afterwards, so a language change
     * cannot leak into the next test.
     */
    private Locale jvmLocale;
    /**
     * Request code the main screen used to start settings; backToMain replays the result under it.
     */
    private int settingsRequest;

    /** Theme and locale are process-wide: each test starts and ends as a fresh install would. */
    @Before
    public void freshProcess() {
        jvmLocale = Locale.getDefault();
        resetThemeAndLocale();
    }

    @After
    public void restore() {
        resetThemeAndLocale();
        Locale.setDefault(jvmLocale);
    }

    private void resetThemeAndLocale() {
        ThemeManager.getInstance(app).setTheme(app, "green_white");
        LocaleManager.getInstance(app).setLocale(app, LocaleManager.DEFAULT_LOCALE);
    }

    private SettingsActivity openSettings(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        drawer.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // peek leaves the started intent queued, so follow can still take it afterwards.
        settingsRequest = shadowOf(main).peekNextStartedActivityForResult().requestCode;
        return follow(main, SettingsActivity.class).get();
    }

    /** Opens a row's choice dialog; returns its list. */
    private static ListView open(Activity settings, int row) {
        settings.findViewById(row).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static List<String> checked(ListView list) {
        List<String> out = new ArrayList<>();
        // Rows are rendered through the adapter rather than read from laid-out children, so every
        // entry counts; a checked row gets a "*" prefix, e.g. "*Green and white".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getAdapter().getView(i, null, list);
            out.add((row.isChecked() ? "*" : "") + row.getText());
        }
        return out;
    }

    /**
     * Clicks the item at index in the latest alert dialog, which is the one open() just showed.
     */
    private static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Settings closed: the main screen gets the first settings screen's result and, on RESULT_OK, starts itself again. */
    private MainActivity backToMain(MainActivity main, Activity firstSettings) {
        // Replays the result that the first settings instance holds, under the original request
        // code, since that is the activity the main screen started for a result.
        shadowOf(main).callOnActivityResult(settingsRequest, shadowOf(firstSettings).getResultCode(), null);
        assertTrue(main.isFinishing());
        MainActivity restarted = follow(main, MainActivity.class).get();
        // Idling lets the restarted screen's posted main-thread work run before callers inspect
        // its views or fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return restarted;
    }

    private static String summary(Activity settings, int row) {
        return ((TextView) settings.findViewById(row).findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void themeRowRestartsTheAppInThePickedTheme() throws Exception {
        MainActivity main = startApp().get();
        SettingsActivity settings = openSettings(main);
        ListView list = open(settings, R.id.themePreference);
        // Entries are in label order, and green_white, set by freshProcess, is the checked one.
        assertEquals(Arrays.asList("Blue", "Green", "*Green and white", "Grey", "Orange", "Red"), checked(list));
        int[] previews = {R.drawable.theme_preview_blue, R.drawable.theme_preview_green, R.drawable.theme_preview_green_white,
                R.drawable.theme_preview_grey, R.drawable.theme_preview_orange, R.drawable.theme_preview_red};
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < previews.length; i++) {
            // Each choice item carries the preview drawable at the same index, and its rendered
            // row shows it as the left compound drawable.
            assertEquals(previews[i], (int) ((com.welrodor.eumatchcenter.util.ChoiceAdapter.ChoiceItem) adapter.getItem(i)).iconRes);
            assertTrue(((TextView) adapter.getView(i, null, list)).getCompoundDrawables()[0] != null);
        }

        // Index 5 is Red, the last entry; picking it stores "red" and restarts settings at once.
        pick(5);
        assertEquals("red", prefs().getString("theme", null));
        assertTrue(settings.isFinishing());
        SettingsActivity again = follow(settings, SettingsActivity.class).get();
        assertEquals("Red", summary(again, R.id.themePreference));
        again.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        MainActivity restarted = backToMain(main, settings);
        // The restarted main screen both resolves the Red style and paints its toolbar in
        // red_primary, so the theme takes effect when the screen is created.
        assertEquals(R.style.Theme_Red, ThemeManager.getInstance(restarted).getStyleRes());
        assertEquals(restarted.getColor(R.color.red_primary),
                ((ColorDrawable) restarted.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void languageRowDownloadsTheLeaguesAndRestartsTheAppInIt() throws Exception {
        MainActivity main = startApp().get();
        SettingsActivity settings = openSettings(main);
        // English is checked because resetThemeAndLocale set LocaleManager.DEFAULT_LOCALE.
        assertEquals(Arrays.asList("*English", "Deutsch", "Français", "Español", "Italiano"),
                checked(open(settings, R.id.languagePreference)));
        // Index 1 is Deutsch; LocaleManager switches at once, but the "language" preference is
        // written only after the league download succeeds, as the retry test confirms.
        pick(1);
        assertEquals("de", LocaleManager.getInstance(app).getLocale().getLanguage());
        SettingsActivity again = follow(settings, SettingsActivity.class).get();
        assertEquals("Deutsch", summary(again, R.id.languagePreference));

        // The saved list is overwritten with "{}" so the later check can tell that the download
        // replaced it.
        File leagues = new File(app.getFilesDir(), "league_list.json");
        FileUtils.writeFile(leagues, "{}");
        again.onBackPressed();
        // Back does not close at once: it starts the league download behind a ProgressDialog, and
        // the screen finishes only once that download ends.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        waitUntil("the league list download", again::isFinishing);
        assertFalse(loading.isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("de", prefs().getString("language", null));
        assertTrue(prefs().getBoolean("favouritesModified", false));
        assertTrue(FileUtils.readFile(leagues.getPath()).contains("Premier Division"));

        MainActivity restarted = backToMain(main, settings);
        // The restarted main screen's configuration carries the new locale as its first entry.
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aFailedDownloadOffersARetry() throws Exception {
        MainActivity main = startApp().get();
        SettingsActivity settings = openSettings(main);
        open(settings, R.id.languagePreference);
        // Index 2 is Français, which is why "fr" is expected after the retry.
        pick(2);
        SettingsActivity again = follow(settings, SettingsActivity.class).get();
        // An extra "gone/" path under the server's base URL makes the league download fail.
        prefs().edit().putString("api_url", server.baseUrl() + "gone/").commit();
        again.onBackPressed();
        // The wait also requires that the latest dialog is no ProgressDialog, since ProgressDialog
        // is itself an AlertDialog and would otherwise satisfy the check.
        waitUntil("the retry question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.problem_downloading_app_data_try_again), shadowOf(retry).getMessage().toString());
        assertFalse(again.isFinishing());
        assertFalse(prefs().contains("language"));

        // Restoring the real base URL before pressing the positive button lets the retried
        // download succeed.
        prefs().edit().putString("api_url", server.baseUrl()).commit();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the retried download", again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("fr", prefs().getString("language", null));
    }

    @Test
    public void homeViewRowChoosesTheScreenTheAppOpensOn() throws Exception {
        MainActivity main = startApp().get();
        SettingsActivity settings = openSettings(main);
        assertEquals(Arrays.asList("Countries and leagues", "*Calendar"), checked(open(settings, R.id.homeViewPreference)));
        // Index 0 is "Countries and leagues", so the restarted main screen should open with
        // CountryLeaguesFragment in its container.
        pick(0);
        // The stored value is the menu resource of the chosen home view, here the by-country
        // drawer menu.
        assertEquals(R.menu.main_nav_drawer_by_country, prefs().getInt("homeView", 0));
        // Unlike theme and language, this pick does not restart settings, so the same instance is
        // closed with back.
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        MainActivity restarted = backToMain(main, settings);
        assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CountryLeaguesFragment);
    }

    @Test
    public void greenWhiteTableRowsStripeAfreshUnderEachHeader() {
        ThemeManager themes = ThemeManager.getInstance(app);
        // getTableHeader resets the stripe so the first row after every header is odd; getTableRow
        // then alternates odd, even, odd.
        themes.getTableHeader();
        assertEquals(R.drawable.green_white_table_row_odd, themes.getTableRow());
        assertEquals(R.drawable.green_white_table_row_even, themes.getTableRow());
        assertEquals(R.drawable.green_white_table_row_odd, themes.getTableRow());
        themes.getTableHeader();
        assertEquals(R.drawable.green_white_table_row_odd, themes.getTableRow());
    }
}
