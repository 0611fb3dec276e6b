/*
 * Holds device identity, key material and session flags as process-wide static fields. init runs
 * loadState once. loadState reads the UDID and last reported OS version from preferences. On
 * devices before Android M, it first checks whether logged-in accounts exist while their keystore
 * key pairs are gone, and if so it wipes the encrypted values and accounts. It then loads the RSA
 * key pair and works out the AES key. On M and later this means reusing or generating a keystore
 * key and rotating account keys when an older key also exists. Finally it decrypts the stored
 * device token with that key and calls the FCM token resender. The volatile fields can be read
 * from other threads without locking.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.core.DeviceKeys;
import app.core.EventLogger;
import app.core.GsonProvider;
import app.core.Preferences;
import app.core.PublicKeyUploader;
import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.keymanagement.AccountKeyRotator;
import app.keymanagement.FcmTokenResender;
import app.keymanagement.SigningKeyChecker;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.alrenix.mobileapp.R;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class AppState {

    /**
     * Double-brace initialisation. It builds an anonymous HashMap subclass that maps error code 0
     * to a string resource id.
     */
    public static final HashMap<Integer, Integer> errorMessages =
            new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.error_device_out_of_sync);
                }
            };

    // Keys related to this class in SharedPreferences
    private static final String KEY_DEVICE_UDID = "device_udid";
    /**
     * Read from preferences in loadState. Its first 16 bytes serve as the IV when the device token
     * is decrypted.
     */
    public static volatile String deviceUdid = "";

    // Member for last reported OS version
    private static final String KEY_LAST_REPORTED_OS_VERSION = "last_reported_os_version";
    public static volatile String lastReportedOsVersion = "";

    // RSA keypair related fields
    public static volatile KeyPair rsaKeyPair;
    public static volatile boolean rsaKeyReady = false;

    // AES key related fields
    public static volatile SecretKey aesKey;
    public static volatile boolean aesKeyReady = false;

    public static volatile boolean keystoreReady = false;

    public static volatile boolean sessionValid = false;

    public static volatile String deviceToken = "";

    public static volatile String rawDeviceToken = "";

    public static volatile String pendingMessage = null;

    /**
     * Not volatile. It is only read and written inside the synchronized init.
     */
    public static boolean initialized = false;

    /**
     * Synchronized, so concurrent first callers load state once, and later calls return at once.
     * loadState is public and reloads state each time it is called directly.
     */
    public static synchronized void init(final Context context) {

        if (initialized) return;

        loadState(context);

        initialized = true;
    }

    public static void loadState(final Context context) {

        SharedPreferences prefs = Preferences.getDefaultPreferences(context);

        deviceUdid = Preferences.getString(prefs, KEY_DEVICE_UDID);
        FirebaseCrashlytics.getInstance().setCustomKey(KEY_DEVICE_UDID, deviceUdid);

        lastReportedOsVersion = Preferences.getString(prefs, KEY_LAST_REPORTED_OS_VERSION);

        // The check only runs when an encrypted device token is stored, that is, when the device
        // was set up before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String encDeviceToken = Preferences.getString(context, "encrypted_device_token");
            if (!TextUtils.isEmpty(encDeviceToken)) {
                AccountDatabase accountDatabase = AccountDatabase.getInstance(context);
                SQLiteDatabase accountDatabaseReadableDatabase =
                        accountDatabase.getReadableDatabase();
                // Counts only accounts whose logout_pending is 0. With no such account, nothing is
                // reset even if the keys are missing.
                int accountCount =
                        (int) DatabaseUtils.longForQuery(accountDatabaseReadableDatabase,
                                        "SELECT count(*) FROM accounts WHERE logout_pending=0", null);
                if (accountCount != 0) {
                    KeyPair rsaKeyPair = DeviceKeys.getRsaKeyPair(context, false);
                    KeyPair aesKeyPair =
                            DeviceKeys.getKeyPair(
                                    context, false, DeviceKeys.AES_PK_ALIAS);

                    // Accounts exist but the keystore keys are gone: reset the app state
                    if (rsaKeyPair == null || aesKeyPair == null) {
                        Map<String, String> details = new HashMap<>();
                        details.put("rsa_keypair_null", Boolean.toString(rsaKeyPair == null));
                        details.put("aes_keypair_null", Boolean.toString(aesKeyPair == null));

                        // The report flag, event log and exception are recorded before anything is
                        // deleted, so the reason for the reset survives it.
                        Preferences.putBoolean(context, "report_invalidated_keystore", true);
                        EventLogger.logEvent(Log.ERROR, "c", GsonProvider.GSON.toJson(details));

                        FirebaseCrashlytics.getInstance()
                                .recordException(
                                        new KeyStoreException(
                                                "Detected KeyStore invalidation due to Security Lock"
                                                        + " change; will invalidate current app state"));

                        Preferences.putString(context, "encrypted_aes_key", null);
                        Preferences.putString(context, "encrypted_device_token", null);

                        SQLiteDatabase writeableDatabase = accountDatabase.getWritableDatabase();
                        writeableDatabase.execSQL("DELETE FROM accounts");

                        // Marks the reset in preferences after the encrypted values and all
                        // account rows are gone.
                        Preferences.putBoolean(context, "keystore_invalidated", true);
                    }
                }
            }
        }

        // Loaded after any reset, so it reflects what the keystore holds now.
        rsaKeyPair = DeviceKeys.getRsaKeyPair(context, false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            aesKey = DeviceKeys.getAesKey(context, true);
        } else {
            // This is the key kept through DeviceKeys. The keystore alias below holds the key for
            // M and later.
            SecretKey oldAesKey = DeviceKeys.getAesKey(context, false);

            SecretKey newAesKey = null;
            KeyStore keystore = PublicKeyUploader.loadKeyStore();

            try {
                // Reuses the key stored under this alias if present, and otherwise generates one
                // in AndroidKeyStore.
                if (keystore.containsAlias("com.swisscom.mobileid.AES_APPLICATION")) {
                    KeyStore.Entry entry =
                            keystore.getEntry("com.swisscom.mobileid.AES_APPLICATION", null);
                    newAesKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                } else {
                    newAesKey =
                            DeviceKeys.generateSecretKey(
                                    "com.swisscom.mobileid.AES_APPLICATION",
                                    "AndroidKeyStore");
                }
            } catch (GeneralSecurityException e) {
                // On failure newAesKey stays null, and the old key, if any, stays in use.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // With both keys present, the account keys stored under "encrypted_aes_key" are
            // re-encrypted from the old key to the new one.
            if (oldAesKey != null && newAesKey != null) {
                AccountKeyRotator.rotateAccountKeys(
                        oldAesKey, newAesKey, "encrypted_aes_key", context);
            } else {
                // Uses whichever single key exists. With no old key and a new key generated, the
                // new key is used. If generation failed, the old key is used, and if both are
                // absent, the value is null.
                aesKey = newAesKey != null ? newAesKey : oldAesKey;
            }

            SigningKeyChecker.checkSigningKey(context);
        }

        // Any decryption failure is only printed, so deviceToken keeps its earlier value, "" on a
        // fresh process.
        String encDeviceToken = Preferences.getString(context, "encrypted_device_token");
        if (!TextUtils.isEmpty(encDeviceToken)) {
            try {
                // Decrypt the device token with the AES key, using the first 16 UDID bytes as IV
                deviceToken =
                        CryptoHelper.decryptAes(
                                encDeviceToken,
                                AppState.aesKey,
                                Arrays.copyOfRange(deviceUdid.getBytes(), 0, 16));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs on every loadState call, whatever the outcome of the key and token steps above.
        FcmTokenResender.resendFcmToken(context);
    }

}
