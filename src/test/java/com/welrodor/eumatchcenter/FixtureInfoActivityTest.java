/*
 * Robolectric tests of the fixture screen, opened either from a match row on the main screen's day
 * page or directly with the extras that intent() builds. They compare the shown texts with
 * stub-server data, building expected dates and times with MatchInfoActivityTest.at and wall. They
 * also tap form cells to read their popups, rotate the screen while its load is held, and check
 * the error dialog for an unknown match. loaded returns as soon as no progress dialog is showing,
 * so it relies on setup having shown one.
 */
package com.welrodor.eumatchcenter;

import static com.welrodor.eumatchcenter.MatchInfoActivityTest.at;
import static com.welrodor.eumatchcenter.MatchInfoActivityTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class FixtureInfoActivityTest extends AppTestBase {

    static FixtureInfoActivity loaded(FixtureInfoActivity a) throws InterruptedException {
        waitUntil("the fixture", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // An error AlertDialog also ends the wait, which the failed-load test relies on.
            return !(d instanceof ProgressDialog && d.isShowing());
        });
        return a;
    }

    /** A stub kick-off as the app reads the server's UTC text in the device's zone, in the given pattern. */
    static String wall(Instant start, String pattern) {
        // The UTC wall clock is read again as device-local time, so the text keeps the UTC clock
        // reading: 19:45 UTC in a UTC+2 zone becomes 17:45 UTC and then prints as 19:45.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(Date.from(
                LocalDateTime.ofInstant(start, ZoneOffset.UTC).atZone(ZoneId.systemDefault()).toInstant()));
    }

    /** The texts of a form row's cells and, after tapping the given cell, of the popup it opens. */
    List<String> form(FixtureInfoActivity a, int row, int tap) {
        ViewGroup cells = a.findViewById(row);
        cells.getChildAt(tap).performClick();
        // The cell texts are read after the click, and the popup's texts follow them.
        List<String> out = texts(cells);
        out.addAll(texts(shadowOf(app).getLatestPopupWindow().getContentView()));
        return out;
    }

    @Test
    public void fixtureScreenFromTheDayPage() throws Exception {
        MainActivity main = startApp().get();
        Instant start = at(1, 15, 0);
        MatchInfoActivityTest.clickMatchRow(main, start, "Northbridge FC", "Kingsmoor United");
        FixtureInfoActivity fixture = loaded(follow(main, FixtureInfoActivity.class).get());
        LocalDate day = start.atZone(ZoneId.systemDefault()).toLocalDate();
        // The expected date label is the today or tomorrow string, or otherwise an "E d MMM" date
        // in the device's zone and locale.
        String date = day.equals(LocalDate.now()) ? app.getString(R.string.today) : day.equals(LocalDate.now().plusDays(1))
                ? app.getString(R.string.tomorrow) : new SimpleDateFormat("E d MMM", Locale.getDefault()).format(Date.from(start));
        assertEquals(asList(date, "Northbridge FC", new SimpleDateFormat("HH:mm").format(Date.from(start)), "Kingsmoor United", "2-0"),
                asList(text(fixture, R.id.dateTV), text(fixture, R.id.homeTeamTV), text(fixture, R.id.timeTV),
                        text(fixture, R.id.awayTeamTV), text(fixture, R.id.predScore)));
        // home form longer than the away form: each row runs over its own
        assertEquals(asList("W", "W", "W", "W", wall(at(-1, 19, 45), "d MMM"), "Northbridge FC", "2-0", "Ashford Rovers"),
                form(fixture, R.id.homeTeamFormLL, 0));
        // The away form has three cells and none is tapped, so no popup text is added.
        assertEquals(asList("D", "L", "D"), texts(fixture.findViewById(R.id.awayTeamFormLL)));
        assertEquals(asList(wall(at(-7, 19, 45), "d MMM yyyy"), "Northbridge FC", "1-3", "Kingsmoor United"),
                texts(fixture.findViewById(R.id.previousResultsTL)));
    }

    Intent intent(int id, Instant start, String home, String away) {
        // leagueID and leagueName are fixed to league 10, Premier Division, and startTimestamp is
        // in epoch milliseconds.
        return new Intent(app, FixtureInfoActivity.class).putExtra("matchID", id).putExtra("leagueID", 10)
                .putExtra("leagueName", "Premier Division").putExtra("startTimestamp", start.toEpochMilli())
                .putExtra("homeTeam", home).putExtra("awayTeam", away);
    }

    FixtureInfoActivity open(int id, Instant start, String home, String away) throws InterruptedException {
        return loaded(Robolectric.buildActivity(FixtureInfoActivity.class, intent(id, start, home, away)).setup().get());
    }

    @Test
    public void awayFormLongerThanHomeFormIsShownWhole() throws Exception {
        // Match 1008 kicks off 9000 s (two and a half hours) from now; its home form has two cells
        // and its away form four.
        FixtureInfoActivity fixture = open(1008, Instant.now().plusSeconds(9000), "Kingsmoor United", "Ashford Rovers");
        assertEquals(asList("L", "W"), texts(fixture.findViewById(R.id.homeTeamFormLL)));
        // Tapping the fourth away cell, at index 3, adds its popup's date, home team, score and
        // away team after the four cell texts.
        assertEquals(asList("L", "L", "D", "D", wall(at(-11, 20, 0), "d MMM"), "Costa Azul CF", "2-2", "Ashford Rovers"),
                form(fixture, R.id.awayTeamFormLL, 3));
    }

    @Test
    public void rotationWhileLoadingLeavesNoDialogAndLoadsAgain() throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the loader waits until the rotation is done
        ActivityController<FixtureInfoActivity> screen = Robolectric.buildActivity(FixtureInfoActivity.class,
                intent(1008, Instant.now().plusSeconds(9000), "Kingsmoor United", "Ashford Rovers")).setup();
        // The latest dialog is the first screen's loading dialog, shown while its load waits in
        // held.
        Dialog loading = ShadowDialog.getLatestDialog();
        screen.recreate();
        // recreate destroys the first screen, which must dismiss its dialog along with it.
        assertFalse(loading.isShowing());
        // held now contains both screens' loads, and running them lets the recreated screen fill
        // in.
        held.forEach(Runnable::run);
        assertEquals(asList("L", "W"), texts(loaded(screen.get()).findViewById(R.id.homeTeamFormLL)));
    }

    @Test
    public void failedLoadShowsAnErrorWhoseOkClosesTheScreen() throws Exception {
        // Match 9999 is unknown to the stub server, so the load fails.
        FixtureInfoActivity fixture = open(9999, Instant.now(), "A", "B");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.problem_processing_fixture_info), shadowOf(error).getMessage());
        assertFalse(fixture.isFinishing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work of the OK handler before the test checks that the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fixture.isFinishing());
    }
}
