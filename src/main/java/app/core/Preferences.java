/*
 * Thin wrappers around SharedPreferences. Reads default to false or the empty string for missing
 * keys, writes go through apply(), and the Context overloads all use the default preferences file.
 * saveEncryptedDeviceToken is the one method tied to app state: it encrypts a token before storing
 * it under a fixed key.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.crypto.CryptoHelper;
import app.device.AppState;

import java.util.Arrays;

public final class Preferences {

    public static boolean getBoolean(SharedPreferences sharedPreferences,
                                     String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public static String getString(SharedPreferences sharedPreferences,
                                   String key) {
        // A missing key yields "", so callers cannot tell an absent value from a stored empty
        // string.
        String value = sharedPreferences.getString(key, "");
        return value.isEmpty() ? "" : value;
    }

    public static void remove(SharedPreferences sharedPreferences,
                              String key) {
        // apply() makes the removal visible to readers of this SharedPreferences at once but
        // writes it to disk asynchronously.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public static SharedPreferences getDefaultPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean contains(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(key);
    }

    public static void saveEncryptedDeviceToken(Context ctx, String deviceToken) throws Exception {
        // The third argument is the first 16 bytes of the device UDID in the default charset;
        // copyOfRange pads with zero bytes if that encoding is shorter. Any encryption failure
        // propagates, and nothing is stored.
        String encryptedDeviceToken = CryptoHelper.encryptAes(
                deviceToken,
                AppState.aesKey,
                Arrays.copyOfRange(AppState.deviceUdid.getBytes(), 0, 16)
        );

        putString(ctx, "encrypted_device_token", encryptedDeviceToken);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key) {
        return getBoolean(PreferenceManager.getDefaultSharedPreferences(ctx), key);
    }

    public static String getString(Context ctx, String key) {
        return getString(PreferenceManager.getDefaultSharedPreferences(ctx), key);
    }
}
