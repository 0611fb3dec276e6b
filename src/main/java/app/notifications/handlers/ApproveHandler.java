/*
 * Handles an approval push. The constructor copies the request fields from the message data, and
 * process either runs the approval at once or first fetches session details from the server.
 * processApproval finds the matching active account, queues a PendingSession, shows a notification
 * tagged by user id unless this is a combo request, and schedules its cancellation at the
 * session's expiry. It then either sends a local broadcast or, when the debug flag is set,
 * approves automatically by sending a signed reply.
 */
package app.notifications.handlers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.AppState;
import app.device.FeatureFlags;
import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;
import app.core.DeviceKeys;
import app.crypto.CryptoHelper;
import app.database.AccountDatabase;

import com.alrenix.mobileapp.AlrenixReceiver;
import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.DeviceStatus;
import com.alrenix.mobileapp.model.Dtbd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.alrenix.mobileapp.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import net.api.ApiProvider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

public class ApproveHandler extends PushMessageHandler {
    public String sessionId;
    public String type;
    public boolean approveCombo;
    public String userId;
    public final String deviceId;
    public boolean hasExtra;
    public boolean allowActionable;
    public long timeout;
    public Dtbd dtbd;
    public boolean requestUserLocation;

    public ApproveHandler(FirebaseMessagingService service, PowerManager.WakeLock wakeLock, Map<String, String> data) {
        super(service, wakeLock, data);
        // parseBoolean returns false for a missing key, so absent flags read as false.
        approveCombo = Boolean.parseBoolean(data.get("approve_combo"));
        type = data.get("type");
        userId = data.get("user_id");
        deviceId = data.get("device_id");
        hasExtra = Boolean.parseBoolean(data.get("has_extra"));
        allowActionable = Boolean.parseBoolean(data.get("allow_actionable"));
        requestUserLocation = Boolean.parseBoolean(data.get("request_user_location"));
        if (approveCombo && data.containsKey("recording_id")) {
            // For combo requests the session id is the part of recording_id before the first
            // colon; for example "abc:7" gives "abc". A recording_id without a colon is used
            // whole.
            sessionId = data.get("recording_id").split(":")[0];
        } else {
            sessionId = data.get("session_id");
        }
        try {
            // A missing or non-numeric timeout becomes 0.
            timeout = Long.parseLong(data.get("timeout"));
        } catch (Exception ignored) {
            timeout = 0;
        }

        // Ignore the allow_actionable parameter
        allowActionable = false;
    }

    public static boolean isApproveAction(String action) {
        return "approve".equals(action);
    }

