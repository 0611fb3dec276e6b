package app.core;

import android.content.Context;

import app.crypto.CryptoHelper;
import app.database.AccountDatabase;
import app.device.AppState;

import com.alrenix.mobileapp.model.Account;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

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
            params.put("publickey", CryptoHelper.encodePublicKeyPem(AppState.rsaKeyPair.getPublic()));
        } catch (Exception e) {
            e.getMessage();
            return;
        }

        for (final Account account : AccountDatabase.getInstance(context).listAccounts()) {
            final Map<String, String> apiHeaders =
                    a.b.k.k.i.c(account.getFtApiServerBaseUrl());
            apiHeaders.put("SP-USER-ID", account.getUserId());

            a.b.k.k.i.a().publicKey(params, apiHeaders)
                    .observeOn(e.a.d0.a_2.b)
                    .subscribeOn(e.a.d0.a_2.b)
                    .subscribe(
                            new e.a.z.f_2() {
                                @Override
                                public void a(Object value) throws Exception {
                                    final ResponseBody response = (ResponseBody) value;
                                    account.toString();
                                }
                            },
                            new e.a.z.f_2() {
                                @Override
                                public void a(Object value) throws Exception {
                                    final Throwable throwable = (Throwable) value;
                                    account.toString();
                                    throwable.toString();
                                }
                            }
                    );
        }
    }

    public static KeyStore loadKeyStore() {
        try {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            return androidKeyStore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
