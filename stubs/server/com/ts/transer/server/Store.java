package com.ts.transer.server;

import com.ts.transer.model.Country;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.UserInfo;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in server's state, in memory. Tests may read and set it, as an operator would. */
public class Store {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final StandInServer server;
    /** Seconds a token lives; the setting server.tokenLifetime. */
    public long tokenLifetime = 3600;
    /** The oldest app version that may still be used, and the newest one; server.minVersion, server.latestVersion. */
    public String minVersion = "1.0", latestVersion = "1.0";
    /** The new chats a verified member may start a day. */
    public int freeChatNum = 5;
    /** The likes a non-VIP member may give a day. */
    public int likesPerDay = 20;
    /** false while the push service is down: no one may switch notifications on. */
    public boolean pushAvailable = true;
    /** false while the chat service stalls: chat frames are neither kept nor answered. */
    public boolean ackChats = true;
    /** The X-DEVICE-ID header of the latest request, as the app sent it. */
    public volatile String lastDeviceId;
    public final List<User> users = new ArrayList<>();
    /** The password-reset codes "mailed", by e-mail. */
    public final Map<String, String> resetCodes = new HashMap<>();
    public final List<Feed> feeds = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Block> blocks = new ArrayList<>();
    /** The members' reports of others, for an operator to read. */
    public final List<Report> reports = new ArrayList<>();
    /** The members' messages sent by Contact us, for an operator to read. */
    public final List<Feedback> feedbacks = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    // a conversation's id, by the pair of users ("low-high")
    private final Map<String, Integer> convIds = new HashMap<>();
    private int nextUserId = 1, nextPhotoId = 1, nextFeedId = 1, nextMessageId = 1;
    // the ids of feed likes and comments, one sequence: they are the notifications' buzz_id
    private int nextBuzzId = 1;

    Store(StandInServer server) {
        this.server = server;
    }

    public static class User {
        public int id;
        public String email, nickname, lookfor = "";
        public String countryId = "", stateId = "", cityId = "";
        public int gender, age;
        /** verified: 0 none, 1 verified, 2 failed, 3 pending; relationship and orientation 1-based, 0 unset. */
        public int verified, relationship, orientation;
        /** The photo sent for verification, 0 if none. */
        public int verifyPhotoId;
        public boolean isOnline, isVip;
        /** The end of the bought VIP plan, in seconds; 0 if none. */
        public long vipExpires;
        /** Push notifications; on for a new account. */
        public boolean notification = true;
        /** Blocked by the operator (StandInServer.blockAccount): may not log in. */
        public boolean disabled;
        public String bio = "";
        public long createdAt = now();
        public final List<Integer> photoIds = new ArrayList<>();
        /** MD5(SHA(password)), lowercase hex. */
        String pwdHash;
        public String token = "", secret = "";
        public long tokenExpires;
        /** The boost bought: its product id ("12_hours_boost"...) and start/end, unix seconds. */
        public String boostId = "";
        public long boostStart, boostEnd;
    }

    boolean isBoosted(User u) {
        return !u.boostId.isEmpty() && u.boostEnd > now();
    }

    /** A post: its pictures, its likes by liker id in the order given, its comments, who reported and blocked it. */
    public static class Feed {
        public int id, userId;
        public String content = "";
        public final List<Integer> photoIds = new ArrayList<>();
        public long created = now();
        public final Map<Integer, FeedLike> likedBy = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();
        public final Set<Integer> reportedBy = new LinkedHashSet<>(), blockedBy = new LinkedHashSet<>();
    }

    /** A like on a feed; viewed: the poster has seen it in the notifications. */
    public static class FeedLike {
        public int id, userId;
        public long time = now();
        public boolean viewed;
    }

    /** A comment on a feed; viewed as for FeedLike. */
    public static class Comment {
        public int id, userId;
        public String content;
        public long created = now();
        public boolean viewed;
    }

    /** A chat message; from 0 is the support's (system) message. */
    public static class Message {
        public int id, fromId, toId;
        public String text;
        public long time = now();
        public boolean read;
        /** The users who deleted it from their chats. */
        public final Set<Integer> deletedFor = new HashSet<>();
    }

