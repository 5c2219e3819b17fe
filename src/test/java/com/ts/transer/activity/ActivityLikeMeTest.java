/*
 * Checks the list of who likes the user, reached from Find and from Home. For a VIP, likes are
 * grouped by the day of each like, paged, and reloaded on a pull. For a non-VIP, opening the list
 * or tapping a liker leads to ActivityPayVIP. Like times are set relative to local midnight today,
 * so the grouping does not depend on the hour the test runs.
 */
package com.ts.transer.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_1;
import com.ts.transer.fragment.Fragment_Main_5;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Who likes me: for a VIP, the likers by the day of their like; a non-VIP is offered VIP instead. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLikeMeTest extends AppDriver {

    @Test
    public void aVipSeesWhoLikesThemByDayAndOpensTheirPage() throws Exception {
        Store.User ann = member("Ann", "secret1");
        ann.isVip = true;
        // Local midnight today in the system zone, in epoch seconds.
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        server.store.like(member("Bea", "secret1"), ann);
        // 12 hours before midnight falls yesterday, while 3 and 5 days back fall under Earlier.
        // Bea's like keeps the time it got when created, which is counted as today.
        server.store.like(member("Cid", "secret1"), ann).time = today - 12 * 3600;
        Store.User eve = member("Eve", "secret1");
        server.store.like(eve, ann).time = today - 5 * 24 * 3600;
        server.store.like(member("Dan", "secret1"), ann).time = today - 3 * 24 * 3600;
        ActivityMain main = logIn("ann@example.com", "secret1");

        click(main, R.id.layout_bottom_item2);
        page(main, Fragment_Main_5.class).findViewById(R.id.img_like_me).performClick();
        RecyclerView list = follow(ActivityLikeMe.class).findViewById(R.id.listview);
        waitFor("the sections", () -> list.getAdapter() != null);
        // each liker's account is new today: the day is the like's
        assertEquals(Arrays.asList("Today 1", "Yesterday 1", "Earlier 2"), daySections(list));

        // Earlier: Dan, then Eve, the latest like first
        tapAvatar(list, 2, 1);
        // Section 2, item 1 is Eve's like.
        assertEquals(eve.id, started(ActivityUserPage.class).getIntExtra("user_id", 0));
    }

    @Test
    public void aFailedPullDownStopsTheSpinnerAndAFailedNextPageIsAskedForAgain() throws Exception {
        Store.User ann = member("Ann", "secret1");
        ann.isVip = true;
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (int i = 1; i <= 21; i++) {
            // 21 likes three days back, one second apart, all under Earlier. The first page holds
            // 20 of them.
            server.store.like(server.store.addUser("M" + i, "m" + i + "@example.com", "secret1"), ann).time = today - 3 * 24 * 3600 + i;
        }
        ActivityMain main = logIn("ann@example.com", "secret1");
        click(main, R.id.layout_bottom_item2);
        page(main, Fragment_Main_5.class).findViewById(R.id.img_like_me).performClick();
        ActivityLikeMe likeMe = follow(ActivityLikeMe.class);
        RecyclerView list = likeMe.findViewById(R.id.listview);
        waitFor("the sections", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Earlier 20"), daySections(list));

        nextPageFailsThenComes(list);
        // The 21st like arrives with the next page.
        waitFor("the next page", () -> daySections(list).equals(Arrays.asList("Earlier 21")));

        // With the network off, the pull from the top fails.
        network(false);
        list.scrollBy(0, -100000);
        SwipeRefreshLayout swipe = likeMe.findViewById(R.id.swipe_refresh_widget);
        pullDown(swipe);
        // After the failed reload the list is replaced by the empty view.
        waitFor("the empty view", () -> likeMe.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        // The spinner stops despite the failure.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aNonVipIsOfferedVip() throws Exception {
        Store.User ann = member("Ann", "secret1");
        server.store.like(member("Bea", "secret1"), ann);
        ActivityMain main = logIn("ann@example.com", "secret1");

        page(main, Fragment_Main_1.class).findViewById(R.id.img_like_me).performClick();
        // From Home, a non-VIP is sent to ActivityPayVIP with index 1.
        assertEquals(1, started(ActivityPayVIP.class).getIntExtra("index", 0));

        // a "likes you" push opens the list without asking; a liker's avatar offers VIP too
        RecyclerView list = Robolectric.buildActivity(ActivityLikeMe.class, new Intent(main, ActivityLikeMe.class))
                .setup().get().findViewById(R.id.listview);
        // setup() takes the activity through create, start and resume, so its list starts loading.
        waitFor("the list", () -> list.getAdapter() != null);
        tapAvatar(list, 0, 0);
        // The liker's avatar offers VIP with the same index as the entry point.
        assertEquals(1, started(ActivityPayVIP.class).getIntExtra("index", 0));
    }
}
