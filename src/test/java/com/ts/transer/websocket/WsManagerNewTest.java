/*
 * Drives the WsManagerNew singleton against a MockWebServer that upgrades one request to a
 * websocket. The server side hands its socket to serverSockets and each text frame it gets to
 * received, so a test can read what the client sent and push frames back. Answers from callback()
 * land in answers as "ok …" or "fail reqId msg" strings and are delivered on the main looper,
 * which the tests therefore idle in a loop. The singleton is shared by all tests, so each connect
 * sets the token in the setting preferences, and tearDown disconnects it.
 */
package com.ts.transer.websocket;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ts.transer.TranserApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat socket's frames: acks, refusals, timeouts and pushes turned into broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WsManagerNewTest {
    private MockWebServer server;
    private SharedPreferences sp;
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Only one response is enqueued, so a test can open one socket; the server answers a close
        // by closing with 1000.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSockets.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }
        }));
        // The manager builds its URL from this property, which is why connect() expects the path
        // /ws?token=t1.
        System.setProperty("transer.api.url", server.url("/").toString());
        sp = TranserApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // The singleton outlives the test, so it is disconnected and pending main-looper work runs
        // before the server goes away.
        WsManagerNew.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        server.shutdown();
    }

    private WebSocket connect() throws Exception {
        sp.edit().putString("token", "t1").apply();
        WsManagerNew.getInstance().init();
        // Waits up to five seconds for the server side to see the socket open.
        WebSocket socket = serverSockets.poll(5, TimeUnit.SECONDS);
        assertNotNull(socket);
        assertEquals("/ws?token=t1", server.takeRequest().getPath());
        return socket;
    }

    private ICallback callback() {
        return new ICallback() {
            @Override
            public void onSuccess(Object o) {
                answers.add("ok " + o);
            }

            @Override
            public void onFail(WsSendInfo sendInfo, String msg) {
                answers.add("fail " + sendInfo.reqId + " " + msg);
            }
        };
    }

    private static WsSendInfo chat(long reqId) {
        WsSendInfo info = new WsSendInfo();
        info.type = "chat";
        info.to_id = "42";
        info.text = "hi";
        info.reqId = reqId;
        return info;
    }

    // runs the main looper until n answers came or 5 s passed
    private void awaitAnswers(int n) throws Exception {
        // 250 rounds of 20 ms bound the wait at about 5 s; idling each round runs callbacks posted
        // to the main looper.
        for (int i = 0; i < 250 && answers.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The message lists the answers collected, whether the count falls short or overshoots.
        assertEquals(answers.toString(), n, answers.size());
    }

    @Test
    public void requestsAreAnsweredByAckRefusalOrTimeout() throws Exception {
        WebSocket socket = connect();
        WsManagerNew ws = WsManagerNew.getInstance();

        ws.sendReq(chat(1), callback(), 10000L);
        JSONObject sent = new JSONObject(received.poll(5, TimeUnit.SECONDS));
        assertEquals("chat", sent.getString("type"));
        assertEquals("42", sent.getString("to_id"));
        assertEquals("hi", sent.getString("text"));
        // The ack's _id matches reqId 1; onSuccess gets the frame, whose text after the "ok "
        // prefix is parsed back to read id 99.
        socket.send("{\"type\":\"ack\",\"_id\":1,\"id\":99}");
        awaitAnswers(1);
        assertEquals(99, new JSONObject(answers.get(0).substring(3)).getInt("id"));

        ws.sendReq(chat(2), callback(), 10000L);
        received.poll(5, TimeUnit.SECONDS);
        // A frame with the same _id and an error field is a refusal, passed to onFail with the
        // error text.
        socket.send("{\"_id\":2,\"error\":\"You can't reply yet\"}");
        awaitAnswers(2);
        assertEquals("fail 2 You can't reply yet", answers.get(1));

        ws.sendReq(chat(3), callback(), 1000L);
        received.poll(5, TimeUnit.SECONDS);
        // With a 1000 ms timeout, moving the main looper clock on by 1500 ms fires it, and onFail
        // gets the generic message "error".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("fail 3 error", answers.get(2));
        // a late ack is not answered twice
        socket.send("{\"type\":\"ack\",\"_id\":3,\"id\":100}");
        // The sleep lets the late frame reach the client before the looper is idled again.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, answers.size());
    }

    @Test
    public void withoutATokenNothingConnectsAndSendsFail() throws Exception {
        sp.edit().putString("token", "").apply();
        // With an empty token, reconnect opens nothing and the send fails with "error"; the mock
        // server never sees a request.
        WsManagerNew.getInstance().reconnect();
        WsManagerNew.getInstance().sendReq(chat(5), callback(), 1000L);

        awaitAnswers(1);
        assertEquals("fail 5 error", answers.get(0));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pushesBecomeBroadcasts() throws Exception {
        WebSocket socket = connect();
        ShadowApplication app = shadowOf((Application) TranserApplication.getGlobalContext());
        // Earlier broadcasts are cleared so the positions asserted below start with these frames.
        app.clearBroadcastIntents();

        socket.send("{\"type\":\"chat\",\"id\":7,\"from_id\":42,\"to_id\":1,\"message\":\"hello\",\"time\":1700000000}");
        socket.send("{\"type\":\"like_unread_cnt\",\"cnt\":3}");
        socket.send("{\"type\":\"user_block\"}");
        // Waits, up to about 5 s, until the user_block frame has led to an activity being started.
        for (int i = 0; i < 250 && app.getNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        List<Intent> sent = new ArrayList<>(app.getBroadcastIntents());
        // a Home screen of an earlier test may still count down to its review prompt
        sent.removeIf(i -> "com.ts.transer.start_showreviewinapp".equals(i.getAction()));
        // The one chat push gives two broadcasts: the message details with its fields as extras,
        // then a list refresh.
        assertEquals("com.ts.transer.messagedetail", sent.get(0).getAction());
        assertEquals(42, sent.get(0).getIntExtra("from_id", 0));
        assertEquals(7, sent.get(0).getIntExtra("message_id", 0));
        assertEquals(1700000000L, sent.get(0).getLongExtra("time", 0));
        assertEquals("hello", sent.get(0).getStringExtra("content"));
        assertEquals("com.ts.transer.refreshmessage", sent.get(1).getAction());
        assertEquals("com.ts.transer.like_unread_cnt", sent.get(2).getAction());
        assertEquals(3, sent.get(2).getIntExtra("cnt", 0));
        // a blocked account loses its session
        assertEquals("", sp.getString("token", ""));
        assertTrue(socket != null);
    }
}
