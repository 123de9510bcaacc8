/*
 * Base class of the app's Robolectric tests. Before each test it starts a StubServer keyed with
 * the app's api_key string and encKey(), points the "api_url" setting at it, and gives the package
 * the certificate the splash screen derives its key from; after each test it stops the server.
 * Subclasses drive screens with startApp, follow and waitUntil, and read them with texts and
 * findText, which both skip hidden views and everything under them.
 */
package com.welrodor.eumatchcenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;

/** Starts the stub data server and plays the device's part: the package's signing certificate, api_url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The certificate a device gives the installed package; SplashScreenActivity derives encKey from it. */
    static final String CERTIFICATE = "308201e530820150a00302010202044b1f9c2e300d06092a864886f70d0101050500";

    protected Application app;
    /**
     * Only the server held here is stopped after the test, so a test that calls serve again must
     * stop the previous one first.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        serve(encKey());
        // This edits the package info the shadowed package manager returns, so the app sees the
        // certificate when it asks for its signatures.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(CERTIFICATE)};
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts a stub server (plain JSON bodies when encKey is null) and points api_url at it. */
    protected void serve(String encKey) throws IOException {
        server = new StubServer(app.getString(R.string.api_key), encKey);
        server.start(0);
        // commit writes before returning, so the value is in place before any activity reads it.
        prefs().edit().putString("api_url", server.baseUrl()).commit();
    }

    static String encKey() {
        String chars = new Signature(CERTIFICATE).toCharsString();
        // Characters 16 to 23 of the certificate's hex text, followed by characters 0 to 7, give a
        // 16-character key; the text must be at least 24 characters long.
        return chars.substring(16, 24) + chars.substring(0, 8);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (background tasks run on real threads) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The deadline is 20 s of wall time; after that the assertion fails with the given
            // description.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // Running posted main-thread work delivers the results of background tasks, and the
            // sleep gives their threads time to finish.
            Thread.sleep(10);
        }
    }

    /** The activity that the given one started, built and shown as the system would. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each start can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no start of " + type.getSimpleName() + " from " + from.getClass().getSimpleName(),
                next != null && type.getName().equals(next.getComponent().getClassName()));
        // setup takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Starts the app from its launcher and returns the main screen it opens once the download is done. */
    protected ActivityController<MainActivity> startApp() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil("the splash screen to finish", () -> {
            // Each round moves the main looper's clock on by 100 ms, so delayed posts on the
            // splash screen also run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return splash.isFinishing();
        });
        return follow(splash, MainActivity.class);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing; buttons are TextViews, so their labels count.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    /** The first shown TextView under a view whose text is the given one, or null. */
    protected static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters only, so styled text matches its plain string; the
        // search is depth-first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
