/*
 * Blocks a test until the landing's slider is visible. It alternates between running the main
 * looper's queued work and sleeping in real time, so that the background image loads can finish
 * and post back.
 */
package com.fensaren.kirolbet.welcome;

import android.os.Looper;
import android.view.View;

import com.fensaren.kirolbet.R;

import java.util.concurrent.locks.LockSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * The landing's images download and decode on other threads. Tests that open a landing wait here until its
 * slider shows, so that the slider is built in that test, not over a later test's activity.
 */
public final class LandingSlider {

    private LandingSlider() {
    }

    public static Welcome shown(Welcome welcome) {
        View slider = welcome.findViewById(R.id.imageViewDinamico);
        // The loop runs at most 200 rounds of 50 ms, about ten seconds. If the slider never shows,
        // the welcome is returned anyway and the test goes on.
        for (int i = 0; i < 200 && slider.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(50_000_000L); // real time: SystemClock.sleep only moves Robolectric's clock
        }
        return welcome;
    }
}
