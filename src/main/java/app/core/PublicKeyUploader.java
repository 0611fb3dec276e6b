/*
 * Sends the PEM-encoded public half of AppState.rsaKeyPair to the API server of each stored
 * account, with that account's user id in a header. Requests are fire-and-forget on the IO
 * scheduler. The key store helper is separate and simply opens the Android key store.
 */
package app.core;

import android.content.Context;

import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.device.AppState;

import com.alrenix.mobileapp.model.Account;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;


public class PublicKeyUploader {
    public static String getTag() {
        return "n";
    }

    /*
        The App will share its generated public keys with servers of all added accounts.
    */
    public static void uploadPublicKeys(final Context context) {
        final Map<String, String> params = new HashMap<>();
        try {
            // If encoding the key throws, the method returns before any request is made.
            params.put("publickey", CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()));
        } catch (Exception e) {
            return;
        }

        for (final Account account : AccountDatabase.getInstance(context).listAccounts()) {
            // Headers start from those the provider builds for the account's server base URL, and
            // the account's user id is added to them.
            final Map<String, String> apiHeaders =
                    net.api.ApiProvider.instance.baseUrlHeaders(account.getFtApiServerBaseUrl());
            apiHeaders.put("SP-USER-ID", account.getUserId());

            // Both the result consumer and the error consumer do nothing, so the caller learns
            // nothing about success or failure, and the loop does not wait for any request.
            net.api.ApiProvider.instance.getService().publicKey(params, apiHeaders)
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(
                            new io.reactivex.functions.Consumer() {
                                @Override
                                public void accept(Object value) throws Exception {
                                }
                            },
                            new io.reactivex.functions.Consumer() {
                                @Override
                                public void accept(Object value) throws Exception {
                                }
                            }
                    );
        }
    }

    public static KeyStore loadKeyStore() {
        try {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            // Passing a null load parameter opens the Android key store; any failure is rethrown
            // unchecked.
            androidKeyStore.load(null);
            return androidKeyStore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
