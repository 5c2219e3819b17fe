/*
 * Exercises the Settings screen against the test server. The notifications switch must follow what
 * the server accepts, and the block count comes from the server's blocks. Log out and delete
 * account both go through a confirm dialog checked by confirm(). Both clear the stored token and
 * end the session on the server, and works() checks that by calling GetUserInfo with the old
 * token. Log out must also stop the socket manager wanting a connection, even with the network
 * off.
 */
package com.ts.transer.activity;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.net.ApiClient;
import com.ts.transer.server.Store;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.websocket.WsManagerNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the notifications switch, the block count, log out and delete account. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest extends AppDriver {

    /**
     * Returns the resource id the switch's drawable was created from, so it can be compared with
     * the on and off mipmaps.
     */
    private int switchImage(ActivitySetting setting) {
        return shadowOf(((ImageView) setting.findViewById(R.id.img_notifications)).getDrawable()).getCreatedFromResId();
    }

    /** The confirm dialog the row opened, the screen's width less 80dp wide: its destructive (negative) button. */
    private void confirm(String message) {
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof Dialog_Model);
        // The queued main-looper work runs before the dialog's width is read, so the read comes
        // after its window has been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // For example, if the screen is 1080 px wide and dip2px gives 240 px for 80 dp, the dialog
        // must be exactly 840 px wide.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - MarketUtils.dip2px(app, 80),
                dialog.getWindow().getDecorView().getWidth());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        click(dialog, R.id.tv_negative);
    }

    /** Whether the old token still opens the account on the server. */
    private boolean works(String token) throws Exception {
        // execute() runs the request on the calling thread. Any answer other than HTTP 200, a
        // refusal for example, counts as the token not working.
        return ApiClient.getApiService().GetUserInfo(token).execute().code() == 200;
    }

    @Test
    public void theSwitchIsSentAndKeptAndTheBlockCountShows() throws Exception {
        Store.User ann = member("Ann", "secret123");
        // Two blocks from Ann to two new users are created, so the count shown must read "2".
        for (int i = 0; i < 2; i++) {
            Store.Block block = new Store.Block();
            block.fromId = ann.id;
            block.toId = server.store.addUser("B" + i, "b" + i + "@example.com", "secret123").id;
            server.store.blocks.add(block);
        }
        ActivitySetting setting = openSettings(logIn("ann@example.com", "secret123"));
        assertEquals("2", ((TextView) setting.findViewById(R.id.tv_block_num)).getText().toString());
        assertEquals(R.mipmap.ic_switch_on, switchImage(setting));

        click(setting, R.id.img_notifications);
        waitFor("notifications off", () -> !ann.notification);
        waitFor("the switch", () -> switchImage(setting) == R.mipmap.ic_switch_off);
        // The default of -1 tells a missing key apart from a stored 0, so the assert proves 0 was
        // actually written.
        assertEquals(0, sp.getInt("notification", -1));

        // refused: the switch and the stored value stay off
        server.store.pushAvailable = false;
        click(setting, R.id.img_notifications);
        waitForToast("Notifications cannot be switched on now, try again later");
        assertFalse(ann.notification);
        assertEquals(R.mipmap.ic_switch_off, switchImage(setting));
        assertEquals(0, sp.getInt("notification", -1));

        // the next tap asks for on again
        server.store.pushAvailable = true;
        click(setting, R.id.img_notifications);
        waitFor("notifications on", () -> ann.notification);
        waitFor("the switch", () -> switchImage(setting) == R.mipmap.ic_switch_on);
        assertEquals(1, sp.getInt("notification", -1));
    }

    @Test
    public void logOutEndsTheSessionHereAndOnTheServer() throws Exception {
        member("Bea", "secret123");
        ActivityMain main = logIn("bea@example.com", "secret123");
        String token = sp.getString("token", "");
        ActivitySetting setting = openSettings(main);
        // The socket manager's private "wanted" flag, read by reflection, must be true while
        // logged in and false after log out.
        assertTrue(ReflectionHelpers.<Boolean>getField(WsManagerNew.getInstance(), "wanted"));

        click(setting, R.id.tv_log_out);
        confirm(setting.getString(R.string.log_out_tip));
        started(ActivityLogOrReg.class);
        assertTrue(setting.isFinishing());
        // Log out also closes the Home screen underneath, not just Settings.
        waitFor("Home to close", main::isFinishing);
        assertFalse(ReflectionHelpers.<Boolean>getField(WsManagerNew.getInstance(), "wanted"));
        assertEquals("", sp.getString("token", ""));
        // The server must refuse the old token after log out, not only forget it locally.
        assertFalse(works(token));
    }

    @Test
    public void logOutWithTheNetworkGoneStillEndsTheSessionHere() throws Exception {
        member("Dan", "secret123");
        ActivityMain main = logIn("dan@example.com", "secret123");
        ActivitySetting setting = openSettings(main);
        // The network is cut before log out, so the server cannot be told. The local token and the
        // socket flag must still be cleared.
        network(false);

        click(setting, R.id.tv_log_out);
        confirm(setting.getString(R.string.log_out_tip));
        started(ActivityLogOrReg.class);
        waitFor("Home to close", main::isFinishing);
        assertFalse(ReflectionHelpers.<Boolean>getField(WsManagerNew.getInstance(), "wanted"));
        assertEquals("", sp.getString("token", ""));
    }

    @Test
    public void aDeletedAccountIsGoneAndCannotLogIn() throws Exception {
        member("Cat", "secret123");
        ActivitySetting setting = openSettings(logIn("cat@example.com", "secret123"));
        String token = sp.getString("token", "");

        click(setting, R.id.tv_delete_account);
        confirm(setting.getString(R.string.delete_account_tip));
        ActivityLogOrReg logOrReg = follow(ActivityLogOrReg.class);
        assertTrue(setting.isFinishing());
        assertEquals("", sp.getString("token", ""));
        // A deleted account's token is refused by the server, like a logged-out one.
        assertFalse(works(token));

        click(logOrReg, R.id.tv_login);
        ActivityLogin login = follow(ActivityLogin.class);
        type(login, R.id.et_username, "cat@example.com");
        type(login, R.id.et_pwd, "secret123");
        click(login, R.id.tv_login);
        // The same e-mail and password now fail, and the login screen stays open.
        waitForToast("Wrong e-mail or password");
        assertFalse(login.isFinishing());
    }
}
