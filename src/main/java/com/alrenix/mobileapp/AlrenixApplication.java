/*
 * Sets up process-wide state when the app starts. It keeps the application context in a static
 * field, registers the foreground tracker for activity lifecycle callbacks, initializes AppState,
 * requests the FCM token and, on Android 8.0 or later, creates the notification channels.
 */
package com.alrenix.mobileapp;

import androidx.multidex.MultiDexApplication;

import android.content.Context;
import android.os.Build;

import app.device.AppState;
import app.lifecycle.ForegroundTracker;
import app.notifications.handlers.PushMessageHandler;

import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;

public class AlrenixApplication extends MultiDexApplication {

    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();

        applicationContext = getApplicationContext();

        registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());

        // Initialize App State Handler
        AppState.init(this);

        FTFirebaseMessagingService.fetchFcmToken(applicationContext);

        // Notification channels exist only from API 26, so older versions post notifications
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channels
            PushMessageHandler.createNotificationChannels(applicationContext);
        }

    }

}
