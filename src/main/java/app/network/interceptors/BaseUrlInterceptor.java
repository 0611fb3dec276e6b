package app.network.interceptors;

import android.text.TextUtils;

import app.database.AccountDatabase;

import com.alrenix.mobileapp.AlrenixApplication;
import com.alrenix.mobileapp.model.Account;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Replaces the scheme, host and port of a request's URL with a base URL taken either from the
 * FT-BASE-URL header or from the account named by the SP-USER-ID header.
 **/
public class BaseUrlInterceptor
        implements Interceptor {

    /**
     * Entry point to this interceptor
     *
     * @param chain Chain of interceptors
     * @return Response of the (possibly rewritten) request
     * @throws IOException if no account is found or the base URL is malformed
     */
    @Override
    public Response intercept(final Chain chain)
            throws IOException {
        Request request = chain.request();

        // check if a base URL is enforced in header
        String forcedBaseUrl = request.header("FT-BASE-URL");

        if (TextUtils.isEmpty(forcedBaseUrl)) {
            // check if user id header exists
            String userId = request.header("SP-USER-ID");
            if (TextUtils.isEmpty(userId)) {
                // Continue the request chain without alterations.
                return chain.proceed(request);
            }

            // Look up the account of the user in the database.
            Account account;
            try {
                boolean isLogout = request.url()
                                          .encodedPath()
                                          .endsWith("/logout");
                AccountDatabase adb = AccountDatabase.getInstance(
                        AlrenixApplication.applicationContext);
                account = adb.loadAccount(userId, isLogout);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
            if (account == null) {
                throw new IOException("No account found for the specified user-id in header");
            }
            forcedBaseUrl = account.getFtApiServerBaseUrl();
            if (!TextUtils.isEmpty(forcedBaseUrl)) {
                return chain.proceed(rewriteBaseUrl(request, forcedBaseUrl));
            }
            // Continue the request chain without alterations.
            return chain.proceed(request);
        }

        // remove the header before sending the request
        request = request.newBuilder()
                         .removeHeader("FT-BASE-URL")
                         .build();

        return chain.proceed(rewriteBaseUrl(request, forcedBaseUrl));
    }

    public final Request rewriteBaseUrl(Request request, String forcedBaseUrl)
            throws IOException {
        try {
            HttpUrl httpUrl = HttpUrl.parse(forcedBaseUrl);
            if (httpUrl == null) {
                throw new IOException("Account base URL cannot be parsed. Cannot send request.");
            }

            HttpUrl newUrl = request.url()
                                    .newBuilder()
                                    .scheme(httpUrl.scheme())
                                    .host(httpUrl.host())
                                    .port(httpUrl.port())
                                    .build();

            request = request.newBuilder()
                             .url(newUrl)
                             .build();
            return request;
        } catch (Exception e) {
            throw new IOException("Malformed account base URL. Cannot send request.");
        }
    }
}
