/*
 * Authenticates with a fingerprint by showing FingerprintDialog with a cipher built on a key store
 * key that needs user authentication. When no fingerprint can be used, it falls back to the
 * device-credential screen of KeyguardAuthenticator. authenticate stores the callbacks first,
 * because the dialog and FingerprintCallback later read successCallback and cancelCallback from
 * this object and call runFallback on it. cancel stops a running sensor session through the
 * callback's CancellationSignal and closes the dialog.
 */
package app.core.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import app.ui.base.BaseActivity;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuthenticator extends KeyguardAuthenticator implements FingerprintDialog.DialogListener {
    public KeyStore keyStore;
    public KeyGenerator keyGenerator;
    public Cipher cipher;
    public FingerprintManager fingerprintManager;
    public FingerprintDialog dialog;

    /**
     * Each crypto object is obtained once here; a missing provider or algorithm throws
     * RuntimeException, so construction fails at that point.
     */
    public FingerprintAuthenticator(BaseActivity activity) {
        super(activity);

        // This may be null where the service does not exist; isAvailable checks for that.
        fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }

    @Override
    public void authenticate(ResultCallback successCallback, ResultCallback cancelCallback)
            throws UnsupportedOperationException {
        this.successCallback = successCallback;
        this.cancelCallback = cancelCallback;

        if (!isAvailable()) {
            super.authenticate(this.successCallback, this.cancelCallback);
            return;
        }

        // Both keys are created only if absent, and only default_key is used below.
        createKey("default_key", true);
        createKey("key_not_invalidated", false);

        boolean canUseCipher = true;

        try {
            keyStore.load(null);
            // The cipher must be initialised with the key before it is wrapped in a CryptoObject.
            // A key invalidated by a newly enrolled fingerprint throws
            // KeyPermanentlyInvalidatedException; any other failure is fatal.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey("default_key", null));
        } catch (KeyPermanentlyInvalidatedException e) {
            canUseCipher = false;
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

        // An invalidated key sends the user to the device credential instead of the fingerprint
        // dialog.
        if (!canUseCipher) {
            super.authenticate(this.successCallback, this.cancelCallback);
            return;
        }

        dialog = new FingerprintDialog();
        // The dialog casts listener back to FingerprintAuthenticator to reach the callbacks and
        // runFallback.
        dialog.listener = this;
        dialog.cryptoObject = new FingerprintManager.CryptoObject(cipher);

        dialog.show(activity.getFragmentManager(), "myFragment");
    }

    @Override
    public boolean isAvailable() {
        // A secure lock screen is required first, since key store keys that need user
        // authentication cannot be created without one.
        if (!isSecure()) {
            return false;
        }

        if (fingerprintManager == null) {
            return false;
        }

        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }

        return true;
    }

    @Override
    public void cancel() {
        if (dialog != null) {
            FingerprintCallback callback = dialog.callback;
            if (callback != null) {
                CancellationSignal cancellationSignal = callback.cancellationSignal;
                if (cancellationSignal != null) {
                    // cancelled is set before cancel(), so the error callback raised by cancelling
                    // shows no error and runs no fallback. Clearing the signal stops onPause from
                    // cancelling it a second time.
                    callback.cancelled = true;
                    cancellationSignal.cancel();
                    callback.cancellationSignal = null;
                }
            }

            if (dialog.isAdded()) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * The dialog calls this when the sensor reports an error or is unavailable; it reuses the
     * callbacks stored by authenticate.
     */
    public void runFallback() {
        super.authenticate(this.successCallback, this.cancelCallback);
    }

    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            keyStore.load(null);
            // A key made before is kept, so that a fingerprint enrolled since then invalidates it.
            if (keyStore.containsAlias(keyName)) {
                return;
            }

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Before API 24 the builder has no such setting, so the flag has no effect there.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
