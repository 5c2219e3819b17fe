/*
 * Checks that a push-token refresh is saved in shared preferences under device_token, and that a
 * later login sends it so the fake server records it as the last device id.
 */
package com.ts.transer;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A refreshed push token is kept and every later request carries it as X-DEVICE-ID. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest extends AppDriver {

    @After
    public void forgetToken() {
        // The token is static, so it is cleared after each test; otherwise push-token-1 would
        // still be set for later tests in the same process.
        FirebaseInstanceId.setToken(null);
    }

    @Test
    public void refreshedTokenTravelsWithEveryRequest() throws Exception {
        member("Ann", "secret123");
        FirebaseInstanceId.setToken("push-token-1");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("push-token-1", sp.getString("device_token", ""));

        logIn("ann@example.com", "secret123");
        assertEquals("push-token-1", server.store.lastDeviceId);
    }
}
