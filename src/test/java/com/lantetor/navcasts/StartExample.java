/*
 * Launches the main activity under Robolectric with native graphics and waits until a catalog
 * title shows up among the window's texts. It then prints those texts and saves a PNG of the
 * window's decor view.
 */
package com.lantetor.navcasts;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lantetor.harness.Harness;
import com.lantetor.navcasts.activity.MainActivity;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): launches MainActivity against the catalog stand-in, lets it load,
 * prints what the screen shows and writes a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void mainScreen() throws Exception {
        Harness.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The discover rows fill asynchronously, so the title is awaited before the texts are
        // read. A false result fails with this message rather than printing a half-empty screen.
        assertTrue("discover rows filled from the catalog", Harness.await(() -> Harness.texts(root).contains("Byte Sized Tech")));
        List<String> texts = Harness.texts(root);
        System.out.println("Main screen shows:");
        for (String text : texts) System.out.println("  " + text);

        // The bitmap takes the decor view's laid-out size from setup(). Native graphics mode is
        // what makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // already exist. PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
