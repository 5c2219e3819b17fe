/*
 * Drives the Messages tab against the test server's store and its websocket. Each test seeds
 * members and dated messages, logs Ann in, opens the third bottom tab through messages() and reads
 * rows with row(), text() and line(). These helpers never scroll, so a position not laid out gives
 * null and the waitFor conditions poll until it is. Live changes come from socketOf(), which opens
 * another member's own websocket and sends a chat frame; deletions use the swipe-and-confirm flow
 * and are checked in the server store and in the phone's DbMessage table. Every item count here is
 * the number of conversations plus one extra item.
 */
package com.ts.transer.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivityMessage;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.dbutils.DbMessage;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDateTime;
import java.time.ZoneId;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: the conversations with their last message and unread count, live updates, delete by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppDriver {

    private static long at(int year, int month, int day) {
        // Gives epoch seconds, not milliseconds, for noon local time on that day, the unit the
        // store's time field takes; a row then shows at(2020, 3, 4) as 2020/03/04.
        return LocalDateTime.of(year, month, day, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private RecyclerView messages(ActivityMain main) {
        // The tab has to be tapped before the fragment's list is looked up.
        click(main, R.id.layout_bottom_item3);
        return page(main, Fragment_Main_3.class).findViewById(R.id.listview);
    }

    private static View row(RecyclerView list, int position) {
        // Does not scroll, so a position off screen gives null; the paging test scrolls to the top
        // itself before reading row 0.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        if (row == null) {
            return null;
        }
        TextView view = row.findViewById(id);
        // A hidden view reads as "", so a hidden unread count shows as an empty last field in
        // line(); the id must exist in the row or getVisibility throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Name, last message, time and unread count of a row ("" for a hidden count). */
    private static String line(RecyclerView list, int position) {
        return text(list, position, R.id.tv_name_age) + " | " + text(list, position, R.id.tv_content)
                + " | " + text(list, position, R.id.tv_time) + " | " + text(list, position, R.id.tv_count);
    }

    /** The member's own websocket, as their phone would have it. */
    private WebSocket socketOf(Store.User u) {
        // A token built from the id and an expiry one hour ahead, in epoch seconds, are written
        // into the store before connecting, and the same token goes into the ws URL built from the
        // transer.api.url property.
        u.token = "token-" + u.id;
        u.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        return new OkHttpClient().newWebSocket(new Request.Builder()
                .url(System.getProperty("transer.api.url") + "ws?token=" + u.token).build(), new WebSocketListener() {
        });
    }

    /** A finger swipes the row to the left, then taps the delete its swipe shows. */
    private static void swipeAndTapDelete(RecyclerView list, int position) {
        View row = row(list, position);
        swipe(list, row);
        // The row content must have scrolled to the left, revealing its button, before the tap.
        assertTrue(row.getScrollX() > 0);
        tapSwipedButton(list, row);
    }

    @Test
    public void conversationsAreListedAndOpeningOneMarksItRead() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        Store.User cid = member("Cid", "secret1");
        // Ann's own message to Cid, a support message from sender id 0 and two unread messages
        // from Bea, each on its own day, so the order by time is fixed.
        server.store.addMessage(ann.id, cid.id, "Hi Cid").time = at(2020, 3, 1);
        server.store.addMessage(0, ann.id, "Welcome").time = at(2020, 3, 2);
        server.store.addMessage(bea.id, ann.id, "Hi Ann").time = at(2020, 3, 3);
        server.store.addMessage(bea.id, ann.id, "How are you?").time = at(2020, 3, 4);
        ActivityMain main = logIn("ann@example.com", "secret1");
        RecyclerView list = messages(main);

        // the newest first; the support's row has no unread count
        waitFor("the conversations", () -> row(list, 2) != null);
        // Three conversations plus the extra item; Bea's row counts her two unread messages, while
        // Cid's, whose last message Ann sent, and the support's show no count.
        assertEquals(3 + 1, list.getAdapter().getItemCount());
        assertEquals("Bea, 30 | How are you? | 2020/03/04 | 2", line(list, 0));
        assertEquals("Support | Welcome | 2020/03/02 | ", line(list, 1));
        assertEquals("Cid, 30 | Hi Cid | 2020/03/01 | ", line(list, 2));

        // Bea's chat read: the list follows
        row(list, 0).findViewById(R.id.layout_item).performClick();
        ActivityMessage chat = follow(ActivityMessage.class);
        // Opening the chat clears Bea's count in the list without any reload by the test.
        waitFor("Bea's count to go", () -> "".equals(text(list, 0, R.id.tv_count)));
        assertEquals("Bea, 30 | How are you? | 2020/03/04 | ", line(list, 0));
        for (Store.Message m : server.store.messages) {
            // Every message Bea sent must now be read on the server; other senders are not
            // checked.
            assertTrue(m.fromId != bea.id || m.read);
        }
        chat.finish();
    }

    @Test
    public void aMessageToAClosedChatShowsInTheList() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        Store.User cid = member("Cid", "secret1");
        server.store.addMessage(cid.id, ann.id, "Hi Ann").time = at(2020, 3, 1);
        ActivityMain main = logIn("ann@example.com", "secret1");
        RecyclerView list = messages(main);
        waitFor("the conversation", () -> row(list, 0) != null);

        WebSocket bea_ = socketOf(bea);
        // A chat frame to Ann with request id 1, sent while her list has no conversation with Bea.
        bea_.send("{\"type\":\"chat\",\"to_id\":\"" + ann.id + "\",\"text\":\"Hello from Bea\",\"_id\":1}");
        // The list grows to Bea's new row, Cid's row and the extra item, with Bea on top showing
        // one unread message.
        waitFor("Bea's row", () -> list.getAdapter().getItemCount() == 2 + 1 && row(list, 0) != null
                && "Hello from Bea".equals(text(list, 0, R.id.tv_content)));
        assertEquals("Bea, 30", text(list, 0, R.id.tv_name_age));
        assertEquals("1", text(list, 0, R.id.tv_count));
        // Code 1000 closes the socket normally, so it does not outlive the test.
        bea_.close(1000, null);
    }

    @Test
    public void aConversationIsDeletedByASwipe() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        Store.User cid = member("Cid", "secret1");
        // The dates put Bea newest, then Cid, and the support message as the oldest row.
        server.store.addMessage(0, ann.id, "Welcome").time = at(2020, 2, 1);
        server.store.addMessage(cid.id, ann.id, "Hi from Cid").time = at(2020, 3, 1);
        server.store.addMessage(bea.id, ann.id, "Hi from Bea").time = at(2020, 3, 2);
        ActivityMain main = logIn("ann@example.com", "secret1");
        RecyclerView list = messages(main);
        waitFor("the conversations", () -> row(list, 2) != null);

        // Bea's chat opened once: its messages are kept on the phone
        row(list, 0).findViewById(R.id.layout_item).performClick();
        ActivityMessage chat = follow(ActivityMessage.class);
        waitFor("the chat", () -> ((RecyclerView) chat.findViewById(R.id.listview)).getAdapter() != null);
        // conv_id is a private field of the chat screen, read by reflection to query the local
        // table for the same conversation.
        int conv = ReflectionHelpers.getField(chat, "conv_id");
        chat.finish();
        waitFor("the list read", () -> row(list, 0) != null && "".equals(text(list, 0, R.id.tv_count)));
        DbMessage db = new DbMessage(main);
        // After the chat was opened once, the phone's table holds Bea's one message.
        assertEquals(1, db.selectMessageInfoByUserId(bea.id, conv, 1, 20).size());

        swipeAndTapDelete(list, 0);
        // Idling lets the confirm dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = latestDialog();
        assertTrue(String.valueOf(confirm), confirm instanceof Dialog_Model && confirm.isShowing());
        // In this dialog the negative button is the one that carries out the deletion.
        click(confirm, R.id.tv_negative);
        waitFor("Bea's row to go", () -> list.getAdapter().getItemCount() == 2 + 1);
        assertEquals("Hi from Cid", text(list, 0, R.id.tv_content));
        assertEquals("Support", text(list, 1, R.id.tv_name_age));
        for (Store.Message m : server.store.messages) {
            // On the server Bea's messages remain but are marked deleted for Ann, while the local
            // table for that chat is emptied.
            assertTrue(m.fromId != bea.id || m.deletedFor.contains(ann.id));
        }
        assertEquals(0, db.selectMessageInfoByUserId(bea.id, conv, 1, 20).size());

        // the support's row goes the same way, and Cid's stays
        swipeAndTapDelete(list, 1);
        shadowOf(Looper.getMainLooper()).idle();
        click(latestDialog(), R.id.tv_negative);
        waitFor("the support's row to go", () -> list.getAdapter().getItemCount() == 1 + 1);
        // get(0) is the support's Welcome and get(1) is Cid's message, in the order they were
        // added.
        assertTrue(server.store.messages.get(0).deletedFor.contains(ann.id));
        assertEquals("Cid, 30", text(list, 0, R.id.tv_name_age));
        assertTrue(server.store.messages.get(1).deletedFor.isEmpty());
    }

    @Test
    public void aFailedNextPageIsAskedForAgainAndAReloadShowsTheFirstPage() throws Exception {
        Store.User ann = member("Ann", "secret1");
        // Twenty-one conversations dated January 1 to 21, one more than the first page holds, as
        // the 20 + 1 count after the reload shows.
        for (int i = 1; i <= 21; i++) {
            Store.User u = member(String.format("M%02d", i), "secret1");
            server.store.addMessage(u.id, ann.id, "Hi " + i).time = at(2020, 1, i);
        }
        ActivityMain main = logIn("ann@example.com", "secret1");
        RecyclerView list = messages(main);
        waitFor("the conversations", () -> row(list, 0) != null);
        // with the network gone the next page fails; it is asked for again once it is back
        nextPageFailsThenComes(list);
        // Once the next page came, all 21 conversations plus the extra item are listed.
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 21 + 1);

        // a new message reloads the list from its first page
        WebSocket bea_ = socketOf(member("Bea", "secret1"));
        bea_.send("{\"type\":\"chat\",\"to_id\":\"" + ann.id + "\",\"text\":\"Hello from Bea\",\"_id\":1}");
        // row() does not scroll, so the list goes back to the top for row 0 to be bound.
        list.scrollToPosition(0);
        waitFor("Bea's row", () -> row(list, 0) != null && "Hello from Bea".equals(text(list, 0, R.id.tv_content)));
        // The reload shows only the first page, 20 rows plus the extra item, although 22
        // conversations now exist.
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        bea_.close(1000, null);
    }
}
