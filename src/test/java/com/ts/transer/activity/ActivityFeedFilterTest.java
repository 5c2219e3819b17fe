/*
 * Checks the Feeds filter screen against the store. A VIP picks a gender and an area, the choice
 * is stored, and the Feeds list reloads with it. A non-VIP is sent to ActivityPayVIP instead, and
 * an area stored earlier is not shown to them. poster() seeds members with one feed each, and
 * shows() is the wait used after every filter change.
 */
package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.dbutils.DbFeedFilter;
import com.ts.transer.fragment.Fragment_Main_2;
import com.ts.transer.model.SearchFilterInfo;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The feed filter, from Feeds' filter icon: whose feeds the list shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedFilterTest extends AppDriver {
    /**
     * State ids, set as a poster's stateId and stored as the filter's state_id.
     */
    private static final String CALIFORNIA = "84001", NEW_YORK = "84002";

    /** A member of that gender in that US state, with one feed. */
    private void poster(String nickname, int gender, String stateId) {
        Store.User u = member(nickname, "secret123");
        u.gender = gender;
        u.stateId = stateId;
        server.store.addFeed(u, nickname + "'s day", storedPhoto());
    }

    /** Home's Feeds tab, from the bottom bar, once it shows that many feeds. */
    private View feeds(int count) throws InterruptedException {
        ActivityMain main = logIn("ann@example.com", "secret123");
        click(main, R.id.layout_bottom_item5);
        View feeds = page(main, Fragment_Main_2.class);
        // Passing null skips the check on the newest row's text.
        shows(feeds, count, null);
        return feeds;
    }

    /** Waits for the list to hold that many feeds (and its last row), the newest with that text. */
    private void shows(View feeds, int count, String newest) throws InterruptedException {
        RecyclerView list = feeds.findViewById(R.id.listview_feed);
        // The adapter counts one item more than the feeds, hence count + 1. Position 0 holds the
        // newest feed.
        waitFor(count + " feeds", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count + 1
                && (newest == null || list.findViewHolderForAdapterPosition(0) != null
                && newest.equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_content)).getText().toString())));
    }

    private ActivityFeedFilter openFilter(View feeds) throws InterruptedException {
        feeds.findViewById(R.id.img_filter).performClick();
        return follow(ActivityFeedFilter.class);
    }

    private static String text(ActivityFeedFilter filter, int id) {
        return ((TextView) filter.findViewById(id)).getText().toString();
    }

    @Test
    public void aVipsFilterIsStoredAndFeedsReloadWithIt() throws Exception {
        member("Ann", "secret123").isVip = true;
        poster("Bea", 2, CALIFORNIA);
        poster("Eve", 1, CALIFORNIA);
        poster("Fay", 2, NEW_YORK);
        View feeds = feeds(3);

        // women in California; with no gender chosen it keeps to the screen
        ActivityFeedFilter filter = openFilter(feeds);
        // Confirming before a gender is chosen leaves the screen open.
        click(filter, R.id.tv_confirm);
        assertFalse(filter.isFinishing());
        click(filter, R.id.tv_gender_woman);
        click(filter, R.id.layout_location);
        ListView areas = latestDialog().findViewById(R.id.listview);
        // The country is chosen first, then the state within it; tv_all then closes the chooser
        // with the state as the area.
        choose(areas, "United States");
        choose(areas, "California");
        click(latestDialog(), R.id.tv_all);
        waitFor("the area", () -> "California, United States".equals(text(filter, R.id.tv_location)));
        click(filter, R.id.tv_confirm);
        assertTrue(filter.isFinishing());
        // Of the three posters only Bea matches: Eve's gender differs, and Fay is in New York.
        shows(feeds, 1, "Bea's day");

        // the filter comes back as stored; "anywhere" drops the area
        ActivityFeedFilter again = openFilter(feeds);
        assertEquals("California, United States", text(again, R.id.tv_location));
        // A chosen gender shows in white text.
        assertEquals(again.getResources().getColor(R.color.white),
                ((TextView) again.findViewById(R.id.tv_gender_woman)).getCurrentTextColor());
        click(again, R.id.img_anywhere);
        assertEquals("", text(again, R.id.tv_location));
        click(again, R.id.tv_confirm);
        // Without the area, Bea and Fay both match. Fay's feed was added after Bea's and shows
        // first.
        shows(feeds, 2, "Fay's day");
    }

    @Test
    public void theAreaIsForVipsAndALapsedVipsAreaIsDropped() throws Exception {
        Store.User ann = member("Ann", "secret123");
        poster("Bea", 2, CALIFORNIA);
        poster("Fay", 2, NEW_YORK);
        // stored while Ann was a VIP: California
        SearchFilterInfo stored = new SearchFilterInfo();
        stored.user_id = ann.id;
        // The gender and area fields are stored as the filter screen writes them; the city stays
        // empty, as with a choice made at state level.
        stored.gender = "0100000";
        stored.country_id = "840";
        stored.country_name = "United States";
        stored.country_iso = "US";
        stored.state_id = CALIFORNIA;
        stored.state_name = "California";
        stored.city_id = stored.city_name = "";
        // Written straight to the local filter table before logging in, so the screen finds it
        // when it opens.
        DbFeedFilter db = new DbFeedFilter(app);
        db.insertSearchFilter(stored);
        db.closeDb();

        ActivityFeedFilter filter = openFilter(feeds(2));
        // Ann is not a VIP, so the stored area is left out.
        assertEquals("", text(filter, R.id.tv_location));
        click(filter, R.id.layout_location);
        // The area control sends a non-VIP to ActivityPayVIP with index 2 as an extra.
        assertEquals(2, started(ActivityPayVIP.class).getIntExtra("index", 0));
        click(filter, R.id.img_anywhere);
        // "Anywhere" is VIP-only too, and opens the same screen.
        started(ActivityPayVIP.class);
    }
}
