/*
 * Tests the per-feed menu sheet in Home's Feeds tab: reporting, blocking, and the refusals for
 * one's own feed and for a feed already deleted on the server. openFeeds must run first, because
 * it sets the main and feeds fields that every helper reads. menu scrolls a row into view, opens
 * its sheet, taps one entry and checks that the sheet closed. dialog then picks up the follow-up
 * dialog, skipping one that is already showing. Results are checked both on screen and in the
 * store's reportedBy and blockedBy sets.
 */
package com.ts.transer.fragment;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A feed's menu in the Feeds tab: report, block, and one's own feed, which is neither. */
@RunWith(RobolectricTestRunner.class)
public class FeedMenuTest extends AppDriver {
    private ActivityMain main;
    private RecyclerView feeds;

    /** Ann logs in and opens the Feeds tab, once its first row is there. */
    private void openFeeds() throws InterruptedException {
        main = logIn("ann@example.com", "secret123");
        click(main, R.id.layout_bottom_item5);
        feeds = page(main, Fragment_Main_2.class).findViewById(R.id.listview_feed);
        // Later lookups of row 0 rely on it being laid out, so the test waits for that first.
        waitFor("the feeds", () -> feeds.findViewHolderForAdapterPosition(0) != null);
    }

    /** The feed's text on the list's row at that position, scrolled into view. */
    private String content(int position) throws InterruptedException {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the row is
        // scrolled to before waiting for it.
        feeds.scrollToPosition(position);
        waitFor("row " + position, () -> feeds.findViewHolderForAdapterPosition(position) != null);
        return text(feeds.findViewHolderForAdapterPosition(position).itemView, R.id.tv_content);
    }

    /** Taps the menu of the row at that position, then that entry of its sheet. */
    private void menu(int position, int entry) throws InterruptedException {
        // Called only to scroll the row into view; the text it returns is not used.
        content(position);
        feeds.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_feed_more).performClick();
        Dialog sheet = dialog(Dialog_OperateUser.class);
        click(sheet, entry);
        // Tapping any entry closes the sheet, even when the action is then refused.
        assertFalse(sheet.isShowing());
    }

    /** A dialog of that kind other than the one given, the latest shown. */
    private <D extends Dialog> D dialog(Class<D> type, Dialog not) throws InterruptedException {
        // The `not` dialog is skipped by reference, so a finished dialog that is still the latest
        // isn't mistaken for the next one. With null nothing is skipped, and a null latestDialog
        // fails isInstance.
        waitFor("a " + type.getSimpleName(), () -> type.isInstance(latestDialog()) && latestDialog() != not && latestDialog().isShowing());
        return type.cast(latestDialog());
    }

    /**
     * Used when no earlier dialog of this kind is on screen.
     */
    private <D extends Dialog> D dialog(Class<D> type) throws InterruptedException {
        return dialog(type, null);
    }

    /**
     * Throws ClassCastException if the id isn't a TextView, and NullPointerException if it isn't
     * under the view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aFeedIsReportedOrBlockedFromItsMenu() throws Exception {
        Store.User ann = member("Ann", "secret123");
        Store.Feed beach = server.store.addFeed(member("Bea", "secret123"), "Sunny day at the beach", storedPhoto());
        // Cid's feed is added last and shows at row 0, so the list is newest first; Bea's is at
        // row 1.
        Store.Feed haircut = server.store.addFeed(member("Cid", "secret123"), "New haircut", storedPhoto());
        openFeeds();
        assertEquals("New haircut", content(0));

        // report: the report's dialog
        menu(0, R.id.tv_report);
        Dialog_Model reported = dialog(Dialog_Model.class);
        assertEquals(main.getString(R.string.report_title), text(reported, R.id.tv_title));
        assertEquals(main.getString(R.string.report_content), text(reported, R.id.tv_content));
        click(reported, R.id.tv_positive);
        // The report is saved only after tv_positive is tapped on the report's dialog.
        assertTrue(haircut.reportedBy.contains(ann.id));

        // block: asked first, then its dialog, then the feed leaves the list
        menu(1, R.id.tv_block);
        // The report's dialog is passed so that it isn't taken for the block's question.
        Dialog_Model ask = dialog(Dialog_Model.class, reported);
        assertEquals(main.getString(R.string.block_tip_2), text(ask, R.id.tv_content));
        // On the block question, tv_negative is the button that goes ahead with the block.
        click(ask, R.id.tv_negative);
        Dialog_Model blocked = dialog(Dialog_Model.class, ask);
        assertEquals(main.getString(R.string.block_content_feed), text(blocked, R.id.tv_content));
        // The block is already stored while its result dialog is showing; the list changes only
        // after tv_positive.
        assertTrue(beach.blockedBy.contains(ann.id));
        click(blocked, R.id.tv_positive);
        // The item count drops after Bea's feed is blocked.
        assertEquals(1 + 1, feeds.getAdapter().getItemCount());
        assertEquals("New haircut", content(0));
    }

    @Test
    public void ownFeedIsNeitherReportedNorBlocked() throws Exception {
        // The only feed is Ann's own, so row 0 is hers.
        Store.Feed mine = server.store.addFeed(member("Ann", "secret123"), "My garden", storedPhoto());
        openFeeds();

        menu(0, R.id.tv_report);
        waitForToast(main.getString(R.string.transer_report_self));
        menu(0, R.id.tv_block);
        waitForToast(main.getString(R.string.transer_block_self));
        // Both actions are refused with a toast only, and neither opens a result dialog.
        assertFalse(latestDialog() instanceof Dialog_Model);
        assertTrue(mine.reportedBy.isEmpty() && mine.blockedBy.isEmpty());
        assertEquals("My garden", content(0));
    }

    @Test
    public void aFeedGoneFromTheServerIsNeitherReportedNorBlocked() throws Exception {
        member("Ann", "secret123");
        Store.Feed beach = server.store.addFeed(member("Bea", "secret123"), "Sunny day at the beach", storedPhoto());
        openFeeds();
        // Bea deletes it on her phone
        server.store.feeds.remove(beach);

        // Report is refused right away, before any dialog.
        menu(0, R.id.tv_report);
        waitForToast("This post is not available");
        assertFalse(latestDialog() instanceof Dialog_Model);

        // Block still asks first; the refusal comes only after the question is confirmed.
        menu(0, R.id.tv_block);
        Dialog_Model ask = dialog(Dialog_Model.class);
        click(ask, R.id.tv_negative);
        // Count 2: the report's refusal toast plus this one.
        waitFor("the second refusal", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("This post is not available", ShadowToast.getTextOfLatestToast());
        // No result dialog follows, so the question stays the latest dialog.
        assertEquals(ask, latestDialog());
        assertEquals("Sunny day at the beach", content(0));
    }
}
