// Stand-in for firebase-jobdispatcher's Google Play services driver (Play services cannot be had
// here): runs nothing and reports that no scheduler is available.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver implements Driver {

    public GooglePlayDriver(Context context) {
    }

    @Override
    public int schedule(Job job) {
        return FirebaseJobDispatcher.SCHEDULE_NOT_AVAILABLE;
    }
}
