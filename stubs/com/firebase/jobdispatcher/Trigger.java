// Stands in for firebase-jobdispatcher's Trigger (the library is not served): NOW runs the job as
// soon as it is scheduled.
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final JobTrigger NOW = new JobTrigger();

    private Trigger() {
    }
}
