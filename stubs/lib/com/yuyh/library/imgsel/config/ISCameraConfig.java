// Stand-in for the image picker library's camera options (the library cannot be had here).
// Cropping is not offered: the picture is returned as taken.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

public final class ISCameraConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean needCrop;

    private ISCameraConfig(Builder b) {
        this.needCrop = b.needCrop;
    }

    /** Whether a crop step was asked for (not offered by this stand-in). */
    public boolean isNeedCrop() {
        return needCrop;
    }

    public static final class Builder {

        private boolean needCrop;

        public Builder needCrop(boolean needCrop) {
            this.needCrop = needCrop;
            return this;
        }

        public ISCameraConfig build() {
            return new ISCameraConfig(this);
        }
    }
}
