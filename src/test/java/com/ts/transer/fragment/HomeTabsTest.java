package com.ts.transer.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.common.NoScrollViewPager;
import com.ts.transer.dbutils.DbFindFilter;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: ActivityMain's five tabs load from the server, switch by the bottom bar, page and reload. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends AppDriver {
    private ActivityMain main;

    /** A member with a complete profile and a photo, in the United States. */
    private Store.User member(String nickname, int gender, int age) {
        Store.User u = server.store.addUser(nickname, nickname.toLowerCase() + "@example.com", "secret123");
        u.gender = gender;
        u.age = age;
        u.countryId = "840";
        u.photoIds.add(storedPhoto());
        return u;
    }

    /** Ann: verified and with a photo, so neither the reminder nor the photo prompt shows. */
    private Store.User ann() {
        Store.User ann = member("Ann", 8, 30);
        ann.verified = 1;
        ann.bio = "Loves hiking";
        return ann;
    }

    private void logIn() throws Exception {
        main = logIn("ann@example.com", "secret123");
    }

    private void tap(int bottomItem, int expectedPage) {
        click(main, bottomItem);
        assertEquals(expectedPage, ((NoScrollViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem());
    }

    /** The texts shown under the view. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The texts of the list's row at that position, if it is laid out. */
    private static List<String> row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? new ArrayList<String>() : texts(holder.itemView);
    }

    @Test
    public void theFiveTabsShowWhatTheServerHasForTheUser() throws Exception {
        Store.User ann = ann();
        Store.User bea = member("Bea", 2, 25);
        Store.User cid = member("Cid", 3, 27);
        for (int i = 1; i <= 19; i++) {
            member(String.format("M%02d", i), 2, 25);
        }
        member("Max", 1, 40);
        member("Newbie", 2, 0);
        server.store.addFeed(ann, "Ann's first", storedPhoto());
        server.store.addFeed(ann, "Ann's second", storedPhoto());
        server.store.addFeed(bea, "Sunny day at the beach", storedPhoto());
        server.store.addFeed(cid, "New haircut", storedPhoto());
        server.store.addMessage(0, ann.id, "Welcome to the app");
        server.store.addMessage(ann.id, bea.id, "Hello Bea");
        server.store.addMessage(bea.id, ann.id, "See you at eight");
        server.store.like(ann, cid);
        server.store.like(cid, ann);
        server.store.like(ann, bea);
        // Find: everyone but men, as the find filter screen stores it
        SearchFilterInfo noMen = new SearchFilterInfo();
        noMen.user_id = ann.id;
        noMen.gender = "0111111";
        noMen.filter_min_age = 18;
        noMen.filter_max_age = 99;
        noMen.country_id = "0";
        noMen.country_name = "Anywhere";
        noMen.country_iso = "anywhere";
        noMen.state_id = noMen.state_name = noMen.city_id = noMen.city_name = "";
        DbFindFilter findFilter = new DbFindFilter(app);
        findFilter.insertSearchFilter(noMen);
        findFilter.closeDb();

        logIn();

        // Meet: the newest ten (Newbie, with no profile yet, is not among them), the first on top
        RecyclerView cards = page(main, Fragment_Main_1.class).findViewById(R.id.recyclerview);
        waitFor("the cards", () -> cards.getChildCount() > 0);
        assertEquals(0, ((NoScrollViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem());
        assertEquals(10, cards.getAdapter().getItemCount());
        View top = cards.getChildAt(cards.getChildCount() - 1);
        assertEquals("Max, 40", ((TextView) top.findViewById(R.id.tv_name_age)).getText().toString());

        // Find: two by two; the stored filter leaves Max out
        tap(R.id.layout_bottom_item2, 1);
        View find = page(main, Fragment_Main_5.class);
        RecyclerView grid = find.findViewById(R.id.listview_find);
        waitFor("the find grid", () -> row(grid, 0).size() > 0);
        assertEquals(Arrays.asList("M19, 25", "M18, 25"), row(grid, 0));
        // a new member shows after a pull from the top
        member("Zoe", 2, 22);
        pullDown((SwipeRefreshLayout) find.findViewById(R.id.swipe_refresh_widget_find));
        waitFor("Zoe", () -> row(grid, 0).equals(Arrays.asList("Zoe, 22", "M19, 25")));
        // 22 women and others, 20 a page: the last two come at the end of the list (Ann is not one);
        // with the network gone that page fails, and it is asked for again once it is back
        nextPageFailsThenComes(grid);
        waitFor("the next page", () -> grid.getAdapter().getItemCount() == 11 + 1);
        grid.scrollBy(0, 100000);
        waitFor("the last row", () -> row(grid, 10).size() > 0);
        assertEquals(Arrays.asList("Cid, 27", "Bea, 25"), row(grid, 10));

        // Feeds: everyone's, the newest first
        tap(R.id.layout_bottom_item5, 2);
        RecyclerView feeds = page(main, Fragment_Main_2.class).findViewById(R.id.listview_feed);
        waitFor("the feeds", () -> row(feeds, 0).size() > 0);
        assertEquals(Arrays.asList("Cid, 27", "US", "Just now", "New haircut", "Like", "Comment"), row(feeds, 0));
        feeds.scrollBy(0, feeds.getHeight());
        waitFor("the next feed", () -> row(feeds, 1).contains("Sunny day at the beach"));

        // Messages: the chat with Bea (one unread), the support's row, one match (Cid; Bea only
        // liked one way)
        tap(R.id.layout_bottom_item3, 3);
        View messages = page(main, Fragment_Main_3.class);
        RecyclerView chats = messages.findViewById(R.id.listview);
        waitFor("the conversations", () -> row(chats, 1).size() > 0);
        List<String> withBea = row(chats, 0);
        withBea.remove(1);
        assertEquals(Arrays.asList("Bea, 25", "See you at eight", "1", "Delete"), withBea);
        List<String> support = row(chats, 1);
        support.remove(1);
        assertEquals(Arrays.asList(main.getString(R.string.support), "Welcome to the app", "Delete"), support);
        assertEquals("1", ((TextView) messages.findViewById(R.id.tv_match_count)).getText().toString());

        // Me: the stored profile, then the own two feeds in a grid row of three
        tap(R.id.layout_bottom_item4, 4);
        RecyclerView me = page(main, Fragment_Main_4.class).findViewById(R.id.listview);
        waitFor("the profile", () -> row(me, 0).size() > 0);
        assertTrue(row(me, 0).containsAll(Arrays.asList("Ann, 30", "Trans Woman · US", "Loves hiking")));
        me.scrollBy(0, me.getHeight());
        waitFor("the own feeds", () -> me.findViewHolderForAdapterPosition(1) != null);
        assertEquals(1 + 1 + 1, me.getAdapter().getItemCount());
        View cells = me.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, cells.findViewById(R.id.cardview_2).getVisibility());
        assertEquals(View.INVISIBLE, cells.findViewById(R.id.cardview_3).getVisibility());
    }

    @Test
    public void aTabWithNothingToShowShowsItsEmptyView() throws Exception {
        ann();
        logIn();

        tap(R.id.layout_bottom_item2, 1);
        View find = page(main, Fragment_Main_5.class);
        waitFor("the empty view", () -> find.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find.findViewById(R.id.layout_find).getVisibility());
    }

    @Test
    public void aClosedHomeLeavesNoReceiverOfItsTabs() throws Exception {
        ann();
        logIn();
        // a second Home, opened as a tapped push opens it, then closed
        ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
        home.pause().stop().destroy();
        // each tab's action is heard by the first Home's tab alone
        for (String action : new String[]{"search", "feed_like", "refreshmessage", "refresh_userinfo", "find_filter"}) {
            assertEquals(action, 1, shadowOf(app).getReceiversForIntent(new Intent("com.ts.transer." + action)).size());
        }
    }
}
