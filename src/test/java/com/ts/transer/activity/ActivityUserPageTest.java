/*
 * Drives a user's page through the app under Robolectric. Each test puts members in the test
 * server's store, logs in, opens the page from Meet's top card or Find's first card, and then
 * checks both the views and the store's likes, reports and blocks. Robolectric only records the
 * pages the app starts as intents, so open() builds each page from its intent and keeps the
 * controller in pages, and closed() later uses that controller to take a finished page down. Every
 * check that depends on a load or a dialog sits behind a wait.
 */
package com.ts.transer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_Match;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.common.Dialog_Verified;
import com.ts.transer.fragment.Fragment_Main_1;
import com.ts.transer.fragment.Fragment_Main_5;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's page, opened from Meet's cards and Find's grid: the profile, like, pass, report, block, message. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUserPageTest extends AppDriver {
    /**
     * Each test sets this first, because later assertions compare store records against its id.
     */
    private Store.User ann;
    /**
     * Holds the controller of each page open() built, in order. closed() searches it by activity
     * instance to destroy the page that finished.
     */
    private final List<ActivityController<ActivityUserPage>> pages = new ArrayList<>();

    /** Ann, verified, logs in to Home. */
    private ActivityMain logInAnn() throws InterruptedException {
        return logIn("ann@example.com", "secret123");
    }

    private static RecyclerView cards(ActivityMain main) {
        return page(main, Fragment_Main_1.class).findViewById(R.id.recyclerview);
    }

    /** Meet's top card, once the cards are there. */
    private View topCard(ActivityMain main) throws InterruptedException {
        RecyclerView cards = cards(main);
        // The adapter fills the list after the load, so without this wait getChildAt would receive
        // an index of -1.
        waitFor("the cards", () -> cards.getChildCount() > 0);
        // The last child counts as the top of the stack. In the tests below, the member added last
        // is the one on top.
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    /** The name on Meet's top card, if any. */
    private static String topName(ActivityMain main) {
        RecyclerView cards = cards(main);
        // Unlike topCard(), this does not wait and returns null for an empty stack, so callers can
        // poll it inside waitFor.
        return cards.getChildCount() == 0 ? null : text(cards.getChildAt(cards.getChildCount() - 1), R.id.tv_name_age);
    }

    /** Taps the photo of Meet's top card: that user's page. */
    private ActivityUserPage fromMeet(ActivityMain main) throws InterruptedException {
        topCard(main).findViewById(R.id.img_pic).performClick();
        return open();
    }

    private RecyclerView grid(ActivityMain main) {
        // Taps the second bottom tab first and only then looks up the list inside Find's fragment.
        click(main, R.id.layout_bottom_item2);
        return page(main, Fragment_Main_5.class).findViewById(R.id.listview_find);
    }

    /** The names on Find's cards, row by row. */
    private List<String> findNames(ActivityMain main) {
        RecyclerView grid = grid(main);
        List<String> names = new ArrayList<>();
        // Walks adapter positions rather than children. A position whose holder is not laid out
        // gives no names, and a null adapter gives an empty list, so callers can poll the result
        // until it reaches the size they expect.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = grid.findViewHolderForAdapterPosition(i);
            // Each row holds a left and a right card, and any card that is not VISIBLE is skipped.
            for (int card : new int[]{R.id.cardview_left, R.id.cardview_right}) {
                if (row != null && row.itemView.findViewById(card) != null
                        && row.itemView.findViewById(card).getVisibility() == View.VISIBLE) {
                    // The left and right cards keep their text under different ids.
                    names.add(text(row.itemView.findViewById(card), card == R.id.cardview_left
                            ? R.id.tv_userinfo_left : R.id.tv_userinfo_right));
                }
            }
        }
        return names;
    }

    /** Taps the first card of Find's grid: that user's page. */
    private ActivityUserPage fromFind(ActivityMain main) throws InterruptedException {
        RecyclerView grid = grid(main);
        // Position 0's holder exists only once the grid is bound, and its left card is the first
        // user listed.
        waitFor("the find grid", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview_left).performClick();
        return open();
    }

    /** The page the app opened. */
    private ActivityUserPage open() throws InterruptedException {
        // Robolectric records the started intent instead of creating the activity, so the test
        // builds the page from that same intent. setup() then takes it through create, start and
        // resume.
        ActivityController<ActivityUserPage> page = Robolectric.buildActivity(ActivityUserPage.class, started(ActivityUserPage.class));
        pages.add(page);
        return page.setup().get();
    }

    /** The page closes, and the system destroys it. */
    private void closed(ActivityUserPage page) throws InterruptedException {
        // The page must call finish() itself, and only after that is its controller taken down.
        waitFor("the page closed", page::isFinishing);
        for (ActivityController<ActivityUserPage> c : pages) {
            // Matches by activity instance, because more than one page of this class may be open.
            if (c.get() == page) {
                // Drives the finished page through pause, stop and destroy, as the system would.
                c.pause().stop().destroy();
            }
        }
    }

    private ActivityUserPage loaded(ActivityUserPage page) throws InterruptedException {
        // The profile's scroll view turns VISIBLE only after the user has loaded. The retry test
        // therefore opens its page without this wait and calls it only once a load succeeds.
        waitFor("the profile", () -> page.findViewById(R.id.scrollView_info).getVisibility() == View.VISIBLE);
        return page;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches through the decor view, so the same helper can read any view in the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The resource the image shows. */
    private static int icon(Activity activity, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from,
        // which the tests compare with mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A dialog of that kind, the latest shown. */
    private <D extends Dialog> D dialog(Class<D> type) throws InterruptedException {
        // Checks both the type and isShowing, so an earlier dialog of another kind, or one already
        // dismissed, does not end the wait.
        waitFor("a " + type.getSimpleName(), () -> type.isInstance(latestDialog()) && latestDialog().isShowing());
        return type.cast(latestDialog());
    }

    /** Taps the page's menu and that entry. */
    private void menu(ActivityUserPage page, int entry, String label) throws InterruptedException {
        click(page, R.id.img_top_more);
        Dialog_OperateUser sheet = dialog(Dialog_OperateUser.class);
        // The entry's text is asserted before the tap because the same entry id reads Block or
        // Unblock depending on the block state.
        assertEquals(label, text(sheet, entry));
        click(sheet, entry);
    }

    @Test
    public void aUsersPageShowsTheirPhotosProfileAndFeeds() throws Exception {
        ann = member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        // These fields feed the labels asserted below: name and age, the location line,
        // relationship and sexuality. The bio's markup is dropped when shown.
        bea.gender = 8;
        bea.age = 25;
        bea.stateId = "84001";
        bea.isVip = true;
        bea.relationship = 1;
        bea.orientation = 3;
        bea.bio = "Painter <b>and</b> baker";
        bea.photoIds.add(storedPhoto());
        // Two feeds are added, the second with two photos. The grid and the list each show two
        // entries, and the later feed comes first.
        server.store.addFeed(bea, "Morning run", storedPhoto());
        server.store.addFeed(bea, "Beach day", storedPhoto(), storedPhoto());

        // Find's first card is expected to be Bea, the only other member.
        ActivityUserPage page = loaded(fromFind(logInAnn()));
        // The pager and its index strip both have one entry per photo, which is two here.
        assertEquals(2, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.layout_pic_index)).getChildCount());
        assertEquals("Bea, 25", text(page, R.id.tv_name_age));
        assertEquals(View.VISIBLE, shown(page, R.id.img_vip));
        assertEquals(View.VISIBLE, shown(page, R.id.img_verified));
        assertEquals(View.GONE, shown(page, R.id.img_online));
        assertEquals("Trans Woman · California, US", text(page, R.id.tv_location));
        assertEquals("Single", text(page, R.id.tv_relationship));
        assertEquals("Lesbian", text(page, R.id.tv_sexuality));
        assertEquals("Painter and baker", text(page, R.id.tv_about_me));
        // not from Meet: a message button, no pass or like
        assertEquals(View.VISIBLE, shown(page, R.id.img_message_not_meet));
        assertEquals(View.GONE, shown(page, R.id.layout_user_unbolcked));
        // the feeds, a grid first, then a list, the newest first
        assertEquals(View.VISIBLE, shown(page, R.id.gridview_feed));
        assertEquals(2, ((GridView) page.findViewById(R.id.gridview_feed)).getAdapter().getCount());
        // Switching to the list hides the grid. The list's rows bind after the switch, so the test
        // waits for them.
        click(page, R.id.img_feed_list);
        ListView list = page.findViewById(R.id.listview_feed);
        waitFor("the list", () -> list.getChildCount() == 2);
        assertEquals(View.GONE, shown(page, R.id.gridview_feed));
        assertEquals("Beach day", text(list.getChildAt(0), R.id.tv_content));
        assertEquals("California, US", text(list.getChildAt(0), R.id.tv_location));
    }

    @Test
    public void aFeedLikedInTheListCountsTheLike() throws Exception {
        ann = member("Ann", "secret123");
        Store.User cid = member("Cid", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.Feed beach = server.store.addFeed(bea, "Beach day", storedPhoto());
        // A like from a third member makes the starting count 1. The taps then show the singular
        // and the plural label: 1 Like, then 2 Likes, then 1 Like again.
        server.store.likeFeed(cid, beach);

        ActivityUserPage page = loaded(fromFind(logInAnn()));
        click(page, R.id.img_feed_list);
        ListView list = page.findViewById(R.id.listview_feed);
        waitFor("the list", () -> list.getChildCount() == 1);
        assertEquals("1 Like", text(list.getChildAt(0), R.id.tv_zan));

        // The heart toggles: the first tap adds Ann to likedBy and the second removes her.
        list.getChildAt(0).findViewById(R.id.img_zan).performClick();
        waitFor("two likes", () -> "2 Likes".equals(text(list.getChildAt(0), R.id.tv_zan)));
        assertTrue(beach.likedBy.containsKey(ann.id));
        list.getChildAt(0).findViewById(R.id.img_zan).performClick();
        waitFor("one like", () -> "1 Like".equals(text(list.getChildAt(0), R.id.tv_zan)));
        assertFalse(beach.likedBy.containsKey(ann.id));
    }

    @Test
    public void fromMeetAPassDropsTheCardAndLikeAndUnlikeSetTheIcon() throws Exception {
        ann = member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        // A like in each direction makes a match, so Bea's page later opens with the match icon.
        server.store.like(ann, bea);
        server.store.like(bea, ann);
        member("Dan", "secret123");
        ActivityMain main = logInAnn();
        // Dan, who has no likes, is on top, and Bea lies under him.
        assertEquals("Dan, 30", text(topCard(main), R.id.tv_name_age));

        // pass: the page closes and Dan's card goes left
        ActivityUserPage dan = loaded(fromMeet(main));
        // Opened from Meet, the page shows layout_user_unbolcked with pass and like, and the like
        // starts off.
        assertEquals(View.VISIBLE, shown(dan, R.id.layout_user_unbolcked));
        assertEquals(R.mipmap.ic_profile_like_off, icon(dan, R.id.img_profile_like));
        click(dan, R.id.img_profile_pass);
        closed(dan);
        // Passing removes Dan's card, which leaves one item, Bea's, on top.
        waitFor("Dan's card gone", () -> cards(main).getAdapter().getItemCount() == 1);
        assertEquals("Bea, 30", topName(main));

        // Bea and Ann like each other: a match; unlike, then like again, a match once more
        ActivityUserPage page = loaded(fromMeet(main));
        assertEquals(R.mipmap.ic_profile_like_match, icon(page, R.id.img_profile_like));
        click(page, R.id.img_profile_like);
        waitFor("the like off", () -> icon(page, R.id.img_profile_like) == R.mipmap.ic_profile_like_off);
        // Unliking removes every like from Ann in the store, not only the icon.
        assertTrue(server.store.likes.stream().noneMatch(l -> l.fromId == ann.id));
        click(page, R.id.img_profile_like);
        // the page stays under the match dialog, and closes with it
        waitFor("the match dialog", () -> latestDialog() instanceof Dialog_Match && latestDialog().isShowing());
        assertFalse(page.isFinishing());
        assertEquals(R.mipmap.ic_profile_like_match, icon(page, R.id.img_profile_like));
        click(latestDialog(), R.id.tv_cancel);
        closed(page);
        assertTrue(server.store.likes.stream().anyMatch(l -> l.fromId == ann.id && l.toId == bea.id));
    }

    @Test
    public void theMenuReportsBlocksAndUnblocks() throws Exception {
        ann = member("Ann", "secret123");
        Store.User cid = member("Cid", "secret123");
        Store.User bea = member("Bea", "secret123");
        Store.User dan = member("Dan", "secret123");
        ActivityMain main = logInAnn();
        // Dan is on top of Meet, and Find lists all three other members.
        assertEquals("Dan, 30", text(topCard(main), R.id.tv_name_age));
        waitFor("Find", () -> findNames(main).size() == 3);

        // report: its dialog, then Dan is gone from Meet and Find
        ActivityUserPage page = loaded(fromMeet(main));
        menu(page, R.id.tv_report, "Report");
        // Report asks for confirmation in a Dialog_Model titled with report_title, and its
        // positive button sends the report.
        Dialog_Model reported = dialog(Dialog_Model.class);
        assertEquals(main.getString(R.string.report_title), text(reported, R.id.tv_title));
        click(reported, R.id.tv_positive);
        closed(page);
        // Three cards become two once Dan is reported, and Find drops him as well, leaving Bea and
        // then Cid.
        waitFor("Dan gone from Meet", () -> cards(main).getAdapter().getItemCount() == 2);
        assertEquals("Bea, 30", topName(main));
        waitFor("Dan gone from Find", () -> findNames(main).equals(Arrays.asList("Bea, 30", "Cid, 30")));
        assertTrue(server.store.reports.stream().anyMatch(p -> p.fromId == ann.id && p.toId == dan.id));

        // block: confirmed, then Bea is gone from both
        ActivityUserPage beaPage = loaded(fromMeet(main));
        menu(beaPage, R.id.tv_block, "Block");
        Dialog_Model confirm = dialog(Dialog_Model.class);
        // The block confirmation shows block_tip_1, and here its negative button is the one that
        // carries out the block.
        assertEquals(main.getString(R.string.block_tip_1), text(confirm, R.id.tv_content));
        click(confirm, R.id.tv_negative);
        // Waits for a Dialog_Model that is not the confirmation itself, because the confirmation
        // would also pass the instanceof check.
        waitFor("the block's dialog", () -> latestDialog() != confirm && latestDialog() instanceof Dialog_Model);
        assertEquals("Bea has been blocked. You will no longer see each other.", text(latestDialog(), R.id.tv_content));
        click(latestDialog(), R.id.tv_positive);
        closed(beaPage);
        waitFor("Bea gone from Meet", () -> "Cid, 30".equals(topName(main)));
        waitFor("Bea gone from Find", () -> findNames(main).equals(Collections.singletonList("Cid, 30")));
        assertTrue(server.store.blocks.stream().anyMatch(b -> b.fromId == ann.id && b.toId == bea.id));

        // Ann blocked Cid on her other phone: the page offers to unblock, and the menu does it
        server.store.block(ann, cid);
        ActivityUserPage cidPage = loaded(fromMeet(main));
        // For a blocked user the page shows img_user_unbolcked and hides layout_user_unbolcked,
        // and the menu entry reads Unblock.
        assertEquals(View.VISIBLE, shown(cidPage, R.id.img_user_unbolcked));
        assertEquals(View.GONE, shown(cidPage, R.id.layout_user_unbolcked));
        menu(cidPage, R.id.tv_block, "Unblock");
        Dialog_Model unblocked = dialog(Dialog_Model.class);
        assertEquals("Cid has been unblocked.", text(unblocked, R.id.tv_content));
        click(unblocked, R.id.tv_positive);
        // The swap back is checked right after the dialog's tap, with no wait.
        assertEquals(View.VISIBLE, shown(cidPage, R.id.layout_user_unbolcked));
        assertEquals(View.GONE, shown(cidPage, R.id.img_user_unbolcked));
        // Every block with Cid as its target is gone from the store.
        assertTrue(server.store.blocks.stream().noneMatch(b -> b.toId == cid.id));
    }

    @Test
    public void aFailedLoadShowsTheRetryViewWhoseIconReloads() throws Exception {
        ann = member("Ann", "secret123");
        Store.User bea = member("Bea", "secret123");
        ActivityMain main = logInAnn();
        // Bea blocks Ann while Ann's grid still shows her
        server.store.block(bea, ann);
        // Not passed to loaded(), because the profile never shows here.
        ActivityUserPage page = fromFind(main);
        waitFor("the retry view", () -> shown(page, R.id.layout_noinfo) == View.VISIBLE);
        // While the retry view shows, the menu button is hidden.
        assertEquals(View.GONE, shown(page, R.id.img_top_more));

        // a retry that fails again stops turning
        View refresh = page.findViewById(R.id.img_refresh);
        refresh.performClick();
        // The refresh icon starts turning at the tap, before the reload answers, and the animation
        // is cleared once the reload fails.
        assertTrue(refresh.getAnimation() != null);
        waitFor("the icon to stop turning", () -> refresh.getAnimation() == null);
        assertEquals(View.VISIBLE, shown(page, R.id.layout_noinfo));

        // Bea unblocks Ann: the retry shows her page
        server.store.blocks.removeIf(b -> b.fromId == bea.id);
        refresh.performClick();
        loaded(page);
        assertEquals("Bea, 30", text(page, R.id.tv_name_age));
        assertEquals(View.GONE, shown(page, R.id.layout_noinfo));
        assertNull(refresh.getAnimation());
    }

    @Test
    public void aMessageGoesToTheChatOnlyForAVipOrAVerifiedMemberWithChatsLeft() throws Exception {
        // One free chat: the first new conversation uses it up, which leaves none for a second
        // partner.
        server.store.freeChatNum = 1;
        ann = member("Ann", "secret123");
        Store.User cid = member("Cid", "secret123");
        Store.User bea = member("Bea", "secret123");
        ActivityMain main = logInAnn();

        // verified, a chat left: the card's message button opens the chat
        topCard(main).findViewById(R.id.img_message).performClick();
        Intent chat = started(ActivityMessage.class);
        assertEquals(bea.id, chat.getIntExtra("user_id", 0));
        assertEquals(1, chat.getIntExtra("can_message", 0));

        // Ann starts a chat with Cid: none left; the page's message button offers VIP
        server.store.addMessage(ann.id, cid.id, "Hi Cid");
        ActivityUserPage page = loaded(fromMeet(main));
        click(page, R.id.img_profile_message);
        Dialog_Model none = dialog(Dialog_Model.class);
        // The title formats left_chat_num_tip with freeChatNum, which is 1.
        assertEquals(String.format(main.getString(R.string.left_chat_num_tip), 1), text(none, R.id.tv_title));
        click(none, R.id.tv_positive);
        started(ActivityPayVIP.class);

        // a VIP's page goes straight to the chat
        ann.isVip = true;
        // A fresh Home is launched after the VIP change, so the page opened from it starts from
        // the changed member.
        ActivityUserPage vipPage = loaded(fromMeet(launch(ActivityMain.class)));
        click(vipPage, R.id.img_profile_message);
        chat = started(ActivityMessage.class);
        assertEquals(bea.id, chat.getIntExtra("user_id", 0));
        // A VIP's chat intent carries no can_message extra.
        assertFalse(chat.hasExtra("can_message"));

        // not verified: the card asks for a verification first
        ann.isVip = false;
        // With both isVip and verified cleared, the card's message button shows Dialog_Verified
        // instead of opening the chat.
        ann.verified = 0;
        main = launch(ActivityMain.class);
        topCard(main).findViewById(R.id.img_message).performClick();
        Dialog_Verified verify = dialog(Dialog_Verified.class);
        assertEquals(String.format(main.getString(R.string.dialog_verified_content), 1), text(verify, R.id.tv_content));
        click(verify, R.id.tv_verified);
        started(ActivityUserVerify.class);
    }
}
