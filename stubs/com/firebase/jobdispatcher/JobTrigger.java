// Stands in for firebase-jobdispatcher's JobTrigger (the library is not served): when a job may run.
package com.firebase.jobdispatcher;

public class JobTrigger {
    JobTrigger() {
    }
}
