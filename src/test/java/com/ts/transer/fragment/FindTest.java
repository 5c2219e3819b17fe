/*
 * Tests the Find tab's grid, where each row holds a left and a right member card. The first test
 * taps the right card of the first row and checks that the member page opens with that member's id
 * and name. The second checks the card layout: equal widths, the right card after the left inside
 * the row, and each badge visible within its photo's right edge. Members are stored before Ann
 * logs in, and the grid lists the newest first.
 */
package com.ts.transer.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivityUserPage;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Find: the grid's two cards a row, and a tap on a member opens that member's page (pull-down and paging: HomeTabsTest). */
@RunWith(RobolectricTestRunner.class)
public class FindTest extends AppDriver {

    @Test
    public void tappingAMemberOpensTheirPage() throws Exception {
        member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        // The age is set so that the page's name line reads "Bea, 25".
        bea.age = 25;
        member("Cid", "secret1");
        ActivityMain main = logIn("ann@example.com", "secret1");

        click(main, R.id.layout_bottom_item2);
        RecyclerView grid = page(main, Fragment_Main_5.class).findViewById(R.id.listview_find);
        waitFor("the find grid", () -> grid.findViewHolderForAdapterPosition(0) != null);
        // the newest first: Cid on the left, Bea on the right
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview_right).performClick();

        ActivityUserPage page = follow(ActivityUserPage.class);
        // The member page gets the id as the "user_id" extra; 0 is returned if the extra is
        // missing.
        assertEquals(bea.id, page.getIntent().getIntExtra("user_id", 0));
        TextView name = page.findViewById(R.id.tv_name_age);
        waitFor("Bea's name", () -> "Bea, 25".equals(name.getText().toString()));
    }

    @Test
    public void aRowShowsBothCardsEachWithItsBadges() throws Exception {
        member("Ann", "secret1");
        // Bea and Cid each get one stored photo, used for the more-pictures badge checks.
        member("Bea", "secret1").photoIds.add(storedPhoto());
        Store.User cid = member("Cid", "secret1");
        cid.photoIds.add(storedPhoto());
        cid.boostId = "12_hours_boost";
        // The boost ends one hour from now, in seconds since the epoch, so it is still running
        // when the grid loads.
        cid.boostEnd = System.currentTimeMillis() / 1000 + 3600;
        ActivityMain main = logIn("ann@example.com", "secret1");

        click(main, R.id.layout_bottom_item2);
        RecyclerView grid = page(main, Fragment_Main_5.class).findViewById(R.id.listview_find);
        waitFor("the find grid", () -> grid.findViewHolderForAdapterPosition(0) != null);
        View row = grid.findViewHolderForAdapterPosition(0).itemView;
        View left = row.findViewById(R.id.cardview_left), right = row.findViewById(R.id.cardview_right);
        // Both cards have been laid out with a width greater than zero, and they are the same
        // width.
        assertTrue(left.getWidth() > 0 && right.getWidth() == left.getWidth());
        // A gap between the cards, and the right card stays within the row.
        assertTrue(right.getLeft() > left.getRight() && right.getRight() <= row.getWidth());
        // each badge on its own photo
        int[][] badgeOnPhoto = {{R.id.layout_more_pic_left, R.id.img_pic_left},
                {R.id.layout_more_pic_right, R.id.img_pic_right}, {R.id.img_boost_left, R.id.img_pic_left}};
        // Cid, the newest, is on the left with his boost. Each pair checks that the badge is
        // visible and that its right edge doesn't go past its photo's right edge.
        for (int[] pair : badgeOnPhoto) {
            assertEquals(View.VISIBLE, row.findViewById(pair[0]).getVisibility());
            assertTrue(row.findViewById(pair[0]).getRight() <= row.findViewById(pair[1]).getRight());
        }
    }
}
