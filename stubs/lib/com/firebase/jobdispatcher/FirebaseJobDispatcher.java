// Stand-in for firebase-jobdispatcher (the library cannot be had here): hands jobs to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_OK = 0;
    public static final int SCHEDULE_NOT_AVAILABLE = 1;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns SCHEDULE_OK or SCHEDULE_NOT_AVAILABLE. */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