    /** fromId liked toId; both ways is a match. viewed: toId has seen it. */
    public static class Like {
        public int fromId, toId;
        public long time = now();
        public boolean viewed;
    }

    /** fromId blocked toId. */
    public static class Block {
        public int fromId, toId;
        public long time = now();
    }

    /** fromId reported toId. */
    public static class Report {
        public int fromId, toId;
        public long time = now();
    }

    /** A member's message to the app's makers; its pictures are served at photos/<id>. */
    public static class Feedback {
        public int userId;
        public String content;
        public final List<Integer> photoIds = new ArrayList<>();
        public long time = now();
    }

    /** Adds an account as an operator would, the password kept as register keeps it. */
    public User addUser(String nickname, String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.nickname = nickname;
        u.email = email;
        u.pwdHash = AccountApi.md5(AccountApi.sha1(password));
        users.add(u);
        return u;
    }

    public Feed addFeed(User u, String content, int... photoIds) {
        Feed f = new Feed();
        f.id = nextFeedId++;
        f.userId = u.id;
        f.content = content;
        for (int id : photoIds) {
            f.photoIds.add(id);
        }
        feeds.add(f);
        return f;
    }

    /** u likes the feed (once; a second like keeps the first). */
    public FeedLike likeFeed(User u, Feed f) {
        FeedLike l = f.likedBy.get(u.id);
        if (l == null) {
            l = new FeedLike();
            l.id = nextBuzzId++;
            l.userId = u.id;
            f.likedBy.put(u.id, l);
        }
        return l;
    }

    public Comment addComment(User u, Feed f, String content) {
        Comment c = new Comment();
        c.id = nextBuzzId++;
        c.userId = u.id;
        c.content = content;
        f.comments.add(c);
        return c;
    }

