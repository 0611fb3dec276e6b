// Stands in for firebase-jobdispatcher's Lifetime (the library is not served): how long a scheduled
// job is kept.
package com.firebase.jobdispatcher;

public final class Lifetime {
    static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
