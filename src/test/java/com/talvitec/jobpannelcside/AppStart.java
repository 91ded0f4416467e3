/*
 * Runs one launch end to end under Robolectric with native graphics. SplashActivity must hand off
 * to MainActivity and finish. MainActivity is then built from that same intent, and the test waits
 * on the main looper until its list holds the server's five jobs. The window's decor view is drawn
 * into a bitmap and saved as a PNG. printTexts then walks the view tree depth first and prints
 * every visible, non-empty text.
 */
package com.talvitec.jobpannelcside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README): the stand-in server, SplashActivity, then MainActivity
 * with the server's jobs. Writes target/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in API server: " + server.baseUrl());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity pops the intent the splash queued, so MainActivity is built with
        // exactly what the splash sent, extras included.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 5);
        // The half-second sleep and the always-true waitFor let background work that finishes
        // after the rows arrive post to the main looper, and then drain it, so the drawing is not
        // taken mid-update.
        Thread.sleep(500);
        waitFor(() -> true);

        View root = main.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view. PNG is lossless, so the quality argument
        // of 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view cuts off its whole subtree, so text inside invisible containers is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button and EditText match too, while views whose text is empty are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
