/*
 * Removes an enrollment when the server pushes an unenroll. It checks that an active account
 * exists for the given user and device, deletes that user's rows, replaces the device key pair,
 * uploads the new public keys and tells the UI by local broadcast.
 */
package app.notifications.handlers;

import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.AppState;
import app.core.DeviceKeys;
import app.core.PublicKeyUploader;
import app.database.AccountDatabase;

import com.alrenix.mobileapp.model.Account;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

public class UnenrollHandler extends PushMessageHandler {
    public final String userId;
    public final String deviceId;

    public UnenrollHandler(FirebaseMessagingService service, PowerManager.WakeLock wakeLock, Map<String, String> data) {
        super(service, wakeLock, data);

        userId = data.get("user_id");
        deviceId = data.get("device_id");
    }

    public static boolean isUnenrollAction(String action) {
        return "unenroll".equals(action);
    }

    @Override
    public void process() {
        // Both ids are required because the lookup matches on user and device together.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
            return;
        }

        AccountDatabase db = AccountDatabase.getInstance(context);

        final Account account;
        try {
            // A failing lookup is treated like a missing account and ends processing with no
            // changes.
            account = AccountDatabase.getInstance(context).loadAccountByDevice(userId, deviceId);
        } catch (Exception e) {
            return;
        }

        if (account == null) {
            return;
        }

        // deleteAccount matches on user_id only, so rows for this user on other devices are
        // removed too.
        db.deleteAccount(userId);

        // The key pair is regenerated for the whole device, not just for this account, and its
        // public keys are uploaded.
        DeviceKeys.resetKeys();
        AppState.rsaKeyPair = DeviceKeys.getRsaKeyPair(context, true);
        PublicKeyUploader.uploadPublicKeys(context);

        Intent intent = new Intent("com.swisscom.mobileid.action.ACCOUNT_UNENROLL_MESSAGE");
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onIncompatible() {
    }
}
