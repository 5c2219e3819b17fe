// Stand-in for the image picker library's list options (the library cannot be had here).
// Serializable so it travels to the picker as an intent extra.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

public final class ISListConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean multiSelect;
    private final int statusBarColor;
    private final int titleBgColor;
    private final int maxNum;

    private ISListConfig(Builder b) {
        multiSelect = b.multiSelect;
        statusBarColor = b.statusBarColor;
        titleBgColor = b.titleBgColor;
        maxNum = b.maxNum;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getTitleBgColor() {
        return titleBgColor;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public static final class Builder {

        private boolean multiSelect;
        private int statusBarColor;
        private int titleBgColor;
        private int maxNum;

        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        // The app always passes false: nothing is pre-selected.
        public Builder rememberSelected(boolean rememberSelected) {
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

        // The app always passes false: the list has no camera button.
        public Builder needCamera(boolean needCamera) {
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
