/*
 * Opens the match screen, either from the day page or from an intent, and checks what it shows:
 * the header's day or live minute, the extra-time and penalty rows, the Events and Lineups tabs,
 * the file cache and the error texts. open passes the extras the day page would and hands the
 * activity to loaded, which waits for either the tabs adapter or the error text. The read helpers
 * then give null for a hidden view or a missing tab, and the assertions use that null to prove a
 * row or tab is absent.
 */
package com.welrodor.eumatchcenter;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.welrodor.eumatchcenter.MatchInfoActivity.*;
import com.welrodor.eumatchcenter.settings.SettingsActivity;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MatchInfoActivityTest extends AppTestBase {

    /** Clicks the row of a match on the day page of its local day. */
    static void clickMatchRow(MainActivity main, Instant start, String home, String away) throws InterruptedException {
        ViewPager days = main.findViewById(R.id.datePager);
        // The current item is today's page, so the target adds the days between today and the
        // kick-off's local date. With the current item at 7 and a kick-off on yesterday's local
        // date, this gives page 6.
        int page = days.getCurrentItem() + (int) ChronoUnit.DAYS.between(LocalDate.now(), start.atZone(ZoneId.systemDefault()).toLocalDate());
        days.setCurrentItem(page);
        // Day pages are tagged with their Integer position, which findViewWithTag matches by
        // equals.
        ViewGroup day = days.findViewWithTag(page);
        waitUntil("the day's matches", () -> day.findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE);
        ExpandableListView list = day.findViewById(R.id.matchList);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        for (int g = 0; g < rows.getGroupCount(); g++)
            for (int c = 0; c < rows.getChildrenCount(g); c++) {
                // With no view to reuse, getChildView builds a fresh row whose texts can be read.
                // The group is expanded before the click so that the child has a flat list
                // position.
                View row = rows.getChildView(g, c, false, null, list);
                if (texts(row).containsAll(asList(home, away))) {
                    list.expandGroup(g);
                    list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
            }
        fail(home + " v " + away + " not on the day page");
    }

    /** A stub kick-off: days from today (UTC) at HH:mm UTC. */
    static Instant at(int days, int hour, int minute) {
        // For example, at(-1, 19, 45) is yesterday's UTC date at 19:45 UTC, whatever the device's
        // zone.
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(hour, minute).toInstant(ZoneOffset.UTC);
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown is also false when an ancestor is hidden. Null therefore stands for a hidden
        // row, such as penScoreTV after extra time without penalties.
        return v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    /** The match screen with the day page's extras (no team names: the server's), once loaded. */
    MatchInfoActivity open(String id) throws InterruptedException {
        return loaded(Robolectric.buildActivity(MatchInfoActivity.class, new Intent(app, MatchInfoActivity.class).putExtra("matchID", id)
                .putExtra("leagueID", 10).putExtra("leagueName", "Premier Division")).setup().get());
    }

    static MatchInfoActivity loaded(MatchInfoActivity a) throws InterruptedException {
        // Either outcome ends the wait, so open also returns for the unknown and offline matches
        // whose loads fail.
        waitUntil("the match", () -> a.tabsAdapter != null || a.findViewById(R.id.errorMessageTV).isShown());
        return a;
    }

    /** The table of the Events or the Lineups tab; null without that tab. */
    static TableLayout tab(MatchInfoActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (TableLayout) ((ViewGroup) f.getView().findViewById(R.id.contentSV)).getChildAt(0);
        return null;
    }

    @Test
    public void matchScreenFromTheDayPage() throws Exception {
        MainActivity main = startApp().get();
        clickMatchRow(main, at(-1, 19, 45), "Northbridge FC", "Ashford Rovers");
        MatchInfoActivity match = loaded(follow(main, MatchInfoActivity.class).get());
        assertEquals(asList("Northbridge FC", "2-0", "Ashford Rovers"),
                asList(text(match, R.id.homeTeamTV), text(match, R.id.scoreTV), text(match, R.id.awayTeamTV)));
        // The ten Events rows match the ten events listed for 1005 below, and the two tabs are
        // Events and Lineups.
        assertEquals(10, tab(match, EventsFragment.class).getChildCount());
        assertEquals(2, match.tabsAdapter.getCount());
    }

    /** Today, yesterday or the local date, as the header shows a finished match's day. */
    String dayShown(Instant start) {
        LocalDate day = start.atZone(ZoneId.systemDefault()).toLocalDate();
        // A finished match on today's or yesterday's local date is named by the app's strings. Any
        // other day is formatted as E d MMM in the default locale.
        return day.equals(LocalDate.now()) ? app.getString(R.string.today) : day.equals(LocalDate.now().minusDays(1))
                ? app.getString(R.string.yesterday) : new SimpleDateFormat("E d MMM", Locale.getDefault()).format(Date.from(start));
    }

    @Test
    public void headerShowsDayOrLiveMinuteAndExtraRows() throws Exception {
        MatchInfoActivity live = open("1007");
        // Where a finished match shows its day, live match 1007 shows its minute, with the live
        // icon as the left compound drawable. A finished match has no such drawable.
        assertEquals("67", text(live, R.id.dateTV));
        assertEquals(R.drawable.ic_live_match, shadowOf(((TextView) live.findViewById(R.id.dateTV)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(dayShown(at(-1, 19, 45)), text(open("1005"), R.id.dateTV));
        MatchInfoActivity over = open("1001");
        assertEquals(dayShown(at(-14, 15, 0)), text(over, R.id.dateTV));
        assertNull(((TextView) over.findViewById(R.id.dateTV)).getCompoundDrawables()[0]);
        MatchInfoActivity aet = open("1101");
        // After extra time without penalties, the penalty row is hidden, so text gives null. After
        // penalties, both extra rows show.
        assertEquals(asList("1-1", "Extra time 2-1", null), asList(text(aet, R.id.scoreTV), text(aet, R.id.etScoreTV), text(aet, R.id.penScoreTV)));
        MatchInfoActivity pens = open("1102");
        assertEquals(asList("Extra time 0-0", "Penalties 4-3"), asList(text(pens, R.id.etScoreTV), text(pens, R.id.penScoreTV)));
        MatchInfoActivity postponed = open("1006");
        // A postponed match shows its postponed row and hides the tab strip. It keeps only an
        // Events tab with its placeholder text and has no Lineups fragment.
        assertTrue(postponed.findViewById(R.id.postponedTR).isShown());
        assertFalse(postponed.findViewById(R.id.sliding_tabs).isShown());
        assertEquals(asList("No match events yet."), texts(tab(postponed, EventsFragment.class)));
        assertNull(tab(postponed, LineupFragment.class));
    }

    /** Each event row as minute, side, player and the label its icon shows on a long press. */
    static List<String> events(MatchInfoActivity a) {
        List<String> out = new ArrayList<>();
        TableLayout table = tab(a, EventsFragment.class);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Home rows have three cells with the icon at index 1, and away rows put the icon at
            // index 3; the player is at index 2 on both sides. The long press shows the icon's
            // label as a toast, which is read back as the latest toast.
            boolean home = row.getChildCount() == 3;
            row.getChildAt(home ? 1 : 3).performLongClick();
            out.add(((TextView) row.getChildAt(0)).getText().toString().trim() + (home ? " H " : " A ")
                    + ((TextView) row.getChildAt(2)).getText() + ": " + ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    @Test
    public void eventsInMinuteOrderWithSidesAndLabels() throws Exception {
        // Home and away events are merged in minute order, and at the same minute the goal comes
        // before its assist.
        assertEquals(asList("18 H S. Marsh: Goal", "18 H T. Hale: Assist", "25 H P. Shaw: Yellow card",
                "38 A I. Drake: Missed penalty", "52 A E. Yates: Yellow card", "60 H C. Pratt for R. Gale: Substitution",
                "63 A K. Fox for F. Abbott: Substitution", "71 H B. Nash: Penalty goal", "80 A D. Webb: Red card",
                "84 H E. Quinn for S. Marsh: Substitution"), events(open("1005")));
        assertTrue(events(open("1004")).contains("51 A R. Mills: Own goal"));
    }

    @Test
    public void singleMissedPenaltyIsListedLikeASingleGoal() throws Exception {
        // one missed penalty comes as an object, not an array; the match cache serves such a body
        File cached = new File(app.getCacheDir(), "match_infos/8001.json");
        // mkdirs creates match_infos ahead of any load, so the body can be written before the
        // screen opens.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), ("{\"match\":{\"status\":{\"cdata\":\"FT\"},\"date\":{\"cdata\":\"2024-05-04 15:00:00\"},"
                + "\"score\":{\"cdata\":\"0-0\"},\"away_team\":{\"name\":{\"cdata\":\"B\"}},\"home_team\":{\"name\":{\"cdata\":\"A\"},"
                + "\"missed_penalties\":{\"missed_penalties\":{\"time\":38,\"player_name\":\"I. Drake\"}}}}}").getBytes());
        // The lone missed penalty under home_team becomes one home row at minute 38, in the same
        // form as the event rows above.
        assertEquals(asList("38 H I. Drake: Missed penalty"), events(open("8001")));
    }

    @Test
    public void lineupsTabShowsStartingElevenSubstitutesAndManagers() throws Exception {
        MatchInfoActivity a = open("1005");
        assertEquals("Lineups", a.tabsAdapter.getPageTitle(1));
        TableLayout lineups = tab(a, LineupFragment.class);
        List<String> shown = texts(lineups);
        // The heading plus eleven rows of two names fill indexes 0 to 22, so Substitutes is text
        // 23. Three substitute rows then fill 24 to 29, so Manager is text 30.
        assertEquals(asList("Starting XI", "D. Hart", "W. Rhodes"), shown.subList(0, 3));
        assertEquals(asList("Substitutes", "C. Pratt", "K. Fox"), shown.subList(23, 26));
        assertEquals(asList("Manager", "Alan Pike", "Gary Fenn"), shown.subList(30, 33));
        int grey = app.getColor(android.R.color.darker_gray);
        // The divider between the two names of row 1 is darker_gray at alpha 32.
        View divider = ((TableRow) lineups.getChildAt(1)).getChildAt(1);
        assertEquals(Color.argb(32, Color.red(grey), Color.green(grey), Color.blue(grey)), ((ColorDrawable) divider.getBackground()).getColor());
    }

    @Test
    public void lineupRowsRunToTheLongerLineup() throws Exception {
        // stub match 9001: Eastfield Town list ten players, so their lineup is one short
        TableRow last = (TableRow) tab(open("9001"), LineupFragment.class).getChildAt(11);
        assertEquals(asList("R. Mead"), texts(last));
        assertEquals(3, last.getChildCount());
    }

    @Test
    public void rotationWhileLoadingLoadsThisMatchAndLeavesNoDialog() throws Exception {
        open("1003"); // another match's content stays behind
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the loader waits until the rotation is done
        ActivityController<MatchInfoActivity> screen = Robolectric.buildActivity(MatchInfoActivity.class,
                new Intent(app, MatchInfoActivity.class).putExtra("matchID", "1005")).setup();
        // This is the loading dialog shown during setup; after recreate it must no longer be
        // showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        screen.recreate();
        assertFalse(loading.isShowing());
        // The held loads run only now, after the rotation. The recreated screen must show 1005's
        // 2-0 score, not the 1-1 left by the earlier 1003 load.
        held.forEach(Runnable::run);
        assertEquals("2-0", text(loaded(screen.get()), R.id.scoreTV));
    }

    @Test
    public void finishedMatchIsCachedAndFailedLoadsShowTheErrorText() throws Exception {
        File cache = new File(app.getCacheDir(), "match_infos");
        open("1007");
        open("1003");
        // Live match 1007 is not written to match_infos, while finished match 1003 is. An unknown
        // id shows the generic error text.
        assertFalse(new File(cache, "1007.json").exists());
        assertTrue(new File(cache, "1003.json").exists());
        assertEquals(app.getString(R.string.something_has_gone_wrong), text(open("9999"), R.id.errorMessageTV));
        server.stop();
        // With the server stopped and no active network, the cached 1003 still loads. Match 1002
        // was never cached, so it shows the no-connection text and no score.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("1-1", text(open("1003"), R.id.scoreTV));
        MatchInfoActivity offline = open("1002");
        assertEquals(app.getString(R.string.could_not_conn_to_internet), text(offline, R.id.errorMessageTV));
        assertNull(text(offline, R.id.scoreTV));
    }

    @Test
    public void languageChangeClearsTheMatchCache() throws Exception {
        File cached = new File(app.getCacheDir(), "match_infos/1003.json");
        open("1003");
        assertTrue(cached.exists());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra("settingsChanged", true).putExtra("languageChanged", true)).setup().get(); // as its restart after a language pick
        settings.onBackPressed();
        waitUntil("the language download", settings::isFinishing);
        assertFalse(cached.exists());
    }
}
