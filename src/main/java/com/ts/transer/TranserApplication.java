/*
 * Application singleton that sets up the API client, the Umeng SDK and activity lifecycle tracking
 * when the process starts. It exposes itself as a global Context through two static fields that
 * hold the same instance. Each time the app returns to the foreground, it reconnects the websocket
 * and broadcasts a user-info refresh.
 */
package com.ts.transer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ts.transer.common.ForegroundCallbacks;
import com.ts.transer.common.MyLifecycleHandler;
import com.ts.transer.net.ApiClient;
import com.ts.transer.websocket.WsManagerNew;
import com.umeng.commonsdk.UMConfigure;

public class TranserApplication extends Application {
    private static TranserApplication sInstance;
    private static TranserApplication instance;

    public static TranserApplication getInstance() {
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init();
        // These must be set before UMConfigure.init below, which gets its context through
        // getGlobalContext and would receive null without them.
        sInstance=this;
        instance=this;
        UMConfigure.init(getGlobalContext(), UMConfigure.DEVICE_TYPE_PHONE,"");
        this.registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        initAppStatusListener();
    }
    public static Context getGlobalContext(){
        return sInstance;
    }

    private void initAppStatusListener() {
        ForegroundCallbacks.init(this).addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                //回到前台时重连并发送刷新用户信息广播
                WsManagerNew.getInstance().reconnect();
                // The reconnect is started first, then the refresh action is broadcast to every
                // receiver that listens for it.
                Intent intent=new Intent();
                intent.setAction("com.ts.transer.refreshuserinfo_1");
                getGlobalContext().sendBroadcast(intent);
            }

            @Override
            public void onBecameBackground() {
            }
        });
    }
}
