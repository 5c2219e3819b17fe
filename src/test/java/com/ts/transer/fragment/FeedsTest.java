package com.ts.transer.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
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

    /** Ann logs in to Bea's feed, which Cid likes; the Feeds tab, from the bottom bar. */
    private View feeds() throws InterruptedException {
        ann = member("Ann", "secret123");
        Store.User cid = member("Cid", "secret123");
        beach = server.store.addFeed(member("Bea", "secret123"), "Beach day", storedPhoto());
        server.store.likeFeed(cid, beach);
        ActivityMain main = logIn("ann@example.com", "secret123");
        click(main, R.id.layout_bottom_item5);
        View feeds = page(main, Fragment_Main_2.class);
        RecyclerView list = feeds.findViewById(R.id.listview_feed);
        waitFor("Bea's feed", () -> list.findViewHolderForAdapterPosition(0) != null);
        return feeds;
    }

    /** The first row of the list, as laid out now. */
    private static View firstRow(View feeds) {
        return ((RecyclerView) feeds.findViewById(R.id.listview_feed)).findViewHolderForAdapterPosition(0).itemView;
    }

    private static String likes(View feeds) {
        return ((TextView) firstRow(feeds).findViewById(R.id.tv_zan)).getText().toString();
    }

    private static int likeIcon(View feeds) {
        return shadowOf(((ImageView) firstRow(feeds).findViewById(R.id.img_zan)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFeedIsLikedAndUnlikedInTheList() throws Exception {
        View feeds = feeds();
        assertEquals("1 Like", likes(feeds));
        assertEquals(R.mipmap.ic_feed_zan_off, likeIcon(feeds));

        firstRow(feeds).findViewById(R.id.img_zan).performClick();
        waitFor("two likes", () -> "2 Likes".equals(likes(feeds)));
        assertEquals(R.mipmap.ic_feed_zan_on, likeIcon(feeds));
        assertTrue(beach.likedBy.containsKey(ann.id));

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
        server.stop(); // the network is gone: the reload fails
        pullDown(swipe);
        waitFor("the empty view", () -> feeds.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        assertFalse(swipe.isRefreshing());
    }
}
