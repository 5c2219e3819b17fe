/*
 * Checks pushes and account actions through the screens: reporting and blocking from a chat's
 * menu, red dots lit by another member's likes and comments while the app is open, and a blocked
 * account sent back to login. call() plays the other member's phone by calling the test server's
 * HTTP API directly. The tests that depend on a push first wait until the server counts the
 * logged-in member as online.
 */
package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_Model;
import com.ts.transer.common.Dialog_OperateUser;
import com.ts.transer.fragment.Fragment_Main_1;
import com.ts.transer.fragment.Fragment_Main_2;
import com.ts.transer.fragment.Fragment_Main_3;
import com.ts.transer.fragment.Fragment_Main_5;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 9 through the screens: a chat's menu, the live counts, a blocked account. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest extends AppDriver {

    private RecyclerView messages(ActivityMain main) {
        return page(main, Fragment_Main_3.class).findViewById(R.id.listview);
    }

    private ActivityMessage openChat(ActivityMain main) throws InterruptedException {
        click(main, R.id.layout_bottom_item3);
        RecyclerView rows = messages(main);
        waitFor("the conversation row", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        return follow(ActivityMessage.class);
    }

    private void menu(ActivityMessage chat, int entry) throws InterruptedException {
        // Waits for the title to fill, meaning the chat's user has loaded, and then calls the menu
        // handler directly.
        waitFor("the chat's user", () -> ((TextView) chat.findViewById(R.id.tv_title)).getText().length() > 0);
        chat.TopRightButtonClick();
        waitFor("the menu", () -> latestDialog() instanceof Dialog_OperateUser && latestDialog().isShowing());
        click(latestDialog(), entry);
    }

    /** What the member's own phone sends to the server. */
    private void call(Store.User u, String method, String path, String... params) throws Exception {
        // A fresh token valid for one hour, in Unix seconds: at 1,000,000 s it expires at
        // 1,003,600.
        u.token = "token-" + u.id;
        u.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        HttpUrl.Builder url = HttpUrl.get(System.getProperty("transer.api.url") + path).newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        // params come as name-value pairs, and each pair goes into both the query and the form, so
        // GET and POST use the same list. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
            form.add(params[i], params[i + 1]);
        }
        // The token is added to the query on every call, and for POST also to the form body.
        Request.Builder request = new Request.Builder().url(url.addQueryParameter("token", u.token).build());
        if ("POST".equals(method)) {
            request.post(form.add("token", u.token).build());
        }
        // try-with-resources closes the response, and any status other than 200 fails the test.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    private static int redDot(ActivityMain main, Class<? extends android.support.v4.app.Fragment> tab) {
        // Each tab's fragment has its own img_red_tip.
        return page(main, tab).findViewById(R.id.img_red_tip).getVisibility();
    }

    @Test
    public void theChatsMenuReportsAndBlocks() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        server.store.addMessage(bea.id, ann.id, "Hi Ann");
        ActivityMain main = logIn("ann@example.com", "secret1");
        ActivityMessage chat = openChat(main);

        menu(chat, R.id.tv_report);
        waitForToast(main.getString(R.string.successfully));
        assertTrue(server.store.reports.stream().anyMatch(p -> p.fromId == ann.id && p.toId == bea.id));

        menu(chat, R.id.tv_block);
        waitFor("the confirm", () -> latestDialog() instanceof Dialog_Model && latestDialog().isShowing());
        // The confirmation's negative button carries out the block.
        click(latestDialog(), R.id.tv_negative);
        waitFor("the block", () -> server.store.blocks.stream().anyMatch(b -> b.fromId == ann.id && b.toId == bea.id));
        // Finishing the chat returns to Messages, where losing the blocked conversation leaves the
        // list empty.
        chat.finish();
        View empty = page(main, Fragment_Main_3.class).findViewById(R.id.layout_noinfo);
        waitFor("the conversation gone from Messages", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void likesAndCommentsLightTheRedDotsWhileTheAppIsOpen() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        Store.Feed feed = server.store.addFeed(ann, "My day");
        ActivityMain main = logIn("ann@example.com", "secret1");
        assertEquals(View.GONE, redDot(main, Fragment_Main_1.class));
        assertEquals(View.GONE, redDot(main, Fragment_Main_2.class));
        // The push depends on Ann's socket, so the like is sent only after the server counts her
        // as online.
        waitFor("the socket", () -> server.online(ann));

        // Bea's like lights the dots for Meet and Find, but not the one for Feeds.
        call(bea, "GET", "v3/action/like", "to_id", String.valueOf(ann.id));
        waitFor("Meet's red dot", () -> redDot(main, Fragment_Main_1.class) == View.VISIBLE);
        assertEquals(View.VISIBLE, redDot(main, Fragment_Main_5.class));
        assertEquals(View.GONE, redDot(main, Fragment_Main_2.class));

        // A comment on Ann's feed lights the Feeds dot.
        call(bea, "POST", "v3/feed/new_comment", "feed_id", String.valueOf(feed.id), "content", "Nice");
        waitFor("Feeds' red dot", () -> redDot(main, Fragment_Main_2.class) == View.VISIBLE);
    }

    @Test
    public void aBlockedAccountIsLoggedOutWithTheTip() throws Exception {
        Store.User ann = member("Ann", "secret1");
        logIn("ann@example.com", "secret1");
        waitFor("the socket", () -> server.online(ann));

        // Blocking the account on the server sends the app to the login-or-register screen, where
        // the block tip shows.
        server.blockAccount(ann);
        ActivityLogOrReg logOrReg = follow(ActivityLogOrReg.class);
        assertEquals("", sp.getString("token", ""));
        waitFor("the tip", () -> latestDialog() instanceof Dialog_Model && latestDialog().isShowing());
        assertEquals(logOrReg.getString(R.string.user_block_tip),
                ((TextView) latestDialog().findViewById(R.id.tv_content)).getText().toString());
    }
}
