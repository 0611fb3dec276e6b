/*
 * Rewrites the active accounts after moving from an old AES key and padding setting to new ones,
 * then drops a stored preference. The rows are read while the old key and PKCS5 transformation sit
 * in the shared static fields, and written back after the new key and PKCS7 transformation replace
 * them. The new values stay installed afterwards. Only logout_pending=0 rows are read, so pending
 * rows are not rewritten.
 */
package app.keymanagement;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.AppState;
import app.core.Preferences;
import app.crypto.CipherConfig;
import app.database.AccountDatabase;

import com.alrenix.mobileapp.model.Account;

import java.util.List;

import javax.crypto.SecretKey;

public class AccountKeyRotator {
    public static void rotateAccountKeys(SecretKey oldKey, SecretKey newKey, String preferenceKey, Context context) {
        AccountDatabase db = AccountDatabase.getInstance(context);

        AppState.aesKey = oldKey;
        CipherConfig.transformation = "AES/CBC/PKCS5Padding";

        List<Account> allAccounts = db.listAccounts();

        AppState.aesKey = newKey;
        CipherConfig.transformation = "AES/CBC/PKCS7Padding";

        for (Account account : allAccounts) {
            db.updateAccount(account);
        }

        SharedPreferences sharedPreferences = Preferences.getDefaultPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(preferenceKey);
        editor.apply();
    }
}
