// Stand-in for Firebase's instance ID (Google's servers cannot be reached here): holds the token a
// host sets, null until then, as the real one is before registration completes.
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static volatile String heldToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current token, or null when none has been set. */
    public String getToken() {
        return heldToken;
    }

    /** For the host (tests): sets the token getToken returns. */
    public static void setToken(String token) {
        heldToken = token;
    }
}
