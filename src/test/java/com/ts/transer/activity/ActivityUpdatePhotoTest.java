/*
 * Drives Me's photo screen against the test server. The screen opens with the user's stored photos
 * in a nine-cell grid, and photos are removed with cell delete icons. Pictures are added from the
 * gallery picker or the camera through the picture dialog, and Save sends the set. shown() counts
 * filled cells by their visible delete icons, and add() uses that count to tap the first empty
 * cell. The tests also cover an empty set, where Save is not reachable, and a network loss after
 * the server has stored the save.
 */
package com.ts.transer.activity;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoisePicture;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Me's photos: the stored ones shown, pictures added and deleted, the set saved. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUpdatePhotoTest extends AppDriver {
    /**
     * Kept from openPhotos so a test can check Me again after the photo screen has closed.
     */
    private RecyclerView me;

    /** Ann: verified and complete, with that many photos. */
    private Store.User ann(int photos) {
        Store.User ann = server.store.addUser("Ann", "ann@example.com", "secret123");
        ann.gender = 2;
        ann.age = 30;
        ann.countryId = "840";
        ann.verified = 1;
        for (int i = 0; i < photos; i++) {
            // Each stored photo's id is added to Ann's list, in order, so the tests can tell which
            // photo ends up first.
            ann.photoIds.add(storedPhoto());
        }
        return ann;
    }

    /** Logs in, and taps Photos on Me. */
    private ActivityUpdatePhoto openPhotos() throws Exception {
        me = openMe(logIn("ann@example.com", "secret123"));
        me.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_photo).performClick();
        ActivityUpdatePhoto photos = follow(ActivityUpdatePhoto.class);
        // The grid always shows nine cells, filled or empty, once its adapter has loaded.
        waitFor("the nine cells", () -> grid(photos).getChildCount() == 9);
        return photos;
    }

    private static GridView grid(ActivityUpdatePhoto photos) {
        return photos.findViewById(R.id.gridview_picture);
    }

    /** How many cells show a photo (with its delete icon). */
    private static int shown(ActivityUpdatePhoto photos) {
        int n = 0;
        for (int i = 0; i < grid(photos).getChildCount(); i++) {
            // A cell counts as filled when its delete icon is visible; empty cells hide the icon.
            n += grid(photos).getChildAt(i).findViewById(R.id.img_pic_del).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    private static void delete(ActivityUpdatePhoto photos, int cell) {
        grid(photos).getChildAt(cell).findViewById(R.id.img_pic_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first empty cell and picks the gallery (or the camera) in the dialog it opens. */
    private void add(ActivityUpdatePhoto photos, int source) {
        // The count of filled cells is the index of the first empty one, given the photos fill the
        // grid from cell 0. For example, one photo shown means cell 1 is tapped.
        int cell = shown(photos);
        grid(photos).performItemClick(grid(photos).getChildAt(cell), cell, cell);
        assertTrue(latestDialog() instanceof Dialog_ChoisePicture);
        click(latestDialog(), source);
    }

    /** A finger's tap: unlike performClick, it does nothing on a view that is not clickable. */
    private static void tap(View view) {
        // The down and up events are 50 ms apart on the same point. The 100 ms of looper time
        // afterwards lets a click posted by the view run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void photosAreAddedAndDeletedThenSavedInTheirOrder() throws Exception {
        Store.User ann = ann(2);
        int first = ann.photoIds.get(0), second = ann.photoIds.get(1);
        picture("new1.jpg", Color.GREEN);
        picture("new2.jpg", Color.YELLOW);
        ActivityUpdatePhoto photos = openPhotos();
        assertEquals(2, shown(photos));

        // Deleting one of the two stored photos, picking two and taking one gives 2 - 1 + 2 + 1 =
        // 4.
        delete(photos, 0);
        assertEquals(1, shown(photos));
        add(photos, R.id.tv_list);
        pickPictures(photos, 2);
        add(photos, R.id.tv_camera);
        takePicture(photos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shown(photos));

        click(photos, R.id.tv_save);
        waitFor("the screen to close", photos::isFinishing);
        assertEquals(4, ann.photoIds.size());
        // The surviving stored photo moves to the front. The stored photo URL then points at it,
        // since it is now the first.
        assertEquals(second, (int) ann.photoIds.get(0));
        assertFalse(ann.photoIds.contains(first));
        assertTrue(sp.getString("photo_url", "").endsWith("/photos/" + second));
        waitFor("Me to show four photos", () -> "4".equals(((TextView) me.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.tv_photo)).getText().toString()));
    }

    @Test
    public void saveWithNoPhotosSendsNothingAndSaveStillWorksAfterOneIsAdded() throws Exception {
        Store.User ann = ann(1);
        int stored = ann.photoIds.get(0);
        picture("new.jpg", Color.GREEN);
        ActivityUpdatePhoto photos = openPhotos();

        delete(photos, 0);
        // With every photo deleted, a real tap on Save must do nothing. performClick would bypass
        // the view's clickable state, so tap() is used here.
        tap(photos.findViewById(R.id.tv_save));
        assertFalse(photos.isFinishing());
        // The server still holds the one original photo, since nothing was sent.
        assertEquals(Arrays.asList(stored), ann.photoIds);

        add(photos, R.id.tv_list);
        pickPictures(photos, 1);
        tap(photos.findViewById(R.id.tv_save));
        waitFor("the screen to close", photos::isFinishing);
        assertEquals(1, ann.photoIds.size());
        // The new picture replaces the deleted original instead of being added to it.
        assertFalse(ann.photoIds.contains(stored));
    }

    @Test
    public void aFailedRefreshAfterTheSaveClosesTheScreenSoThePicturesAreNotSentTwice() throws Exception {
        Store.User ann = ann(1);
        picture("new.jpg", Color.GREEN);
        ActivityUpdatePhoto photos = openPhotos();
        add(photos, R.id.tv_list);
        pickPictures(photos, 1);

        click(photos, R.id.tv_save);
        // the server keeps the save; its answer waits on the main looper while the network goes
        for (int i = 0; i < 500 && ann.photoIds.size() < 2; i++) {
            Thread.sleep(20);
        }
        // With the network gone, the refresh that follows the save fails. The screen must still
        // close after the error toast, and the server must hold exactly the two photos.
        network(false);
        waitForToast(app.getString(R.string.network_error));
        waitFor("the screen to close", photos::isFinishing);
        assertEquals(2, ann.photoIds.size());
    }
}
