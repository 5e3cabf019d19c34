// Stand-in for the device's "AndroidKeyStore" JCA provider (Robolectric has none; not served by
// any registry): KeyStore.AndroidKeyStore keeps entries in memory for the process, and
// KeyGenerator.AES makes plain AES keys from a KeyGenParameterSpec and stores them under the
// spec's alias, as the device keystore does. Keys are SecretKeySpecs, so the JDK's ciphers take them.
package stubkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Unlike the device provider, this one offers only KeyStore and KeyGenerator.AES, so asking it for
 * an RSA or EC KeyPairGenerator or an HMAC KeyGenerator, which a device serves, fails here with
 * NoSuchAlgorithmException.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** The store every KeyStore instance of this provider sees (alias -> entry). */
    private static final Map<String, Stored> ENTRIES =
            Collections.synchronizedMap(new LinkedHashMap<String, Stored>());

    @SuppressWarnings("deprecation")
    private AndroidKeyStoreProvider() {
        super(NAME, 1.0, "In-memory stand-in for the Android keystore");
        putService(new StubService(this, "KeyStore", NAME, KeyStoreSpiImpl.class.getName()));
        putService(new StubService(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName()));
    }

    /**
     * Adds the provider once. A copy installed from another class loader (another Robolectric
     * sandbox) is replaced, since its classes would not match this loader's KeyGenParameterSpec.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Creates the SPIs directly instead of loading them by class name. */
    private static final class StubService extends Provider.Service {
        StubService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            if ("KeyStore".equals(getType())) {
                return new KeyStoreSpiImpl();
            }
            if ("KeyGenerator".equals(getType())) {
                return new AesKeyGeneratorSpi();
            }
            throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
        }
    }

    /** One stored entry with its creation date. */
    private static final class Stored {
        final KeyStore.Entry entry;
        final Date created = new Date();

        Stored(KeyStore.Entry entry) {
            this.entry = entry;
        }
    }

    /** KeyStore.AndroidKeyStore: loads only with a null stream; entries live in ENTRIES. */
    public static final class KeyStoreSpiImpl extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("AndroidKeyStore loads only with a null stream");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
            if (param != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no LoadStoreParameter");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = entry(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entry(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry,
                KeyStore.ProtectionParameter protParam) throws KeyStoreException {
            // The protection (e.g. a KeyProtection) is accepted and ignored.
            if (alias == null || entry == null) {
                throw new KeyStoreException("alias and entry must not be null");
            }
            ENTRIES.put(alias, new Stored(entry));
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            KeyStore.Entry entry = entry(alias);
            return entry != null && entryClass.isInstance(entry);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof SecretKey) {
                // A secret key is stored even with no protection parameter, whereas the device
                // keystore refuses to import a symmetric key without a KeyProtection.
                engineSetEntry(alias, new KeyStore.SecretKeyEntry((SecretKey) key), null);
            } else if (key instanceof PrivateKey && chain != null && chain.length > 0) {
                engineSetEntry(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain), null);
            } else {
                throw new KeyStoreException("Unsupported key entry: " + key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            engineSetEntry(alias, new KeyStore.TrustedCertificateEntry(cert), null);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = entry(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = entry(alias);
            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            }
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (String alias : ENTRIES.keySet()) {
                    if (cert != null && cert.equals(engineGetCertificate(alias))) {
                        return alias;
                    }
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : new Date(stored.created.getTime());
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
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
            KeyStore.Entry entry = entry(alias);
            return entry instanceof KeyStore.SecretKeyEntry || entry instanceof KeyStore.PrivateKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entry(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        private static KeyStore.Entry entry(String alias) {
            Stored stored = alias == null ? null : ENTRIES.get(alias);
            return stored == null ? null : stored.entry;
        }
    }

    /** KeyGenerator.AES: needs a KeyGenParameterSpec; the new key is stored under its alias. */
    public static final class AesKeyGeneratorSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
            }
            // Only the key size and alias are read. Purposes, block modes, paddings and
            // user-authentication rules in the spec are ignored, so the key works for any use,
            // whereas a key made on a device rejects uses outside those its spec allowed.
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
            int size = keySpec.getKeySize();
            if (size > 0 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            if (keySpec.getKeystoreAlias() == null || keySpec.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("The spec has no keystore alias");
            }
            this.spec = keySpec;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("KeyGenerator not initialized");
            }
            // With no size in the spec the key is 256 bits, whereas the device keystore's AES
            // generator defaults to 128.
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            // The raw key bytes stay readable through getEncoded(), whereas an AndroidKeyStore key
            // on a device is not exportable and returns null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Replaces any key already under this alias, as on a device.
            ENTRIES.put(spec.getKeystoreAlias(), new Stored(new KeyStore.SecretKeyEntry(key)));
            return key;
        }
    }
}
