// Stand-in for the image picker library's list options (the library cannot be had here).
// Serializable so it travels to the picker as an intent extra.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

public final class ISListConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean multiSelect;
    private final boolean rememberSelected;
    private final int statusBarColor;
    private final int titleBgColor;
    private final boolean needCamera;
    private final int maxNum;

    private ISListConfig(Builder b) {
        multiSelect = b.multiSelect;
        rememberSelected = b.rememberSelected;
        statusBarColor = b.statusBarColor;
        titleBgColor = b.titleBgColor;
        needCamera = b.needCamera;
        maxNum = b.maxNum;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isRememberSelected() {
        return rememberSelected;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getTitleBgColor() {
        return titleBgColor;
    }

    public boolean isNeedCamera() {
        return needCamera;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public static final class Builder {

        // Defaults: several pictures, a dark grey title bar.
        private boolean multiSelect = true;
        private boolean rememberSelected;
        private int statusBarColor = 0xFF303030;
        private int titleBgColor = 0xFF303030;
        private boolean needCamera;
        private int maxNum = 9;

        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        public Builder rememberSelected(boolean rememberSelected) {
            this.rememberSelected = rememberSelected;
            return this;
        }

        public Builder statusBarColor(int color) {
            this.statusBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            this.titleBgColor = color;
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            this.needCamera = needCamera;
            return this;
        }

        public Builder maxNum(int maxNum) {
            this.maxNum = maxNum;
            return this;
        }

        public ISListConfig build() {
            return new ISListConfig(this);
        }
    }
}
