package com.ts.transer.activity;

import android.app.Instrumentation;
import android.os.Looper;

import com.google.android.play.core.review.ReviewManagerFactory;
import com.ts.transer.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 30 s after Home opens with a session, the screen in front runs the in-app review flow once. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest extends AppDriver {

    @Test
    public void screenInFrontRunsTheReviewFlowAfterThirtySeconds() throws Exception {
        member("Ann", "secret123");
        ActivityMain main = logIn("ann@example.com", "secret123");
        ReviewManagerFactory.flowsLaunched.clear();
        ActivitySetting settings = openSettings(main);
        new Instrumentation().callActivityOnPause(main); // Home goes behind: inMain is false

        // Home's countdown is a real thread sleeping 1 s per tick: wait it out in real time.
        long end = System.currentTimeMillis() + 40_000;
        while (!ReviewManagerFactory.flowsLaunched.contains(settings) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Settings runs the flow; Home, behind, does not run its own. (Screens finished earlier
        // also run it here: Robolectric never destroys them, so their receivers stay registered.)
        assertTrue(ReviewManagerFactory.flowsLaunched.contains(settings));
        assertFalse(ReviewManagerFactory.flowsLaunched.contains(main));
    }
}
