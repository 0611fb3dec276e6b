package app.crypto;

import android.util.Base64;

import app.approve.queue.PendingSession;
import app.device.AppState;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/**
 * AES of stored secrets, the device public key as PEM, RSA signatures of replies and the
 * decryption of CMS envelopes sent to the device key.
 */
public final class CryptoHelper {

    /** AES with CipherConfig.transformation and the given IV; UTF-8 in, Base64 out. */
    public static String encryptAes(String plainText, SecretKey key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(CipherConfig.transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Inverse of encryptAes. */
    public static String decryptAes(String cipherTextBase64, SecretKey key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(CipherConfig.transformation);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new String(cipher.doFinal(Base64.decode(cipherTextBase64, Base64.DEFAULT)), "UTF-8");
    }

    /** The X.509 SubjectPublicKeyInfo of key in PEM. */
    public static String encodePublicKeyPem(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(key.getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
    }

    /** Base64 SHA256withRSA signature of the UTF-8 bytes of data. */
    public static String buildSignedBlob(String data, PrivateKey key)
            throws NoSuchAlgorithmException, IOException, InvalidKeyException, SignatureException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * The Signature header of a reply: buildSignedBlob of "sessionId:decision" with the device
     * key; empty when signing fails.
     */
    public static String signRequest(PendingSession session) {
        try {
            return buildSignedBlob(session.sessionId + ":" + session.getDecisionName(),
                    AppState.rsaKeyPair.getPrivate());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The UTF-8 content of a base64 CMS EnvelopedData, decrypted with key. */
    public static String decryptEnvelope(String envelopeBase64, PrivateKey key) throws Exception {
        CMSEnvelopedData envelope = new CMSEnvelopedData(Base64.decode(envelopeBase64, Base64.DEFAULT));
        RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
        return new String(recipient.getContent(new JceKeyTransEnvelopedRecipient(key)), "UTF-8");
    }
}
