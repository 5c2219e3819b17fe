package com.ts.transer.server;

import com.ts.transer.model.City;
import com.ts.transer.model.Country;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.State;
import com.ts.transer.model.UserInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stand-in server's state, in memory. Tests may read and set it, as an operator would. */
public class Store {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final StandInServer server;
    /** Seconds a token lives; the setting server.tokenLifetime. */
    public long tokenLifetime = 3600;
    /** The oldest app version that may still be used, and the newest one; server.minVersion, server.latestVersion. */
    public String minVersion = "1.0", latestVersion = "1.0";
    /** The free messages a verified member may send. */
    public int freeChatNum = 5;
    public final List<User> users = new ArrayList<>();
    /** The password-reset codes "mailed", by e-mail. */
    public final Map<String, String> resetCodes = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    private int nextPhotoId = 1;

    Store(StandInServer server) {
        this.server = server;
    }

    public static class User {
        public int id;
        public String email, nickname, lookfor = "";
        public String countryId = "", stateId = "", cityId = "";
        public int gender, age;
        public long createdAt = now();
        public final List<Integer> photoIds = new ArrayList<>();
        /** MD5(SHA(password)), lowercase hex. */
        String pwdHash;
        public String token = "", secret = "";
        public long tokenExpires;
    }

    /** Adds an account as an operator would, the password kept as register keeps it. */
    public User addUser(String nickname, String email, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.nickname = nickname;
        u.email = email;
        u.pwdHash = AccountApi.md5(AccountApi.sha1(password));
        users.add(u);
        return u;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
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

    /** The user as the app's model has it; the e-mail only for the user's own view. */
    UserInfo userInfo(User u, User viewer) {
        UserInfo info = new UserInfo();
        info.user_id = u.id;
        info.nickname = u.nickname;
        info.email = viewer == null ? u.email : null;
        info.age = u.age;
        info.gender = u.gender;
        info.lookfor = u.lookfor;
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
        State state = Areas.state(u.stateId);
        info.state = state;
        City city = Areas.city(u.cityId);
        info.city = city;
        return info;
    }
}
