package app.keymanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.core.Preferences;

import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;

public class FcmTokenResender {

        /**
         * Returns early unless gcm_token or sent_gcm_token is stored and sent_fcm_token is not.
         * Otherwise the token refresh runs on an AsyncTask thread.
         */
        public static void resendFcmToken(final Context context) {
        final SharedPreferences prefs = Preferences.getDefaultPreferences(context);

        // first device registration has not been executed yet

        if (!prefs.contains("gcm_token") && !prefs.contains("sent_gcm_token")) {
            return;
        }

        // if we've sent the token to the server we don't do anything

        else if (prefs.contains("sent_fcm_token")) {
            return;
        }

        // otherwise resend the token

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Uses the application context, so the background task does not keep the caller's
                // context alive.
                Context appContext = context.getApplicationContext();
                FTFirebaseMessagingService.refreshToken(appContext);
                return null;
            }
        }.execute();
    }
}
