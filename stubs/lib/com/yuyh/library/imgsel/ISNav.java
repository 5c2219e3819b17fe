// Stand-in for the image picker library's entry point (the library cannot be had here): opens
// this package's own picker activities, which return the paths under the extra "result".
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;

public final class ISNav {

    // Extra key of the result: a String ArrayList from the list, a String from the camera.
    static final String RESULT = "result";
    static final String EXTRA_CONFIG = "imgsel.config";

    private static final ISNav INSTANCE = new ISNav();

    // Kept statically so the picker activities can reach it; the latest init wins.
    private static ImageLoader loader;

    private ISNav() {
    }

    public static ISNav getInstance() {
        return INSTANCE;
    }

    public void init(ImageLoader imageLoader) {
        loader = imageLoader;
    }

    static ImageLoader imageLoader() {
        return loader;
    }

    /** Opens the picture list; the result comes back to activity.onActivityResult. */
    public void toListActivity(Activity activity, ISListConfig config, int requestCode) {
        Intent intent = new Intent(activity, PickListActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the camera; the result comes back to activity.onActivityResult. */
    public void toCameraActivity(Activity activity, ISCameraConfig config, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PickCameraActivity.class), requestCode);
    }
}
