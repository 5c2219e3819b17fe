// Stand-in for Play Core's in-app review token (the Play Core library cannot be had here).
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
