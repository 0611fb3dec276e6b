package net.api;

import android.util.Base64;

import app.core.GsonProvider;
import app.device.PinConfig;
import app.network.interceptors.HttpClients;

import com.alrenix.mobileapp.net.api.FTAPIService;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.text.SimpleDateFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The REST API provider: one Retrofit service per HTTP client, the header maps read by the
 * interceptors, and the HMAC signer both signature interceptors use.
 */
public final class ApiProvider {

    public static final ApiProvider instance = new ApiProvider();

    /**
     * Requests without FT-BASE-URL or SP-USER-ID go to this host; BaseUrlInterceptor replaces
     * scheme, host and port for all others.
     */
    private static final String DEFAULT_BASE_URL = "https://api.service.example/";

    private final FTAPIService service = create(HttpClients.signedClient);
    private final FTAPIService localService = create(HttpClients.localSignedClient);

    private static FTAPIService create(okhttp3.OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(DEFAULT_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.GSON))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(FTAPIService.class);
    }

    /** The service on HttpClients.signedClient (per-account HMAC). */
    public FTAPIService getService() {
        return service;
    }

    /** The service on HttpClients.localSignedClient (device-level HMAC). */
    public FTAPIService getLocalService() {
        return localService;
    }

    /** A new mutable header map {FT-BASE-URL: baseUrl}. */
    public HashMap<String, String> baseUrlHeaders(String baseUrl) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("FT-BASE-URL", baseUrl);
        return headers;
    }

    /** A new mutable header map {SP-USER-ID: userId}. */
    public HashMap<String, String> buildHeaders(String userId) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("SP-USER-ID", userId);
        return headers;
    }

    /**
     * Returns a copy of the request with a Date header and an Authorization header
     * "HMAC-SHA256 keyId:signature", where signature is the Base64 HMAC-SHA256, keyed with the
     * Base64-decoded key, of "METHOD\nPATH\nDATE\n" followed by the body bytes.
     */
    public Request signHmac(String keyId, String keyBase64, Request request) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(PinConfig.DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.decode(keyBase64, Base64.DEFAULT), "HmacSHA256"));
        mac.update((request.method() + "\n" + request.url().encodedPath() + "\n" + date + "\n")
                .getBytes("UTF-8"));
        if (request.body() != null) {
            Buffer body = new Buffer();
            request.body().writeTo(body);
            mac.update(body.readByteArray());
        }
        String signature = Base64.encodeToString(mac.doFinal(), Base64.NO_WRAP);

        return request.newBuilder()
                .header("Date", date)
                .header("Authorization", "HMAC-SHA256 " + keyId + ":" + signature)
                .build();
    }
}
