/*
 * Feeds data messages to the Firebase messaging service, then checks the row stored in
 * DbNotification, the notification posted, and where tapping it leads. The @Before step zeroes
 * MyLifecycleHandler's static counters so the app counts as being in the background. The first
 * test then sets up ActivityLogOrReg to show that a push arriving in the foreground is neither
 * stored nor shown. The second test logs in, then for each push type returns to the background,
 * pushes, taps and checks the screen, tab or dialog that opens. Its last case fakes a running task
 * to show the tap then goes straight to ActivityMain.
 */
package com.ts.transer;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.ts.transer.activity.ActivityLikeMe;
import com.ts.transer.activity.ActivityLogOrReg;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivitySplash;
import com.ts.transer.common.Dialog_Match;
import com.ts.transer.common.Dialog_Verified;
import com.ts.transer.common.MyLifecycleHandler;
import com.ts.transer.common.NotificationClickReceiver;
import com.ts.transer.dbutils.DbNotification;
import com.ts.transer.model.NotificationInfo_1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppDriver {

    /** No screen of this app is visible: earlier tests' screens never stopped in this process. */
    @Before
    public void background() {
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "started", 0);
        ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "stopped", 0);
    }

    /** FCM hands the app a data message. */
    private void push(String type, String... more) {
        Map<String, String> data = new HashMap<>();
        // The body text is "push <type>", so a match push shows "push match", which is what the
        // test later checks.
        data.put("message", "push " + type);
        data.put("type", type);
        // Extra arguments are read as key/value pairs. For example, "from_id", "42" adds
        // from_id=42, so callers must pass an even count.
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes the last posted notification, so call it only after at least one was posted; an empty
     * list throws.
     */
    private Notification latestNotification() {
        java.util.List<Notification> all = shadowOf(notifications()).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void aBackgroundMatchIsStoredAndShownAndAForegroundOneDropped() throws Exception {
        push("match", "from_id", "42", "photo_url", "http://x/p.jpg", "nickname", "Ann");

        // In a fresh database the first stored push is row 2, and the next stored push is expected
        // at 3.
        NotificationInfo_1 row = new DbNotification(app).selectNotificationInfoById(2).get(0);
        assertEquals("match 42 http://x/p.jpg Ann", row.push_type + " " + row.match_user_id + " " + row.photo_url + " " + row.nickname);
        Notification shown = latestNotification();
        assertEquals("push match", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications().getNotificationChannel(shown.getChannelId()) != null);
        // Tapping sends a broadcast to NotificationClickReceiver carrying the row's no_id (2
        // here). It does not start an activity directly.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.contentIntent).isBroadcastIntent());
        assertEquals(NotificationClickReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra("no_id", 0));

        push("like_you");
        assertEquals(3, new DbNotification(app).selectNotificationInfoById(3).get(0).no_id);

        // Setting up an activity brings the app to the foreground, so this third push is dropped.
        // There are still two notifications and no row 4.
        Robolectric.buildActivity(ActivityLogOrReg.class).setup();
        push("message");
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals(0, new DbNotification(app).selectNotificationInfoById(4).size());
    }

    /** Taps the latest notification: the receiver starts a screen, which opens as the system would. */
    private ActivityMain tap() throws Exception {
        latestNotification().contentIntent.send();
        // The receiver may start the screen later, so the test waits only if nothing has started
        // yet.
        if (shadowOf(app).peekNextStartedActivity() == null) {
            waitFor("a screen from the tap", () -> shadowOf(app).peekNextStartedActivity() != null);
        }
        // When the tap goes through the splash screen, that screen is set up so it can move on to
        // ActivityMain, which follow then returns.
        if (ActivitySplash.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName())) {
            Robolectric.buildActivity(ActivitySplash.class, started(ActivitySplash.class)).setup();
        }
        return follow(ActivityMain.class);
    }

    private static int tab(ActivityMain main) {
        return ((ViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem();
    }

    private static boolean showing(Class<? extends Dialog> kind) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (kind.isInstance(d) && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tappingANotificationOpensTheScreenOfItsType() throws Exception {
        member("Bea", "secret1");
        logIn("bea@example.com", "secret1");
        // Empties the queue of started activities so that later peeks see only screens started by
        // taps.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        background(); // the user has left the app
        push("like_you");
        tap();
        started(ActivityLikeMe.class);

        background(); // the user has left the app
        push("message");
        // A message push opens tab 3 of ActivityMain; a match push opens tab 3 as well, with
        // Dialog_Match shown.
        assertEquals(3, tab(tap()));

        background(); // the user has left the app
        push("match", "from_id", "42", "photo_url", "http://x/p.jpg", "nickname", "Ann");
        ActivityMain main = tap();
        assertEquals(3, tab(main));
        assertTrue(showing(Dialog_Match.class));

        background(); // the user has left the app
        push("avatar_fail");
        tap();
        assertTrue(showing(Dialog_Verified.class));

        // The app still runs in a task: the tap opens Home directly.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // With ActivityMain as both the base and the top of the task, the tap opens Home without
        // the splash screen. That is why this case calls follow directly instead of tap().
        task.topActivity = task.baseActivity = new ComponentName(app, ActivityMain.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        background(); // the user has left the app
        push("feed_comment");
        latestNotification().contentIntent.send();
        assertEquals(2, tab(follow(ActivityMain.class)));
    }
}
