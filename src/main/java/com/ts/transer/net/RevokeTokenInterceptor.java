package com.ts.transer.net;

import android.content.Context;

import com.ts.transer.TranserApplication;
import com.ts.transer.model.TokenInfo;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * On a 401 with TOKEN_EXPIRED, gets a new token through ApiClient.revokeToken() and replays the
 * request with it. A failed refresh lets the 401 through to BaseCallback, which logs out.
 */
public class RevokeTokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // the refresh call goes through this client too
        if (response.code() != 401 || request.url().encodedPath().endsWith("refresh_token")) {
            return response;
        }
        String error;
        try {
            error = new JSONObject(response.peekBody(4096).string()).optString("error");
        } catch (Exception e) {
            return response;
        }
        if (!"TOKEN_EXPIRED".equals(error)) {
            return response;
        }
        String token;
        synchronized (RevokeTokenInterceptor.class) {
            token = TranserApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getString("token", "");
            // another request may have refreshed it meanwhile
            if (token.equals(tokenOf(request))) {
                TokenInfo tokenInfo = ApiClient.revokeToken();
                if (tokenInfo == null) {
                    return response;
                }
                token = tokenInfo.token;
            }
        }
        response.close();
        return chain.proceed(withToken(request, token));
    }

    private static String tokenOf(Request request) {
        String token = request.url().queryParameter("token");
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            for (int i = 0; i < form.size(); i++) {
                if (form.name(i).equals("token")) {
                    token = form.value(i);
                }
            }
        }
        return token == null ? "" : token;
    }

    // the token travels as the query parameter of a GET and the form field of a POST
    private static Request withToken(Request request, String token) {
        Request.Builder builder = request.newBuilder();
        if (request.url().queryParameter("token") != null) {
            builder.url(request.url().newBuilder().setQueryParameter("token", token).build());
        }
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            FormBody.Builder newForm = new FormBody.Builder();
            for (int i = 0; i < form.size(); i++) {
                newForm.add(form.name(i), form.name(i).equals("token") ? token : form.value(i));
            }
            builder.method(request.method(), newForm.build());
        }
        return builder.build();
    }
}
