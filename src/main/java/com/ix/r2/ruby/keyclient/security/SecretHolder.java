/*
 * Holds a copy of a secret byte array taken at construction.
 */
package com.ix.r2.ruby.keyclient.security;

public class SecretHolder {
    private byte [] secret = new byte[32];

    public SecretHolder (byte[] secret){
        this.secret = secret.clone();
    }
    public byte[] getSecret(){return this.secret;}
}
