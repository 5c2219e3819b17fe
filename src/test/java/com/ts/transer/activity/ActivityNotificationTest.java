/*
 * Robolectric tests of ActivityNotification, reached from the bell on the Feeds tab after Ann logs
 * in. The first test seeds likes and a comment on Ann's two feeds. It checks the rows' order and
 * names, the comment shown without its HTML, and the unseen marks, then that a like opens
 * ActivityFeedDetail on its feed. The other two tests check that a failed next page is asked for
 * again and that a failed pull-down ends with the empty view and no spinner.
 */
package com.ts.transer.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_2;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The bell on Feeds: who liked or commented on my feeds, each opening that feed. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationTest extends AppDriver {

    /** Ann logs in, opens Feeds and taps its bell: the list, once its first row is there. */
    private ActivityNotification openNotifications() throws InterruptedException {
        ActivityMain main = logIn("ann@example.com", "secret123");
        click(main, R.id.layout_bottom_item5);
        page(main, Fragment_Main_2.class).findViewById(R.id.img_feed_notification).performClick();
        ActivityNotification notifications = follow(ActivityNotification.class);
        RecyclerView list = notifications.findViewById(R.id.listview);
        // Returns only once the first row is laid out, so callers can read rows at once.
        waitFor("the list", () -> list.findViewHolderForAdapterPosition(0) != null);
        return notifications;
    }

    /** The list's row at that position. */
    private static View row(ActivityNotification notifications, int position) {
        // Works only for rows already laid out; for any other position the holder is null.
        return ((RecyclerView) notifications.findViewById(R.id.listview)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int shown(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void theLikesAndCommentsOnMyFeedsOpenTheirFeed() throws Exception {
        Store.User ann = member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        bea.age = 25;
        Store.Feed beach = server.store.addFeed(ann, "At the beach", storedPhoto());
        Store.Feed garden = server.store.addFeed(ann, "My garden", storedPhoto());
        // Times are in seconds, and the offsets set the order newest first: Cid's comment 60 s
        // ago, Bea's like 120 s ago, Dan's like an hour ago.
        long now = System.currentTimeMillis() / 1000;
        // Dan's like she has seen; her own like is not news to her
        Store.FeedLike dan = server.store.likeFeed(member("Dan", "secret123"), beach);
        dan.time = now - 3600;
        dan.viewed = true;
        server.store.likeFeed(bea, beach).time = now - 120;
        // The tags in the comment must be stripped from the shown text.
        server.store.addComment(member("Cid", "secret123"), garden, "Lovely <b>roses</b>").created = now - 60;
        server.store.likeFeed(ann, garden);

        ActivityNotification notifications = openNotifications();
        // Three notifications plus one extra adapter row. Ann's like of her own feed is not among
        // them.
        assertEquals(3 + 1, ((RecyclerView) notifications.findViewById(R.id.listview)).getAdapter().getItemCount());
        View cid = row(notifications, 0);
        assertEquals("Cid, 30", text(cid, R.id.tv_name_age));
        assertEquals("Lovely roses", text(cid, R.id.tv_comment));
        assertEquals(View.GONE, shown(cid, R.id.img_like));
        // img_viewed is shown on the unseen items (Cid and Bea) and is gone on Dan's like, which
        // is marked viewed.
        assertEquals(View.VISIBLE, shown(cid, R.id.img_viewed));
        View liked = row(notifications, 1);
        assertEquals("Bea, 25", text(liked, R.id.tv_name_age));
        assertEquals(View.VISIBLE, shown(liked, R.id.img_like));
        assertEquals(View.GONE, shown(liked, R.id.tv_comment));
        assertEquals(View.VISIBLE, shown(liked, R.id.img_viewed));
        View seen = row(notifications, 2);
        assertEquals("Dan, 30", text(seen, R.id.tv_name_age));
        assertEquals(View.GONE, shown(seen, R.id.img_viewed));

        // Bea's like opens the feed she liked
        liked.performClick();
        Intent detail = started(ActivityFeedDetail.class);
        assertEquals(beach.id, detail.getIntExtra("feed_id", 0));
        ActivityFeedDetail feed = Robolectric.buildActivity(ActivityFeedDetail.class, detail).setup().get();
        RecyclerView rows = feed.findViewById(R.id.listview);
        waitFor("the feed", () -> rows.findViewHolderForAdapterPosition(0) != null);
        assertEquals("At the beach", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.tv_content));
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        Store.User ann = member("Ann", "secret123");
        Store.Feed beach = server.store.addFeed(ann, "At the beach", storedPhoto());
        long now = System.currentTimeMillis() / 1000;
        // 21 likers with times rising one second apart, so M21 is the newest and M01, the oldest,
        // is the 21st item, beyond the first page.
        for (int i = 1; i <= 21; i++) {
            Store.User u = server.store.addUser(String.format("M%02d", i), "m" + i + "@example.com", "secret1");
            u.age = 25;
            server.store.likeFeed(u, beach).time = now - 100 + i;
        }
        ActivityNotification notifications = openNotifications();
        RecyclerView list = notifications.findViewById(R.id.listview);

        nextPageFailsThenComes(list);
        // 21 items plus the extra row once the retry has brought in the rest.
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 21 + 1);
        assertEquals("M01, 25", text(row(notifications, 20), R.id.tv_name_age));
    }

    @Test
    public void aFailedPullDownStopsTheSpinner() throws Exception {
        Store.User ann = member("Ann", "secret123");
        server.store.likeFeed(member("Bea", "secret123"), server.store.addFeed(ann, "At the beach", storedPhoto()));
        ActivityNotification notifications = openNotifications();

        // Stopping the local server makes the refresh request fail.
        server.stop(); // the network is gone
        SwipeRefreshLayout swipe = notifications.findViewById(R.id.swipe_refresh_widget);
        pullDown(swipe);
        waitFor("the empty view", () -> notifications.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        // The spinner must be off once the failed refresh has shown the no-info layout.
        assertFalse(swipe.isRefreshing());
    }
}
