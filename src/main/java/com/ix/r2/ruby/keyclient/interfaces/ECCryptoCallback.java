package com.ix.r2.ruby.keyclient.interfaces;

/**
 * Status values: 0 ok, 2 bad input, 3 failed, 4 no key client or key.
 */
public interface ECCryptoCallback
{
    public void onPublicKeyReady(int aStatus, byte[] aPublicKey);

    public void onECDSASignatureReady(int aStatus, byte[] aSignature);

    public void onECDSAVerify(int aStatus, boolean aValid);

    public void onECDHSharedSecretReady(int aStatus, byte[] aEphemeralPublicKey, byte[] aSecret);
}
