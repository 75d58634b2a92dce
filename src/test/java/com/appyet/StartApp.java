/*
 * Drives the app instead of asserting on it. It starts the StubServer and builds MainActivity,
 * then optionally starts a sync and opens one navigation entry. It lets the looper run before
 * printing the navigation titles, the action bar title and the visible text of the view tree.
 * Last, it draws the decor view into a PNG whose size follows from the screen qualifiers in
 * @Config.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.StubServer;

/**
 * The start command (see README): runs MainActivity under Robolectric with the stand-in server up, opens the
 * navigation entry given by -Dopen=N (none: the first module), with -Dsync first syncs all feeds as a pull to refresh
 * does, prints what the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the property's presence is tested, so any value, even an empty one, starts the
        // sync.
        if (System.getProperty("sync") != null) {
            activity.startSync();
        }
        String open = System.getProperty("open");
        if (open != null) {
            // The value is an index into navEntries, so text that is not a number or an index out
            // of range ends the run with an exception.
            activity.navEntries.get(Integer.parseInt(open)).open.run();
        }
        // Gives twenty steps of 500 ms of looper time, ten seconds in all. The real 100 ms sleeps
        // let background threads post their results before the next idle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        System.out.println("== Navigation ==");
        for (MainActivity.NavEntry e : activity.navEntries) {
            System.out.println("  " + e.title);
        }
        System.out.println("== Screen: " + activity.getSupportActionBar().getTitle() + " ==");
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's measured size; at xhdpi, 360dp is 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must exist in the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView. A view that isn't VISIBLE, or
     * the navigation list, is skipped with all its children, since the navigation block above
     * already lists those entries.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getId() == com.system.dz.specialspiel.R.id.navigation_list) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
