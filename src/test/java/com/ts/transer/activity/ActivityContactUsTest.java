/*
 * Drives the contact-us screen, opened from Settings after logging in, and checks what the
 * in-memory store records as feedback. openContactUs must run first in each test, because it
 * creates Ann and sets the ann field that the assertions compare against. addPictures then fills
 * the picture grid through its first cell. sent waits for the success toast and for the activity
 * to finish, and only after that is server.store.feedbacks read.
 */
package com.ts.transer.activity;

import android.app.Dialog;
import android.widget.GridView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Contact us, from Settings: the message and its pictures reach the server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityContactUsTest extends AppDriver {
    /**
     * Set by openContactUs and null before it runs.
     */
    private Store.User ann;

    private ActivityContactUs openContactUs() throws Exception {
        ann = member("Ann", "secret1");
        click(openSettings(logIn("ann@example.com", "secret1")), R.id.layout_contact_us);
        return follow(ActivityContactUs.class);
    }

    private void addPictures(ActivityContactUs contactUs, int n) throws Exception {
        GridView grid = contactUs.findViewById(R.id.gridview_picture);
        // Cell 0 is the one that opens the chooser dialog; its tv_list option leads on to picking
        // n of the pictures the test registered with picture() beforehand.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(latestDialog(), R.id.tv_list);
        pickPictures(contactUs, n);
    }

    private void sent(ActivityContactUs contactUs) throws Exception {
        waitForToast(contactUs.getString(R.string.successfully));
        // The store is read only after the activity finishes, so the send has completed by then.
        waitFor("the screen to close", contactUs::isFinishing);
    }

    @Test
    public void theMessageAndItsPicturesAreSent() throws Exception {
        picture("a.jpg", 0);
        picture("b.jpg", 0);
        ActivityContactUs contactUs = openContactUs();
        type(contactUs, R.id.et_content, "  The app closes when I open a chat  ");
        addPictures(contactUs, 2);
        click(contactUs, R.id.tv_save);

        sent(contactUs);
        Store.Feedback feedback = server.store.feedbacks.get(0);
        assertEquals(ann.id, feedback.userId);
        // The text was typed with spaces on both sides, so this checks that the stored content is
        // trimmed.
        assertEquals("The app closes when I open a chat", feedback.content);
        assertEquals(2, feedback.photoIds.size());
    }

    @Test
    public void aRetryAfterARefusalSendsOnlyThePicturesLeft() throws Exception {
        picture("a.jpg", 0);
        picture("b.jpg", 0);
        ActivityContactUs contactUs = openContactUs();
        StringBuilder tooLong = new StringBuilder();
        // Appends ten-character sentences until the text passes 2000 characters, which takes 201
        // appends and gives 2010.
        while (tooLong.length() <= 2000) {
            tooLong.append("Too long. ");
        }
        type(contactUs, R.id.et_content, tooLong.toString());
        addPictures(contactUs, 2);
        click(contactUs, R.id.tv_save);
        Dialog loading = latestDialog();
        // The loading dialog closing marks the end of the refused send, and nothing has been
        // stored at that point.
        waitFor("the refusal", () -> !loading.isShowing());
        assertTrue(server.store.feedbacks.isEmpty());

        // the second picture is removed, and the message cut short
        GridView grid = contactUs.findViewById(R.id.gridview_picture);
        grid.getChildAt(1).findViewById(R.id.img_pic_del).performClick();
        type(contactUs, R.id.et_content, "Too long.");
        click(contactUs, R.id.tv_save);

        sent(contactUs);
        // Only the picture still in the grid goes with the retry.
        assertEquals(1, server.store.feedbacks.get(0).photoIds.size());
    }
}
