/*
 * Checks the Find filter screen against the store. A VIP narrows the grid by gender, age, online
 * state and area, and the filter is stored and shown again when the screen reopens. A non-VIP who
 * taps an area or online control is sent to ActivityPayVIP. names() reads the visible cards, so
 * each wait compares the grid's current contents.
 */
package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_5;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The find filter, from Find's filter icon: who the grid shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFindFilterTest extends AppDriver {
    /**
     * State ids, set as a member's stateId.
     */
    private static final String CALIFORNIA = "84001", NEW_YORK = "84002";

    /** A member online in that US state. */
    private Store.User other(String nickname, int gender, int age, String stateId) {
        Store.User u = member(nickname, "secret123");
        u.gender = gender;
        u.age = age;
        u.stateId = stateId;
        u.isOnline = true;
        return u;
    }

    /** Home's Find tab, from the bottom bar. */
    private View find(ActivityMain main) {
        click(main, R.id.layout_bottom_item2);
        return page(main, Fragment_Main_5.class);
    }

    /** The names on the grid's cards. */
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid row holds a left and a right card. A card counts only when it is visible,
            // so a right card left empty on the last row is skipped.
            for (int[] card : new int[][]{{R.id.cardview_left, R.id.tv_userinfo_left}, {R.id.cardview_right, R.id.tv_userinfo_right}}) {
                View cardView = grid.getChildAt(i).findViewById(card[0]);
                if (cardView != null && cardView.getVisibility() == View.VISIBLE) {
                    names.add(((TextView) grid.getChildAt(i).findViewById(card[1])).getText().toString());
                }
            }
        }
        // Sorting makes the comparison independent of the order of the cards.
        Collections.sort(names);
        return names;
    }

    private ActivityFindFilter openFilter(View find) throws InterruptedException {
        find.findViewById(R.id.img_filter).performClick();
        return follow(ActivityFindFilter.class);
    }

    @Test
    public void aVipsFilterIsStoredAndTheGridReloadsWithIt() throws Exception {
        member("Ann", "secret123").isVip = true;
        other("Bea", 2, 25, CALIFORNIA);
        other("Cid", 2, 45, CALIFORNIA);
        other("Dot", 2, 45, CALIFORNIA).isOnline = false;
        other("Eve", 1, 45, CALIFORNIA);
        other("Fay", 2, 45, NEW_YORK);
        View find = find(logIn("ann@example.com", "secret123"));
        RecyclerView grid = find.findViewById(R.id.listview_find);
        // five in rows of two, and the list's footer
        waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 + 1);

        // women, 40 and over, online, in California; with no gender chosen it keeps to the screen
        ActivityFindFilter filter = openFilter(find);
        click(filter, R.id.tv_confirm);
        assertFalse(filter.isFinishing());
        click(filter, R.id.tv_gender_woman);
        // Moves the lower end of the age range from 18 to 40.
        slide(filter.findViewById(R.id.seekbar_age), 18, 40);
        click(filter, R.id.img_online);
        click(filter, R.id.layout_location);
        ListView areas = latestDialog().findViewById(R.id.listview);
        choose(areas, "United States");
        choose(areas, "California");
        click(latestDialog(), R.id.tv_all);
        TextView location = filter.findViewById(R.id.tv_location);
        waitFor("the area", () -> "California, United States".equals(location.getText().toString()));
        click(filter, R.id.tv_confirm);
        assertTrue(filter.isFinishing());
        // Bea is too young, Dot is offline, Eve has the other gender and Fay is in New York, so
        // only Cid is left.
        waitFor("Cid alone", () -> names(grid).equals(Arrays.asList("Cid, 45")));

        // the filter comes back as stored; "anywhere" drops the area and its label
        filter = openFilter(find);
        TextView stored = filter.findViewById(R.id.tv_location);
        assertEquals("California, United States", stored.getText().toString());
        click(filter, R.id.img_anywhere);
        assertEquals("", stored.getText().toString());
        click(filter, R.id.tv_confirm);
        // Dropping the area lets Fay in; gender, age and online stay as stored.
        waitFor("Cid and Fay", () -> names(grid).equals(Arrays.asList("Cid, 45", "Fay, 45")));
    }

    @Test
    public void theAreaAndOnlineOnlyAreForVips() throws Exception {
        member("Ann", "secret123");
        ActivityFindFilter filter = openFilter(find(logIn("ann@example.com", "secret123")));

        // Each of the three VIP-only controls has to open ActivityPayVIP with index 2. started is
        // read after every tap.
        for (int control : new int[]{R.id.layout_location, R.id.img_anywhere, R.id.img_online}) {
            click(filter, control);
            assertEquals(2, started(ActivityPayVIP.class).getIntExtra("index", 0));
        }
    }
}
