/*
 * Robolectric tests that run the app against the in-process test server and check the work it does
 * at enrolment, on resume and at state load. They cover sending each new push token once,
 * resetting it when the server asks, retrying an unsent one, uploading a replaced RSA public key,
 * moving accounts off an older AES key, and showing a queued approval on return to the foreground,
 * plus two screens' dialog and result. Tests enrol users with the inherited enrol helper and
 * change server, preference or keystore state. They then check the server's request log or stored
 * values, using await for work the app finishes later.
 */
package com.alrenix.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.approve.queue.ApproveQueue;
import app.core.DeviceKeys;
import app.crypto.CipherConfig;
import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.device.AppState;
import app.lifecycle.ForegroundTracker;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.net.fcm.FTFirebaseMessagingService;
import com.alrenix.mobileapp.ui.approve.ApproveActivity;
import com.alrenix.mobileapp.ui.blocking.AppBlockedActivity;
import com.alrenix.mobileapp.ui.home.HomeActivity;
import com.alrenix.mobileapp.ui.modal.LoginStatusModalActivity;
import com.alrenix.stubserver.StandInServer;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push token, public key upload, foreground entry, key upkeep at state load, unreached screens. */
public class StartupJobsTest extends AppTestBase {

    /**
     * The app's default shared preferences, fetched again before each test, where the push-token
     * flags, device udid and reCAPTCHA site key are read.
     */
    private SharedPreferences prefs;

