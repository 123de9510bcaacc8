/*
 * Launches the app through its splash screen against the stub server and waits for the shown day
 * page to stop loading. It then prints every visible text and writes a PNG of the whole window to
 * target/app-start.png.
 */
package com.welrodor.eumatchcenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host here, Robolectric (README): the launcher activity against the stub data server.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void start() throws Exception {
        MainActivity main = startApp().get();
        View root = main.getWindow().getDecorView();
        ViewPager days = main.findViewById(R.id.datePager);
        // Day pages carry their index as their tag, so the current item's number finds the shown
        // page.
        waitUntil("the day's matches", () -> days.findViewWithTag(days.getCurrentItem())
                .findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE);
        // Another 100 ms of looper time lets work posted after the load run before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("On the screen:\n  " + String.join("\n  ", texts(root)));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels only because the test runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
