// Stands in for the app's REST server (usr/v1/... of FTAPIService): an in-memory HTTPS server on the
// loopback interface, reached as api.service.example through the run's hosts file and trust store
// (stubs/tls/). It answers from what it received; the Java API below is the server's own side.
package com.alrenix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public final class StandInServer {

    public static final String HOST = "api.service.example";
    public static final String PREFIX = "/usr/v1/";

    /** One request as received, with the answer given. Header names are case-insensitive. */
    public static final class Received {
        public String method, path, body, response;
        public Map<String, String> query = new HashMap<>();
        public Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public int status;
    }

    static final class Acct {
        String userId, username, code, deviceId, deviceToken, udid, publicKey, pushToken, recoveryCode;
        boolean enrolled, verified;
        long enrolledAt;
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    static final class Sess {
        String id, token, userId, type, text;
        long timeout;
        boolean requestUserLocation, closed;
    }

    static final class InApp {
        String msisdn, lang, smsCode, userId;
        int failures;
        boolean verified, ended;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Acct> accounts = new LinkedHashMap<>();   // by user id
    private final Map<String, Acct> codes = new HashMap<>();            // by activation code
    private final Map<String, String> devices = new HashMap<>();        // udid -> token
    private final Map<String, Sess> sessions = new LinkedHashMap<>();   // by session id
    private final Map<String, InApp> inApp = new HashMap<>();           // by inapp token
    private final List<Map<String, Object>> replies = new ArrayList<>();
    private final List<Map<String, Object>> banners = new ArrayList<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final List<String> publicKeys = new ArrayList<>();
    private final List<String> logouts = new ArrayList<>();
    private final List<Received> requests = new ArrayList<>();
    private final List<String> factors = Arrays.asList("approve", "passcode", "qr_code", "sms");

    private volatile boolean outdated, needsTokenReset;
    private volatile String minAppVersion = "1.0.0", inAppProfile = "proceed", blockedMsisdnPrefix;
    private volatile int sessionSeconds = 60;
    private HttpsServer server;
    private ExecutorService executor;

    public void start() throws Exception {
        start(0);
    }

    /** Listens on the loopback interface; port 0 picks a free port. Key store: stubs/tls/server.p12. */
    public synchronized void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "stubs/tls/server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, "changeit".toCharArray());
        // the first TLS provider: Conscrypt when the Android host installed it, else SunJSSE
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // loads the JDK's TLS groups before a test puts Conscrypt first among the providers
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://" + HOST + ":" + port();
    }

    // ---- the server's own side -------------------------------------------------------------

    /** A new user with a one-time activation code: Base64-URL of "random:user_id:host:port". */
    public synchronized String issueActivationCode(String username) {
        Acct a = new Acct();
        a.userId = "u" + hex(6);
        a.username = username;
        a.code = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (hex(16) + ":" + a.userId + ":" + HOST + ":" + port()).getBytes(StandardCharsets.UTF_8));
        accounts.put(a.userId, a);
        codes.put(a.code, a);
        return a.code;
    }

    public synchronized String userIdFor(String activationCode) {
        Acct a = codes.get(activationCode);
        return a == null ? null : a.userId;
    }

    /** Opens a login session of an enrolled user; returns the data map of its "approve" push. */
    public Map<String, String> openSession(String userId) {
        return openSession(userId, "Login", null, false);
    }

    public synchronized Map<String, String> openSession(String userId, String type, String text, boolean requestUserLocation) {
        Acct a = accounts.get(userId);
        if (a == null || !a.enrolled) {
            throw new IllegalStateException("user not enrolled: " + userId);
        }
        Sess s = new Sess();
        s.id = UUID.randomUUID().toString();
        s.token = hex(16);
        s.userId = userId;
        s.type = type;
        s.text = text != null ? text : type + " of " + a.username;
        s.timeout = System.currentTimeMillis() / 1000 + sessionSeconds;
        s.requestUserLocation = requestUserLocation;
        sessions.put(s.id, s);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("action", "approve");
        push.put("min_app_version", minAppVersion);
        push.put("user_id", userId);
        push.put("device_id", a.deviceId);
        push.put("session_id", s.id);
        push.put("session_token", s.token);
        push.put("timeout", String.valueOf(s.timeout));
        push.put("type", type);
        push.put("has_extra", "true");
        push.put("approve_combo", "false");
        push.put("request_user_location", String.valueOf(requestUserLocation));
        return push;
    }

    /** Removes a user on the server side; returns the data map of its "unenroll" push. */
    public synchronized Map<String, String> unenroll(String userId) {
        Acct a = accounts.get(userId);
        a.enrolled = false;
        Map<String, String> push = new LinkedHashMap<>();
        push.put("action", "unenroll");
        push.put("min_app_version", minAppVersion);
        push.put("user_id", userId);
        push.put("device_id", a.deviceId);
        return push;
    }

    /** Every request is answered 412 (app outdated) while set. */
    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }

    public void setNeedsTokenReset(boolean needsTokenReset) {
        this.needsTokenReset = needsTokenReset;
    }

    /** How long the sessions opened from now on stay open (60 s unless set). */
    public void setSessionSeconds(int seconds) {
        this.sessionSeconds = seconds;
    }

    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    /** Answer of inapp/profile: "proceed" or "warn". */
    public void setInAppProfile(String result) {
        this.inAppProfile = result;
    }

    /** inapp/enroll refuses numbers with this prefix (body code 40302). */
    public void setBlockedMsisdnPrefix(String prefix) {
        this.blockedMsisdnPrefix = prefix;
    }

    /** A banner message sent with every accounts_status answer. */
    public synchronized void addBanner(int code, String message, String level) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("level", level);
        m.put("type", "banner");
        banners.add(m);
    }

    /** A login attempt on the user's account from another device, recorded in the user's history. */
    public synchronized void addLogin(String userId, long timestamp, String type, String result, String country, String ip) {
        accounts.get(userId).history.add(0, map("timestamp", timestamp, "login_dev_country", country,
                "details", map("type", type, "result", result, "login_device_ip", ip, "factor", "approve", "reason", "")));
    }

    /** The SMS code last "sent" to this number by inapp/enroll. */
    public synchronized String smsCode(String msisdn) {
        String code = null;
        for (InApp t : inApp.values()) {
            if (t.msisdn.equals(msisdn)) {
                code = t.smsCode;
            }
        }
        return code;
    }

    public synchronized boolean isEnrolled(String userId) {
        Acct a = accounts.get(userId);
        return a != null && a.enrolled;
    }

    public synchronized String publicKeyOf(String userId) {
        Acct a = accounts.get(userId);
        return a == null ? null : a.publicKey;
    }

    /** The recovery code issued to the user by inapp/recovery_code, in plain text. */
    public synchronized String recoveryCodeOf(String userId) {
        Acct a = accounts.get(userId);
        return a == null ? null : a.recoveryCode;
    }

    /** approve_reply bodies, each with session_id, user_id, signature_header, signature_verified. */
    public synchronized List<Map<String, Object>> replies() {
        return new ArrayList<>(replies);
    }

    public synchronized List<String> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** PEMs received by usr/v1/publickey. */
    public synchronized List<String> publicKeys() {
        return new ArrayList<>(publicKeys);
    }

    /** User ids logged out by usr/v1/logout. */
    public synchronized List<String> logouts() {
        return new ArrayList<>(logouts);
    }

    public synchronized List<Received> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Map<String, List<String>> lastHeaders() {
        return requests.isEmpty() ? Collections.<String, List<String>>emptyMap() : requests.get(requests.size() - 1).headers;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Received r = new Received();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.headers.putAll(ex.getRequestHeaders());
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                r.query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        r.body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        Object[] answer;
        synchronized (this) {
            try {
                answer = outdated ? error(412, 412, "App outdated") : answer(r);
            } catch (RuntimeException e) {
                answer = error(400, 400, "Bad request: " + e);
            }
            r.status = (Integer) answer[0];
            r.response = gson.toJson(answer[1]);
            requests.add(r);
        }
        byte[] out = r.response.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    private Object[] answer(Received r) {
        Map<String, Object> body = r.body.isEmpty() ? new HashMap<String, Object>() : gson.fromJson(r.body, Map.class);
        String uid = first(r.headers.get("SP-USER-ID"));
        Acct user = uid == null ? null : accounts.get(uid);
        String path = r.path.startsWith(PREFIX) ? r.path.substring(PREFIX.length()) : r.path;
        switch (path) {
            case "multi_enroll": {
                Acct a = codes.get((String) body.get("activation_code"));
                if (a == null || a.deviceId != null) {
                    return error(400, 400, "Invalid activation code");
                }
                a.deviceId = UUID.randomUUID().toString();
                a.deviceToken = key();
                a.udid = UUID.randomUUID().toString();
                devices.put(a.udid, key());
                a.publicKey = (String) body.get("public_key");
                a.pushToken = (String) body.get("pns_token");
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("user_id", a.userId);
                account.put("username", a.username);
                account.put("service_id", "stand-in");
                account.put("service_name", "Stand-in service");
                account.put("device_id", a.deviceId);
                account.put("device_token", a.deviceToken);
                Map<String, Object> device = new LinkedHashMap<>();
                device.put("udid", a.udid);
                device.put("token", devices.get(a.udid));
                return ok(map("account", account, "device", device));
            }
            case "mobile/totp": {
                Acct a = codes.get((String) body.get("activation_code"));
                if (a == null || a.deviceId == null || !a.deviceId.equals(body.get("device_id")) || body.get("time") == null) {
                    return error(400, 400, "Invalid activation code or device");
                }
                a.enrolled = true;
                a.enrolledAt = System.currentTimeMillis();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000000Z'", Locale.US); // nanoseconds
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return ok(map("enrolled_at", f.format(new Date(a.enrolledAt)), "service_logo", "", "allowed_factors", factors));
            }
            case "accounts_status": {
                List<Object> list = new ArrayList<>();
                for (Object id : (List<Object>) body.get("user_ids")) {
                    Acct a = accounts.get(String.valueOf(id));
                    Map<String, Object> st = map("user_id", id, "enrolled", a != null && a.enrolled);
                    if (a != null && a.enrolled) {
                        List<Object> open = new ArrayList<>();
                        for (Sess s : sessions.values()) {
                            if (s.userId.equals(a.userId) && !s.closed && s.timeout > System.currentTimeMillis() / 1000) {
                                open.add(session(s));
                            }
                        }
                        st.put("username", a.username);
                        st.put("allowed_factors", factors);
                        st.put("sessions", open);
                    }
                    list.add(st);
                }
                return ok(map("accounts", list, "needs_token_reset", needsTokenReset, "messages", banners,
                        "feature_flags", new ArrayList<>()));
            }
            case "session_info": {
                Sess s = null;
                for (Sess c : sessions.values()) {
                    if (c.id.equals(body.get("session_id")) || c.token.equals(body.get("session_token"))) {
                        s = c;
                    }
                }
                if (s == null || !s.userId.equals(uid)) {
                    return error(404, 404, "Unknown session");
                }
                if (s.closed || s.timeout <= System.currentTimeMillis() / 1000) {
                    return error(410, 410, "Session closed");
                }
                return ok(session(s));
            }
            case "approve_reply": {
                Sess s = sessions.get(r.query.get("session_id"));
                if (s == null || !s.userId.equals(uid)) {
                    return error(404, 404, "Unknown session");
                }
                if (s.closed || s.timeout <= System.currentTimeMillis() / 1000) {
                    return error(410, 410, "Session closed");
                }
                String reply = (String) body.get("reply");
                if (!"approve".equals(reply) && !"reject".equals(reply) && !"fraud".equals(reply)) {
                    return error(400, 400, "Unknown reply");
                }
                s.closed = true;
                Map<String, Object> rec = new LinkedHashMap<>(body);
                rec.put("session_id", s.id);
                rec.put("user_id", uid);
                rec.put("signature_header", first(r.headers.get("Signature")));
                rec.put("signature_verified", verify(user.publicKey, s.text, (String) body.get("signature")));
                replies.add(rec);
                user.history.add(0, map("timestamp", System.currentTimeMillis() / 1000,
                        "details", map("type", s.type, "result", "approve".equals(reply) ? "allow" : "deny",
                                "factor", "approve", "reason", reply)));
                return ok(new HashMap<>());
            }
            case "account_history":
                if (user == null) {
                    return error(404, 404, "Unknown user");
                }
                return ok(map("activity", user.history));
            case "logout":
                if (user == null || !user.enrolled) {
                    return error(401, 401, "Not enrolled");
                }
                user.enrolled = false;
                logouts.add(uid);
                return ok(new HashMap<>());
            case "pushtokens": {
                String token = (String) body.get("token");
                if (token == null) {
                    return error(400, 400, "No token");
                }
                pushTokens.add(token);
                for (Acct a : accounts.values()) {
                    if (a.udid != null && signedBy(r, a.udid)) {
                        a.pushToken = token;
                    }
                }
                needsTokenReset = false;
                return ok(new HashMap<>());
            }
            case "publickey":
                if (user == null || body.get("publickey") == null) {
                    return error(404, 404, "Unknown user");
                }
                user.publicKey = (String) body.get("publickey");
                publicKeys.add(user.publicKey);
                return ok(new HashMap<>());
            case "incompatible": {
                Sess s = sessions.get(r.query.get("session_id") != null ? r.query.get("session_id")
                        : String.valueOf(r.query.get("recording_id")).split(":")[0]);
                if (s == null || !s.userId.equals(uid)) {
                    return error(404, 404, "Unknown session");
                }
                s.closed = true;
                return ok(new HashMap<>());
            }
            case "inapp/enroll": {
                String msisdn = (String) body.get("msisdn");
                if (msisdn == null || msisdn.isEmpty()) {
                    return error(400, 400, "No msisdn");
                }
                if (body.get("recaptcha_token") == null || String.valueOf(body.get("recaptcha_token")).isEmpty()) {
                    return error(403, 403, "No recaptcha token");
                }
                if (blockedMsisdnPrefix != null && msisdn.startsWith(blockedMsisdnPrefix)) {
                    return error(403, 40302, "Country code blacklisted");
                }
                InApp t = new InApp();
                t.msisdn = msisdn;
                t.lang = (String) body.get("lang");
                t.smsCode = String.format(Locale.US, "%04d", random.nextInt(10000));
                String token = hex(16);
                inApp.put(token, t);
                return ok(map("inapp_token", token));
            }
            default:
                if (path.startsWith("inapp/")) {
                    return inApp(path.substring(6), inApp.get(r.query.get("token")), body);
                }
                return error(404, 404, "Unknown endpoint " + r.path);
        }
    }

    private Object[] inApp(String step, InApp t, Map<String, Object> body) {
        if (t == null) {
            return error(404, 404, "Unknown token");
        }
        if (t.ended) {
            return error(410, 41001, "Token ended");
        }
        if (step.equals("abort")) {
            t.ended = true;
            return ok(new HashMap<>());
        }
        if (step.equals("verify")) {
            if (!t.smsCode.equals(String.valueOf(body.get("code")))) {
                t.ended = ++t.failures >= 3;
                return t.ended ? error(410, 41001, "Too many wrong codes") : error(400, 400, "Wrong code");
            }
            t.verified = true;
            return ok(new HashMap<>());
        }
        if (!t.verified) {
            return error(403, 403, "Not verified");
        }
        switch (step) {
            case "profile":
                return ok(map("result", inAppProfile));
            case "activation_code": {
                String code = issueActivationCode(t.msisdn);
                t.userId = codes.get(code).userId;
                return ok(map("activation_code", code));
            }
            case "recovery_code": {
                Acct a = t.userId == null ? null : accounts.get(t.userId);
                if (a == null) {
                    return error(409, 409, "No activation code issued");
                }
                if (a.recoveryCode == null) {
                    a.recoveryCode = hex(4) + "-" + hex(4) + "-" + hex(4);
                }
                return ok(map("recovery_code", envelope(a.recoveryCode, a.publicKey)));
            }
            default:
                return error(404, 404, "Unknown endpoint inapp/" + step);
        }
    }

    private Map<String, Object> session(Sess s) {
        Map<String, Object> m = map("session_id", s.id, "session_token", s.token, "user_id", s.userId,
                "timeout", s.timeout, "type", s.type, "approve_combo", false,
                "request_user_location", s.requestUserLocation);
        m.put("dtbd", map("payload", s.text, "mimetype", "text/plain", "encoding", "utf-8"));
        return m;
    }

    /** Checks the approve signature against the stored PEM: plain SHA256withRSA or CMS SignedData. */
    private static Boolean verify(String pem, String text, String signature) {
        if (pem == null || signature == null) {
            return null;
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        PublicKey key;
        byte[] sig;
        try {
            key = publicKey(pem);
            sig = Base64.getMimeDecoder().decode(signature.replace('-', '+').replace('_', '/'));
        } catch (Exception e) {
            return false;
        }
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(data);
            if (s.verify(sig)) {
                return true;
            }
        } catch (Exception ignored) {
            // not a plain signature
        }
        try {
            CMSSignedData cms = new CMSSignedData(sig);
            if (cms.getSignedContent() == null) {
                cms = new CMSSignedData(new CMSProcessableByteArray(data), sig);
            } else if (!Arrays.equals(data, (byte[]) cms.getSignedContent().getContent())) {
                return false;
            }
            for (SignerInformation si : cms.getSignerInfos().getSigners()) {
                if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(key))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // not a CMS signature either
        }
        return false;
    }

    /** A CMS envelope of the text for the device's public key (PEM), as the server sends messages and recovery codes. */
    public static String envelope(String text, String pem) {
        try {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new byte[]{1}, publicKey(pem)));
            return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(text.getBytes(StandardCharsets.UTF_8)),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
        } catch (Exception e) {
            throw new IllegalArgumentException("no envelope for key " + pem, e);
        }
    }

    private static PublicKey publicKey(String pem) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
    }

    /** The signer's headers are not fixed here; a device is known by its udid in any header. */
    private static boolean signedBy(Received r, String udid) {
        for (List<String> values : r.headers.values()) {
            for (String v : values) {
                if (v.contains(udid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static Object[] error(int status, int code, String message) {
        return new Object[]{status, map("error", true, "code", code, "message", message, "detail", "")};
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private String key() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }
}
