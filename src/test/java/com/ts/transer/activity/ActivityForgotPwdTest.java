/*
 * Walks the forgot-password path from the login screen against the store: requesting a code by
 * e-mail, the countdown on the code button, and the reset. openForgotPwd sets the login field,
 * which logIn reuses once the reset screen closes to try the old and the new password.
 */
package com.ts.transer.activity;

import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Forgot password: the code mailed, the countdown, the reset; the new password logs in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityForgotPwdTest extends AppDriver {
    /**
     * Set by openForgotPwd. Still open after ActivityForgotPwd finishes, so logIn can type into
     * it.
     */
    private ActivityLogin login;

    private ActivityForgotPwd openForgotPwd() throws Exception {
        ActivityLogOrReg logOrReg = launch(ActivityLogOrReg.class);
        click(logOrReg, R.id.tv_login);
        login = follow(ActivityLogin.class);
        click(login, R.id.tv_forgot_pwd);
        return follow(ActivityForgotPwd.class);
    }

    private void logIn(String password) {
        type(login, R.id.et_username, "ann@example.com");
        type(login, R.id.et_pwd, password);
        click(login, R.id.tv_login);
    }

    @Test
    public void theCodeResetsThePassword() throws Exception {
        server.store.addUser("Ann", "ann@example.com", "secret123");
        ActivityForgotPwd forgot = openForgotPwd();
        type(forgot, R.id.et_email, "ann@example.com");
        click(forgot, R.id.tv_code);
        waitForToast(forgot.getString(R.string.sendcode_tip));
        TextView getCode = forgot.findViewById(R.id.tv_code);
        // The code button stops taking taps while its countdown runs.
        assertFalse(getCode.isClickable());
        waitFor("59s", () -> "59s".equals(getCode.getText().toString()));
        // Seeing 59s and then 58s shows the countdown ticking down one second at a time.
        waitFor("58s", () -> "58s".equals(getCode.getText().toString()));

        // The code comes from the store, where the request put it for this e-mail.
        type(forgot, R.id.et_code, server.store.resetCodes.get("ann@example.com"));
        type(forgot, R.id.et_password, "newpass456");
        click(forgot, R.id.tv_confirm);
        waitForToast(forgot.getString(R.string.resetpwd_success));
        waitFor("the screen to close", () -> forgot.isFinishing());

        logIn("secret123");
        // The old password no longer works after the reset.
        waitForToast("Wrong e-mail or password");
        logIn("newpass456");
        // The new password logs in and goes on to ActivityMoreInfo.
        started(ActivityMoreInfo.class);
    }

    @Test
    public void anEmptyEmailOrAWrongCodeIsRefused() throws Exception {
        server.store.addUser("Bea", "bea@example.com", "secret123");
        ActivityForgotPwd forgot = openForgotPwd();
        click(forgot, R.id.tv_code);
        waitForToast(forgot.getString(R.string.reg_email_empty_tip));

        type(forgot, R.id.et_email, "bea@example.com");
        click(forgot, R.id.tv_code);
        waitForToast(forgot.getString(R.string.sendcode_tip));
        String code = server.store.resetCodes.get("bea@example.com");
        // Picks a six-digit code that is sure to differ from the real one.
        type(forgot, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        type(forgot, R.id.et_password, "newpass456");
        click(forgot, R.id.tv_confirm);
        waitForToast("Wrong code");
        assertFalse(forgot.isFinishing());
        // The failed attempt leaves the stored code as it was.
        assertEquals(code, server.store.resetCodes.get("bea@example.com"));
    }
}
