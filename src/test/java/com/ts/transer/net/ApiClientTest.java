package com.ts.transer.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.ts.transer.TranserApplication;
import com.ts.transer.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The envelope, headers and the expired-token refresh, through ApiClient as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private MockWebServer server;
    private SharedPreferences sp;
    private final List<RecordedRequest> requests = new ArrayList<>();
    // the token the server takes now, and whether it hands out another one
    private String validToken = "new";
    private boolean canRefresh = true;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.startsWith("/v3/refresh_token")) {
                    return canRefresh && path.contains("token=old&secret=s1")
                            ? ok("{\"token\":\"new\",\"secret\":\"s2\",\"expires\":3600}")
                            : new MockResponse().setResponseCode(401).setBody("{\"error\":\"unknown token\"}");
                }
                if (path.startsWith("/v3/usr/reset_password")) {
                    return new MockResponse().setBody("{\"data\":null,\"error\":\"Unknown e-mail\"}");
                }
                String token = request.getRequestUrl().queryParameter("token");
                if (token == null) {
                    token = request.getBody().clone().readUtf8().replaceAll(".*token=([^&]*).*", "$1");
                }
                if (!validToken.equals(token)) {
                    return new MockResponse().setResponseCode(401).setBody("{\"data\":null,\"error\":\"TOKEN_EXPIRED\"}");
                }
                if (path.startsWith("/v3/usr/self")) {
                    return ok("{\"user_id\":7,\"nickname\":\"Ann\",\"photos\":[{\"id\":\"3\",\"url\":\"u\"}]}");
                }
                return ok("{}");
            }
        });
        server.start();
        System.setProperty("transer.api.url", server.url("/").toString());
        ApiClient.init();
        sp = TranserApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        sp.edit().putString("token", "old").putString("secret", "s1").putString("device_token", "dev-1").apply();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse ok(String data) {
        return new MockResponse().setBody("{\"data\":" + data + ",\"error\":\"\"}");
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestReplayed() throws Exception {
        Response<Result<UserInfo>> response = ApiClient.getApiService().GetUserInfo("old").execute();

        assertEquals(200, response.code());
        assertTrue(response.body().isSuccessful());
        assertEquals(7, response.body().data.user_id);
        assertEquals(3, response.body().data.photos.get(0).id);
        assertEquals("new", sp.getString("token", ""));
        assertEquals("s2", sp.getString("secret", ""));
        assertEquals(3, requests.size());
        assertEquals("dev-1", requests.get(2).getHeader("X-DEVICE-ID"));
        assertEquals("2", requests.get(2).getHeader("X-APP-TYPE"));

        // a form post carries its token in the body
        validToken = "newer";
        sp.edit().putString("token", "newer").apply();
        assertTrue(ApiClient.getApiService().UpdateAboutMe("new", "hi").execute().body().isSuccessful());
        assertTrue(requests.get(requests.size() - 1).getBody().readUtf8().contains("token=newer"));
    }

    @Test
    public void failedRefreshLetsThe401Through() throws Exception {
        canRefresh = false;

        Response<Result<UserInfo>> response = ApiClient.getApiService().GetUserInfo("old").execute();

        assertEquals(401, response.code());
        assertNull(response.body());
        assertEquals("old", sp.getString("token", ""));
    }

    @Test
    public void refusalComesAsAnErrorInTheEnvelope() throws Exception {
        Response<Result<Void>> response = ApiClient.getApiService().ResetPwdSendCode("x@y.z").execute();

        assertEquals(200, response.code());
        assertEquals("Unknown e-mail", response.body().error);
        assertTrue(!response.body().isSuccessful());
    }
}
