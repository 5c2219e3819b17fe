package com.ts.transer.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The websocket at ws?token=: a user's chat frames, kept as messages and acked, and the pushes
 * to a user's open sockets (a chat, the unread like and notification counts, user_block).
 */
class ChatSocket {
    private final StandInServer server;
    private final Store store;
    // each user's open sockets
    private final Map<Integer, List<WebSocket>> open = new HashMap<>();

    ChatSocket(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** The upgrade for the token's user; an unknown token is refused by Req.user() (HTTP 401). */
    MockResponse upgrade(StandInServer.Req r) {
        return new MockResponse().withWebSocketUpgrade(new Listener(r.user().id));
    }

    // {"type":"chat","to_id":..,"text":..,"_id":..} → {"type":"ack","_id":..,"id":..} or {"_id":..,"error":..}
    private void onFrame(WebSocket ws, Store.User me, String text) {
        JsonObject in;
        try {
            in = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        JsonObject out = new JsonObject();
        out.add("_id", in.get("_id"));
        try {
            if (!"chat".equals(str(in, "type"))) {
                throw new StandInServer.Refusal("Unknown request");
            }
            if (!store.ackChats) {
                return;
            }
            int toId;
            try {
                toId = Integer.parseInt(str(in, "to_id"));
            } catch (NumberFormatException e) {
                toId = -1;
            }
            Store.Message m = send(me, toId, str(in, "text"));
            out.addProperty("type", "ack");
            out.addProperty("id", m.id);
        } catch (StandInServer.Refusal e) {
            out.addProperty("error", e.getMessage());
        }
        ws.send(out.toString());
    }

    // not to oneself, the support, an unknown or blocked member; only as Store.mayWrite allows
    private Store.Message send(Store.User me, int toId, String text) {
        Store.User to = store.userById(toId);
        if (to == null || to == me || store.blockedEither(me.id, to.id)) {
            throw new StandInServer.Refusal("This member is not available");
        }
        if (text.trim().isEmpty()) {
            throw new StandInServer.Refusal("Write your message");
        }
        if (!store.mayWrite(me, to)) {
            throw new StandInServer.Refusal("You have no free chats left today");
        }
        Store.Message m = store.addMessage(me.id, to.id, text);
        JsonObject push = new JsonObject();
        push.addProperty("type", "chat");
        push.addProperty("id", m.id);
        push.addProperty("from_id", m.fromId);
        push.addProperty("to_id", m.toId);
        push.addProperty("message", m.text);
        push.addProperty("time", m.time);
        push(to.id, push);
        return m;
    }

    /** {"type":"like_unread_cnt","cnt":n}: the likes for the user not yet seen. */
    void pushLikes(int userId) {
        int n = 0;
        for (Store.Like l : store.likes) {
            n += l.toId == userId && !l.viewed && !store.blockedEither(userId, l.fromId) ? 1 : 0;
        }
        pushCount(userId, "like_unread_cnt", n);
    }

    /** {"type":"notification_cnt","cnt":n}: others' likes and comments on the user's feeds not yet seen. */
    void pushNotifications(int userId) {
        int n = 0;
        for (Store.Feed f : store.feeds) {
            if (f.userId != userId) {
                continue;
            }
            for (Store.FeedLike l : f.likedBy.values()) {
                n += l.userId != userId && !l.viewed && !store.blockedEither(userId, l.userId) ? 1 : 0;
            }
            for (Store.Comment c : f.comments) {
                n += c.userId != userId && !c.viewed && !store.blockedEither(userId, c.userId) ? 1 : 0;
            }
        }
        pushCount(userId, "notification_cnt", n);
    }

    private void pushCount(int userId, String type, int n) {
        JsonObject push = new JsonObject();
        push.addProperty("type", type);
        push.addProperty("cnt", n);
        push(userId, push);
    }

    /** {"type":"user_block"} to the user, whose sockets then close. */
    void pushBlock(int userId) {
        JsonObject push = new JsonObject();
        push.addProperty("type", "user_block");
        push(userId, push);
        List<WebSocket> sockets = open.remove(userId);
        for (WebSocket ws : sockets == null ? new ArrayList<WebSocket>() : sockets) {
            ws.close(1000, "blocked");
        }
    }

    boolean online(int userId) {
        List<WebSocket> sockets = open.get(userId);
        return sockets != null && !sockets.isEmpty();
    }

    private void push(int userId, JsonObject frame) {
        List<WebSocket> sockets = open.get(userId);
        if (sockets != null) {
            for (WebSocket ws : sockets) {
                ws.send(frame.toString());
            }
        }
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    /** One user's socket; its events take the server's lock, as HTTP requests do. */
    private class Listener extends WebSocketListener {
        private final int userId;

        Listener(int userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (server) {
                List<WebSocket> sockets = open.get(userId);
                if (sockets == null) {
                    sockets = new ArrayList<>();
                    open.put(userId, sockets);
                }
                sockets.add(ws);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (server) {
                Store.User me = store.userById(userId);
                if (me == null || me.disabled) {
                    ws.close(1000, null);
                    return;
                }
                onFrame(ws, me, text);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            closed(ws);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            closed(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            closed(ws);
        }

        private void closed(WebSocket ws) {
            synchronized (server) {
                List<WebSocket> sockets = open.get(userId);
                if (sockets != null) {
                    sockets.remove(ws);
                }
            }
        }
    }
}
