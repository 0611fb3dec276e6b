package app.network.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Last in the chain, after signing: the request goes out as signed, unchanged.
 */
public class AuthInterceptor
        implements Interceptor {

    @Override
    public Response intercept(Chain chain)
            throws IOException {
        return chain.proceed(chain.request());
    }
}
