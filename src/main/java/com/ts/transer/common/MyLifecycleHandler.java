package com.ts.transer.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

//统计Activity的可见状态，判断App是否在前台
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    // Read from the FCM service thread, written on the main thread.
    private static volatile int started;
    private static volatile int stopped;

    public MyLifecycleHandler() {
    }

    /**
     * True while at least one activity of the app is visible. The next activity starts before the
     * previous one stops, so switching screens never reads as background.
     */
    public static boolean isApplicationInForeground() {
        return started > stopped;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
