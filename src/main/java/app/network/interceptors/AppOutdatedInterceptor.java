/*
 * Checks every response for HTTP 412 and, when it sees one, sends an app-local broadcast so other
 * components can react to an outdated app; the response itself is passed back unchanged.
 */
package app.network.interceptors;

import android.content.Context;
import android.content.Intent;

import com.alrenix.mobileapp.AlrenixApplication;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AppOutdatedInterceptor
        implements Interceptor {

    @Override
    public Response intercept(Chain chain)
            throws IOException {

        Response serverResponse = chain.proceed(chain.request());
        // Response code 412 PRECONDITION_FAILED signals that the app is outdated
        if (serverResponse.code() == HttpURLConnection.HTTP_PRECON_FAILED) {
            Intent localIntent = new Intent("com.swisscom.mobileid.action.APP_OUTDATED");
            Context context = AlrenixApplication.applicationContext;
            // Without an application context no broadcast is sent, and the 412 response still
            // reaches the caller.
            if (context == null) {
                localIntent.getAction();
            } else {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }
        }

        return serverResponse;
    }
}
