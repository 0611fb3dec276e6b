// Stands in for the Android Keystore provider ("AndroidKeyStore"), a device service the JVM host
// lacks: KeyStore.AndroidKeyStore, KeyPairGenerator.RSA and KeyGenerator.AES taking a
// KeyGenParameterSpec (or KeyPairGeneratorSpec). Keys are plain software keys kept in memory.
package com.alrenix.stubkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {

    static final class Entry {
        Key key;
        Certificate[] chain;
        final Date created = new Date();
    }

    /** All entries of this (simulated) device, by alias. */
    static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider, as the device would; keeps an already installed one and its keys. */
    public static synchronized void install() {
        Provider p = Security.getProvider("AndroidKeyStore");
        if (p != null && p.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (p != null) {
            Security.removeProvider("AndroidKeyStore");
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Reads alias and key size from a KeyGenParameterSpec or KeyPairGeneratorSpec. */
    static Object[] aliasAndSize(AlgorithmParameterSpec spec, int defaultSize) throws InvalidAlgorithmParameterException {
        try {
            // Only alias and size are read from the spec; purposes, digests, paddings,
            // authentication rules and certificate subject and dates are ignored here, while the
            // Android Keystore enforces or uses them.
            String alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            return new Object[]{alias, size > 0 ? size : defaultSize};
        } catch (Exception e) {
            throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec: " + spec, e);
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created;
        }

        /**
         * Any key and chain are stored unchecked in this stub, while the Android Keystore imports
         * the key material and rejects a private key without a certificate chain.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            Entry e = new Entry();
            e.key = key;
            e.chain = chain;
            ENTRIES.put(alias, e);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            engineSetKeyEntry(alias, null, null, new Certificate[]{cert});
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws UnrecoverableEntryException {
            Entry e = ENTRIES.get(alias);
            if (e == null) {
                return null;
            }
            if (e.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain);
            }
            if (e.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) e.key);
            }
            return new KeyStore.TrustedCertificateEntry(e.chain[0]);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android Keystore can't be stored");
        }

        /**
         * The stream and password are ignored here, while the Android Keystore throws
         * IllegalArgumentException when either is not null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the entries live in the (simulated) device; nothing to read
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int size;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            Object[] a = aliasAndSize(params, 2048);
            alias = (String) a[0];
            size = (Integer) a[1];
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            try {
                KeyPairGenerator g = null;
                for (Provider p : Security.getProviders("KeyPairGenerator.RSA")) {
                    if (g == null && !(p instanceof AndroidKeyStoreProvider)) {
                        g = KeyPairGenerator.getInstance("RSA", p);
                    }
                }
                g.initialize(size);
                KeyPair pair = g.generateKeyPair();
                // a self-signed certificate for the public key, as the Android Keystore makes
                X500Name name = new X500Name("CN=fake");
                Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        name, BigInteger.ONE, new Date(0), new Date(2461449600000L), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                Entry e = new Entry();
                e.key = pair.getPrivate();
                e.chain = new Certificate[]{cert};
                ENTRIES.put(alias, e);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            Object[] a = aliasAndSize(params, 128);
            alias = (String) a[0];
            size = (Integer) a[1];
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            // A SecretKeySpec, like the RSA private key above, gives its bytes from getEncoded,
            // unlike Android Keystore keys, which give null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            Entry e = new Entry();
            e.key = key;
            ENTRIES.put(alias, e);
            return key;
        }
    }
}
