// Stand-in for the Umeng analytics SDK's page tracker, which cannot be had here: records nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

    /** The kind of app being tracked. */
    public enum EScenarioType {
        E_UM_NORMAL
    }

    private MobclickAgent() {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
