// Stands in for firebase-jobdispatcher's Driver (the library is not served): what hands jobs to a
// scheduler.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);

    int cancelAll();
}
