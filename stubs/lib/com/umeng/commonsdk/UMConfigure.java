// Stand-in for the Umeng analytics SDK's setup class, which cannot be had here: records nothing.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {

    /** Device type for phones. */
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    /** Would start the SDK with the manifest's appkey and channel; does nothing here. */
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
