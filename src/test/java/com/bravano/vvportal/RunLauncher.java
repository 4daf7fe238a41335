/*
 * Runs the launch test on its own. main drives JUnit over this class. launch opens the main screen
 * with native graphics and sizes it to 480 by 800, then prints each visible text depth-first and
 * writes a PNG of what was drawn.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher under Robolectric, prints the texts the screen shows and saves
 * it to target/launcher.png. Run by start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunLauncher {

    public static void main(String[] args) {
        // Set before runClasses creates any Robolectric runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(RunLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits with 0 only when every test passed and with 1 otherwise, so a calling script can
        // check the result.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static void print(View v) {
        // Returns before the children, so nothing inside a hidden group is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idles the main looper once so that work posted during startup runs before measuring.
        TestStore.waitFor(() -> true);
        View root = a.getWindow().getDecorView();
        // The decor view has no real window to size it, so it is measured and laid out by hand at
        // the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("The screen shows:");
        print(root);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // The assert fails the test if compress reports failure. The target directory must
            // already exist, or the stream cannot open.
            assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
