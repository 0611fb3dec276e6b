package app.crypto;

/**
 * The AES transformation CryptoHelper uses; AccountKeyRotator switches it while it moves the
 * account rows from the legacy key to the keystore key.
 */
public final class CipherConfig {

    public static volatile String transformation = "AES/CBC/PKCS7Padding";
}
