/*
 * Exercises the main screen's date pager: its range and labels, and how the arrows, the date
 * picker and the date strip move it. It also checks what a day page lists for live, finished and
 * upcoming matches, the plain, empty and failed loads, and which screen a tap opens with which
 * extras. show maps an instant to its page, moves the pager there and waits for loading to end
 * before the checks read the page's texts. assertRow looks for a row as a run of consecutive
 * texts, and tap returns the opened screen's extras as one string.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.welrodor.eumatchcenter.main.date.DatePickerStripWidget;
import com.welrodor.eumatchcenter.util.DateUtils;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MatchesByDateTest extends AppTestBase {
    /**
     * Stub kick-offs are counted in UTC days from today: three days back, and ten and twelve
     * ahead. All fall inside the pager's seven days back and fourteen days ahead.
     */
    static final Instant CUP = utc(-3, "20:00"), FIXTURE = utc(10, "19:00"), EMPTY = utc(12, "12:00");

    /** Job: 7 days back to 14 ahead, opening on today; ◀, ▶ and the date picker move the pager and the label. */
    @Test
    public void arrowsAndDatePickerMoveThePagerAndLabel() throws Exception {
        MainActivity main = startApp().get();
        ViewPager pager = main.findViewById(R.id.datePager);
        Button label = main.findViewById(R.id.datePickerBtn);
        // Seven days back, today and fourteen days ahead make 22 pages, with today at index 7.
        assertEquals("22 7 Today", pager.getAdapter().getCount() + " " + pager.getCurrentItem() + " " + label.getText());
        main.findViewById(R.id.prevDateBtn).performClick();
        assertEquals("6 Yesterday", pager.getCurrentItem() + " " + label.getText());
        main.findViewById(R.id.nextDateBtn).performClick();
        main.findViewById(R.id.nextDateBtn).performClick();
        assertEquals("8 Tomorrow", pager.getCurrentItem() + " " + label.getText());
        label.performClick();
        Calendar day = DateUtils.today();
        day.add(Calendar.DATE, 3);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's posted work before the pager and label are read; today plus
        // three days lands on page 10.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10 " + new SimpleDateFormat("E d MMM").format(day.getTime()), pager.getCurrentItem() + " " + label.getText());
        day.add(Calendar.DATE, 2);
        ((DatePickerStripWidget) main.findViewById(R.id.datePickerStrip)).setSelectedCalendar(day);
        assertEquals(12, pager.getCurrentItem());
    }

    /** Job: a day's encrypted body by league: minute or HT when live, FT with AET/AP and final score, fixture kick-off. */
    @Test
    public void dayPagesShowLeaguesAndMatchStates() throws Exception {
        MainActivity main = startApp().get();
        // The instants only choose the day page. The live minute and HT come from the stub's rows,
        // which are found by their texts.
        assertRow(texts(show(main, Instant.now().minusSeconds(82 * 60), 0)), "67'", "Harbour City", "1-1", "Northbridge FC");
        assertRow(texts(show(main, Instant.now().minusSeconds(60 * 60), 0)), "HT", "Atlético Ribera", "1-0", "Costa Azul CF");
        // This is the whole League Cup page: its header, then each finished row with FT, the
        // score, and AET or AP after the score.
        assertEquals(List.of("England - League Cup", "FT", "Northbridge FC", "2-1", "AET", "Ashford Rovers",
                "FT", "Harbour City", "4-3", "AP", "Kingsmoor United"), texts(show(main, CUP, 0)));
        // The kick-off is formatted in the default zone, and an unplayed match shows a dash in
        // place of a score.
        assertRow(texts(show(main, FIXTURE, 0)), new SimpleDateFormat("HH:mm").format(Date.from(FIXTURE)), "Northbridge FC", "-");
    }

    /** A plain body loads too; a day without matches says so; a failed load says something has gone wrong; pull to refresh reloads. */
    @Test
    public void plainEmptyAndFailedDays() throws Exception {
        server.stop();
        serve(null);
        MainActivity main = startApp().get();
        assertRow(texts(show(main, CUP, 0)), "FT", "Harbour City", "4-3", "AP");
        assertEquals(List.of(app.getString(R.string.match_data_not_available)), texts(show(main, EMPTY, 0)));
        server.stop();
        // With the server stopped, the page for the day after EMPTY, not yet loaded, fails.
        // EMPTY's own page has already loaded.
        ViewGroup failed = show(main, EMPTY, 1);
        assertEquals(List.of(app.getString(R.string.something_has_gone_wrong)), texts(failed));
        // Pull to refresh (the gesture's end is an animation Robolectric never finishes: its listener is called directly)
        serve(null);
        SwipeRefreshLayout refresh = failed.findViewById(R.id.srlRefresh);
        // The spinner is turned on first, so the wait below ends only when the reload turns it
        // off.
        refresh.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitUntil("the refresh", () -> !refresh.isRefreshing());
        assertEquals(List.of(app.getString(R.string.match_data_not_available)), texts(failed));
    }

    /** A default locale with other digits (as a device's after a configuration change) still asks for the day in ASCII digits. */
    @Test
    public void dayLoadsUnderArabicDigits() throws Exception {
        MainActivity main = startApp().get();
        Locale before = Locale.getDefault();
        // Arabic as the default locale gives other digits. finally restores the previous locale so
        // that later tests keep it.
        Locale.setDefault(new Locale("ar"));
        try {
            assertRow(texts(show(main, CUP, 0)), "Harbour City", "4-3", "AP");
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Job: tapping a league header, a match or a fixture opens its screen with the extras it reads (strings quoted). */
    @Test
    public void tapsOpenLeagueMatchAndFixture() throws Exception {
        MainActivity main = startApp().get();
        ViewGroup cup = show(main, CUP, 0);
        // The header sends the bare League Cup as leagueName, not the header text that includes
        // the country.
        assertEquals("11 'League Cup'", tap(main, cup, "England - League Cup", LeagueInfoActivity.class, "leagueID", "leagueName"));
        assertEquals("'1102' 11 'League Cup' 'Harbour City' 'Kingsmoor United'", tap(main, cup, "Kingsmoor United",
                MatchInfoActivity.class, "matchID", "leagueID", "leagueName", "homeTeamName", "awayTeamName"));
        // A fixture carries its kick-off as epoch milliseconds in startTimestamp, with the team
        // names under homeTeam and awayTeam.
        assertEquals("1103 11 'League Cup' " + FIXTURE.toEpochMilli() + " 'Northbridge FC' 'Harbour City'", tap(main, show(main, FIXTURE, 0),
                "Harbour City", FixtureInfoActivity.class, "matchID", "leagueID", "leagueName", "startTimestamp", "homeTeam", "awayTeam"));
    }

    /** A stub match's start: day from the server's UTC today, UTC time. */
    static Instant utc(int day, String at) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(day).atTime(LocalTime.parse(at)).toInstant(ZoneOffset.UTC);
    }

    /** Swipes to the page of the instant's local day (plus days) and waits for its load. */
    static ViewGroup show(MainActivity main, Instant t, int days) throws InterruptedException {
        // Page 7 is today, so the position adds the local day difference. For CUP's local date
        // three days back with days 0, this gives page 4.
        int position = 7 + days + (int) (LocalDate.ofInstant(t, ZoneId.systemDefault()).toEpochDay() - LocalDate.now().toEpochDay());
        ViewPager pager = main.findViewById(R.id.datePager);
        pager.setCurrentItem(position, false);
        // The page is found by its Integer tag and counts as loaded once its loading bar is no
        // longer visible.
        waitUntil("day " + position, () -> pager.findViewWithTag(position).findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE);
        // Running the main-looper work due in the next 100 ms lets the loaded list settle before
        // the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return pager.findViewWithTag(position);
    }

    static void assertRow(List<String> texts, String... row) {
        // indexOfSubList finds the row only as a consecutive run, and the full list serves as the
        // failure message.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of(row)) >= 0);
    }

    /** Taps the row showing the text; the given extras of the screen it opens. */
    static String tap(MainActivity main, ViewGroup page, String text, Class<?> screen, String... keys) {
        ExpandableListView list = page.findViewById(R.id.matchList);
        int i = 0;
        while (findText(list.getChildAt(i), text) == null) i++;
        // getChildAt counts visible rows only, so the adapter position adds the first visible
        // position.
        list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        StringJoiner out = new StringJoiner(" ");
        for (String key : keys) {
            Object value = next.getExtras().get(key);
            // String extras are quoted. Other values, such as ids and the timestamp, are
            // concatenated as they are, so an absent extra reads null.
            out.add(value instanceof String ? "'" + value + "'" : "" + value);
        }
        return out.toString();
    }
}
