/*
 * Copies each outgoing request with a User-Agent naming the Android release and an Accept-Language
 * holding the default locale's language code, then passes the copy on down the chain.
 */
package app.network.interceptors;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the fixed client headers before the request is signed.
 */
public class HeaderInterceptor
        implements Interceptor {

    @Override
    public Response intercept(Chain chain)
            throws IOException {
        // header() replaces an existing value instead of adding a second one; e.g. Android 13 in a
        // German locale gives Android/13 and de.
        Request request = chain.request().newBuilder()
                .header("User-Agent", "Android/" + Build.VERSION.RELEASE)
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .build();
        return chain.proceed(request);
    }
}
