/*
 * Signs each outgoing request with an HMAC keyed by the device UDID and token held in AppState,
 * unless the request's FT-SIGN-URL header is exactly "false".
 */
package app.network.interceptors;

import app.device.AppState;

import net.api.ApiProvider;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LocalSignatureInterceptor
        implements Interceptor {

    @Override
    public Response intercept(final Chain chain)
            throws IOException {

        Request request = chain.request();
        if ("false".equals(request.header("FT-SIGN-URL"))) {
            // Continue the request chain without alterations.
            return chain.proceed(request);
        }

        String deviceUdid = AppState.deviceUdid;
        String deviceToken = AppState.deviceToken;
        // Signing needs both values; if either is missing, the call fails with IOException before
        // anything is sent.
        if (TextUtils.isEmpty(deviceUdid) || TextUtils.isEmpty(deviceToken)) {
            throw new IOException("No deviceUdid or deviceToken found in Storage");
        }

        try {
            // sign request with HMAC
            Request signedRequest = ApiProvider.instance.signHmac(deviceUdid, deviceToken,
                    request);
            // Because proceed runs inside the try, any exception from later in the chain is also
            // reported with the crypto error message.
            return chain.proceed(signedRequest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Crypto error while computing HMAC request signature");
        }
    }
}
