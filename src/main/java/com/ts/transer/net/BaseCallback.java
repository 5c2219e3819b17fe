/*
 * Retrofit callback that unwraps the Result envelope: onSuccess gets data only when HTTP succeeded
 * and the Result reports success, and every other outcome goes to onFail. The default onFail logs,
 * then shows a network-error toast for transport failures, clears saved user info and opens
 * ActivityLogOrReg on HTTP 401, toasts any other failing status code, and toasts the server's
 * error text for a failed Result. onResponse and onFailure are final, so subclasses change the
 * outcome only by overriding onSuccess and onFail.
 */
package com.ts.transer.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.ts.transer.R;
import com.ts.transer.TranserApplication;
import com.ts.transer.activity.ActivityLogOrReg;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.utils.VLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T> implements Callback<Result<T>> {

    @Override
    public final void onResponse(Call<Result<T>> call, Response<Result<T>> response) {
        if (response.isSuccessful()) {
            Result<T> result = response.body();
            if (result != null && result.isSuccessful()) {
                // data can be null even here, for example with Result<Void>.
                onSuccess(call, result.data);
            } else {
                // A 2xx reply with a failed or missing Result lands in onFail's last branch; a
                // null body there shows nothing.
                onFail(call, null, response);
            }
        } else {
            onFail(call, null, response);
        }
    }

    @Override
    public final void onFailure(Call<Result<T>> call, Throwable t) {
        onFail(call, t, null);
    }

    protected abstract void onSuccess(Call<Result<T>> call, T data);

    protected void onFail(Call<Result<T>> call, @Nullable Throwable t, @Nullable Response<Result<T>> response) {
        VLog.w("onFail, t: %s, response: %s", t, response);
        Context context = TranserApplication.getInstance().getApplicationContext();
        // response is null only when called from onFailure, so this branch covers transport
        // errors.
        if (t != null || response == null) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (!response.isSuccessful()) {
            // For example, a 401 reply clears stored user info through MarketUtils.ClearUserInfo
            // before the login screen opens.
            if (response.code() == 401) {
                SharedPreferences sp = context.getSharedPreferences("setting",
                        Context.MODE_PRIVATE);
                MarketUtils.ClearUserInfo(sp);
                Intent intent = new Intent(context,ActivityLogOrReg.class);
                // Needed because an application context starts the activity outside any task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                // show the HTTP status code as text, not as a resource id
                Toast.makeText(context, String.valueOf(response.code()), Toast.LENGTH_SHORT).show();
            }
        } else {
            Result<T> result = response.body();
            if (result != null && !result.isSuccessful()) {
                // Shows the server's error field, which can differ per call.
                Toast.makeText(context, result.error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
