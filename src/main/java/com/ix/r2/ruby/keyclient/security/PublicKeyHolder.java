/*
 * Holds a copy of a public key byte array taken at construction.
 */
package com.ix.r2.ruby.keyclient.security;

public class PublicKeyHolder {
    private byte [] bytes = new byte[65];

    public PublicKeyHolder (byte[] pk){
        this.bytes = pk.clone();
    }
    public byte[] getBytes(){return this.bytes;}
}
