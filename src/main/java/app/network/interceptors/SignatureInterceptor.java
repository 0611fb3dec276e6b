/*
 * Signs requests that carry an SP-USER-ID header with an HMAC keyed by that account's device id
 * and token, loaded from the account database. Requests marked FT-SIGN-URL false, or with no user
 * id, pass through unsigned. A missing account or a failed lookup fails the call with IOException.
 */
package app.network.interceptors;

import app.database.AccountDatabase;

import android.text.TextUtils;

import net.api.ApiProvider;

import com.alrenix.mobileapp.AlrenixApplication;
import com.alrenix.mobileapp.model.Account;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SignatureInterceptor
        implements Interceptor {

    @Override
    public Response intercept(final Chain chain)
            throws IOException {

        Request request = chain.request();
        if ("false".equals(request.header("FT-SIGN-URL"))) {
            // Continue the request chain without alterations.
            return chain.proceed(request);
        }

        String userId = request.header("SP-USER-ID");
        if (TextUtils.isEmpty(userId)) {
            // Continue the request chain without modifications
            return chain.proceed(request);
        }

        Account account;
        try {
            // The logout flag goes to loadAccount together with the user id.
            boolean isLogout = request.url().encodedPath().endsWith("/logout");
            AccountDatabase adb = AccountDatabase.getInstance(
                    AlrenixApplication.applicationContext);

            account = adb.loadAccount(userId, isLogout);
        } catch (Exception e) {
            // Only the message of the original exception is kept; its cause is dropped.
            throw new IOException(e.getMessage());
        }
        if (account == null) {
            throw new IOException("No account found for the specified user-id in header");
        }

        String clientId = account.getDeviceId();
        String symKeyForMacBase64 = account.getDeviceToken();

        try {
            // sign request with HMAC
            Request signedRequest = ApiProvider.instance.signHmac(clientId, symKeyForMacBase64,
                    request);
            // Because proceed runs inside the try, failures further down the chain also surface as
            // the crypto error.
            return chain.proceed(signedRequest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Crypto error while computing HMAC request signature");
        }
    }
}
