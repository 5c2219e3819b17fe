/*
 * Drives a feed's detail screen, opened from the Feeds tab, against the in-memory store. It checks
 * the header row, the comment list, likes, comment paging, pull-to-refresh and the top-right menu.
 * feeds() logs in and keeps the main activity in the main field, which the delete test reuses to
 * reach Me. open() taps a Feeds row and waits until the detail's layout is visible. The helpers
 * look views up again through row() on every call, which scrolls a missing row into view, and
 * dialog() waits for a newly shown dialog of a given class.
 */
package com.ts.transer.activity;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_DeleteFeed;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.fragment.Fragment_Main_2;
import com.ts.transer.recyclerview.SwipeRecyclerViewAdapter;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A feed's detail, opened from Feeds: photos, text, likes, comments, paging and reload; delete, report, block. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedDetailTest extends AppDriver {
    /**
     * Set by feeds() and null until it runs.
     */
    private ActivityMain main;

    /** Ann logs in and taps the Feeds tab: its list, once the first row is there. */
    private RecyclerView feeds() throws InterruptedException {
        main = logIn("ann@example.com", "secret123");
        click(main, R.id.layout_bottom_item5);
        RecyclerView feeds = page(main, Fragment_Main_2.class).findViewById(R.id.listview_feed);
        // row() returns null until the adapter has bound position 0, so this waits for the first
        // load of Feeds.
        waitFor("the feeds", () -> row(feeds, 0) != null);
        return feeds;
    }

    /** Taps the Feeds row at that position: the detail the app opens, once its feed is there. */
    private ActivityFeedDetail open(RecyclerView feeds, int position) throws InterruptedException {
        row(feeds, position).findViewById(R.id.layout_item).performClick();
        ActivityFeedDetail detail = follow(ActivityFeedDetail.class);
        // Callers read the header right after this returns, so the visible layout is the signal
        // that the feed has been filled in.
        waitFor("the feed", () -> detail.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static RecyclerView list(ActivityFeedDetail detail) {
        return detail.findViewById(R.id.listview);
    }

    /** The list's row at that position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a holder, so a position off screen gives null here.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            // Idling the main looper for 50 ms lets the scroll lay out before the second lookup.
            // If there is still no holder, null goes back to the caller, and waitFor conditions
            // then simply try again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder == null ? null : holder.itemView;
    }

    /** The detail's first row: photos, text, counts and likers. */
    private static View header(ActivityFeedDetail detail) {
        // Position 0 is the header, and comments start at position 1.
        return row(list(detail), 0);
    }

    private static GridView heads(ActivityFeedDetail detail) {
        return header(detail).findViewById(R.id.gridview_like);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A dialog of that kind, newly shown. */
    private <D extends Dialog> D dialog(Class<D> type, Dialog before) throws InterruptedException {
        // Comparing against before keeps an earlier dialog from matching, for example when a
        // second Dialog_Model follows the first. Passing null accepts any dialog of the type.
        waitFor("a " + type.getSimpleName(), () -> latestDialog() != before && type.isInstance(latestDialog()) && latestDialog().isShowing());
        return type.cast(latestDialog());
    }

    @Test
    public void aRowOrPhotoOpensTheFeedWithItsPhotosTextLikesAndComments() throws Exception {
        member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        // Two stored photos, so the pager and its index dots should both count 2. The markup in
        // the text is expected to show stripped as "Beach day".
        Store.Feed beach = server.store.addFeed(bea, "Beach <b>day</b>", storedPhoto(), storedPhoto());
        Store.User last = null;
        // Nine likers in all. The last is kept, to check that the final head opens that user's
        // page.
        for (int i = 1; i <= 9; i++) {
            last = member("Fan" + i, "secret123");
            server.store.likeFeed(last, beach);
        }
        Store.User cid = member("Cid", "secret123");
        // The age set here shows in the comment row as "Cid, 27".
        cid.age = 27;
        server.store.addComment(bea, beach, "Thanks");
        server.store.addComment(cid, beach, "Lovely");

        RecyclerView feeds = feeds();
        ActivityFeedDetail detail = open(feeds, 0);
        View header = header(detail);
        assertEquals(2, ((ViewPager) header.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) header.findViewById(R.id.layout_pic_index)).getChildCount());
        assertEquals("Beach day", text(header, R.id.tv_content));
        assertEquals("9 Likes", text(header, R.id.tv_zan));
        assertEquals("2 Comments", text(header, R.id.tv_comment));
        // the likers: a title and seven heads, all nine after "show all"
        assertEquals(1 + 7, heads(detail).getAdapter().getCount());
        header.findViewById(R.id.img_show_all).performClick();
        // After "show all" the grid holds the title cell plus one head per liker, so 1 + 9 = 10
        // children.
        waitFor("all heads", () -> heads(detail).getChildCount() == 1 + 9);
        // the comments, the newest first
        View lovely = row(list(detail), 1);
        // Cid commented last, so he sits at position 1, right below the header.
        assertEquals("Cid, 27", text(lovely, R.id.tv_name_age));
        assertEquals("Lovely", text(lovely, R.id.tv_content));
        // Both comments were just added to the store, so the time label reads "Just now".
        assertEquals("Just now", text(lovely, R.id.tv_time));
        assertEquals("Thanks", text(row(list(detail), 2), R.id.tv_content));

        // a head opens that user's page, a liker's or a commenter's
        heads(detail).getChildAt(9).findViewById(R.id.img_head).performClick();
        // Child 9 is the ninth head after the title at index 0, which is the last liker.
        assertEquals(last.id, started(ActivityUserPage.class).getIntExtra("user_id", 0));
        row(list(detail), 1).findViewById(R.id.img_head).performClick();
        // A commenter's head in a comment row opens that user's page the same way as a liker's
        // head.
        assertEquals(cid.id, started(ActivityUserPage.class).getIntExtra("user_id", 0));

        // in Feeds, the row's photo opens it too
        ((ViewPager) row(feeds, 0).findViewById(R.id.viewpager)).getChildAt(0).performClick();
        // The photo in the Feeds row starts a detail for the same feed id.
        assertEquals(beach.id, started(ActivityFeedDetail.class).getIntExtra("feed_id", 0));
    }

    @Test
    public void likeAndUnlikeChangeTheCountAndTheHeadsAndFeedsFollows() throws Exception {
        Store.User ann = member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.Feed beach = server.store.addFeed(bea, "Beach day", storedPhoto());
        // Bea likes her own feed, so the count starts at 1 and uses the singular label.
        server.store.likeFeed(bea, beach);
        RecyclerView feeds = feeds();
        ActivityFeedDetail detail = open(feeds, 0);
        assertEquals("1 Like", text(header(detail), R.id.tv_zan));

        header(detail).findViewById(R.id.img_zan).performClick();
        // The count label changes from singular to plural: "1 Like" becomes "2 Likes".
        waitFor("two likes", () -> "2 Likes".equals(text(header(detail), R.id.tv_zan)));
        assertEquals(R.mipmap.ic_feed_zan_on, shadowOf(((ImageView) header(detail).findViewById(R.id.img_zan)).getDrawable()).getCreatedFromResId());
        // The grid now has the title and two heads, one for Bea and one for Ann.
        assertEquals(1 + 2, heads(detail).getAdapter().getCount());
        assertTrue(beach.likedBy.containsKey(ann.id));
        // The Feeds row, still held by the main activity, updates to the same count without a
        // reload.
        waitFor("Feeds to follow", () -> "2 Likes".equals(text(row(feeds, 0), R.id.tv_zan)));

        header(detail).findViewById(R.id.img_zan).performClick();
        waitFor("one like", () -> "1 Like".equals(text(header(detail), R.id.tv_zan)));
        assertEquals(1 + 1, heads(detail).getAdapter().getCount());
        assertFalse(beach.likedBy.containsKey(ann.id));
        waitFor("Feeds to follow", () -> "1 Like".equals(text(row(feeds, 0), R.id.tv_zan)));
    }

    @Test
    public void aCommentIsSentAndShownAndAPullDownReloads() throws Exception {
        member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.Feed beach = server.store.addFeed(bea, "Beach day", storedPhoto());
        ActivityFeedDetail detail = open(feeds(), 0);
        // With no comments, the label reads "Comment" with no number.
        assertEquals("Comment", text(header(detail), R.id.tv_comment));

        type(detail, R.id.et_content, "Looks fun");
        click(detail, R.id.img_send);
        waitFor("the comment", () -> "1 Comment".equals(text(header(detail), R.id.tv_comment)));
        // The new comment goes in at position 1, the newest first, and sending clears the input
        // field, as the next assertion checks.
        assertEquals("Ann, 30", text(row(list(detail), 1), R.id.tv_name_age));
        assertEquals("Looks fun", text(row(list(detail), 1), R.id.tv_content));
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.et_content));

        // Bea answers from her phone: a pull from the top shows it
        server.store.addComment(bea, beach, "Thanks!");
        // The pull reloads from the store, which picks up the comment added directly there.
        pullDown(detail.findViewById(R.id.swipe_refresh_widget));
        waitFor("Bea's answer", () -> "2 Comments".equals(text(header(detail), R.id.tv_comment)));
        assertEquals("Thanks!", text(row(list(detail), 1), R.id.tv_content));
    }

    @Test
    public void commentsPageAtTheEndOfTheListWhileTheFooterTurns() throws Exception {
        member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.Feed beach = server.store.addFeed(bea, "Beach day", storedPhoto());
        for (int i = 1; i <= 25; i++) {
            server.store.addComment(bea, beach, "Comment " + i);
        }
        ActivityFeedDetail detail = open(feeds(), 0);
        RecyclerView list = list(detail);
        // The header, a first page of 20 comments and the footer make 1 + 20 + 1 = 22 items.
        assertEquals(1 + 20 + 1, list.getAdapter().getItemCount());
        // with the network gone the next page fails; it is asked for again once it is back
        nextPageFailsThenComes(list);
        // the end of the list: the footer turns while the next page comes
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(1 + 20);
        // The item after the last comment is the adapter's footer holder.
        assertTrue(footer instanceof SwipeRecyclerViewAdapter.FooterViewHolder);
        assertEquals(View.VISIBLE, ((SwipeRecyclerViewAdapter.FooterViewHolder) footer).footerRiv.getVisibility());
        // With 25 comments in all, the list holds 1 + 25 + 1 = 27 items once the remaining 5
        // arrive.
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 1 + 25 + 1);
        // Scrolls far past the end so that row 25, the oldest comment "Comment 1", is laid out.
        list.scrollBy(0, 100000);
        assertEquals("Comment 1", text(row(list, 25), R.id.tv_content));
        // all there: no more turning
        footer = list.findViewHolderForAdapterPosition(1 + 25);
        // With every comment loaded, the footer's spinner is hidden.
        assertEquals(View.GONE, ((SwipeRecyclerViewAdapter.FooterViewHolder) footer).footerRiv.getVisibility());
    }

    @Test
    public void aFailedPullDownStopsTheSpinner() throws Exception {
        member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.Feed beach = server.store.addFeed(bea, "Beach day", storedPhoto());
        ActivityFeedDetail detail = open(feeds(), 0);

        // Bea deletes her post meanwhile
        server.store.feeds.remove(beach);
        // The feed is no longer in the store, so the reload is refused.
        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refresh_widget);
        pullDown(swipe);
        waitForToast("This post is not available");
        // The refresh indicator has to stop even though the load failed.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void theOwnFeedsMenuDeletesItFromFeedsAndMeAndCloses() throws Exception {
        Store.User ann = member("Ann", "secret123");
        // "Fresh" is added last and is expected first in Feeds, so open(feeds, 0) opens it, and it
        // is the feed that gets deleted.
        server.store.addFeed(ann, "Old news", storedPhoto());
        server.store.addFeed(ann, "Fresh", storedPhoto());
        RecyclerView feeds = feeds();
        ActivityFeedDetail detail = open(feeds, 0);

        click(detail, R.id.img_top_more);
        Dialog_DeleteFeed sheet = dialog(Dialog_DeleteFeed.class, null);
        click(sheet, R.id.tv_delete);
        waitFor("the detail closed", detail::isFinishing);
        // Only the older feed is left in the store.
        assertEquals(1, server.store.feeds.size());
        assertEquals("Old news", server.store.feeds.get(0).content);
        // gone from Feeds, and from Me's grid of own feeds
        assertEquals(1 + 1, feeds.getAdapter().getItemCount());
        waitFor("Feeds without it", () -> "Old news".equals(text(row(feeds, 0), R.id.tv_content)));
        // Row 1 of Me holds the grid of Ann's own feeds. With one feed left, only the first card
        // is visible; the second is INVISIBLE, so it still takes up its space.
        View grid = row(openMe(main), 1);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.cardview_1).getVisibility());
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.cardview_2).getVisibility());
    }

    @Test
    public void anotherUsersFeedsMenuReportsAndBlocksIt() throws Exception {
        Store.User ann = member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.Feed beach = server.store.addFeed(bea, "Beach day", storedPhoto());
        ActivityFeedDetail detail = open(feeds(), 0);

        click(detail, R.id.img_top_more);
        // Someone else's feed gets the report/block sheet instead of the delete sheet.
        Dialog_OperateUser sheet = dialog(Dialog_OperateUser.class, null);
        click(sheet, R.id.tv_report);
        // The report is already recorded by the time this dialog shows.
        Dialog_Model reported = dialog(Dialog_Model.class, sheet);
        assertEquals(detail.getString(R.string.report_title), text(reported, R.id.tv_title));
        assertTrue(beach.reportedBy.contains(ann.id));
        click(reported, R.id.tv_positive);

        click(detail, R.id.img_top_more);
        sheet = dialog(Dialog_OperateUser.class, reported);
        click(sheet, R.id.tv_block);
        Dialog_Model confirm = dialog(Dialog_Model.class, sheet);
        assertEquals(detail.getString(R.string.block_tip_2), text(confirm, R.id.tv_content));
        // On this confirmation, tv_negative is the button that goes on with the block, as the
        // dialog that follows and blockedBy show.
        click(confirm, R.id.tv_negative);
        Dialog_Model blocked = dialog(Dialog_Model.class, confirm);
        assertEquals(detail.getString(R.string.block_content_feed), text(blocked, R.id.tv_content));
        assertTrue(beach.blockedBy.contains(ann.id));
    }
}
