/*
 * Each test starts from an expired session: the store holds Ann with a token already past expiry,
 * and the local preferences hold that same old token and secret. Launching a screen makes the app
 * refresh. A successful refresh must leave the store and the preferences agreeing on the new token
 * and secret, and a secret that does not match must leave no token stored.
 */
package com.ts.transer.net;

import com.ts.transer.AppDriver;
import com.ts.transer.activity.ActivityLogOrReg;
import com.ts.transer.activity.ActivityMoreInfo;
import com.ts.transer.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** An expired token is refreshed and the request replayed; a failed refresh logs out. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest extends AppDriver {
    private Store.User ann;

    @Before
    public void expiredSession() {
        ann = new Store.User();
        ann.id = 1;
        ann.nickname = "Ann";
        ann.email = "ann@example.com";
        ann.token = "old-token";
        ann.secret = "old-secret";
        ann.tokenExpires = 0;
        server.store.users.add(ann);
        sp.edit().putString("token", "old-token").putString("secret", "old-secret").apply();
    }

    @Test
    public void theSplashGoesOnWithARefreshedToken() throws Exception {
        launch(ActivityMoreInfo.class);

        assertNotEquals("old-token", ann.token);
        assertEquals(ann.token, sp.getString("token", ""));
        assertEquals(ann.secret, sp.getString("secret", ""));

        // a form post carries its token in the body, and is replayed with the new one
        ann.tokenExpires = 0;
        String expired = ann.token;
        // The call goes straight through ApiClient with the expired token; success, with age 30
        // saved, shows the request was replayed with a fresh token.
        Result<Void> result = ApiClient.getApiService().UpdateUserDetails(expired, 2, 30, "840", "", "", "").execute().body();
        assertTrue(result.isSuccessful());
        assertEquals(30, ann.age);
        assertNotEquals(expired, ann.token);
    }

    @Test
    public void aFailedRefreshEndsTheSession() throws Exception {
        // The store's secret no longer matches the old one kept on the phone.
        ann.secret = "another-secret";

        launch(ActivityLogOrReg.class);

        assertEquals("", sp.getString("token", ""));
    }
}
