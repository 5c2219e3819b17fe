// Stand-in for firebase-jobdispatcher's scheduling back end (the library cannot be had here).
package com.firebase.jobdispatcher;

public interface Driver {

    /** Schedules the job; returns one of FirebaseJobDispatcher's SCHEDULE_ codes. */
    int schedule(Job job);
}
