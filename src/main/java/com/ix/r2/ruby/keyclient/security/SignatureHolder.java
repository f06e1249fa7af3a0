/*
 * Holds a copy of a signature byte array made when it is constructed.
 */
package com.ix.r2.ruby.keyclient.security;

public class SignatureHolder {
    private byte [] signature = new byte[64];

    public SignatureHolder (byte[] sig){
        this.signature = sig.clone();
    }

    public byte[] getSignature(){return this.signature;}
}