    @Override
    public void onIncompatible() {
        // Reports the session as incompatible. Success and failure are both ignored, so nothing
        // retries.
        ApiProvider.instance.getService().incompatibleSession(ApiProvider.instance.buildHeaders(userId), sessionId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(res -> {
        }, e -> {
        });
    }

    public void processApproval() {
        AccountDatabase db = AccountDatabase.getInstance(context.getApplicationContext());
        // Only a row with this user and device and logout_pending=0 counts; otherwise the push is
        // dropped silently.
        Account account = db.loadAccountByDevice(userId, deviceId);
        if (account == null) {
            return;
        }

        PendingSession pendingSession = new PendingSession(account, sessionId, timeout, type, approveCombo, dtbd, requestUserLocation);

        // Skip sessions that have already expired
        if (pendingSession.expiresAtMillis <= 0) {
            return;
        }

        // Only continue if the session was added to the queue
        if (!ApproveQueue.getInstance().enqueue(pendingSession)) {
            // Nothing is shown and no wake lock is taken when enqueue returns false.
            return;
        }

        // Held until the end of this method.
        wakeLock.acquire();

        if (!approveCombo) {
            String title = context.getString(R.string.message_title);
            String text = context.getString(R.string.authentication_msg);
            // Tagging by userId with the fixed id 0 means a newer request for the same user
            // replaces the older notification. cancelNotification removes it by the same tag and
            // id pair.
            String notificationTag = userId;

            NotificationCompat.Builder notificationBuilder = buildNotification("com.swisscom.mobileid.notifications.APPROVE_CHANNEL", title, text, null);

            // Add approve buttons
            if (allowActionable) {
                notificationBuilder.addAction(0, "Approve", createApproveIntent("FT_ACTION_APPROVE", userId));
                notificationBuilder.addAction(0, "Reject", createApproveIntent("FT_ACTION_REJECT", userId));
                notificationBuilder.addAction(0, "Fraud", createApproveIntent("FT_ACTION_FRAUD", userId));

            }
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationTag, 0 /* ID */, notificationBuilder.build());

        }

        // We set a timer to cancel the notification on timeout
        AlrenixReceiver.scheduleCancelNotification(service, userId, 0, pendingSession.expiresAtMillis);

        // when the flag is set, approve the session automatically
        if (FeatureFlags.debugFlag) {
            // The auto-approval is posted to the main looper, so it runs after this method has
            // returned and released the wake lock.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // Since state is set to APPROVE here, the signing check below depends only on
                // whether the payload is non-null.
                pendingSession.state = PendingSession.SessionOutcome.APPROVE;
                Map<String, Object> map = new HashMap<>();
                map.put("reply", pendingSession.getDecisionName());
                DeviceStatus deviceStatus = new DeviceStatus(context);
                map.put("device_status", deviceStatus);
                if (pendingSession.fromUri) {
                    map.put("from_uri", pendingSession.fromUri);
                }
                // A null payload sends the reply without a signature field. A signing failure is
                // recorded and the reply is still sent unsigned.
                String payload = DeviceKeys.formatDtbd(pendingSession.dtbd);

                if (pendingSession.state == PendingSession.SessionOutcome.APPROVE && payload != null) {

                    try {
                        String signatureBlob = CryptoHelper.buildSignedBlob(payload, AppState.rsaKeyPair.getPrivate());
                        map.put("signature", signatureBlob);
                    } catch (NoSuchAlgorithmException | IOException | InvalidKeyException | SignatureException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                HashMap<String, String> signatureHeaders = ApiProvider.instance.buildHeaders(pendingSession.account.getUserId());
                // The request is signed separately from the dtbd signature, and that signature
                // goes in the Signature header.
                String signatures = CryptoHelper.signRequest(pendingSession);
                signatureHeaders.put("Signature", signatures);
                // The notification is cancelled whether the reply succeeds or fails.
                ApiProvider.instance.getService().approveReply(map, signatureHeaders, pendingSession.sessionId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(body -> {
                    cancelNotification(context, pendingSession);
                }, e -> {
                    cancelNotification(context, pendingSession);
                });
            });
        } else {
            // With the flag off, this handler does nothing more with the session; it is left to
            // whatever receives this local broadcast.
            Intent intent = new Intent("com.swisscom.mobileid.action.APPROVE_MESSAGE");
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        }

        // isHeld guards the release, which throws on a reference-counted lock that is not held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void process() {
        // Without extras, dtbd stays null and requestUserLocation keeps the value from the push.
        if (!hasExtra) {
            processApproval();
        } else {
            HashMap<String, Object> map = new HashMap<>();

            DeviceStatus deviceStatus = new DeviceStatus(context);
            map.put("device_status", deviceStatus);
            map.put("session_id", sessionId);

            HashMap<String, String> usersessionHeaders = ApiProvider.instance.buildHeaders(userId);
            // After the session info arrives, processApproval runs on the main thread with dtbd
            // and requestUserLocation taken from the response. On error the push is dropped and no
            // approval is processed.
            ApiProvider.instance.getService().sessionInfo(usersessionHeaders, map).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(responseSession -> {
                dtbd = responseSession.getDtbd();
                requestUserLocation = responseSession.getRequestUserLocation();
                processApproval();
            }, e -> {
            });
        }
    }

    /**
     * Uses the account's user id as the tag, which matches the tag given to notify when it equals
     * the push's userId.
     */
    public final synchronized void cancelNotification(Context context, PendingSession pendingSession) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(pendingSession.account.getUserId(), 0 /* ID */);
    }
}
