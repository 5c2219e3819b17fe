// Stand-in for Play Core's in-app review (the Play Store cannot be had here): the review flow
// succeeds without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.FinishedTask;
import com.google.android.play.core.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReviewManagerFactory {

    /** The activities that launched a review flow in this process, in order, for a host (tests) to read. */
    public static final List<Activity> flowsLaunched = new CopyOnWriteArrayList<>();

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new SilentReviewManager();
    }

    private static final class SilentReviewManager implements ReviewManager {

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            return new FinishedTask<>(new ReviewInfo());
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            flowsLaunched.add(activity);
            return new FinishedTask<>(null);
        }
    }
}
