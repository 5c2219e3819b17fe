package com.ts.transer.server;

import com.ts.transer.model.CheckInfo;
import com.ts.transer.model.City;
import com.ts.transer.model.EncodeInfo;
import com.ts.transer.model.State;
import com.ts.transer.model.TokenInfo;
import com.ts.transer.model.UserInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accounts: register, log in, tokens, password reset, the profile's first details; the settings'
 * notifications, log out, delete, change e-mail and password.
 */
class AccountApi {
    private final Store store;
    // the AES key and iv that passwords travel under, new for each run
    private final String key = Store.randomText(16);
    private final String iv = Store.randomText(16);

    AccountApi(StandInServer server) {
        this.store = server.store;
    }

    EncodeInfo encodeInfo() {
        EncodeInfo info = new EncodeInfo();
        info.key = key;
        info.iv = iv;
        return info;
    }

    UserInfo register(StandInServer.Req r) {
        String nickname = r.str("nickname");
        String email = r.str("email");
        String error = nicknameError(nickname);
        if (error.isEmpty()) {
            error = emailError(email);
        }
        if (!error.isEmpty()) {
            throw new StandInServer.Refusal(error);
        }
        String password = decrypt(r.str("password"));
        List<Integer> photoIds = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            if (!r.str("photo_" + i).isEmpty()) {
                photoIds.add(store.addPhoto(r.str("photo_" + i)));
            }
        }
        if (photoIds.isEmpty()) {
            throw new StandInServer.Refusal("Add at least one picture");
        }
        Store.User u = store.addUser(nickname, email, password);
        u.photoIds.addAll(photoIds);
        store.newSession(u);
        return withAccess(u);
    }

    CheckInfo checkNickname(StandInServer.Req r) {
        CheckInfo info = new CheckInfo();
        info.error = nicknameError(r.str("nickname"));
        return info;
    }

    CheckInfo checkEmail(StandInServer.Req r) {
        CheckInfo info = new CheckInfo();
        info.error = emailError(r.str("email"));
        return info;
    }

    private String nicknameError(String nickname) {
        if (nickname.isEmpty()) {
            return "Enter a nickname";
        }
        for (Store.User u : store.users) {
            if (u.nickname.equalsIgnoreCase(nickname)) {
                return "This nickname is taken";
            }
        }
        return "";
    }

    private String emailError(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Enter a valid e-mail address";
        }
        return store.userByEmail(email) != null ? "This e-mail is already registered" : "";
    }

    // pass = MD5(MD5(SHA(password)) + nonce)
    UserInfo login(StandInServer.Req r) {
        Store.User u = store.userByEmail(r.str("email"));
        if (u == null || !md5(u.pwdHash + r.str("nonce")).equals(r.str("pass"))) {
            throw new StandInServer.Refusal("Wrong e-mail or password");
        }
        if (u.disabled) {
            throw new StandInServer.Refusal("This account has been blocked");
        }
        store.newSession(u);
        return withAccess(u);
    }

    TokenInfo refreshToken(StandInServer.Req r) {
        for (Store.User u : store.users) {
            if (!u.token.isEmpty() && u.token.equals(r.str("token")) && u.secret.equals(r.str("secret"))) {
                store.newSession(u);
                TokenInfo info = new TokenInfo();
                info.token = u.token;
                info.secret = u.secret;
                info.expires = (int) store.tokenLifetime;
                return info;
            }
        }
        throw new StandInServer.Unauthorized("");
    }

    // with e-mail alone, "mails" a code (printed here); with code and password, resets it
    Void resetPassword(StandInServer.Req r) {
        String email = r.str("email");
        Store.User u = store.userByEmail(email);
        if (u == null) {
            throw new StandInServer.Refusal("No account uses this e-mail");
        }
        if (r.str("code").isEmpty()) {
            String code = Store.randomDigits(6);
            store.resetCodes.put(u.email, code);
            System.out.println("password reset code for " + u.email + ": " + code);
            return null;
        }
        if (!r.str("code").equals(store.resetCodes.get(u.email))) {
            throw new StandInServer.Refusal("Wrong code");
        }
        String password = decrypt(r.str("password"));
        store.resetCodes.remove(u.email);
        u.pwdHash = md5(sha1(password));
        return null;
    }

    List<State> states(StandInServer.Req r) {
        return Areas.states(r.str("country_id"));
    }

    List<City> cities(StandInServer.Req r) {
        return Areas.cities(r.str("state_id"));
    }

    Void more(StandInServer.Req r) {
        Store.User u = r.user();
        if (r.num("gender") == 0 || r.num("age") < 18) {
            throw new StandInServer.Refusal("Choose your gender and age");
        }
        if (Areas.country(r.str("country_id")) == null) {
            throw new StandInServer.Refusal("Choose your area");
        }
        u.gender = r.num("gender");
        u.age = r.num("age");
        u.countryId = r.str("country_id");
        u.stateId = r.str("state_id");
        u.cityId = r.str("city_id");
        u.lookfor = r.str("lookfor");
        return null;
    }

    // value 0 off, 1 on
    Void updateNotification(StandInServer.Req r) {
        Store.User u = r.user();
        if (!r.str("value").matches("[01]")) {
            throw new StandInServer.Refusal("Unknown notification value");
        }
        if (r.num("value") == 1 && !store.pushAvailable) {
            throw new StandInServer.Refusal("Notifications cannot be switched on now, try again later");
        }
        u.notification = r.num("value") == 1;
        return null;
    }

    // the token and its secret no longer work
    Void logout(StandInServer.Req r) {
        Store.User u = r.user();
        u.token = "";
        u.secret = "";
        u.tokenExpires = 0;
        return null;
    }

    // the account and all it left: photos, feeds, comments, likes, messages, blocks
    Void delete(StandInServer.Req r) {
        Store.User u = r.user();
        store.users.remove(u);
        store.resetCodes.remove(u.email);
        List<Integer> photoIds = new ArrayList<>(u.photoIds);
        for (Store.Feed f : store.feeds) {
            if (f.userId == u.id) {
                photoIds.addAll(f.photoIds);
            }
            f.likedBy.remove(u.id);
            f.reportedBy.remove(u.id);
            f.blockedBy.remove(u.id);
            f.comments.removeIf(c -> c.userId == u.id);
        }
        for (int id : photoIds) {
            store.photos.remove(String.valueOf(id));
        }
        store.feeds.removeIf(f -> f.userId == u.id);
        store.likes.removeIf(l -> l.fromId == u.id || l.toId == u.id);
        store.messages.removeIf(m -> m.fromId == u.id || m.toId == u.id);
        store.blocks.removeIf(b -> b.fromId == u.id || b.toId == u.id);
        return null;
    }

    // old_email, new_email, password (encrypted): the new one must be valid and free
    Void changeEmail(StandInServer.Req r) {
        Store.User u = r.user();
        if (!u.email.equalsIgnoreCase(r.str("old_email"))) {
            throw new StandInServer.Refusal("The old e-mail is not this account's");
        }
        checkPassword(u, r.str("password"));
        String error = emailError(r.str("new_email"));
        if (!error.isEmpty()) {
            throw new StandInServer.Refusal(error);
        }
        store.resetCodes.remove(u.email);
        u.email = r.str("new_email");
        return null;
    }

    // old_password, new_password, both encrypted
    Void changePassword(StandInServer.Req r) {
        Store.User u = r.user();
        checkPassword(u, r.str("old_password"));
        u.pwdHash = md5(sha1(decrypt(r.str("new_password"))));
        return null;
    }

    private void checkPassword(Store.User u, String encrypted) {
        if (!md5(sha1(plain(encrypted))).equals(u.pwdHash)) {
            throw new StandInServer.Refusal("Wrong password");
        }
    }

    private UserInfo withAccess(Store.User u) {
        UserInfo info = store.userInfo(u, null);
        info.access = new UserInfo.AccessEntity();
        info.access.token = u.token;
        info.access.secret = u.secret;
        info.access.expires = (int) store.tokenLifetime;
        return info;
    }

    // a new password: at least 6 characters
    private String decrypt(String base64) {
        String password = plain(base64);
        if (password.length() < 6) {
            throw new StandInServer.Refusal("The password needs at least 6 characters");
        }
        return password;
    }

    private String plain(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new StandInServer.Refusal("The password could not be read");
        }
    }

    static String sha1(String text) {
        return hex("SHA-1", text);
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
