/*
 * Builds two shared OkHttp clients once, when the class is first loaded. Both start from one
 * builder that carries the TLS trust setup chosen by the pin configuration flags. Both then get
 * the same interceptor sequence and 20 second timeouts, and differ only in the signing step:
 * signedClient signs with account keys through SignatureInterceptor, localSignedClient with device
 * credentials through LocalSignatureInterceptor. Any failure during setup is rethrown as a
 * RuntimeException, so the class fails to initialize and neither client is available.
 */
package app.network.interceptors;

import android.text.TextUtils;

import app.device.PinConfig;
import app.device.FeatureFlags;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class HttpClients {

    public static OkHttpClient signedClient;
    public static OkHttpClient localSignedClient;

    static {
        // Only MODERN_TLS is listed, so these clients have no cleartext connection spec.
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        connectionSpecs.add(ConnectionSpec.MODERN_TLS);

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // SSL certificate pinning, or the platform's certificate and host checks
            if (PinConfig.enabledFlag) {
                // When neither flag is set, the builder keeps OkHttp's default trust and hostname
                // checks.
                applyCertificatePinning(builder);
            } else if (PinConfig.disabledFlag) {
                applyPlatformTrust(builder);
            }

            // A copy, so that the local client below gets only its own interceptors
            signedClient = builder.build().newBuilder()
                    .connectionSpecs(connectionSpecs)
                    .addInterceptor(new BaseUrlInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new SignatureInterceptor())
                    .addInterceptor(new AppOutdatedInterceptor())
                    .addInterceptor(new AuthInterceptor())
                    .connectTimeout(20, TimeUnit.SECONDS) // value in seconds
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
            // This reuses the original builder with its trust setup. Interceptors run in the order
            // added, so the URL and headers are settled before the request is signed, and
            // AppOutdatedInterceptor sees the response that AuthInterceptor passes back.
            localSignedClient = builder
                    .connectionSpecs(connectionSpecs)
                    .addInterceptor(new BaseUrlInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new LocalSignatureInterceptor())
                    .addInterceptor(new AppOutdatedInterceptor())
                    .addInterceptor(new AuthInterceptor())
                    .connectTimeout(20, TimeUnit.SECONDS) // value in seconds
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            // This surfaces as a class initialization error on first use of HttpClients.
            throw new RuntimeException(e);
        }
    }

    public static OkHttpClient.Builder applyCertificatePinning(OkHttpClient.Builder builder) {
        // Setup pinning for all set hashes for all domains
        CertificatePinner.Builder certificatePinner = new CertificatePinner.Builder();

        // Every pin is attached to every pinned domain; blank pins are skipped, so a domain whose
        // pins are all blank gets no pinning entry.
        for (String host : FeatureFlags.PINNED_DOMAINS) {
            for (String pin : PinConfig.SHA256_PINS) {
                if (!TextUtils.isEmpty(pin)) {
                    certificatePinner.add(host, pin);
                }
            }
        }

        return builder.certificatePinner(certificatePinner.build());
    }

    public static OkHttpClient.Builder applyPlatformTrust(OkHttpClient.Builder builder)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
        // Each check is passed to the platform trust manager, so this socket factory accepts the
        // same certificate chains the system would.
        final TrustManager[] trustManager = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType)
                            throws CertificateException {
                        platform.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                                   String authType)
                            throws CertificateException {
                        platform.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return platform.getAcceptedIssuers();
                    }
                }
        };

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManager, new java.security.SecureRandom());

        return builder
                .sslSocketFactory(sslContext.getSocketFactory(),
                        (X509TrustManager) trustManager[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Host names are checked by the platform's default HTTPS verifier.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
    }
}
