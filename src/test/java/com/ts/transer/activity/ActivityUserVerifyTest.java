/*
 * Checks photo verification end to end. A member with one photo logs in, opens the verify screen
 * from the first row of Me, takes a camera picture and uploads it. The test then checks the server
 * record, Me's label and a later start for the review state. The three helpers read Me's verify
 * label, open the verify screen from that same row, and read the upload button's text.
 */
package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Photo verification from Me: a camera picture sent, and the user in review from then on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUserVerifyTest extends AppDriver {

    private static String verifyLabel(RecyclerView me) {
        // Me's first row holds the verify entry, and its holder must already be bound for this
        // lookup to work.
        return ((TextView) me.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_verify)).getText().toString();
    }

    private ActivityUserVerify openVerify(RecyclerView me) throws InterruptedException {
        me.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_verify).performClick();
        return follow(ActivityUserVerify.class);
    }

    private static String upload(ActivityUserVerify verify) {
        return ((TextView) verify.findViewById(R.id.tv_upload)).getText().toString();
    }

    @Test
    public void aCameraPictureIsSentAndTheUserIsInReviewFromThenOn() throws Exception {
        Store.User ann = server.store.addUser("Ann", "ann@example.com", "secret123");
        ann.gender = 2;
        ann.age = 30;
        ann.countryId = "840";
        ann.photoIds.add(storedPhoto());
        // the daily reminder to verify was shown a moment ago
        sp.edit().putString("show_verified_dialog", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).commit();

        RecyclerView me = openMe(logIn("ann@example.com", "secret123"));
        assertEquals(app.getString(R.string.verify), verifyLabel(me));
        ActivityUserVerify verify = openVerify(me);
        assertEquals(app.getString(R.string.upload), upload(verify));

        click(verify, R.id.img_pic);
        takePicture(verify);
        // Upload is tapped only after the picture has been taken, because the button sends that
        // picture.
        click(verify, R.id.tv_upload);
        waitForToast(app.getString(R.string.successfully));
        // The server record changes its verified value and gains a nonzero verifyPhotoId.
        assertEquals(3, ann.verified);
        assertNotEquals(0, ann.verifyPhotoId);
        // Me's label and the closing of the screen both follow the upload asynchronously, so each
        // one is waited on.
        waitFor("Me to show it pending", () -> app.getString(R.string.pending).equals(verifyLabel(me)));
        waitFor("the screen to close", verify::isFinishing);

        // a later start reloads the user: still in review, and no second picture can be sent
        RecyclerView again = openMe(launch(ActivityMain.class));
        assertEquals(app.getString(R.string.pending), verifyLabel(again));
        ActivityUserVerify inReview = openVerify(again);
        assertEquals(app.getString(R.string.in_review), upload(inReview));
        // In review the upload button cannot be clicked, and tapping the picture starts no
        // activity, so the started-activity queue stays empty.
        assertFalse(inReview.findViewById(R.id.tv_upload).isClickable());
        click(inReview, R.id.img_pic);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