    /** A message from one user to another; fromId 0 sends it as the support. */
    public Message addMessage(int fromId, int toId, String text) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.fromId = fromId;
        m.toId = toId;
        m.text = text;
        messages.add(m);
        return m;
    }

    public Like like(User from, User to) {
        Like l = new Like();
        l.fromId = from.id;
        l.toId = to.id;
        likes.add(l);
        return l;
    }

    Like likeOf(int fromId, int toId) {
        for (Like l : likes) {
            if (l.fromId == fromId && l.toId == toId) {
                return l;
            }
        }
        return null;
    }

    public Block block(User from, User to) {
        Block b = new Block();
        b.fromId = from.id;
        b.toId = to.id;
        blocks.add(b);
        return b;
    }

    Block blockOf(int fromId, int toId) {
        for (Block b : blocks) {
            if (b.fromId == fromId && b.toId == toId) {
                return b;
            }
        }
        return null;
    }

    /** Either blocked the other: they drop out of each other's lists. */
    boolean blockedEither(int a, int b) {
        return blockOf(a, b) != null || blockOf(b, a) != null;
    }

    boolean reported(int fromId, int toId) {
        for (Report p : reports) {
            if (p.fromId == fromId && p.toId == toId) {
                return true;
            }
        }
        return false;
    }

    boolean isMatch(int a, int b) {
        return likeOf(a, b) != null && likeOf(b, a) != null;
    }

    /** The id of the conversation between two users, given once and kept. */
    int convId(int a, int b) {
        String key = Math.min(a, b) + "-" + Math.max(a, b);
        Integer id = convIds.get(key);
        if (id == null) {
            id = convIds.size() + 1;
            convIds.put(key, id);
        }
        return id;
    }

    /** The other user of my conversation convId, or -1 if it is none of mine. */
    int convOther(User me, int convId) {
        for (Map.Entry<String, Integer> e : convIds.entrySet()) {
            String[] pair = e.getKey().split("-");
            int a = Integer.parseInt(pair[0]), b = Integer.parseInt(pair[1]);
            if (e.getValue() == convId && (a == me.id || b == me.id)) {
                return a == me.id ? b : a;
            }
        }
        return -1;
    }

    static boolean between(Message m, int a, int b) {
        return m.fromId == a && m.toId == b || m.fromId == b && m.toId == a;
    }

    /** freeChatNum less the conversations I started today (the first message between us is mine, from today). */
    int freeChatsLeft(User me) {
        Map<Integer, Message> first = new HashMap<>();
        for (Message m : messages) {
            if (m.fromId == me.id || m.toId == me.id) {
                int other = m.fromId == me.id ? m.toId : m.fromId;
                Message f = first.get(other);
                if (f == null || m.time < f.time || m.time == f.time && m.id < f.id) {
                    first.put(other, m);
                }
            }
        }
        int started = 0;
        long today = today();
        for (Message m : first.values()) {
            started += m.fromId == me.id && m.time >= today ? 1 : 0;
        }
        return Math.max(freeChatNum - started, 0);
    }

    /** Whether me may write to other: a VIP, a match, a conversation already begun, or a free chat left today. */
    boolean mayWrite(User me, User other) {
        if (me.isVip || isMatch(me.id, other.id)) {
            return true;
        }
        for (Message m : messages) {
            if (between(m, me.id, other.id)) {
                return true;
            }
        }
        return freeChatsLeft(me) > 0;
    }

    User userById(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The start of the server's day, in unix seconds. */
    static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    User userByToken(String token) {
        for (User u : users) {
            if (!token.isEmpty() && u.token.equals(token)) {
                if (u.tokenExpires <= now()) {
                    throw new StandInServer.Unauthorized("TOKEN_EXPIRED");
                }
                return u;
            }
        }
        throw new StandInServer.Unauthorized("");
    }

    void newSession(User u) {
        u.token = randomText(32);
        u.secret = randomText(32);
        u.tokenExpires = now() + tokenLifetime;
    }

    /** Keeps a Base64 picture and gives its id; it is served at photos/<id>. */
    public int addPhoto(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new StandInServer.Refusal("The picture could not be read");
        }
        int id = nextPhotoId++;
        photos.put(String.valueOf(id), bytes);
        return id;
    }

    String photoUrl(int id) {
        return server.baseUrl + "photos/" + id;
    }

    /**
     * The user as the app's model has it; the e-mail, notifications and block count only for the
     * user's own view; for another's view, whether the viewer likes, matches and blocked the user.
     */
    UserInfo userInfo(User u, User viewer) {
        UserInfo info = new UserInfo();
        info.user_id = u.id;
        info.nickname = u.nickname;
        info.email = viewer == null ? u.email : null;
        if (viewer == null) {
            info.notification = u.notification ? 1 : 0;
            for (Block b : blocks) {
                info.block_num += b.fromId == u.id ? 1 : 0;
            }
        } else {
            info.is_like = likeOf(viewer.id, u.id) != null ? 1 : 0;
            info.is_match = isMatch(viewer.id, u.id) ? 1 : 0;
            info.is_blocked = blockOf(viewer.id, u.id) != null ? 1 : 0;
        }
        info.age = u.age;
        info.gender = u.gender;
        info.lookfor = u.lookfor;
        info.verified = u.verified;
        info.relationship = u.relationship;
        info.orientation = u.orientation;
        info.bio = u.bio;
        info.is_online = u.isOnline ? 1 : 0;
        info.is_vip = u.isVip && (u.vipExpires == 0 || u.vipExpires > now()) ? 1 : 0;
        info.vip_expire_time = u.vipExpires;
        info.is_boost = isBoosted(u) ? 1 : 0;
        info.status = u.disabled ? 8 : 0; // 8: a disabled account
        info.created_at = u.createdAt;
        info.free_chat_num = freeChatNum;
        info.photos = new ArrayList<>();
        for (int id : u.photoIds) {
            PhotoInfo photo = new PhotoInfo();
            photo.id = id;
            photo.url = photoUrl(id);
            info.photos.add(photo);
        }
        info.photo_url = u.photoIds.isEmpty() ? "" : photoUrl(u.photoIds.get(0));
        String[] country = Areas.country(u.countryId);
        if (country != null) {
            info.country = new Country();
            info.country.id = u.countryId;
            info.country.name = country[1];
            info.country.iso = country[2];
        }
        info.state = Areas.state(u.stateId);
        info.city = Areas.city(u.cityId);
        return info;
    }
}
