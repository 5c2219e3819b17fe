package com.ts.transer.websocket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ts.transer.TranserApplication;
import com.ts.transer.activity.ActivityLogOrReg;
import com.ts.transer.net.ApiClient;
import com.ts.transer.utils.MarketUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat websocket: one connection for the logged-in user at the REST host's "ws" path, with
 * the sp token as query. It sends chat requests and turns the server's pushes into the app's
 * broadcasts. Its state is only touched on the main thread, where every callback and broadcast
 * runs.
 */
public class WsManagerNew {
    private static final long RETRY_MIN = 2 * 1000L;
    private static final long RETRY_MAX = 60 * 1000L;

    private static WsManagerNew instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();
    // Requests waiting for their ack, oldest first.
    private final List<Pending> pendingList = new ArrayList<Pending>();

    private WebSocket webSocket;    // connecting or open, null when there is none
    private String wsToken;         // the token webSocket was opened with
    private boolean wanted;         // from init/reconnect until disconnect
    private long retryDelay = RETRY_MIN;

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (wanted) {
                connect();
            }
        }
    };

    public static synchronized WsManagerNew getInstance() {
        if (instance == null) {
            instance = new WsManagerNew();
        }
        return instance;
    }

    public void init() {
        reconnect();
    }

    /**
     * Connects with the stored token. Nothing happens without a token or when a socket for the
     * same token is already open or opening; a changed token replaces the socket.
     */
    public void reconnect() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * Closes the socket and stops the automatic reconnect until the next init/reconnect.
     */
    public void disconnect() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                wanted = false;
                handler.removeCallbacks(retryRunnable);
                closeSocket();
            }
        });
    }

    /**
     * Sends one chat request. cb gets exactly one answer, always posted to the main thread: the
     * ack frame, the server's error text, or "error" (no socket, send failed, socket lost or no
     * ack within timeoutMs).
     */
    public boolean sendReq(final WsSendInfo info, final ICallback cb, final long timeoutMs) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendReq(info, cb, timeoutMs);
                }
            });
            return true;
        }
        String frame = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", info.type);
            obj.put("to_id", info.to_id);
            obj.put("text", info.text);
            obj.put("_id", info.reqId);
            frame = obj.toString();
        } catch (JSONException e) {
        }
        // A socket still opening queues the frame and sends it once open.
        if (frame == null || webSocket == null || !webSocket.send(frame)) {
            postFail(info, cb);
            return false;
        }
        Pending pending = new Pending(info, cb);
        pendingList.add(pending);
        handler.postDelayed(pending, timeoutMs);
        return true;
    }

    private void connect() {
        Context context = TranserApplication.getGlobalContext();
        if (context == null) {
            return;
        }
        String token = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("token", "");
        if (TextUtils.isEmpty(token)) {
            return;
        }
        wanted = true;
        handler.removeCallbacks(retryRunnable);
        if (webSocket != null) {
            if (token.equals(wsToken)) {
                return;
            }
            closeSocket();
        }
        HttpUrl base = HttpUrl.parse(ApiClient.getBaseUrl());
        if (base == null) {
            return;
        }
        // OkHttp takes a websocket URL in its http(s) form; the token is encoded as REST encodes it.
        HttpUrl url = base.newBuilder()
                .addPathSegment("ws")
                .addQueryParameter("token", token)
                .build();
        wsToken = token;
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    private void closeSocket() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
            wsToken = null;
        }
        failAllPending();
    }

    // The socket closed or failed by itself: drop it and retry later while still wanted.
    private void onLost(WebSocket ws) {
        if (ws != webSocket) {
            return;
        }
        webSocket = null;
        wsToken = null;
        failAllPending();
        if (wanted) {
            handler.postDelayed(retryRunnable, retryDelay);
            retryDelay = Math.min(retryDelay * 2, RETRY_MAX);
        }
    }

    private void onFrame(String text) {
        JSONObject obj;
        try {
            obj = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        String type = obj.optString("type", "");
        String error = obj.isNull("error") ? "" : obj.optString("error", "");

        // The answer to a sendReq: {"type":"ack","_id":..,"id":..} or {"_id":..,"error":".."}
        if (obj.has("_id") && (type.equals("ack") || !TextUtils.isEmpty(error))) {
            Pending pending = takePending(obj.optLong("_id", 0L));
            if (pending == null) {
                return;     // timed out already, or not ours
            }
            if (!TextUtils.isEmpty(error)) {
                pending.cb.onFail(pending.info, error);
            } else {
                pending.cb.onSuccess(text);
            }
            return;
        }

        Context context = TranserApplication.getGlobalContext();
        if (context == null) {
            return;
        }
        if (type.equals("chat")) {
            // A new message for me: the open chat and the chat list both refresh.
            Intent intent = new Intent();
            intent.setAction("com.ts.transer.messagedetail");
            intent.putExtra("from_id", obj.optInt("from_id", 0));
            intent.putExtra("message_id", obj.optInt("id", 0));
            intent.putExtra("time", obj.optLong("time", 0L));
            intent.putExtra("content", obj.optString("message", ""));
            context.sendBroadcast(intent);

            Intent refreshIntent = new Intent();
            refreshIntent.setAction("com.ts.transer.refreshmessage");
            context.sendBroadcast(refreshIntent);
        } else if (type.equals("like_unread_cnt") || type.equals("notification_cnt")) {
            Intent intent = new Intent();
            intent.setAction("com.ts.transer." + type);
            intent.putExtra("cnt", obj.optInt("cnt", 0));
            context.sendBroadcast(intent);
        } else if (type.equals("user_block")) {
            SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            MarketUtils.ClearUserInfo(sp);
            disconnect();
            Intent intent = new Intent();
            intent.setClass(context, ActivityLogOrReg.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("userblock", 1);
            context.startActivity(intent);
        }
    }

    // Takes the oldest request waiting for reqId off the list, or null.
    private Pending takePending(long reqId) {
        for (int i = 0; i < pendingList.size(); i++) {
            Pending pending = pendingList.get(i);
            if (pending.reqId == reqId) {
                pendingList.remove(i);
                handler.removeCallbacks(pending);
                return pending;
            }
        }
        return null;
    }

    private void failAllPending() {
        for (Pending pending : pendingList) {
            handler.removeCallbacks(pending);
            postFail(pending.info, pending.cb);
        }
        pendingList.clear();
    }

    // Posted, never called inside sendReq: the caller adds its row to the list after sendReq.
    private void postFail(final WsSendInfo info, final ICallback cb) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onFail(info, "error");
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * A request waiting for its ack. Run by the handler when its time is up.
     */
    private class Pending implements Runnable {
        final WsSendInfo info;
        final ICallback cb;
        final long reqId;

        Pending(WsSendInfo info, ICallback cb) {
            this.info = info;
            this.cb = cb;
            this.reqId = info.reqId;
        }

        @Override
        public void run() {
            if (pendingList.remove(this)) {
                cb.onFail(info, "error");
            }
        }
    }

    /**
     * OkHttp calls these on its own threads; each is handed to the main thread, and events from a
     * socket that is no longer the current one are dropped.
     */
    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(final WebSocket ws, Response response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ws == webSocket) {
                        retryDelay = RETRY_MIN;
                    }
                }
            });
        }

        @Override
        public void onMessage(final WebSocket ws, final String text) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ws == webSocket) {
                        onFrame(text);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            postLost(ws);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            postLost(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            postLost(ws);
        }

        private void postLost(final WebSocket ws) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLost(ws);
                }
            });
        }
    }
}
