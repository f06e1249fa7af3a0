/*
 * Keeps its own copy of a secret byte array, taken once at construction.
 */
package com.ix.r2.ruby.keyclient.security;

public class FullSecretHolder {
    private byte [] secret = new byte[64];

    public FullSecretHolder (byte[] secret){
        this.secret = secret.clone();
    }
    public byte[] getSecret(){return this.secret;}
}
