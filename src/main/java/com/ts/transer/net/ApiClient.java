/*
 * Builds and holds the Retrofit ApiService and offers a blocking token refresh. init must run
 * before getApiService or revokeToken, since sApiService stays null until then. Requests pass
 * through AddHeaderInterceptor and then RevokeTokenInterceptor with 10-second connect and read
 * timeouts, and TrsConvertFactory turns bodies into Result objects.
 */
package com.ts.transer.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ts.transer.TranserApplication;
import com.ts.transer.model.TokenInfo;
import com.ts.transer.utils.MarketUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiClient {
    /**
     * Null until init runs; each later init call replaces it with a fresh client.
     */
    private static ApiService sApiService;
    private static final String API_BASE_URL = "https://api.app-backend.example/";

    public static void init() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(new RevokeTokenInterceptor())
                ;

        // getBaseUrl is read once here, so the system property must be set before init to take
        // effect.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(httpClient.build())
                .addConverterFactory(TrsConvertFactory.create())
                .build();

        sApiService = retrofit.create(ApiService.class);
    }

    @Nullable
    public static TokenInfo revokeToken() throws IOException {
        SharedPreferences sp = TranserApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        String secret = sp.getString("secret", "");
        // execute() blocks the calling thread, so this must not run on Android's main thread;
        // body() is null on a non-2xx reply.
        Result<TokenInfo> tokenInfoResult = sApiService.revokeToken(token, secret).execute().body();
        TokenInfo tokenInfo = null;
        // Only a successful Result is saved via MarketUtils.saveTokenInfo; any other outcome
        // returns null and leaves stored values untouched.
        if (tokenInfoResult != null && tokenInfoResult.isSuccessful()) {
            tokenInfo = tokenInfoResult.data;
            MarketUtils.saveTokenInfo(tokenInfo);
        }
        return tokenInfo;
    }

    // the server to talk to; the system property points it elsewhere, e.g. at a local one
    public static String getBaseUrl() {
        return System.getProperty("transer.api.url", API_BASE_URL);
    }

    public static ApiService getApiService() {
        return sApiService;
    }

}
