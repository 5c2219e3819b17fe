// Stand-in for the image picker library's thumbnail loader hook (the library cannot be had here):
// the app supplies one through ISNav.init.
package com.yuyh.library.imgsel.common;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {

    /** Shows the image file at path in imageView. */
    void displayImage(Context context, String path, ImageView imageView);
}
