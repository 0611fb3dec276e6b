package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import app.crypto.CryptoHelper;
import app.device.AppState;

import com.alrenix.mobileapp.model.Dtbd;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Device keys in the Android Keystore, the text of a DTBD and the typefaces of the screens.
 */
public final class DeviceKeys {

    /** Alias of the device RSA key pair (signing and envelope decryption). */
    private static final String RSA_ALIAS = "com.alrenix.mobileapp.RSA";

    /** Alias of the RSA key pair that wraps the legacy AES key. */
    public static final String AES_PK_ALIAS = "com.alrenix.mobileapp.AES_PK";

    /** Montserrat-Medium, set lazily by the screens that use it. */
    public static Typeface mediumTypeface;

    /** The device RSA key pair; null when it is absent and createIfMissing is false. */
    public static KeyPair getRsaKeyPair(Context ctx, boolean createIfMissing) {
        return getKeyPair(ctx, createIfMissing, RSA_ALIAS);
    }

    /**
     * The RSA key pair under alias; created when absent and createIfMissing is true, null when
     * absent otherwise or when the keystore cannot give it.
     */
    public static KeyPair getKeyPair(Context ctx, boolean createIfMissing, String alias) {
        try {
            KeyStore keyStore = PublicKeyUploader.loadKeyStore();
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
                return new KeyPair(keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());
            }
            if (!createIfMissing) {
                return null;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                generator.initialize(new KeyPairGeneratorSpec.Builder(ctx)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=" + alias))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(Calendar.getInstance().getTime())
                        .setEndDate(end.getTime())
                        .build());
            } else {
                generator.initialize(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build());
            }
            return generator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The legacy AES key, kept RSA-wrapped in the "encrypted_aes_key" preference. When the
     * preference is absent it is created and stored if createIfMissing is true, else null.
     */
    public static SecretKey getAesKey(Context ctx, boolean createIfMissing) {
        try {
            String wrapped = Preferences.getString(ctx, "encrypted_aes_key");
            if (TextUtils.isEmpty(wrapped) && !createIfMissing) {
                return null;
            }
            KeyPair wrappingKeyPair = getKeyPair(ctx, createIfMissing, AES_PK_ALIAS);
            if (wrappingKeyPair == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            if (!TextUtils.isEmpty(wrapped)) {
                cipher.init(Cipher.DECRYPT_MODE, wrappingKeyPair.getPrivate());
                return new SecretKeySpec(cipher.doFinal(Base64.decode(wrapped, Base64.DEFAULT)), "AES");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKeyPair.getPublic());
            Preferences.putString(ctx, "encrypted_aes_key",
                    Base64.encodeToString(cipher.doFinal(key.getEncoded()), Base64.NO_WRAP));
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new AES key under alias in the given keystore provider, for CBC with PKCS7 padding. The
     * IV is chosen by the caller, so randomized encryption is not required.
     */
    public static SecretKey generateSecretKey(String alias, String provider)
            throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, provider);
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .build());
        return generator.generateKey();
    }

    /**
     * Deletes the device RSA key pair, so the next getRsaKeyPair(ctx, true) creates a new one.
     * The AES keys stay.
     */
    public static void resetKeys() {
        try {
            PublicKeyUploader.loadKeyStore().deleteEntry(RSA_ALIAS);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text of a DTBD, which is both shown and signed: an application/cms payload is
     * decrypted with the device key, a base64 payload decoded, any other payload kept. Null for
     * a null DTBD or when decoding fails.
     */
    public static String formatDtbd(Dtbd dtbd) {
        if (dtbd == null) {
            return null;
        }
        try {
            if (dtbd.isEncrypted()) {
                return CryptoHelper.decryptEnvelope(dtbd.getPayload(), AppState.rsaKeyPair.getPrivate());
            }
            if ("base64".equals(dtbd.getEncoding())) {
                return new String(Base64.decode(dtbd.getPayload(), Base64.DEFAULT), "UTF-8");
            }
            return dtbd.getPayload();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Typeface getMediumTypeface(Context context) {
        if (mediumTypeface == null) {
            mediumTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Medium.ttf");
        }
        return mediumTypeface;
    }

    /** List titles. */
    public static Typeface getRegularTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /** Subtitles and error text. */
    public static Typeface getLightTypeface(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /** Buttons and the recovery code. */
    public static Typeface getDefaultTypeface(Context context) {
        return getMediumTypeface(context);
    }

    /** Modal titles. */
    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /** Enrolment titles, buttons and inputs. */
    public static Typeface getPrimaryTypeface(Context context) {
        return getMediumTypeface(context);
    }

    /** Enrolment explanations. */
    public static Typeface getSecondaryTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /** Info and version text. */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /** The DTBD text. */
    public static Typeface getDtbdTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /** Approve and decline labels. */
    public static Typeface getButtonTypeface(Context context) {
        return getMediumTypeface(context);
    }
}
