/*
 * Handles incoming FCM push messages by asking PushHandlerFactory for a handler built from the
 * message data, then checking whether the handler's "min_app_version" is compatible before letting
 * it process the message. When the version check fails, it sends an app-outdated local broadcast
 * and calls the handler's incompatible callback instead of processing. onCreate runs before any
 * message arrives, so it prepares the wake lock that each handler receives and records the service
 * in a static field.
 */
package com.alrenix.mobileapp.net.fcm;

import android.content.Intent;
import android.os.PowerManager;

import app.notifications.handlers.PushHandlerFactory;
import app.notifications.handlers.PushMessageHandler;
import app.core.SemanticVersion;
import com.google.firebase.messaging.RemoteMessage;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

public class FTFcmListenerService extends FirebaseMessagingService {

    public static final String TAG = FTFcmListenerService.class.getSimpleName();

    /**
     * Holds the most recently created service, set at the end of onCreate, so other code can reach
     * it.
     */
    public static FTFcmListenerService instance;

    /**
     * Created in onCreate but never acquired here; each handler receives it and decides what to do
     * with it.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        PushMessageHandler handler = PushHandlerFactory.create(this, wakeLock, data);
        // A null handler means the factory did not accept this data, so the message is dropped
        // without any broadcast.
        if (handler == null) {
            return;
        }

        // check min app version before processing
        String minAppVer = handler.data.get("min_app_version");
        // Starts false, so if parsing or comparing throws, the message counts as incompatible.
        boolean compatible = false;
        try {
            // Only a result of exactly -1 fails: with MIN_VERSION 2.1.0 and a required 2.3.0 the
            // result is -1 and the message is incompatible, while a required 2.0.0 passes.
            if (PushMessageHandler.MIN_VERSION.compareTo(SemanticVersion.parse(minAppVer)) != -1) {
                compatible = true;
            }
        } catch (Exception e) {
        }

        if (!compatible) {
            Intent intent = new Intent("com.swisscom.mobileid.action.APP_OUTDATED");
            // Goes only to receivers in this process, and is sent before the handler's
            // incompatible callback runs.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            handler.onIncompatible();

            return;
        }

        handler.process();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, and SCREEN_DIM keeps
        // it at least dimly lit while held.
        wakeLock = powerManager
                .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_DIM_WAKE_LOCK,
                        "com.example.app:soundproof_wake_lock");

        instance = this;
    }

}
