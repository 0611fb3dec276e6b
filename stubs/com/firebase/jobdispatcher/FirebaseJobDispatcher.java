// Stands in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served): builds
// jobs and retry strategies and passes schedule/cancelAll to its Driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public int schedule(Job job) {
        return driver.schedule(job);
    }

    public int cancelAll() {
        return driver.cancelAll();
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public RetryStrategy newRetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        return new RetryStrategy(policy, initialBackoff, maximumBackoff);
    }
}
