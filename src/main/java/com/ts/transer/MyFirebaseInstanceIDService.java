/*
 * Receives Firebase instance ID token refreshes and writes each new token to the app's "setting"
 * preferences under "device_token", where it overwrites the value stored before.
 */
package com.ts.transer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Called when the InstanceID token is updated; stores the new token locally.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Uses the application context held by TranserApplication, so its onCreate must already
        // have run; apply writes in the background, so this method returns before the value
        // reaches disk.
        sp = TranserApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        editor = sp.edit();
                editor.putString("device_token", refreshedToken);
                editor.apply();
    }

    /**
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
