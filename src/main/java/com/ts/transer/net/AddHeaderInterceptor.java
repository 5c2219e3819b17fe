/*
 * OkHttp interceptor that copies each outgoing request, adds four app headers and passes the copy
 * down the chain. ApiClient adds it before RevokeTokenInterceptor, so that interceptor already
 * sees these headers.
 */
package com.ts.transer.net;

import android.content.Context;

import com.ts.transer.TranserApplication;
import com.ts.transer.utils.MarketUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // header() replaces any existing value of the same name; the version loses its dots, so
        // "1.2.3" becomes "123", and the device id is an empty string when no device_token is
        // stored.
        Request request = originalRequest.newBuilder()
                .header("X-APP-TYPE", "2")
                .header("X-APP-VERSION", MarketUtils.GetClientVersion(TranserApplication.getGlobalContext()).replace(".",""))
                .header("X-DEVICE-ID", TranserApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("device_token", ""))
                .header("X-APP-DEVICE", MarketUtils.getTelImei(TranserApplication.getGlobalContext()))
                .build();
        return chain.proceed(request);
    }
}
