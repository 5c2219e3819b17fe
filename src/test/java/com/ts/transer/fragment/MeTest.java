/*
 * Drives the Me page under Robolectric against the test server's store. Each test seeds Ann
 * through ann(), may add her feeds, opens the page with openMe() and then acts on rows of its
 * RecyclerView, where position 0 is the profile header. row() scrolls a position into view and
 * idles the main looper, so text() and the waitFor conditions can read rows that are laid out and
 * get null, rather than fail, while a row is not there yet. choose() runs the single-choice dialog
 * flow that relationship and orientation share. Assertions check the server's user record, the
 * values kept in SharedPreferences and the grid or list choice surviving a new ActivityMain.
 */
package com.ts.transer.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityAboutMe;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.common.Dialog_DanXuan;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Me: relationship and orientation, the own feeds as a grid or a list, about me. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppDriver {

    /** Ann: verified, with a photo, in California; so Home shows no prompt. */
    private Store.User ann() {
        // Each field set here feeds a later assertion: the country and state ids are what list
        // rows later show as "California, US", and bio is the text the about-me line starts with.
        Store.User ann = server.store.addUser("Ann", "ann@example.com", "secret123");
        ann.gender = 2;
        ann.age = 30;
        ann.countryId = "840";
        ann.stateId = "84001";
        ann.verified = 1;
        ann.bio = "Loves hiking";
        ann.photoIds.add(storedPhoto());
        return ann;
    }

    /**
     * Logs in with the email and password that ann() stored, so ann() has to run first; the page
     * returned has the profile header at position 0.
     */
    private RecyclerView openMe() throws InterruptedException {
        return openMe(logIn("ann@example.com", "secret123"));
    }

    /** The list's row at that position, scrolled into view. */
    private static View row(RecyclerView me, int position) {
        // Scrolling first and then idling the main looper for 50 ms lets the RecyclerView bind the
        // row; a position still not bound gives null, which the waitFor conditions treat as not
        // yet.
        me.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = me.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView me, int position, int id) {
        View row = row(me, position);
        // Returns null both for a missing row and for a row without that view, so a polling lambda
        // never throws while the page is still changing.
        return row == null || row.findViewById(id) == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ViewGroup rows) {
        List<String> found = new ArrayList<>();
        // Keeps the children's order; every child of the option container must be a TextView or
        // the cast fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            found.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return found;
    }

    /** Taps the profile row's line, picks that choice in the list it opens and confirms. */
    private void choose(RecyclerView me, int line, int array, String choice) {
        row(me, 0).findViewById(line).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof Dialog_DanXuan);
        ViewGroup rows = dialog.findViewById(R.id.layout_info);
        List<String> offered = texts(rows);
        // The dialog must offer exactly the string array's entries, in order; the choice is then
        // clicked by its index in that list.
        assertEquals(Arrays.asList(app.getResources().getStringArray(array)), offered);
        rows.getChildAt(offered.indexOf(choice)).performClick();
        click(dialog, R.id.tv_confirm);
    }

    @Test
    public void relationshipAndOrientationArePickedFromTheirLists() throws Exception {
        Store.User ann = ann();
        RecyclerView me = openMe();
        // ann() sets no relationship, and the header shows "-" for that.
        assertEquals("-", text(me, 0, R.id.tv_relationship));

        choose(me, R.id.layout_relationship, R.array.relationship_content, "Married");
        // The header updates asynchronously, so it is polled; then both the server's user and the
        // local preference must hold the code stored for the picked entry.
        waitFor("the relationship shown", () -> "Married".equals(text(me, 0, R.id.tv_relationship)));
        assertEquals(5, ann.relationship);
        assertEquals(5, sp.getInt("relationship", 0));

        choose(me, R.id.layout_sexuality, R.array.sexuality_content, "Queer");
        waitFor("the orientation shown", () -> "Queer".equals(text(me, 0, R.id.tv_sexuality)));
        assertEquals(7, ann.orientation);
        assertEquals(7, sp.getInt("orientation", 0));
    }

    @Test
    public void theOwnFeedsShowAsAGridOrAListAndTheChoiceIsKept() throws Exception {
        Store.User ann = ann();
        server.store.addFeed(ann, "Morning run", storedPhoto());
        server.store.addFeed(ann, "Beach day", storedPhoto());
        RecyclerView me = openMe();
        // In grid mode row 1 holds the feed cards; a second card there means both feeds share one
        // grid row, so the adapter has the header, that row and one more item.
        waitFor("the grid", () -> row(me, 1) != null && row(me, 1).findViewById(R.id.cardview_2) != null);
        assertEquals(1 + 1 + 1, me.getAdapter().getItemCount());

        row(me, 0).findViewById(R.id.img_feed_list).performClick();
        // Switching to the list gives one row per feed, newest first, so Beach day, added last, is
        // at position 1.
        waitFor("the list", () -> "Beach day".equals(text(me, 1, R.id.tv_content)));
        assertEquals(1 + 2 + 1, me.getAdapter().getItemCount());
        assertEquals("California, US", text(me, 1, R.id.tv_location));

        // a later start shows the list again
        ActivityMain main = launch(ActivityMain.class);
        // The new main screen must open in list mode with no tap, which shows the choice was
        // persisted.
        RecyclerView again = openMe(main);
        waitFor("the list", () -> "Beach day".equals(text(again, 1, R.id.tv_content)));

        row(again, 0).findViewById(R.id.img_feed_grid).performClick();
        waitFor("the grid", () -> row(again, 1) != null && row(again, 1).findViewById(R.id.cardview_2) != null);
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.cardview_2).getVisibility());
        // Picking the grid stores 1 under feed_type in the same preferences.
        assertEquals(1, sp.getInt("feed_type", 0));
    }

    @Test
    public void aListRowShowsPhotoDotsOnlyForAFeedWithSeveralPhotos() throws Exception {
        Store.User ann = ann();
        for (int i = 1; i <= 4; i++) {
            server.store.addFeed(ann, "One photo " + i, storedPhoto());
        }
        server.store.addFeed(ann, "Two photos", storedPhoto(), storedPhoto());
        RecyclerView me = openMe();
        // The feed section of the header turning visible marks the feeds as loaded before list
        // mode is picked.
        waitFor("the feeds", () -> row(me, 0).findViewById(R.id.layout_feed).getVisibility() == View.VISIBLE);
        row(me, 0).findViewById(R.id.img_feed_list).performClick();
        waitFor("the list", () -> "Two photos".equals(text(me, 1, R.id.tv_content)));
        // The newest feed has two photos, so its list row carries one dot per photo.
        assertEquals(2, ((ViewGroup) row(me, 1).findViewById(R.id.layout_pic_index)).getChildCount());

        // scrolled down, the rows of the feeds below reuse the first one's views
        for (int step = 0; step < 20; step++) {
            // Twenty steps of a third of the height move positions 2 to 5 through recycled
            // holders; a visible dot container there must be empty, since each of those feeds has
            // one photo.
            me.scrollBy(0, me.getHeight() / 3);
            for (int position = 2; position <= 5; position++) {
                RecyclerView.ViewHolder holder = me.findViewHolderForAdapterPosition(position);
                View dots = holder == null ? null : holder.itemView.findViewById(R.id.layout_pic_index);
                if (dots != null && dots.getVisibility() == View.VISIBLE) {
                    assertEquals("dots of feed " + position, 0, ((ViewGroup) dots).getChildCount());
                }
            }
        }
        // Feeds run newest first, so the first one added ends last, at position 5.
        assertEquals("One photo 1", text(me, 5, R.id.tv_content));
    }

    @Test
    public void aFailedNextPageOfTheOwnFeedsIsAskedForAgain() throws Exception {
        Store.User ann = ann();
        for (int i = 1; i <= 21; i++) {
            // Subtracting i from created makes Feed 1 the newest and Feed 21 the oldest, so the
            // page order is fixed although all were added together.
            server.store.addFeed(ann, "Feed " + i, storedPhoto()).created -= i;
        }
        RecyclerView me = openMe();
        waitFor("the own feeds", () -> row(me, 1) != null);
        // The list is handed over once the first page shows, so the request that fails is the one
        // for the next page.
        nextPageFailsThenComes(me);
        // 21 feeds three a row: the seventh row fills
        waitFor("the next page", () -> row(me, 7) != null && row(me, 7).findViewById(R.id.cardview_3).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aboutMeIsSavedAndShown() throws Exception {
        Store.User ann = ann();
        RecyclerView me = openMe();
        assertEquals("Loves hiking", text(me, 0, R.id.tv_about_me));

        row(me, 0).findViewById(R.id.layout_about_me).performClick();
        ActivityAboutMe about = follow(ActivityAboutMe.class);
        assertEquals("Loves hiking", ((EditText) about.findViewById(R.id.et_bio)).getText().toString());
        // The typed text ends in a space; both the saved bio and the header come out without it.
        type(about, R.id.et_bio, "Hiking and jazz ");
        click(about, R.id.tv_save);
        waitForToast(about.getString(R.string.successfully));
        assertEquals("Hiking and jazz", ann.bio);
        waitFor("the new text", () -> "Hiking and jazz".equals(text(me, 0, R.id.tv_about_me)));
        // Saving also closes the about screen.
        waitFor("the screen to close", about::isFinishing);
    }
}
