/*
 * Starts the app from its launcher intent and checks where the splash goes. With no stored token
 * it goes to LogOrReg. With a token the server knows, it goes to MoreInfo or Main depending on
 * whether the user has an age. With a token the server has dropped, it clears the stored session.
 * A splash left during its delay must start nothing. storeSession writes the session before
 * splashOpens builds the splash, because the splash reads it when it starts.
 */
package com.ts.transer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.net.ApiClient;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher intent opens the splash, which sends a user with no session to LogOrReg,
 * and with a stored session reloads the user and routes by age, or clears a session gone stale.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest extends AppDriver {

    @Test
    public void withoutASessionTheSplashOpensLogOrReg() throws Exception {
        // no server is needed here: a closed local port
        System.setProperty("transer.api.url", "http://localhost:1/");
        ApiClient.init();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launcher intent must resolve to the splash.
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        ActivityLogOrReg logOrReg = follow(ActivityLogOrReg.class);
        assertTrue(splash.isFinishing());
        // Each of the three LogOrReg texts must be visible and non-empty.
        for (int id : new int[]{R.id.tv_reg, R.id.tv_login, R.id.tv_xieyi}) {
            TextView view = logOrReg.findViewById(id);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(view.getText().length() > 0);
        }
    }

    @Test
    public void leftDuringItsDelayTheSplashOpensNothing() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup();
        // Pressing back during the delay finishes the splash. It is then driven through pause,
        // stop and destroy before any delayed work runs.
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // Three seconds of main-looper time are let through, and no screen may be started in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The splash, from the launcher intent, starts that screen (ActivityMain is built by a later issue). */
    private void splashOpens(Class<? extends Activity> expected) throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ActivitySplash.class, launch).setup();
        started(expected);
    }

    private void storeSession(String token, String secret) {
        // commit() writes synchronously, so the splash built next already finds the token and
        // secret.
        sp.edit().putString("token", token).putString("secret", secret).commit();
    }

    @Test
    public void aStoredSessionReloadsTheUserAndOpensMoreInfoUntilAnAgeIsSet() throws Exception {
        Store.User eve = new Store.User();
        eve.id = 1;
        eve.nickname = "Eve";
        eve.email = "eve@example.com";
        eve.token = "token-eve";
        eve.secret = "secret-eve";
        // The token expires one hour after now, so the server still accepts it during the test.
        eve.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        server.store.users.add(eve);
        storeSession(eve.token, eve.secret);

        // Eve has the default age of 0, so the reloaded user is sent to MoreInfo, and her nickname
        // is stored on the way.
        splashOpens(ActivityMoreInfo.class);
        assertEquals("Eve", sp.getString("nickname", ""));

        // With the same stored session, setting an age on the server is enough to send the next
        // start to Main.
        eve.age = 30;
        splashOpens(ActivityMain.class);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsCleared() throws Exception {
        // No store user holds this token, so the server rejects it. Both the token and the secret
        // must then be cleared.
        storeSession("token-gone", "secret-gone");

        splashOpens(ActivityLogOrReg.class);
        assertEquals("", sp.getString("token", ""));
        assertEquals("", sp.getString("secret", ""));
    }
}
