/*
 * Drives NewsArticleActivity under Robolectric through four outcomes: opened from a league's News
 * tab and loaded, started offline, left loading until its timeout, and cancelled from its loading
 * dialog. Every path builds the screen with the same intent extras, so the article address from
 * url() is what the WebView shadow must report as loaded. The loading dialog and the
 * articleContainer/webView pair are the state each test checks. While loading, the dialog shows;
 * the outcome decides whether the WebView stays in the container or gives way to a message.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.widget.Toolbar;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class NewsArticleActivityTest extends AppTestBase {

    /** Job: a news row opens the article in a WebView behind a loading dialog, with the cached badge; up closes it. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void newsRowOpensArticle() throws Exception {
        // The badge address swaps the api/v1/ segment of the test server's base URL for an image
        // path, so it points at the same server.
        LeagueInfoActivity league = LeagueInfoActivityTest.open(10, server.baseUrl().replace("api/v1/", "img/league/10.png"));
        waitUntil("the badge", () -> ((Toolbar) league.findViewById(R.id.toolbar)).getLogo() != null);
        // The News tab's first child is the list, and the list's first child is the first article
        // row; that row's first child is the thumbnail waited for next.
        ViewGroup row = (ViewGroup) ((ViewGroup) LeagueInfoActivityTest.tab(league, "News").getChildAt(0)).getChildAt(0);
        waitUntil("the thumbnail", () -> ((ImageView) row.getChildAt(0)).getDrawable() != null);
        row.performClick();
        // The click only records the started intent on the shadow, so the article screen is built
        // by hand from that intent and gets exactly the extras the row sent.
        Intent intent = shadowOf(league).getNextStartedActivity();
        assertEquals(url(), intent.getStringExtra("articleURL"));
        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, intent).setup().get();
        assertTrue(((Toolbar) article.findViewById(R.id.toolbar)).getNavigationIcon() instanceof BitmapDrawable);
        assertEquals(url(), shadowOf(article.webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's WebView does not fetch pages, so the client's finish callback is called
        // directly to play the end of loading.
        shadowOf(article.webView).getWebViewClient().onPageFinished(article.webView, url());
        assertSame(article.articleContainer, article.webView.getParent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        article.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(article.isFinishing());
    }

    @Test
    public void offlineShowsTextAndBackCloses() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NewsArticleActivity article = open().get();
        assertEquals("[Could not connect to the Internet.]", texts(article.articleContainer).toString());
        assertNull(shadowOf(article.webView).getLastLoadedUrl());
        article.onBackPressed();
        assertTrue(article.isFinishing());
    }

    @Test
    public void unfinishedLoadFailsAfter20Seconds() throws Exception {
        NewsArticleActivity article = open().get();
        // Real time, not looper time, has to pass because the timeout runs on its own timer
        // thread; at 18 s, two seconds short of the limit, the dialog must still be up.
        Thread.sleep(18_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The last seconds pass while waiting; on timeout the message replaces the WebView, which
        // ends up with no parent at all.
        waitUntil("the timeout", () -> texts(article.articleContainer).contains("Failed to load article."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(article.webView.getParent());
    }

    /** Cancelling the loading dialog closes the screen, and the timeout timer's thread ends with it. */
    @Test
    public void cancelledLoadClosesAndEndsTheTimer() throws Exception {
        // Threads alive before opening are recorded so the screen's timer can be picked out as the
        // new thread carrying java.util.Timer's default "Timer-" name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<NewsArticleActivity> screen = open();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        // Destroying the screen is what must end the timer thread; the join waits at most 5 s
        // before it is checked.
        screen.pause().stop().destroy();
        timer.join(5_000);
        assertFalse(timer.isAlive());
    }

    /**
     * Article address on the test server, derived from the API base URL the same way as the badge
     * address.
     */
    private String url() {
        return server.baseUrl().replace("api/v1/", "news/1.html");
    }

    /**
     * Creates and resumes the screen with the extras the league screen passes; connectivity must
     * be set before this call, as the offline test does, because the screen checks it during
     * setup.
     */
    private ActivityController<NewsArticleActivity> open() {
        return Robolectric.buildActivity(NewsArticleActivity.class, new Intent(app, NewsArticleActivity.class)
                .putExtra("leagueID", 10).putExtra("leagueName", "L10").putExtra("articleURL", url())).setup();
    }
}
