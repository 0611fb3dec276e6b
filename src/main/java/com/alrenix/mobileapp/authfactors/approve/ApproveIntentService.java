/*
 * Carries out an approve, reject or fraud choice for a pending session, found by the user id in
 * the intent. onHandleIntent looks the session up in ApproveQueue, records the outcome, sends a
 * signed reply to the server and, when the app is in the foreground, opens ApproveActivity with
 * the session and a cancel flag. It then calls dismissApproval, which takes FTFcmListenerService
 * out of the foreground, releases its wake lock, cancels the notification tagged with the user id
 * and broadcasts a local interrupt to the authenticators.
 */
package com.alrenix.mobileapp.authfactors.approve;

import net.api.ApiProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.approve.queue.ApproveQueue;
import app.approve.queue.PendingSession;
import app.crypto.CryptoHelper;
import app.lifecycle.ForegroundTracker;

import com.alrenix.mobileapp.model.DeviceStatus;
import com.alrenix.mobileapp.net.fcm.FTFcmListenerService;
import com.alrenix.mobileapp.ui.approve.ApproveActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

public class ApproveIntentService extends IntentService {

    public static final String TAG = ApproveIntentService.class.getSimpleName();

    /**
     * TAG also names the worker thread on which IntentService runs onHandleIntent.
     */
    public ApproveIntentService() {
        super(TAG);
    }

    /**
     * Needs FTFcmListenerService.instance to be set. The wake lock is checked first so that a
     * repeated dismissal does not release a lock that is no longer held.
     */
    public final void dismissApproval(String userId) {
        FTFcmListenerService service = FTFcmListenerService.instance;
        service.stopForeground(true);
        if (service.wakeLock.isHeld()) {
            service.wakeLock.release();
        }

        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(userId, 0);

        // Tell the authenticators that the approval was interrupted.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("LOCAL_EVENT_AUTHENTICATOR_INTERRUPT"));
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String userId = intent.getStringExtra("PARAM_APPROVE_SESSION_USER_ID");

        PendingSession session = ApproveQueue.getInstance().getSessionByUser(userId);
        // A session already gone from the queue still gets its notification and foreground state
        // cleared, but no reply is sent.
        if (session == null) {
            dismissApproval(userId);
            return;
        }

        // An action other than these three leaves session.state as it was, and the reply below is
        // still sent.
        switch (action) {
            case "FT_ACTION_APPROVE":
                session.state = PendingSession.SessionOutcome.APPROVE;
                break;
            case "FT_ACTION_REJECT":
                session.state = PendingSession.SessionOutcome.REJECT_NO_FRAUD;
                break;
            case "FT_ACTION_FRAUD":
                session.state = PendingSession.SessionOutcome.REJECT_FRAUD;
                break;
        }

        // Prepare REST call parameters
        HashMap<String, Object> params = new HashMap<>();
        params.put("reply", session.getDecisionName());
        params.put("device_status", new DeviceStatus(this));

        // The headers are built for the account that owns the session and then extended with a
        // signature computed over the session.
        Map<String, String> headers = ApiProvider.instance.buildHeaders(session.account.getUserId());
        String sig = CryptoHelper.signRequest(session);
        headers.put("Signature", sig);

        // The reply runs asynchronously and is not awaited, so the dismissal below happens before
        // it completes. Failures are reported, not retried.
        ApiProvider.instance.getService().approveReply(params, headers, session.sessionId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws Exception {
                        // Nothing to do on success
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                    }
                });

        // The activity is opened only while an activity is resumed. FLAG_ACTIVITY_NEW_TASK is
        // required to start an activity from a service context.
        if (ForegroundTracker.getInstance().isResumed()) {
            Intent activityIntent = new Intent(getApplicationContext(), ApproveActivity.class);
            activityIntent.putExtra("session", session);
            activityIntent.putExtra("cancel_session", true);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        }

        dismissApproval(userId);
    }


}
