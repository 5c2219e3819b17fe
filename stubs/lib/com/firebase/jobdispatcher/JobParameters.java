// Stand-in for firebase-jobdispatcher's job parameters (the library cannot be had here).
package com.firebase.jobdispatcher;

public interface JobParameters {
}
