/*
 * Adds to SecurityKey the card's setup calls (init, initWithHostKey, checkSEModeState) and the
 * key-agreement, signing, data and random-key operations.
 */
package com.ix.r2.ruby.keyclient.interfaces;

/**
 * The R2 card's secure operations: they run inside an encrypted session with the card.
 */
public interface R2SecurityKey extends SecurityKey
{
    public void init(String aServicePublicKey, String aHostPublicKey, String aUserKeyPair, boolean aReserve,
                     String aServiceCredential, SecurityKeyInitCallback aInitCallback);

    public void initWithHostKey(String aHostPublicKey, boolean aReserve, SecurityKeyInitCallback aInitCallback);

    public void checkSEModeState(String aModeState, SEStateCheckCallback aCallback, Boolean aReset);

    public void deriveSharedSecret(String aOtherPublicKey, SecurityKeyDataCallback aCallback);

    /**
     * sign, writeData and readData also return a boolean besides reporting through their callback;
     * the other methods report only through callbacks.
     */
    public boolean sign(String aDigest, SecurityKeyDataCallback aCallback);

    public boolean writeData(int aOffset, byte[] aData, SecurityKeyWriteCallback aCallback);

    public boolean readData(int aOffset, SecurityKeyDataCallback aCallback);

    public void genRandKey(int aLength, SecurityKeyDataCallback aCallback);
}
