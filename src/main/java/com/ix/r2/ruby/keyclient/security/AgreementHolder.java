/*
 * Pairs an ephemeral public key byte array with a SecretHolder. Both can be replaced after
 * construction through the setters, and the getters return the stored objects themselves rather
 * than copies.
 */
package com.ix.r2.ruby.keyclient.security;

public class AgreementHolder {
    private byte[] empheralPublicKey = new byte[65];
    private SecretHolder secretHolder;

    public AgreementHolder(byte[] empheralPublicKey, SecretHolder secretHolder) {
        // A null key leaves the default 65-byte array in place; otherwise a copy of the given
        // array is stored.
        if(empheralPublicKey != null)
            this.empheralPublicKey = empheralPublicKey.clone();
        this.secretHolder = secretHolder;
    }

    public void setSecretHolder(SecretHolder secretHolder){
        this.secretHolder = secretHolder;
    }

    public  SecretHolder getSecretHolder(){
        return this.secretHolder;
    }

    public void setEmpheralPublicKey(byte[] empheralPublicKey){
        this.empheralPublicKey = empheralPublicKey;
    }

    public byte[] getEmpheralPublicKey(){
        return this.empheralPublicKey;
    }

}
