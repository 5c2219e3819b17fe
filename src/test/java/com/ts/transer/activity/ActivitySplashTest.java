package com.ts.transer.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher intent opens the splash, which sends a user with no session to LogOrReg. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Test
    public void withoutASessionTheSplashOpensLogOrReg() {
        // no server is needed here: a closed local port
        System.setProperty("transer.api.url", "http://localhost:1/");
        ApiClient.init();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLogOrReg.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityLogOrReg logOrReg = Robolectric.buildActivity(ActivityLogOrReg.class, next).setup().get();
        for (int id : new int[]{R.id.tv_reg, R.id.tv_login, R.id.tv_xieyi}) {
            TextView view = logOrReg.findViewById(id);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(view.getText().length() > 0);
        }
    }
}
