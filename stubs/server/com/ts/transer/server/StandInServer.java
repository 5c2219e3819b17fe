package com.ts.transer.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the app's server, which cannot be had here: one port on 127.0.0.1, HTTP for the
 * ApiService endpoints, state in memory. Every answer is {"data": T, "error": "..."}; a missing
 * or unknown token is HTTP 401, an expired one HTTP 401 with TOKEN_EXPIRED.
 * Alone: tools/start.sh starts it, then the launcher; tests start it in-process.
 */
public class StandInServer extends Dispatcher {
    final Gson gson = new GsonBuilder().serializeNulls().create();
    public final Store store = new Store(this);
    private final MockWebServer web = new MockWebServer();
    final ChatSocket socket = new ChatSocket(this);
    private final AccountApi account = new AccountApi(this);
    private final AppApi appApi = new AppApi(this);
    private final ProfileApi profile = new ProfileApi(this);
    private final PeopleApi people = new PeopleApi(this);
    private final FeedApi feed = new FeedApi(this);
    private final ChatApi chat = new ChatApi(this);
    private final ActionApi action = new ActionApi(this);
    private final BoostApi boost = new BoostApi(this);
    private final PayApi pay = new PayApi(this);
    String baseUrl;

    /** Starts on 127.0.0.1 (port 0: any free one) and gives the base URL for transer.api.url. */
    public String start(int port) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), port);
        baseUrl = web.url("/").toString();
        return baseUrl;
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.store.tokenLifetime = Long.getLong("server.tokenLifetime", server.store.tokenLifetime);
        server.store.minVersion = System.getProperty("server.minVersion", server.store.minVersion);
        server.store.latestVersion = System.getProperty("server.latestVersion", server.store.latestVersion);
        String url = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stand-in server on " + url);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().substring(1);
        if (path.startsWith("photos/")) {
            byte[] photo = store.photos.get(path.substring("photos/".length()));
            return photo == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(photo));
        }
        Req req = new Req(request);
        store.lastDeviceId = req.header("X-DEVICE-ID");
        try {
            if (path.equals("ws")) {
                return socket.upgrade(req);
            }
            return answer(200, route(path, req), "");
        } catch (Refusal e) {
            return answer(200, null, e.getMessage());
        } catch (Unauthorized e) {
            return answer(401, null, e.getMessage());
        }
    }

    private Object route(String path, Req r) {
        switch (path) {
            case "v3/app/pwd_encode_info": return account.encodeInfo();
            case "v3/usr/add": return account.register(r);
            case "v3/usr/check_nickname": return account.checkNickname(r);
            case "v3/usr/check_email": return account.checkEmail(r);
            case "v3/login": return account.login(r);
            case "v3/refresh_token": return account.refreshToken(r);
            case "v3/usr/reset_password": return account.resetPassword(r);
            case "v3/loc/state_list": return account.states(r);
            case "v3/loc/city_list": return account.cities(r);
            case "v3/usr/more": return account.more(r);
            case "v3/usr/self": return store.userInfo(r.user(), null);
            case "v3/update/notification": return account.updateNotification(r);
            case "v3/logout": return account.logout(r);
            case "v3/usr/delete": return account.delete(r);
            case "v3/usr/change_email": return account.changeEmail(r);
            case "v3/usr/change_password": return account.changePassword(r);
            case "v3/app_version": return appApi.appVersion(r);
            case "v3/feedback": return appApi.feedback(r);
            case "v3/update/photos": return profile.updatePhotos(r);
            case "v3/update/relationship": return profile.updateRelationship(r);
            case "v3/update/orientation": return profile.updateOrientation(r);
            case "v3/update/aboutme": return profile.updateAboutMe(r);
            case "v3/usr/verify": return profile.verify(r);
            case "v3/usr/search": return people.search(r);
            case "v3/usr/find": return people.find(r);
            case "v3/usr/info": return people.info(r);
            case "v3/usr/left_chat_num": return people.leftChatNum(r);
            case "v3/feed/list": return feed.list(r);
            case "v3/feed/my_feeds": return feed.myFeeds(r);
            case "v3/feed/like": return feed.like(r);
            case "v3/feed/unlike": return feed.unlike(r);
            case "v3/feed/new_feed": return feed.newFeed(r);
            case "v3/feed/delete_feed": return feed.deleteFeed(r);
            case "v3/feed/report": return feed.report(r);
            case "v3/feed/block": return feed.block(r);
            case "v3/feed/detail": return feed.detail(r);
            case "v3/feed/new_comment": return feed.newComment(r);
            case "v3/chat/notification": return feed.notifications(r);
            case "v3/chat/list": return chat.list(r);
            case "v3/chat/get_conv_id": return chat.convId(r);
            case "v3/chat/detail": return chat.detail(r);
            case "v3/chat/mark_read": return chat.markRead(r);
            case "v3/chat/delete": return chat.delete(r);
            case "v3/chat/sys_message": return chat.sysMessage(r);
            case "v3/chat/del_sysmsg": return chat.delSysMessage(r);
            case "v3/action/block_list": return action.blockList(r);
            case "v3/action/unblock": return action.unblock(r);
            case "v3/action/like": return action.like(r);
            case "v3/action/unlike": return action.unlike(r);
            case "v3/action/report": return action.report(r);
            case "v3/action/block": return action.block(r);
            case "v3/action/like_me_list": return action.likeMeList(r);
            case "v3/boost/boost_info": return boost.boostInfo(r);
            case "v3/vip/products": return pay.vipProducts(r);
            case "v3/vip/phurcase": return pay.vipOrder(r);
            case "v3/vip/gip_phurcase": return pay.vipPurchase(r);
            case "v3/boost/boost_list": return pay.boostList(r);
            case "v3/boost/google_boost_order": return pay.boostOrder(r);
            case "v3/boost/google_in_app_boost": return pay.boostPurchase(r);
            default: throw new Refusal("Unknown request: " + path);
        }
    }

    /** The operator blocks the account: it gets user_block, its session ends and it may not log in. */
    public synchronized void blockAccount(Store.User u) {
        u.disabled = true;
        u.token = "";
        u.secret = "";
        socket.pushBlock(u.id);
    }

    /** Whether the user has a socket open, as a push needs. */
    public synchronized boolean online(Store.User u) {
        return socket.online(u.id);
    }

    private MockResponse answer(int code, Object data, String error) {
        JsonObject body = new JsonObject();
        body.add("data", gson.toJsonTree(data));
        body.addProperty("error", error);
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body));
    }

    /** A logical refusal: HTTP 200 with the text in `error`. */
    static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /** HTTP 401; the text is TOKEN_EXPIRED for an expired token. */
    static class Unauthorized extends RuntimeException {
        Unauthorized(String message) {
            super(message);
        }
    }

    /** One request's parameters: the query, and the form of a POST. */
    class Req {
        final Map<String, String> params = new HashMap<>();
        private final RecordedRequest request;

        Req(RecordedRequest request) {
            this.request = request;
            HttpUrl url = request.getRequestUrl();
            for (String name : url.queryParameterNames()) {
                params.put(name, url.queryParameter(name));
            }
            String form = request.getBody().clone().readUtf8();
            if ("POST".equals(request.getMethod()) && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        private String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        String str(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        String header(String name) {
            String value = request.getHeader(name);
            return value == null ? "" : value.trim();
        }

        int num(String name) {
            try {
                return Integer.parseInt(str(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The 1-based `page` of `per_page` (default 20) items of the list. */
        <T> List<T> page(List<T> all) {
            int perPage = num("per_page") > 0 ? num("per_page") : 20;
            int from = (Math.max(num("page"), 1) - 1) * perPage;
            return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + perPage, all.size())));
        }

        /** The signed-in user of the `token` parameter. */
        Store.User user() {
            return store.userByToken(str("token"));
        }
    }
}
