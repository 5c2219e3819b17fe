// Stand-in for firebase-jobdispatcher's job description (the library cannot be had here).
package com.firebase.jobdispatcher;

public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    /** Builds a Job; obtained from FirebaseJobDispatcher.newJobBuilder(). */
    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            this.service = serviceClass;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Unlike the library's build(), which validates the job, this accepts a null service or
         * tag.
         */
        public Job build() {
            return new Job(service, tag);
        }
    }
}
