/*
 * Stands in for the device's Android Keystore (the JCA provider "AndroidKeyStore"), which
 * Robolectric does not have. It keeps secret keys in memory for the life of one install():
 * KeyGenerator "AES" made with a KeyGenParameterSpec stores the key under the spec's alias, and
 * KeyStore "AndroidKeyStore" finds, lists and deletes it. The keys are plain AES keys, so the
 * usual Cipher providers use them (the device keeps them in hardware instead).
 *
 * Whatever starts the app under Robolectric calls install() before the app runs; the app's code
 * never does. Each install() gives a new, empty store, as a freshly set-up device has.
 */
package standin.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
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

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private final Map<String, SecretKey> keys = Collections.synchronizedMap(new LinkedHashMap<String, SecretKey>());
    private final Map<String, Date> created = Collections.synchronizedMap(new LinkedHashMap<String, Date>());

    /**
     * Registers a new, empty "AndroidKeyStore" provider, replacing any earlier one.
     */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Android Keystore stand-in (in memory)");
        putService(new SpiService(this, "KeyStore", NAME, Store.class.getName()));
        putService(new SpiService(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName()));
    }

    private static final class SpiService extends Service {
        SpiService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            AndroidKeyStoreProvider provider = (AndroidKeyStoreProvider) getProvider();
            if ("KeyStore".equals(getType())) {
                return new Store(provider);
            }
            return new AesKeyGenerator(provider);
        }
    }

    static final class Store extends KeyStoreSpi {
        private final AndroidKeyStoreProvider provider;

        Store(AndroidKeyStoreProvider provider) {
            this.provider = provider;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return provider.keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return provider.created.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey)) {
                throw new UnsupportedOperationException("only secret keys are kept");
            }
            provider.keys.put(alias, (SecretKey) key);
            provider.created.put(alias, new Date());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            provider.keys.remove(alias);
            provider.created.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (provider.keys) {
                return Collections.enumeration(new java.util.ArrayList<String>(provider.keys.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return provider.keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return provider.keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return provider.keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the store lives in memory only");
        }

        /**
         * Both arguments are ignored, so loading with a non-null stream succeeds. A device's
         * keystore rejects a non-null stream with IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: as on a device, load(null) opens the store.
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }
    }

    /**
     * As on a device, a key is made only from a KeyGenParameterSpec, under its alias; the size
     * defaults to 128 bits.
     */
    static final class AesKeyGenerator extends KeyGeneratorSpi {
        private final AndroidKeyStoreProvider provider;
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        AesKeyGenerator(AndroidKeyStoreProvider provider) {
            this.provider = provider;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) params;
            int size = keySpec.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new java.security.InvalidAlgorithmParameterException("unsupported AES key size " + size);
            }
            this.spec = keySpec;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
            byte[] material = new byte[size / 8];
            random.nextBytes(material);
            // The key is a plain SecretKeySpec: getEncoded returns the raw bytes, and none of the
            // spec's purposes, block modes or paddings limit its use, so any Cipher mode accepts
            // it. On a device, getEncoded returns null, and the key works only for what the spec
            // authorizes.
            SecretKey key = new SecretKeySpec(material, "AES");
            provider.keys.put(spec.getKeystoreAlias(), key);
            provider.created.put(spec.getKeystoreAlias(), new Date());
            return key;
        }
    }
}
