/*
 * Robolectric tests of ActivityMain against the local test server. Each test seeds an account with
 * signedIn, which writes the session into preferences as login would, then launches home and
 * watches which dialogs it raises. remindedJustNow holds back the verification reminder unless the
 * test is about it. minVersion drives the non-cancelable update notice, and a missing photo drives
 * the head-photo prompt through the gallery or the camera. Back and the logout broadcast come
 * last. Dialogs are found in ShadowDialog's record of shown dialogs and polled with waitFor.
 */
package com.ts.transer.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_UserHead;
import com.ts.transer.common.Dialog_Verified;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Home: the start into ActivityMain, the forced update, the two prompts it shows, Back and logout. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest extends AppDriver {

    /** A complete account (age, area, a photo or none) whose session is stored, as login stores it. */
    private Store.User signedIn(String nickname, boolean withPhoto) throws Exception {
        // The e-mail is the nickname in lower case. Age, gender and country are filled in so the
        // account is complete.
        Store.User u = server.store.addUser(nickname, nickname.toLowerCase() + "@example.com", "secret1");
        u.age = 30;
        u.gender = 2;
        u.countryId = "840";
        if (withPhoto) {
            u.photoIds.add(storedPhoto());
        }
        u.token = "token-" + nickname;
        u.secret = "secret-" + nickname;
        // tokenExpires is in seconds: one hour from now, so the session outlasts the test.
        u.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        // commit writes synchronously, so the session is in preferences before the activity is
        // launched.
        sp.edit().putString("token", u.token).putString("secret", u.secret).commit();
        return u;
    }

    /** The verification reminder was shown a moment ago, so it is not due. */
    private void remindedJustNow() {
        // Writing the current time in yyyy-MM-dd HH:mm:ss under show_verified_dialog makes today's
        // reminder look already shown.
        sp.edit().putString("show_verified_dialog",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).commit();
    }

    /** The dialog of that kind on screen now, if any. */
    private static <D extends Dialog> D showing(Class<D> type) {
        // The record can hold dialogs that are already closed, so isShowing is checked too. The
        // first on-screen dialog of that type is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    private <D extends Dialog> D waitForDialog(Class<D> type) throws InterruptedException {
        // Polls until a dialog of that type is on screen, then returns it. The type's simple name
        // labels the wait.
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    /** Runs the main looper for a second, time enough for the local server's answers. */
    private void settle() throws InterruptedException {
        // Twenty rounds of 50 ms: idleFor runs the main looper's tasks due within 50 ms of its
        // clock, and the sleep lets real time pass for the server's replies.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void aCompleteSessionOpensHomeWithoutPrompts() throws Exception {
        signedIn("Ann", true);
        remindedJustNow();

        ActivityMain main = launch(ActivityMain.class);
        // Nothing here is waited for, so settle gives any late dialog time to appear before the
        // checks.
        settle();
        // Home starts on the first page with the bottom bar shown and the add-feed layout hidden.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_bottom).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_add_feed).getVisibility());
        // a current version, a photo and a reminder not due: nothing over the tabs
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.getClass().getSimpleName(), dialog.isShowing());
        }
    }

    /** Taps that view and gives the status the app asked System.exit for; the exit itself is refused. */
    private static int exitStatusOfTap(View view) {
        // The previous manager is put back in finally, so later tests see exit behave as before.
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // checkPermission allows everything, so only exit is intercepted. checkExit records the
        // status and throws, which unwinds out of performClick.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            view.performClick();
            // This line is reached only if the click returned without asking to exit.
            fail("the app did not quit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    @Test
    public void anAppBelowTheMinimumVersionMustBeUpdated() throws Exception {
        signedIn("Bea", true);
        remindedJustNow();
        // Here minVersion 1.1 puts the installed app below the minimum, and latestVersion is set
        // higher still.
        server.store.minVersion = "1.1";
        server.store.latestVersion = "1.2";

        ActivityMain main = launch(ActivityMain.class);
        Dialog notice = waitForDialog(Dialog_Model.class);
        assertEquals(main.getString(R.string.update_app_notice),
                ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
        // Because the notice is not cancelable, Back and outside touches cannot dismiss it.
        assertFalse(shadowOf(notice).isCancelable());

        // OK opens the store page and leaves the notice up
        click(notice, R.id.tv_positive);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market URI names the app's own package.
        assertEquals(Uri.parse("market://details?id=com.ts.transer"), store.getData());
        assertTrue(notice.isShowing());

        // Exit quits the app
        assertEquals(0, exitStatusOfTap(notice.findViewById(R.id.tv_negative)));
    }

    @Test
    public void anUnverifiedUserIsRemindedOnceADayToVerify() throws Exception {
        // With no remindedJustNow there is no show_verified_dialog stamp, so the reminder is due.
        signedIn("Cat", true);

        launch(ActivityMain.class);
        Dialog_Verified reminder = waitForDialog(Dialog_Verified.class);
        assertFalse(shadowOf(reminder).isCancelable());
        // The content is the string formatted with the store's freeChatNum.
        assertEquals(app.getString(R.string.dialog_verified_content, server.store.freeChatNum),
                ((TextView) reminder.findViewById(R.id.tv_content)).getText().toString());
        // Showing the reminder writes its stamp, and that stamp keeps it back on the second
        // launch.
        assertFalse(sp.getString("show_verified_dialog", "").isEmpty());
        click(reminder, R.id.tv_verified);
        started(ActivityUserVerify.class);
        assertFalse(reminder.isShowing());

        // opened again the same day: not due
        ShadowDialog.reset();
        launch(ActivityMain.class);
        // settle is used rather than waitFor, because the check is for a dialog that must not
        // appear.
        settle();
        assertNull(showing(Dialog_Verified.class));
    }

    /** The head photo prompt closes once the upload is through, and the reloaded user is stored. */
    private void headPhotoTakes(Store.User u, Dialog prompt) throws InterruptedException {
        // photo_url is filled only after the upload and reload, so it is the signal to wait on.
        // The stored URL must end with the one photo id the store kept.
        waitFor("the stored photo", () -> !sp.getString("photo_url", "").isEmpty());
        assertEquals(1, u.photoIds.size());
        assertTrue(sp.getString("photo_url", "").endsWith("/photos/" + u.photoIds.get(0)));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void aUserWithoutAPhotoPicksOneFromTheGallery() throws Exception {
        Store.User u = signedIn("Dot", false);
        remindedJustNow();
        picture("me.jpg", 0);

        ActivityMain main = launch(ActivityMain.class);
        Dialog_UserHead prompt = waitForDialog(Dialog_UserHead.class);
        assertFalse(shadowOf(prompt).isCancelable());
        click(prompt, R.id.tv_2);
        // The picker is started for a result after the tap, so the test waits for it before
        // answering.
        waitFor("the picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        pickPictures(main, 1);
        headPhotoTakes(u, prompt);
    }

    @Test
    public void aUserWithoutAPhotoTakesOneWithTheCamera() throws Exception {
        Store.User u = signedIn("Eve", false);
        remindedJustNow();

        ActivityMain main = launch(ActivityMain.class);
        Dialog_UserHead prompt = waitForDialog(Dialog_UserHead.class);
        click(prompt, R.id.tv_1);
        takePicture(main);
        headPhotoTakes(u, prompt);
    }

    @Test
    public void backSendsHomeToTheBackAndLogoutClosesIt() throws Exception {
        signedIn("Fay", true);
        remindedJustNow();

        ActivityMain main = launch(ActivityMain.class);
        // Only a key-down is sent. Home moves its task to the back instead of finishing.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // as the settings screen's log out sends it
        main.sendBroadcast(new Intent("com.ts.transer.logout"));
        // The broadcast is handled later on the looper, so the test waits for finishing.
        waitFor("Home to close", main::isFinishing);
    }
}
