// Stand-in for the image picker library's camera options (the library cannot be had here).
// Cropping is not offered: the picture is returned as taken.
package com.yuyh.library.imgsel.config;

public final class ISCameraConfig {

    private ISCameraConfig() {
    }

    public static final class Builder {

        // The app always passes false; there is no crop step.
        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public ISCameraConfig build() {
            return new ISCameraConfig();
        }
    }
}
