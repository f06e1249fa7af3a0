package com.ix.r2.ruby.keyclient.interfaces;

import android.os.Bundle;

/**
 * An EC key (secp256k1) and the operations on it, chosen by tag: TAG_PUBLIC_KEY, TAG_ECDSA_SIGN,
 * TAG_ECDSA_SE_SIGN, TAG_ECDSA_VERFIY, TAG_ECIES_ENCRYPT, TAG_ECIES_DECRYPT, TAG_ECIES_DECRYPT_FULL.
 */
public interface ECCryptoProvider
{
    public String getName();

    /** Uncompressed public key as hex: "04" followed by X and Y, 130 characters. */
    public String getPublicKey();

    public void processCryptoData(String aTag, Bundle aData, ECCryptoCallback aCallback);
}
