/*
 * Holds copies of a private and a public key byte array. Both arguments are cloned, so a null
 * argument throws NullPointerException.
 */
package com.ix.r2.ruby.keyclient.security;

public class PrivateKeyHolder {
    private byte [] privateBytes = new byte[32];
    private byte [] publicBytes;

    public PrivateKeyHolder(byte[] privateKey, byte[]publicKey) {
        this.privateBytes = privateKey.clone();
        this.publicBytes = new byte[65];
        this.publicBytes = publicKey.clone();
    }

    public byte[] getPrivateBytes(){return this.privateBytes;}
    public byte[] getPublicBytes(){return this.publicBytes;}
}
