/*
 * Tests Home's Feeds tab: liking from the list, a failed pull-down, a failed next page that is
 * asked for again, and a like made elsewhere after the tab failed to load. feeds() seeds the
 * shared store, logs Ann in, opens the tab and waits for its first row. It also sets the ann,
 * beach and main fields that the like test reads. Row helpers read the first laid-out row's like
 * text and the resource the like icon was made from.
 */
package com.ts.transer.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityFeedDetail;
import com.ts.transer.activity.ActivityLogOrReg;
import com.ts.transer.activity.ActivityLogin;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivityNotification;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's Feeds tab: everyone's feeds, liked and unliked in the list, and a failed reload. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends AppDriver {
    private Store.User ann;
    private Store.Feed beach;
    private ActivityMain main;

    /** Ann logs in to Bea's feed, which Cid likes; the Feeds tab, from the bottom bar. */
    private View feeds() throws InterruptedException {
        ann = member("Ann", "secret123");
        Store.User cid = member("Cid", "secret123");
        beach = server.store.addFeed(member("Bea", "secret123"), "Beach day", storedPhoto());
        // Cid's like makes the count start at one, so both the singular and plural labels get
        // checked.
        server.store.likeFeed(cid, beach);
        main = logIn("ann@example.com", "secret123");
        click(main, R.id.layout_bottom_item5);
        View feeds = page(main, Fragment_Main_2.class);
        RecyclerView list = feeds.findViewById(R.id.listview_feed);
        waitFor("Bea's feed", () -> list.findViewHolderForAdapterPosition(0) != null);
        return feeds;
    }

    /** The first row of the list, as laid out now. */
    private static View firstRow(View feeds) {
        // Throws NullPointerException if row 0 isn't laid out; callers wait for it first.
        return ((RecyclerView) feeds.findViewById(R.id.listview_feed)).findViewHolderForAdapterPosition(0).itemView;
    }

    private static String likes(View feeds) {
        return ((TextView) firstRow(feeds).findViewById(R.id.tv_zan)).getText().toString();
    }

    private static int likeIcon(View feeds) {
        // Robolectric records which resource a drawable came from, which tells the on icon from
        // the off icon.
        return shadowOf(((ImageView) firstRow(feeds).findViewById(R.id.img_zan)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFeedIsLikedAndUnlikedInTheList() throws Exception {
        View feeds = feeds();
        assertEquals("1 Like", likes(feeds));
        assertEquals(R.mipmap.ic_feed_zan_off, likeIcon(feeds));

        firstRow(feeds).findViewById(R.id.img_zan).performClick();
        // The count goes from Cid's like alone to Cid's plus Ann's, and the label turns plural.
        waitFor("two likes", () -> "2 Likes".equals(likes(feeds)));
        assertEquals(R.mipmap.ic_feed_zan_on, likeIcon(feeds));
        assertTrue(beach.likedBy.containsKey(ann.id));

        // A second tap on the same icon takes Ann's like back out of likedBy.
        firstRow(feeds).findViewById(R.id.img_zan).performClick();
        waitFor("one like", () -> "1 Like".equals(likes(feeds)));
        assertEquals(R.mipmap.ic_feed_zan_off, likeIcon(feeds));
        assertFalse(beach.likedBy.containsKey(ann.id));
    }

    /** A failed reload shows the empty view, and the spinner (and the list's touch lock) ends. */
    @Test
    public void aFailedPullDownStopsTheSpinner() throws Exception {
        View feeds = feeds();
        SwipeRefreshLayout swipe = feeds.findViewById(R.id.swipe_refresh_widget_feed);
        // The list is already loaded; only the reload afterwards fails.
        server.stop(); // the network is gone: the reload fails
        pullDown(swipe);
        waitFor("the empty view", () -> feeds.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        // The spinner has to stop even though the reload failed.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        Store.User dan = member("Dan", "secret123");
        for (int i = 1; i <= 21; i++) {
            // Feed i is moved i units earlier, so Dan's feeds get distinct times that decrease as
            // i grows, and Feed 1 is the newest of them.
            server.store.addFeed(dan, "Feed " + i, storedPhoto()).created -= i;
        }
        feeds();
        RecyclerView list = page(main, Fragment_Main_2.class).findViewById(R.id.listview_feed);
        nextPageFailsThenComes(list);
        // Dan's 21 and Bea's, the oldest last
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 22 + 1);
    }

    @Test
    public void aLikeAfterTheFeedsFailedToLoadLeavesHomeRunning() throws Exception {
        ann = member("Ann", "secret123");
        Store.Feed mine = server.store.addFeed(ann, "My garden", storedPhoto());
        server.store.likeFeed(member("Bea", "secret123"), mine);
        // Logs in step by step instead of with logIn, so that Home's intent can be taken before
        // Home starts and the network cut first.
        ActivityLogOrReg logOrReg = launch(ActivityLogOrReg.class);
        click(logOrReg, R.id.tv_login);
        ActivityLogin login = follow(ActivityLogin.class);
        type(login, R.id.et_username, "ann@example.com");
        type(login, R.id.et_pwd, "secret123");
        click(login, R.id.tv_login);
        Intent home = started(ActivityMain.class);
        // Home opens as the network goes: its feeds fail to load
        network(false);
        // Home is built from the captured intent while offline, so its first feeds load fails.
        main = Robolectric.buildActivity(ActivityMain.class, home).setup().get();
        click(main, R.id.layout_bottom_item5);
        View feeds = page(main, Fragment_Main_2.class);
        waitFor("the empty view", () -> feeds.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);

        // back online, Ann likes her feed from the bell's list; Feeds hears of it
        network(true);
        feeds.findViewById(R.id.img_feed_notification).performClick();
        RecyclerView notes = follow(ActivityNotification.class).findViewById(R.id.listview);
        waitFor("Bea's like", () -> notes.findViewHolderForAdapterPosition(0) != null);
        notes.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView detail = follow(ActivityFeedDetail.class).findViewById(R.id.listview);
        waitFor("the feed", () -> detail.findViewHolderForAdapterPosition(0) != null);
        detail.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_zan).performClick();
        waitFor("Ann's like", () -> mine.likedBy.containsKey(ann.id));
        // Runs the main looper's queued work so that Home has handled the like before it is
        // checked for finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }
}
