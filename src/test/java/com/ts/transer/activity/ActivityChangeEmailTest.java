/*
 * Tests the change-email screen reached from Settings after logging in as Ann. The success case
 * toggles the password eye, saves a new address, and checks it on the server's user and in shared
 * preferences under both email and loginname before the screen closes. The refusal case tries a
 * wrong password and then Bea's registered address, and checks that nothing changed and the screen
 * stays open.
 */
package com.ts.transer.activity;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Change e-mail: the new address and the password change it; a wrong password or a taken address does not. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChangeEmailTest extends AppDriver {

    /**
     * Logs in as Ann, so each test must call member("Ann", "secret123") first.
     */
    private ActivityChangeEmail open() throws Exception {
        ActivitySetting setting = openSettings(logIn("ann@example.com", "secret123"));
        click(setting, R.id.layout_change_email);
        return follow(ActivityChangeEmail.class);
    }

    private static boolean masked(EditText field) {
        return field.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    @Test
    public void theNewEmailAndThePasswordChangeIt() throws Exception {
        Store.User ann = member("Ann", "secret123");
        ActivityChangeEmail change = open();
        EditText pwd = change.findViewById(R.id.et_pwd);
        // The password field starts unmasked and each eye click flips it, so two clicks bring it
        // back.
        assertFalse(masked(pwd));
        click(change, R.id.img_see_pwd);
        assertTrue(masked(pwd));
        click(change, R.id.img_see_pwd);
        assertFalse(masked(pwd));

        type(change, R.id.et_email, "ann.new@example.com");
        type(change, R.id.et_pwd, "secret123");
        click(change, R.id.tv_save);
        waitForToast(change.getString(R.string.successfully));
        assertEquals("ann.new@example.com", ann.email);
        assertEquals("ann.new@example.com", sp.getString("email", ""));
        assertEquals("ann.new@example.com", sp.getString("loginname", ""));
        waitFor("the screen to close", change::isFinishing);
    }

    @Test
    public void aWrongPasswordOrATakenEmailIsRefused() throws Exception {
        Store.User ann = member("Ann", "secret123");
        member("Bea", "secret123");
        ActivityChangeEmail change = open();

        type(change, R.id.et_email, "ann.new@example.com");
        type(change, R.id.et_pwd, "secret124");
        click(change, R.id.tv_save);
        waitForToast("Wrong password");

        // The second attempt uses the right password, so the only possible cause of this refusal
        // is the address already held by Bea.
        type(change, R.id.et_email, "bea@example.com");
        type(change, R.id.et_pwd, "secret123");
        click(change, R.id.tv_save);
        waitForToast("This e-mail is already registered");

        // After both refusals, neither the server's user nor the saved preference has the new
        // address.
        assertEquals("ann@example.com", ann.email);
        assertEquals("ann@example.com", sp.getString("email", ""));
        assertFalse(change.isFinishing());
    }
}
