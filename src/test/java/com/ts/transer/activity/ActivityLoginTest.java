/*
 * Robolectric tests of the e-mail login screen, reached from ActivityLogOrReg's login button and
 * run against the local test server's store. One test signs in a complete account and checks the
 * stored token and secret, that both screens close, and that a later visit is filled with the
 * e-mail but no password. The other walks through the refusals for empty fields and a wrong
 * password, then shows that the right password leads to ActivityMoreInfo.
 */
package com.ts.transer.activity;

import android.widget.EditText;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in: the session and the remembered log-in, LogOrReg closed, Main or MoreInfo next. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest extends AppDriver {
    /**
     * openLogin keeps this so a test can later check that the first screen closes after a
     * successful login.
     */
    private ActivityLogOrReg logOrReg;

    private ActivityLogin openLogin() throws Exception {
        logOrReg = launch(ActivityLogOrReg.class);
        click(logOrReg, R.id.tv_login);
        return follow(ActivityLogin.class);
    }

    @Test
    public void logInKeepsTheSessionAndOpensMain() throws Exception {
        // Setting age makes the account complete, so Main follows. The other test leaves age unset
        // to reach ActivityMoreInfo instead.
        Store.User ann = server.store.addUser("Ann", "ann@example.com", "secret123");
        ann.age = 30;
        ActivityLogin login = openLogin();
        type(login, R.id.et_username, "ann@example.com");
        type(login, R.id.et_pwd, "secret123");
        click(login, R.id.tv_login);

        // ActivityMain's tabs come later: only the screen started is checked
        started(ActivityMain.class);
        assertTrue(login.isFinishing());
        // The first screen's closing is waited for, unlike login's own finishing, which is
        // asserted at once.
        waitFor("LogOrReg to close", () -> logOrReg.isFinishing());
        assertEquals(ann.token, sp.getString("token", ""));
        assertEquals(ann.secret, sp.getString("secret", ""));

        // the next visit is filled in with the remembered e-mail; the password is kept nowhere
        assertFalse(sp.contains("loginpwd"));
        // A fresh ActivityLogin built directly shows what the form restores from preferences
        // alone.
        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.et_pwd)).getText().toString());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        server.store.addUser("Bea", "bea@example.com", "secret123");
        ActivityLogin login = openLogin();
        // The fields are checked in order, e-mail first. With both fields empty only the e-mail
        // tip shows; once the e-mail is typed, the password tip follows.
        click(login, R.id.tv_login);
        waitForToast(login.getString(R.string.reg_email_empty_tip));
        type(login, R.id.et_username, "bea@example.com");
        click(login, R.id.tv_login);
        waitForToast(login.getString(R.string.reg_password_empty_tip));

        type(login, R.id.et_pwd, "secret124");
        click(login, R.id.tv_login);
        waitForToast("Wrong e-mail or password");
        assertFalse(login.isFinishing());
        assertEquals("", sp.getString("token", ""));
        // None of the refused attempts started a screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // mended, and with no age yet, the profile comes next
        type(login, R.id.et_pwd, "secret123");
        click(login, R.id.tv_login);
        started(ActivityMoreInfo.class);
    }
}
