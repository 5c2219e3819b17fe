/*
 * Robolectric tests of the chat screen, ActivityMessage, opened from the first row of the Messages
 * tab after logging in. The first test seeds 25 alternating messages and checks that the newest 20
 * load first and a pull-down brings in the older five. Bea then writes over her own OkHttp
 * websocket and Ann replies through the input's send action; reopening the chat shows both
 * messages kept. The second test turns off the store's acks to watch a send fail after waiting,
 * then go through when its error icon is tapped.
 */
package com.ts.transer.activity;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_3;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A chat: the conversation from the server and the local cache, sending over the websocket, a failed send. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMessageTest extends AppDriver {

    /** Messages' row of that member: the chat it opens. */
    private ActivityMessage openChat(ActivityMain main) throws InterruptedException {
        // Messages is reached from the third bottom item. Each test seeds one conversation, with
        // Bea, so row 0 is that conversation.
        click(main, R.id.layout_bottom_item3);
        RecyclerView rows = page(main, Fragment_Main_3.class).findViewById(R.id.listview);
        waitFor("the conversation row", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        return follow(ActivityMessage.class);
    }

    /** The messages as the chat lays them out, oldest first (the last row is the list's footer). */
    private static int shown(ActivityMessage chat) {
        RecyclerView list = chat.findViewById(R.id.listview);
        // One adapter row is the footer, so 20 messages report 21 items. Before an adapter is set,
        // the count is 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 1;
    }

    private static View row(ActivityMessage chat, int position) {
        RecyclerView list = chat.findViewById(R.id.listview);
        // Scrolling and idling the looper first lay out that position.
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
    }

    private static void send(ActivityMessage chat, String text) {
        EditText input = chat.findViewById(R.id.et_content);
        input.setText(text);
        // Firing IME_ACTION_SEND on the field stands in for the keyboard's send key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The member's own websocket, as their phone would have it. */
    private WebSocket socketOf(Store.User u) {
        // A token valid for an hour lets the server accept the socket as this member's.
        u.token = "token-" + u.id;
        u.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        return new OkHttpClient().newWebSocket(new Request.Builder()
                .url(System.getProperty("transer.api.url") + "ws?token=" + u.token).build(), new WebSocketListener() {
        });
    }

    @Test
    public void aChatLoadsItsMessagesSendsAndReceives() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        // Times count up one second per message from an hour ago, so old 1 is the oldest and old
        // 25 the newest.
        long start = System.currentTimeMillis() / 1000 - 3600;
        for (int i = 1; i <= 25; i++) {
            // Even i are from Ann to Bea and odd i from Bea to Ann; for example, i = 25 is from
            // Bea.
            server.store.addMessage(i % 2 == 0 ? ann.id : bea.id, i % 2 == 0 ? bea.id : ann.id, "old " + i).time = start + i;
        }
        ActivityMain main = logIn("ann@example.com", "secret1");
        ActivityMessage chat = openChat(main);

        // the newest 20 first; a pull-down shows the older ones kept on the phone
        waitFor("the conversation", () -> shown(chat) == 20);
        assertEquals("Bea, 30", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("old 25", text(row(chat, 19)));
        // With 25 messages and the newest 20 shown, row 0 holds old 6 (25 − 20 + 1) and row 19
        // holds old 25.
        assertEquals("old 6", text(row(chat, 0)));
        pullDown(chat.findViewById(R.id.swipe_refresh_widget));
        waitFor("the older messages", () -> shown(chat) == 25);
        assertEquals("old 1", text(row(chat, 0)));

        // Bea writes from her phone: it comes into the open chat
        WebSocket bea_ = socketOf(bea);
        bea_.send("{\"type\":\"chat\",\"to_id\":\"" + ann.id + "\",\"text\":\"Hi Ann\",\"_id\":1}");
        waitFor("Bea's message", () -> shown(chat) == 26);
        // Bea's message comes after the 25 loaded ones, at position 25.
        assertEquals("Hi Ann", text(row(chat, 25)));

        // Ann answers: sent once the server acks, and kept for Bea
        send(chat, "Hello Bea");
        assertEquals("Hello Bea", text(row(chat, 26)));
        // The row is looked up on each poll, and its spinner is gone once the server acks.
        waitFor("the ack", () -> row(chat, 26).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(chat, 26).findViewById(R.id.img_error).getVisibility());
        // The newest stored message is Ann's reply, addressed to Bea.
        Store.Message last = server.store.messages.get(server.store.messages.size() - 1);
        assertEquals("Hello Bea", last.text);
        assertEquals(bea.id, last.toId);
        bea_.close(1000, null);

        // opened again, the chat shows both from the phone's store (the phone's clock orders its own)
        chat.finish();
        ActivityMessage again = openChat(main);
        waitFor("the conversation again", () -> shown(again) == 20);
        // There are now 27 messages and the newest 20 are shown, so the last two rows hold the two
        // new ones. They are compared as a set because their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Hi Ann", "Hello Bea")),
                new HashSet<>(Arrays.asList(text(row(again, 18)), text(row(again, 19)))));
    }

    @Test
    public void aMessageWithNoAckTurnsRedAndIsSentAgainByATap() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        server.store.addMessage(bea.id, ann.id, "Hi Ann");
        ActivityMain main = logIn("ann@example.com", "secret1");
        ActivityMessage chat = openChat(main);
        waitFor("the conversation", () -> shown(chat) == 1);

        // With acks off, the send is neither acked nor stored, as the count of 1 below shows.
        server.store.ackChats = false;
        send(chat, "Hello Bea");
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.progressBar).getVisibility());
        // Ten seconds of looper time pass with no ack, which swaps the spinner for the error icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View failed = row(chat, 1);
        assertEquals(View.GONE, failed.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.img_error).getVisibility());
        assertEquals(1, server.store.messages.size());

        server.store.ackChats = true;
        // Tapping the error icon sends the same text again; now it is acked and stored as the
        // second message.
        failed.findViewById(R.id.img_error).performClick();
        waitFor("the ack", () -> row(chat, 1).findViewById(R.id.progressBar).getVisibility() == View.GONE
                && row(chat, 1).findViewById(R.id.img_error).getVisibility() == View.GONE);
        assertEquals(2, server.store.messages.size());
        assertEquals("Hello Bea", server.store.messages.get(1).text);
    }
}
