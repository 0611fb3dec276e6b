/*
 * Delivers an info push to the user. When the message is marked encrypted, the payload is
 * decrypted with the device RSA private key; a decryption failure prints the error and drops the
 * message. The text then goes to the running UI by local broadcast, or into a notification when
 * the UI is not started.
 */
package app.notifications.handlers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.AppState;
import app.crypto.CryptoHelper;
import app.lifecycle.ForegroundTracker;

import com.alrenix.mobileapp.model.InfoMessage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.alrenix.mobileapp.R;

import java.util.Map;

public class InfoMessageHandler extends PushMessageHandler {

    public InfoMessage infoMessage;

    public InfoMessageHandler(FirebaseMessagingService service, PowerManager.WakeLock wakeLock, Map<String, String> data) {
        super(service, wakeLock, data);
        infoMessage = InfoMessage.newInstance(data);
    }

    public static boolean isMessageAction(String action) {
        return "message".equals(action);
    }

    @Override
    public void process() {
        String payload;
        if (infoMessage.isEncrypted()) {
            try {
                payload = CryptoHelper.decryptEnvelope(infoMessage.getPayload(), AppState.rsaKeyPair.getPrivate());

            } catch (Exception e) {

                e.printStackTrace();
                return;
            }
        } else {
            payload = infoMessage.getPayload();
        }

        // When the tracker reports the app started, no notification is posted; the text reaches
        // only receivers of this broadcast.
        if (ForegroundTracker.getInstance().isStarted()) {
            Intent intent = new Intent("com.swisscom.mobileid.action.INFO_MESSAGE");
            intent.putExtra("body", payload);
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        } else {
            Bundle extras = new Bundle();
            // The body also goes into the notification's intent extras, so HomeActivity receives
            // it when the notification is tapped.
            extras.putString("body", payload);

            String title = context.getString(R.string.app_name);
            NotificationCompat.Builder notificationBuilder = buildNotification("com.swisscom.mobileid.notifications.INFO_CHANNEL", title, payload, extras);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Untagged id 0 means each new info notification replaces the previous one. It does
            // not clash with approve notifications, which carry a user id tag.
            manager.notify(0 /* ID */, notificationBuilder.build());
        }
    }

    /**
     * Nothing is done for an incompatible info message.
     */
    @Override
    public void onIncompatible() {
    }
}
