// Stand-in for firebase-jobdispatcher's job service (the library cannot be had here): nothing
// starts it, since its driver runs no jobs.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Starts the job; returns true if work continues in the background. */
    public abstract boolean onStartJob(JobParameters job);

    /** Stops the job; returns true if it should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
