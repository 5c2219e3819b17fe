/*
 * Drives sign-up from LogOrReg against the test server. The nickname check runs when a field loses
 * focus, and the pictures come through the picture dialog and the picker. After a refused attempt,
 * the retry must not resend the pictures already removed. openRegister must come first. leave()
 * stands in for moving off a field, and addPictures feeds the grid through the dialog and picker
 * helpers.
 */
package com.ts.transer.activity;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Register: the checks on leaving a field, the pictures from the picker, the new account. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterTest extends AppDriver {

    /**
     * Registration is reached by tapping the register link on LogOrReg, not by launching the
     * screen directly.
     */
    private ActivityRegister openRegister() throws Exception {
        ActivityLogOrReg logOrReg = launch(ActivityLogOrReg.class);
        click(logOrReg, R.id.tv_reg);
        return follow(ActivityRegister.class);
    }

    private void addPictures(ActivityRegister register, int n) throws Exception {
        GridView grid = register.findViewById(R.id.gridview_picture);
        // Tapping the first grid cell opens a dialog. Its tv_list choice leads to the picker,
        // where n of the prepared pictures are picked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(latestDialog(), R.id.tv_list);
        pickPictures(register, n);
    }

    private void leave(ActivityRegister register, int id) {
        EditText field = register.findViewById(id);
        // Calling the focus listener with false acts as focus leaving the field, which is when the
        // screen checks its value.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void registerCreatesTheAccountWithItsPictures() throws Exception {
        picture("a.jpg", 0);
        picture("b.jpg", 0);
        Store.User taken = new Store.User();
        taken.nickname = "Ann";
        taken.email = "ann@example.com";
        // Ann already holds this nickname, so the register check must refuse it. Ann also takes
        // index 0 in the store's users, which is why the new account is read at index 1.
        server.store.users.add(taken);
        ActivityRegister register = openRegister();

        type(register, R.id.et_username, "Ann");
        leave(register, R.id.et_username);
        TextView nicknameTip = register.findViewById(R.id.tv_username_tip);
        waitFor("the nickname tip", () -> nicknameTip.getVisibility() == View.VISIBLE);
        assertEquals("This nickname is taken", nicknameTip.getText().toString());
        type(register, R.id.et_username, "Bea");
        leave(register, R.id.et_username);
        waitFor("the tip to go", () -> nicknameTip.getVisibility() == View.GONE);

        type(register, R.id.et_email, "bea@example.com");
        leave(register, R.id.et_email);
        type(register, R.id.et_pwd, "secret123");
        // the eye hides the password and shows it again, still as text to type
        click(register, R.id.img_see_pwd);
        click(register, R.id.img_see_pwd);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) register.findViewById(R.id.et_pwd)).getInputType());
        addPictures(register, 2);
        click(register, R.id.tv_reg);

        follow(ActivityMoreInfo.class);
        Store.User bea = server.store.users.get(1);
        assertEquals("Bea", bea.nickname);
        assertEquals(bea.token, sp.getString("token", ""));
        assertEquals(2, bea.photoIds.size());
        // read() returns -1 only at end of stream, so a result of 0 or more proves the stored
        // photo URL serves at least one byte.
        try (InputStream in = new URL(sp.getString("photo_url", "")).openStream()) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void aRetryAfterARefusalSendsOnlyThePicturesLeft() throws Exception {
        picture("a.jpg", 0);
        picture("b.jpg", 0);
        ActivityRegister register = openRegister();
        type(register, R.id.et_username, "Cal");
        type(register, R.id.et_email, "not-an-email");
        type(register, R.id.et_pwd, "secret123");
        addPictures(register, 2);
        click(register, R.id.tv_reg);
        // The server refuses the malformed e-mail after both pictures were chosen, and the screen
        // stays open for another try.
        waitForToast("Enter a valid e-mail address");

        // the second picture is removed, and the e-mail mended
        GridView grid = register.findViewById(R.id.gridview_picture);
        grid.getChildAt(1).findViewById(R.id.img_pic_del).performClick();
        type(register, R.id.et_email, "cal@example.com");
        click(register, R.id.tv_reg);

        follow(ActivityMoreInfo.class);
        // Cal is the only user, so index 0 is the new account. It must hold one photo, since the
        // second picture was deleted before the retry.
        assertEquals(1, server.store.users.get(0).photoIds.size());
    }
}
