package com.ix.r2.ruby.keyclient.interfaces;

/**
 * A key server proxy backed by a key card, which can report the card's user public key.
 */
public interface TrioKeyKeyServerProxy
{
    public void getUserPublicKey(SecurityKey.SecurityKeyDataCallback aDataCallback);
}
