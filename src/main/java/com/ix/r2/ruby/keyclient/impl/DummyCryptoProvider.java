package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;

/**
 * Holds the account key in software. getECCryptoProvider always returns a NativeECCryptoProvider.
 */
public class DummyCryptoProvider {

    private final NativeECCryptoProvider mCryptoProvider;

    /**
     * A new random account key.
     */
    public DummyCryptoProvider() {
        mCryptoProvider = new NativeECCryptoProvider();
    }

    /**
     * The account key of a key card client; operations that need the card go to keyClient.
     */
    public DummyCryptoProvider(KeyClient keyClient, String privateKeyHex, String publicKeyHex) {
        mCryptoProvider = new NativeECCryptoProvider(keyClient, NativeECCryptoProvider.INSTANCE_TYPE_FILE_KEY,
                privateKeyHex, publicKeyHex);
    }

    /**
     * An account key restored from its bytes, with no key client.
     */
    public DummyCryptoProvider(byte[] privateKey, String publicKeyHex) {
        mCryptoProvider = new NativeECCryptoProvider(NativeECCryptoProvider.INSTANCE_TYPE_FILE_KEY,
                privateKey, Util.hexStringToBytes(publicKeyHex));
    }

    public ECCryptoProvider getECCryptoProvider() {
        return mCryptoProvider;
    }

    /**
     * Wipes the key; the provider is unusable afterwards.
     */
    public void reset() {
        mCryptoProvider.reset();
    }
}
