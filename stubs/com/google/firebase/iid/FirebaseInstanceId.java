// Stands in for firebase-iid's FirebaseInstanceId (served, but its server can't be reached): the
// push token is a random value made here on first use and kept until deleteInstanceId(), which, as the
// library does, makes a new one and hands it to the application's NEW_TOKEN service.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final SecureRandom random = new SecureRandom();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        final String current = token;
        return Tasks.forResult(() -> current);
    }

    /** Like the library, refuses to run on the main thread. */
    public void deleteInstanceId() throws IOException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        synchronized (this) {
            token = null;
        }
        String fresh = getInstanceId().getResult().getToken();
        // the application, which the library has from FirebaseApp
        Application app = ActivityThread.currentApplication();
        app.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN").setPackage(app.getPackageName())
                .putExtra("token", fresh));
    }
}
