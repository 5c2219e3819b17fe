package com.ts.transer.server;

import com.ts.transer.model.AppVersion;

/** The app itself: whether the version asking may still be used; the members' feedback. */
class AppApi {
    /** The longest feedback message kept. */
    static final int FEEDBACK_MAX_LENGTH = 2000;
    private final Store store;

    AppApi(StandInServer server) {
        this.store = server.store;
    }

    // X-APP-VERSION is the app's version name with the dots dropped ("1.0" comes as "10")
    AppVersion appVersion(StandInServer.Req r) {
        AppVersion version = new AppVersion();
        version.can_use = compare(r.header("X-APP-VERSION"), store.minVersion) < 0 ? 0 : 1;
        version.new_version = store.latestVersion;
        return version;
    }

    // Contact us: the message and up to three pictures (photo_1..3), kept for an operator
    Void feedback(StandInServer.Req r) {
        Store.User u = r.user();
        String content = r.str("content");
        if (content.isEmpty()) {
            throw new StandInServer.Refusal("Write your message");
        }
        if (content.length() > FEEDBACK_MAX_LENGTH) {
            throw new StandInServer.Refusal("Keep your message under " + FEEDBACK_MAX_LENGTH + " characters");
        }
        Store.Feedback f = new Store.Feedback();
        f.userId = u.id;
        f.content = content;
        for (String name : new String[]{"photo_1", "photo_2", "photo_3"}) {
            if (!r.str(name).isEmpty()) {
                f.photoIds.add(store.addPhoto(r.str(name)));
            }
        }
        store.feedbacks.add(f);
        return null;
    }

    /** Compares two versions digit by digit, the shorter one filled with zeros ("10" is "1.0.0"). */
    static int compare(String a, String b) {
        a = a.replaceAll("\\D", "");
        b = b.replaceAll("\\D", "");
        int length = Math.max(a.length(), b.length());
        return pad(a, length).compareTo(pad(b, length));
    }

    private static String pad(String digits, int length) {
        StringBuilder sb = new StringBuilder(digits);
        while (sb.length() < length) {
            sb.append('0');
        }
        return sb.toString();
    }
}
