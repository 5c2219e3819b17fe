/*
 * Drives Home's add-feed panel in a logged-in session, posting two feeds to the test server and
 * checking both the stored record and the Feeds and Me lists. Bea's feed is stored before Ann logs
 * in, so Ann's posts land after it in the store and above it in the list. The middle tab has to be
 * tapped twice: once to show Feeds, then again to open the panel. The second post checks that
 * pictures from the first post are not carried over.
 */
package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_2;
import com.ts.transer.fragment.Fragment_Main_4;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Posting a feed from Home's add-feed panel. */
@RunWith(RobolectricTestRunner.class)
public class PostFeedTest extends AppDriver {

    /**
     * Returns null when row 0 isn't laid out yet or has no text view. A waitFor condition that
     * compares a literal with equals then stays false instead of throwing.
     */
    private static String firstFeed(RecyclerView feeds) {
        RecyclerView.ViewHolder row = feeds.findViewHolderForAdapterPosition(0);
        TextView content = row == null ? null : row.itemView.findViewById(R.id.tv_content);
        return content == null ? null : content.getText().toString();
    }

    private static void tapEmptyCell(ActivityMain main) {
        GridView cells = main.findViewById(R.id.gridview_add_feed);
        // 3 is passed as the child index, the position and the id. The child index equals the
        // position only while the grid shows from position 0. The test then expects a dialog that
        // offers gallery or camera.
        cells.performItemClick(cells.getChildAt(3), 3, 3);
    }

    @Test
    public void aFeedIsPostedWithItsTextAndPicturesAndTheListsReload() throws Exception {
        // Three gallery pictures, to match pickPictures(main, 3) below.
        picture("a.jpg", 0);
        picture("b.jpg", 0);
        picture("c.jpg", 0);
        Store.User ann = member("Ann", "secret1");
        server.store.addFeed(member("Bea", "secret2"), "Beach day", storedPhoto());
        ActivityMain main = logIn("ann@example.com", "secret1");
        RecyclerView feeds = page(main, Fragment_Main_2.class).findViewById(R.id.listview_feed);
        RecyclerView me = page(main, Fragment_Main_4.class).findViewById(R.id.listview);
        waitFor("Me without feeds", () -> me.getAdapter() != null && me.getAdapter().getItemCount() == 1 + 1);

        // the first tap on the middle tab shows Feeds, the second opens the panel
        click(main, R.id.layout_bottom_item5);
        waitFor("Bea's feed", () -> "Beach day".equals(firstFeed(feeds)));
        click(main, R.id.layout_bottom_item5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_add_feed).getVisibility());

        // three from the gallery, the second removed
        type(main, R.id.et_add_feed, "  First day in town  ");
        tapEmptyCell(main);
        click(latestDialog(), R.id.tv_list);
        pickPictures(main, 3);
        GridView cells = main.findViewById(R.id.gridview_add_feed);
        // getView is called with the cell already on screen, so it binds position 1 to that cell.
        // The delete button found is the second picture's, which leaves two pictures to post.
        cells.getAdapter().getView(1, cells.getChildAt(1), cells).findViewById(R.id.img_pic_del).performClick();
        click(main, R.id.tv_post_feed);

        waitFor("the panel closed", () -> main.findViewById(R.id.layout_add_feed).getVisibility() == View.GONE);
        // Index 1, because Bea's feed, added before login, is at index 0.
        Store.Feed first = server.store.feeds.get(1);
        assertEquals(ann.id, first.userId);
        // The spaces typed around the text are gone, so the content is stored trimmed.
        assertEquals("First day in town", first.content);
        assertEquals(2, first.photoIds.size());
        waitFor("the new feed on top", () -> "First day in town".equals(firstFeed(feeds)));
        waitFor("Me with the feed", () -> me.getAdapter().getItemCount() == 1 + 1 + 1);

        // a later post with one picture from the camera sends that picture only
        click(main, R.id.layout_bottom_item5);
        type(main, R.id.et_add_feed, "Sunset");
        tapEmptyCell(main);
        click(latestDialog(), R.id.tv_camera);
        takePicture(main);
        click(main, R.id.tv_post_feed);

        // Bea's feed, "First day in town" and "Sunset".
        waitFor("the second feed", () -> server.store.feeds.size() == 3);
        // Only the camera picture; none of the first post's gallery pictures.
        assertEquals(1, server.store.feeds.get(2).photoIds.size());
        waitFor("the panel closed", () -> main.findViewById(R.id.layout_add_feed).getVisibility() == View.GONE);
        waitFor("the newest feed on top", () -> "Sunset".equals(firstFeed(feeds)));
    }
}
