/*
 * Declares the secure element's command set as asynchronous calls that report through four nested
 * callback types: data results, write results, a mode-state check and init results. Getters,
 * generators, session setup, reads and internal operations answer through SecurityKeyDataCallback.
 * Setters, writes and closeSession answer through SecurityKeyWriteCallback.
 */
package com.ix.r2.ruby.keyclient.interfaces;

/**
 * Commands of the key card's secure element. Results come back through the nested callbacks; hex
 * strings are lower-case without a prefix.
 */
public interface SecurityKey
{
    public interface SecurityKeyDataCallback
    {
        public void onDataReady(String aData);

        /**
         * Failure is reported as two separate integers, aError and aStatus, instead of data.
         */
        public void onDataNotAvailable(int aError, int aStatus);
    }

    public interface SecurityKeyWriteCallback
    {
        public void onWriteDone();

        public void onWriteFail(int aError);
    }

    /**
     * Used by R2SecurityKey.checkSEModeState; Fail receives a state string rather than an error
     * code.
     */
    public interface SEStateCheckCallback
    {
        public void Pass();

        public void Fail(String aCurrentState);
    }

    /**
     * Used by the init and initWithHostKey methods of R2SecurityKey.
     */
    public interface SecurityKeyInitCallback
    {
        public void onInitDone();

        public void onInitFail(int aError);
    }

    public void getSEFwVersion(SecurityKeyDataCallback aDataCallback);

    public void getSEModeState(SecurityKeyDataCallback aDataCallback);

    public void getSEPublicKey(SecurityKeyDataCallback aDataCallback);

    public void getSEHostPublicKey(SecurityKeyDataCallback aDataCallback);

    public void setSEHostPublicKey(String aHexHostPublicKey, SecurityKeyWriteCallback aWriteCallback);

    public void getSEUserPublicKey(SecurityKeyDataCallback aDataCallback);

    public void genUserKeyPair(SecurityKeyDataCallback aDataCallback);

    public void genUserKeyPairReserve(String aHexServiceCredential, SecurityKeyDataCallback aDataCallback);

    public void setServicePublicKey(String aHexServicePublicKey, SecurityKeyWriteCallback aWriteCallback);

    public void getServicePublicKey(SecurityKeyDataCallback aDataCallback);

    public void setUserKeyPair(String aHexUserKeyPair, SecurityKeyWriteCallback aWriteCallback);

    public void establishSession(SecurityKeyDataCallback aDataCallback);

    public void closeSession(String aHexCloseUp, SecurityKeyWriteCallback aWriteCallback);

    public void deriveSharedSecretInternal(String aHexCipherText, SecurityKeyDataCallback aDataCallback);

    public void signInternal(String aHexCipherText, SecurityKeyDataCallback aDataCallback);

    /**
     * The write methods take their data as raw bytes, while other data inputs in this interface
     * are hex strings.
     */
    public void writePersoData(int aOffset, byte[] aData, SecurityKeyWriteCallback aWriteCallback);

    public void readPersoData(int aOffset, SecurityKeyDataCallback aDataCallback);

    public void writeDataInternal(int aOffset, byte[] aData, SecurityKeyWriteCallback aWriteCallback);

    public void readDataInternal(int aOffset, String aHexReadUp, SecurityKeyDataCallback aDataCallback);
}
