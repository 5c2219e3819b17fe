package com.ts.transer.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivityMessage;
import com.ts.transer.activity.ActivityUserVerify;
import com.ts.transer.common.Dialog_Match;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Meet: a card swiped right likes its member (a like back is a match), left passes. */
@RunWith(RobolectricTestRunner.class)
public class MeetTest extends AppDriver {
    private Store.User ann;
    private RecyclerView cards;

    private void openMeet() throws InterruptedException {
        ActivityMain main = logIn("ann@example.com", "secret123");
        cards = page(main, Fragment_Main_1.class).findViewById(R.id.recyclerview);
        waitFor("the cards", () -> cards.getChildCount() > 0);
    }

    private View topCard() {
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    private String topName() {
        return ((TextView) topCard().findViewById(R.id.tv_name_age)).getText().toString();
    }

    /** A finger on the top card moves it sideways by dx and stays down; the screen is drawn. */
    private long drag(float dx) {
        long t = SystemClock.uptimeMillis();
        View top = topCard();
        float x = top.getLeft() + top.getWidth() / 2f, y = top.getTop() + top.getHeight() / 2f;
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        Bitmap screen = Bitmap.createBitmap(cards.getWidth(), cards.getHeight(), Bitmap.Config.ARGB_8888);
        cards.draw(new Canvas(screen));
        return t;
    }

    private void lift(long t) {
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Drags the top card half the screen that way and lets go; the next card comes on top. */
    private void swipe(int direction, String next) throws InterruptedException {
        lift(drag(direction * cards.getWidth() / 2f));
        waitFor(next + " on top", () -> topName().equals(next));
    }

    private Store.User member(String nickname) {
        return member(nickname, "secret123");
    }

    @Test
    public void aCardSwipedRightLikesAndOneSwipedLeftPasses() throws Exception {
        ann = member("Ann");
        member("Zed");
        for (int i = 1; i <= 8; i++) {
            member("M" + i);
        }
        Store.User cid = member("Cid");
        Store.User bea = member("Bea");
        server.store.like(bea, ann);
        openMeet();
        // the newest ten: Bea on top, Zed on the next page
        assertEquals("Bea, 30", topName());

        // dragging right shows the like mark; let go, Bea is liked: she liked Ann, a match
        long t = drag(cards.getWidth() / 2f);
        View beaCard = topCard();
        assertEquals(View.VISIBLE, beaCard.findViewById(R.id.img_like).getVisibility());
        assertEquals(View.INVISIBLE, beaCard.findViewById(R.id.img_pass).getVisibility());
        lift(t);
        waitFor("the match", () -> ShadowDialog.getLatestDialog() instanceof Dialog_Match);
        assertTrue(server.store.likes.stream().anyMatch(l -> l.fromId == ann.id && l.toId == bea.id));
        Dialog match = latestDialog();
        assertEquals(app.getString(R.string.dialog_match_tip, "Bea"),
                ((TextView) match.findViewById(R.id.tv_info)).getText().toString());
        // its message opens the chat with Bea
        click(match, R.id.tv_message);
        Intent chat = started(ActivityMessage.class);
        assertEquals(bea.id, chat.getIntExtra("user_id", 0));
        assertFalse(match.isShowing());
        assertEquals("Cid, 30", topName());

        // dragging left shows the pass mark; let go, Cid is passed: no like
        t = drag(-cards.getWidth() / 2f);
        assertEquals(View.VISIBLE, topCard().findViewById(R.id.img_pass).getVisibility());
        assertEquals(View.INVISIBLE, topCard().findViewById(R.id.img_like).getVisibility());
        lift(t);
        waitFor("M8 on top", () -> topName().equals("M8, 30"));
        assertFalse(server.store.likes.stream().anyMatch(l -> l.fromId == ann.id && l.toId == cid.id));

        // the last card of the page gone, the next page comes: Zed alone
        for (int i = 8; i >= 2; i--) {
            swipe(-1, "M" + (i - 1) + ", 30");
        }
        swipe(-1, "Zed, 30");
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals(1, server.store.likes.stream().filter(l -> l.fromId == ann.id).count());
    }

    @Test
    public void outOfLikesTheTipOffersVerification() throws Exception {
        ann = member("Ann");
        Store.User zed = member("Zed");
        Store.User bea = member("Bea");
        // the day's one like is given already
        server.store.likesPerDay = 1;
        server.store.like(ann, zed);
        openMeet();

        swipe(1, "Zed, 30");
        waitFor("the tip", () -> ShadowDialog.getLatestDialog() instanceof Dialog_Model);
        Dialog tip = latestDialog();
        assertEquals(app.getString(R.string.left_like_num_tip),
                ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
        assertNull(server.store.likes.stream().filter(l -> l.toId == bea.id).findAny().orElse(null));
        // yes: verify the account
        click(tip, R.id.tv_positive);
        assertNotNull(started(ActivityUserVerify.class));
        assertFalse(tip.isShowing());
    }
}
