package com.ts.transer.server;

import com.ts.transer.model.AppVersion;

/** The app itself: whether the version asking may still be used. */
class AppApi {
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
