/*
 * Keeps the FCM registration token in preferences as "fcm_token", with a "sent_fcm_token" flag
 * recording whether servers have received it. storeToken saves a changed token and clears the
 * flag, and sendTokenToServer uploads it to each server that has a stored account, setting the
 * flag only after every upload succeeds. onNewToken stores and then sends; fetchFcmToken only
 * stores, asynchronously; refreshToken blocks while deleting the instance ID, then clears both
 * keys so a new token must be stored before anything is sent.
 */
package com.alrenix.mobileapp.net.fcm;

import net.api.ApiProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.database.AccountDatabase;
import app.core.AppUtils;
import app.core.Preferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.InstanceIdResult;

import com.alrenix.mobileapp.model.Account;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = FTFirebaseMessagingService.class.getSimpleName();

    /**
     * Returns the stored token, which is empty or missing until storeToken has saved one.
     */
    public static String getFcmToken(Context context) {
        return Preferences.getString(context, "fcm_token");
    }

    /**
     * Called when a new token is issued: stores it and sends it to the servers.
     */
    @Override
    public void onNewToken(String firebaseToken) {
        storeToken(this, firebaseToken);

        sendTokenToServer(this);
    }

    /**
     * Runs asynchronously and only stores the token, leaving the flag false after a change, so a
     * later sendTokenToServer call uploads it; on failure the exception goes to Crashlytics and
     * the stored token is unchanged.
     */
    public static void fetchFcmToken(Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                FTFirebaseMessagingService.storeToken(context, token);
            }
        });
    }

    public static void refreshToken(Context context) {
        // deleteInstanceId blocks on network I/O; if it throws IOException the trace is printed
        // and both preference keys are left in place.
        try {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

            // this can not be called in the main thread
            instance.deleteInstanceId();

            // clear tokens
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Preferences.remove(prefs, "sent_fcm_token");
            Preferences.remove(prefs, "fcm_token");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when every server accepted the token; it returns false with no token, when
     * it was already sent, with no accounts, or on any failure, leaving the flag unset so a later
     * call retries.
     */
    public static boolean sendTokenToServer(Context context) {
        String token = getFcmToken(context);
        if (TextUtils.isEmpty(token)) {
            return false;
        }

        // If submit delayed, do it now
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Preferences.getBoolean(prefs, "sent_fcm_token")) {
            return false;
        }

        Map<String, ArrayList<String>> accountsMap;
        try {
            // Get registered server list and send the new token to all of them
            List<Account> accounts = AccountDatabase.getInstance(context).listAccounts();
            // With no accounts there is nowhere to send, and the flag stays false so the token is
            // sent once an account exists.
            if (accounts.isEmpty()) {
                return false;
            }

            // Group accounts by their server
            accountsMap = AppUtils.groupByServer(accounts);
        } catch (Exception e) {
            return false;
        }

        try {
            for (Map.Entry<String, ArrayList<String>> entryServer : accountsMap.entrySet()) {
                String serverUrl = entryServer.getKey();

                HashMap<String, Object> params = new HashMap<>();
                params.put("token", token);
                params.put("apple", false);

                // blockingFirst waits for the response, so this must run off the main thread; if
                // one server fails, the loop stops, and because the flag stays unset the next call
                // resends to all servers, including ones already reached.
                ApiProvider.instance.getLocalService()
                        .pushToken(params, ApiProvider.instance.baseUrlHeaders(serverUrl)).blockingFirst();
            }
        } catch (Exception e) {
            return false;
        }

        // Set only after the loop finishes without an exception.
        prefs.edit().putBoolean("sent_fcm_token", true).apply();
        return true;
    }

    public static void storeToken(Context context, String token) {
        // Save a changed token and mark it as not yet sent
        String oldToken = getFcmToken(context);
        // A null old token never equals the new one, so the first token is always saved; a token
        // differing only in letter case is not saved.
        if (!token.equalsIgnoreCase(oldToken)) {
            Preferences.putString(context, "fcm_token", token);
            Preferences.putBoolean(context, "sent_fcm_token", false);
        }
    }

}
