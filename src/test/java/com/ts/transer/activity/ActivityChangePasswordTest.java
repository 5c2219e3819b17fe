/*
 * Tests the change-password screen reached from Settings: open() creates Ann and logs in, and the
 * local logIn(String) overload drives ActivityLogin with only a password typed. The success case
 * checks the three eye toggles, then the save. It checks that the saved loginpwd is gone and that
 * the request is a POST with no query. It then checks that only the new password logs in. The
 * refusal case checks a mismatched confirmation, then a wrong old password, with the screen left
 * open.
 */
package com.ts.transer.activity;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.ts.transer.AppDriver;
import com.ts.transer.R;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Change password: old, new and confirm; the eyes show and hide each field; then only the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChangePasswordTest extends AppDriver {

    private ActivityChangePassword open() throws Exception {
        member("Ann", "secret123");
        ActivitySetting setting = openSettings(logIn("ann@example.com", "secret123"));
        click(setting, R.id.layout_change_password);
        return follow(ActivityChangePassword.class);
    }

    private static boolean masked(EditText field) {
        return field.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    /**
     * Only the password is typed, so this relies on the login screen already holding Ann's e-mail
     * when it opens.
     */
    private void logIn(String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.et_pwd, password);
        click(login, R.id.tv_login);
    }

    @Test
    public void theNewPasswordReplacesTheOld() throws Exception {
        ActivityChangePassword change = open();
        EditText[] fields = {change.findViewById(R.id.et_pwd), change.findViewById(R.id.et_pwd_new),
                change.findViewById(R.id.et_pwd_confirm)};
        int[] eyes = {R.id.img_see_pwd, R.id.img_see_pwd_new, R.id.img_see_pwd_confirm};
        // For eye i, only field i is masked after one click. For example, with i=1, field 1 is
        // masked while fields 0 and 2 stay plain, so the eyes act independently; the second click
        // unmasks field i again.
        for (int i = 0; i < 3; i++) {
            click(change, eyes[i]);
            for (int j = 0; j < 3; j++) {
                assertEquals(i + "," + j, i == j, masked(fields[j]));
            }
            click(change, eyes[i]);
            assertFalse(masked(fields[i]));
        }

        type(change, R.id.et_pwd, "secret123");
        type(change, R.id.et_pwd_new, "newpass456");
        type(change, R.id.et_pwd_confirm, "newpass456");
        click(change, R.id.tv_save);
        waitForToast(change.getString(R.string.successfully));
        // On success the saved login password is removed; the refusal test checks that it is also
        // absent after a failed change.
        assertFalse(sp.contains("loginpwd"));
        // the passwords go in the body of a POST, none in the address
        RecordedRequest sent = lastSent("/v3/usr/change_password");
        assertEquals("POST", sent.getMethod());
        assertNull(sent.getRequestUrl().query());
        waitFor("the screen to close", change::isFinishing);

        // After the change the old password is refused, and the new one reaches ActivityMain.
        logIn("secret123");
        waitForToast("Wrong e-mail or password");
        logIn("newpass456");
        started(ActivityMain.class);
    }

    @Test
    public void aMismatchOrAWrongOldPasswordIsRefused() throws Exception {
        ActivityChangePassword change = open();
        type(change, R.id.et_pwd, "secret123");
        type(change, R.id.et_pwd_new, "newpass456");
        type(change, R.id.et_pwd_confirm, "newpass457");
        click(change, R.id.tv_save);
        waitForToast(change.getString(R.string.password_equal_tip));

        // The new-password field keeps newpass456 from the first attempt and confirm is retyped to
        // match it. So the only thing left to refuse is the wrong old password.
        type(change, R.id.et_pwd, "secret124");
        type(change, R.id.et_pwd_confirm, "newpass456");
        click(change, R.id.tv_save);
        waitForToast("Wrong password");
        assertFalse(sp.contains("loginpwd"));
        assertFalse(change.isFinishing());
    }
}
