/*
 * Drives the app's start from the launcher activity through up to five activities the app itself
 * launches, letting the main looper settle after each. It then renders the last screen to a PNG
 * and prints its visible texts. Each hop reads the next started Intent from the shadow of the
 * activity just set up, so the order build, settle, read next matters.
 */
package com.fensaren.kirolbet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, played as a phone plays it: the backend stand-in runs, the Application is created, the launcher
 * activity is set up and every activity the app's own routing then starts is set up in turn. It writes
 * target/screens/start.png and prints the texts on the screen reached. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs once for the class, before any activity exists, so the first requests the app sends at
     * start find BackendServer listening.
     */
    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Welcome.class).setup().get();
        settle();
        Intent next;
        // The cap of 5 hops ends a chain of activities that keep starting one another. The loop
        // also ends as soon as an activity starts nothing: if the launcher starts one screen and
        // that screen starts none, the loop runs once.
        for (int hops = 0; hops < 5 && (next = shadowOf(activity).getNextStartedActivity()) != null; hops++) {
            // asSubclass throws ClassCastException if the started component is not an Activity,
            // failing the run.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }
        View root = activity.getWindow().getDecorView();
        // Fixed 1080 by 1920 EXACTLY specs make the picture's size independent of the default
        // display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " -> " + out.getPath());
        printTexts(root);
        BackendServer.stop();
    }

    /**
     * Twenty idle passes with 50 ms sleeps, about one second in all, give replies posted from
     * background threads time to reach the main thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside a hidden container
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
