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

/** Accounts: register, log in, tokens, password reset, the profile's first details. */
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

    private UserInfo withAccess(Store.User u) {
        UserInfo info = store.userInfo(u, null);
        info.access = new UserInfo.AccessEntity();
        info.access.token = u.token;
        info.access.secret = u.secret;
        info.access.expires = (int) store.tokenLifetime;
        return info;
    }

    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            String password = new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
            if (password.length() < 6) {
                throw new StandInServer.Refusal("The password needs at least 6 characters");
            }
            return password;
        } catch (StandInServer.Refusal e) {
            throw e;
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
