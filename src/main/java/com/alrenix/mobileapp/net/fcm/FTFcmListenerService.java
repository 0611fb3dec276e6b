package com.alrenix.mobileapp.net.fcm;

import a.e.a_2;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import app.notifications.handlers.PushHandlerFactory;
import app.notifications.handlers.PushMessageHandler;
import app.core.SemanticVersion;
import c.d.b.v.u;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

/**
 * Receives pushes, picks a handler for the message data and runs it only if the message's minimum
 * app version check passes.
 */
public class FTFcmListenerService extends FirebaseMessagingService {

    public static final String TAG = FTFcmListenerService.class.getSimpleName();

    public static FTFcmListenerService instance;

    public PowerManager.WakeLock wakeLock;

    @Override
    public void a(u message) {
        message.b.getString("from");
        // Build the data map from the message bundle once, skipping reserved keys
        if (message.c_4 == null) {
            Bundle bundle = message.b;
            a_2<String, String> dataMap = new a_2<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    // Only String values are kept, and reserved keys are excluded, so handlers see
                    // only the app's own payload fields.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        dataMap.put(key, stringValue);
                    }
                }
            }
            message.c_4 = dataMap;
        }
        Map<String, String> data = message.c_4;
        String messageBody = data.get("message");

        PushMessageHandler handler = PushHandlerFactory.create(this, wakeLock, data);
        // Messages with no matching handler are dropped without any outdated notice.
        if (handler == null) {
            return;
        }

        // check min app version before processing
        String minAppVer = handler.data.get("min_app_version");
        // Stays false if parsing or comparing throws, for example on a malformed min_app_version,
        // so such messages go down the outdated path.
        boolean compatible = false;
        try {
            if (PushMessageHandler.MIN_VERSION.compareTo(SemanticVersion.parse(minAppVer)) != -1) {
                compatible = true;
            }
        } catch (Exception e) {
            e.getMessage();
        }

        if (!compatible) {
            // The outdated intent is sent before the handler's incompatible step runs.
            Intent intent = new Intent("com.swisscom.mobileid.action.APP_OUTDATED");
            a.o.a.a_2.a(this).a(intent);

            handler.onIncompatible();

            return;
        }

        handler.process();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created once per service instance and passed to every handler.
        wakeLock = powerManager
                .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_DIM_WAKE_LOCK,
                        "com.example.app:soundproof_wake_lock");

        // Set only after the wake lock exists, so code reaching the instance finds it initialised.
        instance = this;
    }

}
