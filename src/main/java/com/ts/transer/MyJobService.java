package com.ts.transer;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The job MyFirebaseMessagingService.scheduleJob() names. It has no work: every message is
 * handled at once in onMessageReceived.
 */
public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        // Nothing runs in the background, so the job is finished here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Nothing to retry.
        return false;
    }
}
