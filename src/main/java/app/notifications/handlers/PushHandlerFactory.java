/*
 * Chooses the push handler from the message's action value: message, approve or unenroll.
 */
package app.notifications.handlers;

import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

public class PushHandlerFactory {
    public static PushMessageHandler create(FirebaseMessagingService service, PowerManager.WakeLock wakeLock, Map<String, String> data) {
        // A missing action fails every check, since each comparison calls equals on a literal, and
        // returns null like any unknown action. Callers must handle the null.
        String action = data.get("action");
        if (InfoMessageHandler.isMessageAction(action)) {
            // Push info message
            return new InfoMessageHandler(service, wakeLock, data);
        } else if (ApproveHandler.isApproveAction(action)) {
            // Push approve
            return new ApproveHandler(service, wakeLock, data);
        } else if (UnenrollHandler.isUnenrollAction(action)) {
            // Push unenroll
            return new UnenrollHandler(service, wakeLock, data);
        } else {
            // Unknown push message
            return null;
        }
    }
}
