// Stands in for firebase-iid's InstanceIdResult (the library's server can't be reached): the result
// of FirebaseInstanceId.getInstanceId(), carrying the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
