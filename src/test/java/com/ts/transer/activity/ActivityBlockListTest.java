package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The block list, from Settings: the members the user blocked, unblocked by a row's swipe menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBlockListTest extends AppDriver {

    private Store.User someone(String nickname, int age) {
        Store.User u = server.store.addUser(nickname, nickname.toLowerCase() + "@example.com", "secret1");
        u.age = age;
        return u;
    }

    /** The name and age on the list's row at that position, if it is laid out. */
    private static String row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tv_name_age)).getText().toString();
    }

    /** Swipes the row, then taps the unblock its swipe shows. */
    private static void unblock(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        swipe(list, row);
        tapSwipedButton(list, row);
    }

    /** The block list of a member who blocked 21, one more than a page. */
    private RecyclerView blockedMoreThanAPage() throws Exception {
        Store.User ann = member("Ann", "secret1");
        for (int i = 1; i <= 21; i++) {
            server.store.block(ann, someone(String.format("M%02d", i), 25));
        }
        click(openSettings(logIn("ann@example.com", "secret1")), R.id.layout_block_list);
        RecyclerView list = follow(ActivityBlockList.class).findViewById(R.id.listview_blocklist);
        waitFor("the list", () -> row(list, 0) != null);
        return list;
    }

    @Test
    public void theBlockedAreListedAndUnblockedOneByOne() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = someone("Bea", 25);
        server.store.block(ann, bea);
        server.store.block(ann, someone("Cid", 27));
        server.store.block(someone("Dan", 40), ann);
        ActivitySetting setting = openSettings(logIn("ann@example.com", "secret1"));
        click(setting, R.id.layout_block_list);
        ActivityBlockList blockList = follow(ActivityBlockList.class);
        RecyclerView list = blockList.findViewById(R.id.listview_blocklist);

        // the latest block first; Dan blocked Ann, which is not Ann's to undo
        waitFor("the list", () -> row(list, 1) != null);
        assertEquals("Cid, 27", row(list, 0));
        assertEquals("Bea, 25", row(list, 1));
        assertEquals(2 + 1, list.getAdapter().getItemCount());

        unblock(list, 1);
        waitFor("Bea's row to go", () -> list.getAdapter().getItemCount() == 1 + 1);
        assertEquals("Cid, 27", row(list, 0));
        for (Store.Block b : server.store.blocks) {
            assertFalse(b.fromId == ann.id && b.toId == bea.id);
        }

        unblock(list, 0);
        waitFor("the empty view", () -> blockList.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        // opened again, the list is empty on the server too
        click(setting, R.id.layout_block_list);
        ActivityBlockList again = follow(ActivityBlockList.class);
        waitFor("the empty view", () -> again.findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.layout_info).getVisibility());
    }

    @Test
    public void afterTheNextPageARowCanStillBeUnblocked() throws Exception {
        RecyclerView list = blockedMoreThanAPage();
        // the last one comes once the list is scrolled to its end
        list.scrollBy(0, 100000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 21 + 1);
        assertEquals("M02, 25", row(list, 19));

        unblock(list, 19);
        waitFor("M02's row to go", () -> list.getAdapter().getItemCount() == 20 + 1);
        assertEquals(20, server.store.blocks.size());
    }

    @Test
    public void afterTheNextPageFailsTheListStillTakesTouchesAndAsksForItAgain() throws Exception {
        RecyclerView list = blockedMoreThanAPage();
        network(false); // the next page fails
        list.scrollBy(0, 100000);
        waitForToast(app.getString(R.string.network_error));
        View row = list.findViewHolderForAdapterPosition(19).itemView;
        waitFor("a swipe to show the unblock", () -> {
            swipe(list, row);
            return row.getScrollX() > 0;
        });

        // back online, the end of the list brings that page, not the one after it
        network(true);
        list.scrollBy(0, -200);
        list.scrollBy(0, 100000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 21 + 1);
        assertEquals("M01, 25", row(list, 20));
    }
}