    @Before
    public void preferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void newPushTokenIsSentOnceToEachServer() {
        enrol("alice");
        enrol("bob");
        String token = FTFirebaseMessagingService.getFcmToken(app());
        // Enrolment already carries the current push token in the multi_enroll body, and the app
        // marks it sent.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("/multi_enroll") && r.body.contains(token)));
        assertTrue(prefs.getBoolean("sent_fcm_token", false));

        newToken("token-2");
        // With two enrolled users, exactly one pushtokens request may carry the new token, and its
        // Authorization header must start with "HMAC-SHA256 ", the stored udid and a colon.
        List<StandInServer.Received> sent = pushTokenRequests("token-2");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).headers.get("Authorization").get(0).startsWith("HMAC-SHA256 " + prefs.getString("device_udid", null) + ":"));
        assertTrue(prefs.getBoolean("sent_fcm_token", false));

        // The token is already marked sent, so a direct send does nothing and returns false, and
        // the count stays at one.
        assertFalse(FTFirebaseMessagingService.sendTokenToServer(app()));
        assertEquals(1, pushTokenRequests("token-2").size());
    }

    @Test
    public void pushTokenIsResetWhenServerAsks() {
        enrol("alice");
        String old = FTFirebaseMessagingService.getFcmToken(app());
        // accounts_status now answers needs_token_reset true until a pushtokens request clears it,
        // and the pause and resume should make the app check status.
        server.setNeedsTokenReset(true);
        screens.get(0).pause().resume();
        // The app dropping fcm_token shows it acted on the reset.
        await(() -> !prefs.contains("fcm_token"));

        // the library made a new token and asked for the app's new-token service
        Intent issued;
        // Skips other started services up to the NEW_TOKEN intent; getNextStartedService gives
        // null once none are left, so a missing intent ends in a NullPointerException.
        while (!"com.google.firebase.messaging.NEW_TOKEN".equals((issued = shadowOf(app()).getNextStartedService()).getAction())) {
            // other services started
        }
        String fresh = issued.getStringExtra("token");
        assertNotEquals(old, fresh);
        // Robolectric only records started services, so the test runs the token service itself.
        deliver(issued);
        await(() -> server.pushTokens().contains(fresh));
        assertEquals(fresh, FTFirebaseMessagingService.getFcmToken(app()));
        assertTrue(prefs.getBoolean("sent_fcm_token", false));
    }

    /** A failed send leaves the token unsent; the next resume sends it. */
    @Test
    public void unsentPushTokenIsSentOnResume() {
        enrol("alice");
        // While outdated, the server answers every request 412, so the send fails; the finally
        // restores the server even if newToken throws.
        server.setOutdated(true);
        try {
            newToken("token-3");
        } finally {
            server.setOutdated(false);
        }
        // A default of true makes this fail when the flag is absent, so it proves the flag was
        // written as false.
        assertFalse(prefs.getBoolean("sent_fcm_token", true));

        screens.get(0).pause().resume();
        await(() -> server.pushTokens().contains("token-3"));
        await(() -> prefs.getBoolean("sent_fcm_token", false));
    }

    @Test
    public void newKeyPairIsUploaded() throws Exception {
        String alice = enrol("alice");
        String enrolKey = server.publicKeyOf(alice);
        assertEquals(CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()), enrolKey);

        // the key is gone from the keystore when the app starts again
        DeviceKeys.resetKeys();
        AppState.loadState(app());
        open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        await(() -> !enrolKey.equals(server.publicKeyOf(alice)));
        assertEquals(CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()), server.publicKeyOf(alice));
    }

    @Test
    public void signingKeyThatNoLongerSignsIsReplacedAtStateLoad() throws Exception {
        String alice = enrol("alice");
        String enrolKey = server.publicKeyOf(alice);
        // load(null) must come before any access to this keystore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = "com.alrenix.mobileapp.RSA";
        // Puts a private key with an empty encoding under the app's alias, keeping the chain, so
        // the entry exists but cannot sign.
        keyStore.setKeyEntry(alias, new PrivateKey() {
            public String getAlgorithm() { return "RSA"; }
            public String getFormat() { return "PKCS#8"; }
            public byte[] getEncoded() { return new byte[0]; }
        }, null, keyStore.getCertificateChain(alias));

        AppState.loadState(app());
        await(() -> !enrolKey.equals(server.publicKeyOf(alice)));
        assertEquals(CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()), server.publicKeyOf(alice));
        // The new private key is now stored under the same alias.
        assertEquals(AppState.rsaKeyPair.getPrivate(), keyStore.getKey(alias, null));
    }

    @Test
    public void legacyAesKeyIsMigratedAtStateLoad() {
        String alice = enrol("alice");
        AccountDatabase db = AccountDatabase.getInstance(app());
        Account account = db.loadAccount(alice);
        SecretKey keystoreKey = AppState.aesKey;
        // the accounts as an earlier version kept them: under its own AES key, stored wrapped in the preferences
        AppState.aesKey = DeviceKeys.getAesKey(app(), true);
        CipherConfig.transformation = "AES/CBC/PKCS5Padding";
        db.updateAccount(account);
        String legacyRow = encryptedRow(alice);

        AppState.loadState(app());
        // State load should delete the wrapped key and return to the keystore key, re-encrypting
        // the row: its ciphertext changes while the decrypted device token stays the same.
        assertFalse(prefs.contains("encrypted_aes_key"));
        assertEquals(keystoreKey, AppState.aesKey);
        assertNotEquals(legacyRow, encryptedRow(alice));
        assertEquals(account.getDeviceToken(), db.loadAccount(alice).getDeviceToken());
    }

    @Test
    public void foregroundStoresSiteKeyAndShowsQueuedApproval() {
        String alice = enrol("alice");
        ActivityController<?> home = screens.get(0);
        // Stopping the home screen puts the tracker in BACKGROUND, so the push below is queued,
        // not shown.
        home.pause().stop();
        assertEquals(ForegroundTracker.State.BACKGROUND, ForegroundTracker.getInstance().state);
        // Removed so the last assertion proves the site key was stored again in the foreground.
        prefs.edit().remove("recaptcha_api_site_key").apply();

        Map<String, String> push = server.openSession(alice);
        push(push);
        await(() -> ApproveQueue.getInstance().getSessionByUser(alice) != null);
        assertNull(shadowOf((HomeActivity) home.get()).peekNextStartedActivityForResult());

        // Returning to the foreground should open ApproveActivity for the queued session and make
        // it active.
        home.restart().resume();
        idle();
        Intent shown = shadowOf((HomeActivity) home.get()).getNextStartedActivityForResult().intent;
        assertEquals(ApproveActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(push.get("session_id"), ApproveQueue.getInstance().getActiveSession().sessionId);
        // the value that the remote-config stand-in's file holds
        assertEquals("stand-in-recaptcha-site-key", prefs.getString("recaptcha_api_site_key", null));
    }

    @Test
    public void appBlockedScreenKeepsItsDialog() {
        open(AppBlockedActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.app_blocked_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button closes this dialog, yet a new one is showing afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNotEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void loginStatusModalShowsStatusAndReturnsItsFlag() {
        Intent intent = new Intent(app(), LoginStatusModalActivity.class)
                .putExtra("modal_success", false).putExtra("modal_title", "Login refused").putExtra("from_mobile_auth_uri", true);
        LoginStatusModalActivity modal = open(LoginStatusModalActivity.class, intent);
        assertEquals("Login refused", ((TextView) modal.findViewById(R.id.modal_status_title)).getText().toString());
        assertEquals(R.drawable.icn_failure, shadowOf(modal.statusImage.getDrawable()).getCreatedFromResId());

        // Dismissing finishes the modal with result code 9055 and copies the flag into its result
        // intent.
        modal.findViewById(R.id.modal_status_dismiss).performClick();
        assertTrue(modal.isFinishing());
        assertEquals(9055, shadowOf(modal).getResultCode());
        assertTrue(shadowOf(modal).getResultIntent().getBooleanExtra("from_mobile_auth_uri", false));
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** A new push token, handed to the app's token service as the messaging library does. */
    private static void newToken(String token) {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").setPackage(app().getPackageName()).putExtra("token", token));
    }

    /** The service intent run by the service that the manifest names for it, as the phone does. */
    private static void deliver(Intent intent) {
        try {
            // Finds the service class the manifest declares for the intent; resolveService gives
            // null when none matches, which throws here.
            Class<? extends Service> service = Class.forName(app().getPackageManager().resolveService(intent, 0).serviceInfo.name)
                    .asSubclass(Service.class);
            // Runs onCreate, then onStartCommand with this intent, flags 0 and start id 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<StandInServer.Received> pushTokenRequests(String token) {
        // Matches the exact fragment "token":"<token>", so a body with a space after the colon
        // would not count.
        return server.requests().stream().filter(r -> r.path.endsWith("/pushtokens") && r.body.contains("\"token\":\"" + token + "\""))
                .collect(Collectors.toList());
    }

    /**
     * The raw, undecrypted column, so tests can see whether the ciphertext changed.
     */
    private String encryptedRow(String userId) {
        try (android.database.Cursor c = AccountDatabase.getInstance(app()).getReadableDatabase()
                .rawQuery("SELECT encrypted_dt_totp FROM accounts WHERE user_id=?", new String[]{userId})) {
            // With no row for the user, moveToFirst returns false and getString throws.
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
