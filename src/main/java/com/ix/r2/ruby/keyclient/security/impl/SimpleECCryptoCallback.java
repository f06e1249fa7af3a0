/*
 * Gives all four ECCryptoCallback methods (public key, ECDSA signature, ECDSA verify, ECDH shared
 * secret) an empty body, so a status code and payload are dropped unless overridden.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;

/**
 * Ignores every result; subclasses override the one they wait for.
 */
public class SimpleECCryptoCallback implements ECCryptoCallback {

    public SimpleECCryptoCallback() {
    }

    @Override
    public void onPublicKeyReady(int status, byte[] publicKey) {
    }

    @Override
    public void onECDSASignatureReady(int status, byte[] signature) {
    }

    @Override
    public void onECDSAVerify(int status, boolean valid) {
    }

    /**
     * Both the ephemeral public key and the derived secret are discarded here.
     */
    @Override
    public void onECDHSharedSecretReady(int status, byte[] ephemeralPublicKey, byte[] secret) {
    }
}
