// Stands in for firebase-jobdispatcher's Constraint (the library is not served): conditions a job
// asks for.
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
