/*
 * Checks that the stored RSA private key can still sign and, if not, replaces the key pair and
 * uploads the new public keys. The check runs only on API 23 and above with a key pair in
 * AppState; otherwise the method returns without doing anything.
 */
package app.keymanagement;

import android.content.Context;
import android.os.Build;

import app.device.AppState;
import app.core.DeviceKeys;
import app.core.PublicKeyUploader;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public class SigningKeyChecker {

    public static void checkSigningKey(Context context) {

        boolean keystoreInvalid = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppState.rsaKeyPair != null) {
            PrivateKey privateKey = AppState.rsaKeyPair.getPrivate();
            try {
                String message = "test signing";
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(privateKey);
                signer.update(message.getBytes("UTF-8"));
                // The signature is discarded; only whether signing throws matters. A missing
                // algorithm or encoding is rethrown as a RuntimeException, while a rejected key or
                // a signing failure marks the keystore invalid.
                signer.sign();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException | SignatureException e) {
                keystoreInvalid = true;
            }
        }

        if (!keystoreInvalid) {
            return;
        }

        // If the current Keystore is invalid
        AppState.rsaKeyPair = null;
        // The static pair was cleared first, so it stays null if getRsaKeyPair returns null. The
        // upload runs only when a new pair came back.
        DeviceKeys.resetKeys();
        AppState.rsaKeyPair = DeviceKeys.getRsaKeyPair(context, true);
        if (AppState.rsaKeyPair != null) {
            PublicKeyUploader.uploadPublicKeys(context);
        }
    }
}
