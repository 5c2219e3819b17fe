/*
 * Checks picture messages end to end. The logged-in member opens the only conversation from
 * Messages, sends one picture from the gallery and one from the camera, and then receives a
 * picture over a real WebSocket opened as the other member. The server stores each picture as the
 * pic_before string followed by the rest, and tapping the row's picture opens the full-size view
 * with that exact text. openChat() and row() find the list rows, and tapPicture() checks the
 * picture layout before tapping it.
 */
package com.ts.transer.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_3;
import com.ts.transer.server.Store;

import org.junit.Test;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures in a chat: sent from the gallery or the camera as the prefix and Base64, shown on both sides, opened full size. */
@RunWith(RobolectricTestRunner.class)
public class ChatPictureTest extends AppDriver {

    private ActivityMessage openChat(ActivityMain main, int shown) throws InterruptedException {
        click(main, R.id.layout_bottom_item3);
        RecyclerView rows = page(main, Fragment_Main_3.class).findViewById(R.id.listview);
        waitFor("the conversation row", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        ActivityMessage chat = follow(ActivityMessage.class);
        RecyclerView list = chat.findViewById(R.id.listview);
        // The adapter holds one item more than the messages, so shown counts messages only: one
        // message means getItemCount() is 2.
        waitFor("the conversation", () -> list.getAdapter() != null && list.getAdapter().getItemCount() - 1 == shown);
        return chat;
    }

    private static View row(ActivityMessage chat, int position) {
        RecyclerView list = chat.findViewById(R.id.listview);
        list.scrollToPosition(position);
        // Scrolling only posts the layout. Idling the main looper runs it, so the holder at that
        // position exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's picture, opened full size by a tap. */
    private Intent tapPicture(ActivityMessage chat, int position) throws InterruptedException {
        View row = row(chat, position);
        // A picture message shows layout_picture and hides layout_text.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_picture).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.layout_text).getVisibility());
        ImageView picture = row.findViewById(R.id.img_picture);
        assertNotNull(picture.getDrawable());
        picture.performClick();
        return started(ActivityShowPicture.class);
    }

    @Test
    public void aPictureFromTheGalleryAndTheCameraShowsOnBothSides() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        server.store.addMessage(bea.id, ann.id, "Hi Ann");
        picture("red.jpg", 0);
        String before = app.getString(R.string.pic_before);
        ActivityMessage chat = openChat(logIn("ann@example.com", "secret1"), 1);

        // from the gallery: sent as the prefix and Base64, acked, and opened full size
        click(chat, R.id.img_send_pic);
        // The picture button opens a chooser, and tv_list picks from the gallery.
        click(latestDialog(), R.id.tv_list);
        pickPictures(chat, 1);
        // The ack shows in two places: the store holds the second message, and that row's progress
        // bar is gone.
        waitFor("the ack", () -> server.store.messages.size() == 2
                && row(chat, 1).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Store.Message sent = server.store.messages.get(1);
        assertTrue(sent.text.startsWith(before));
        assertEquals(bea.id, sent.toId);
        // The full-size screen receives the message text, prefix included, in base64Pic.
        assertEquals(sent.text, tapPicture(chat, 1).getStringExtra("base64Pic"));

        // from the camera
        click(chat, R.id.img_send_pic);
        click(latestDialog(), R.id.tv_camera);
        takePicture(chat);
        waitFor("the camera's picture", () -> server.store.messages.size() == 3);
        assertTrue(server.store.messages.get(2).text.startsWith(before));

        // Bea's picture comes in as a picture on the left
        String hers = before + server.store.messages.get(1).text.substring(before.length());
        // Opens an OkHttp socket to the test server's ws endpoint, authenticated by a token set
        // directly on Bea's record.
        WebSocket bea_ = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(System.getProperty("transer.api.url") + "ws?token=" + beaToken(bea)).build(), new WebSocketListener() {
        });
        // A chat frame addressed to Ann by id, carrying the picture text.
        bea_.send("{\"type\":\"chat\",\"to_id\":\"" + ann.id + "\",\"text\":\"" + hers + "\",\"_id\":1}");
        RecyclerView list = chat.findViewById(R.id.listview);
        // There are now four messages, the greeting, the gallery picture, the camera picture and
        // Bea's, so Bea's sits at position 3.
        waitFor("Bea's picture", () -> list.getAdapter().getItemCount() - 1 == 4);
        assertEquals(hers, tapPicture(chat, 3).getStringExtra("base64Pic"));
        // 1000 is the WebSocket normal-closure code.
        bea_.close(1000, null);
    }

    private static String beaToken(Store.User u) {
        // Sets the token and its expiry directly on the store record. The expiry is one hour
        // ahead, in Unix seconds.
        u.token = "token-" + u.id;
        u.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        return u.token;
    }
}
