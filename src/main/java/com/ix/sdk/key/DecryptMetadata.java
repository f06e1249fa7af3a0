/*
 * Opens a received key-cipher envelope. The hex string is parsed as a KeyCipherMetadata protobuf
 * and must be addressed to the public key of the active, logged-in key proxy. The provider derives
 * an ECDH key from the envelope's ephemeral public key. That key and the stored IV AES-decrypt the
 * encrypted content key, which yields the content AES key and IV that getKey and
 * getAlgorithmParameterSpec hand to KeyCipher. Any failure in the constructor surfaces as
 * KeyCipherException.
 */
package com.ix.sdk.key;

import android.os.Bundle;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.DataUtil;
import com.ix.sdk.util.LogUtils;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptMetadata implements KeyCipher.MetadataImpl {
    private KeyProxyProtocolBuffers.KeyCipherMetadata metadata;
    private SecretKey aesKey;
    private IvParameterSpec aesIvSpec;

    DecryptMetadata(String encryptedKeyCipherMetadataString) throws KeyCipherException {
        // This call sits outside the try below, so an exception from the hex conversion passes
        // straight out of the constructor.
        byte[] encryptedBytes = DataUtil.hexStringToBytes(encryptedKeyCipherMetadataString);
        try {
            metadata = KeyProxyProtocolBuffers.KeyCipherMetadata.parseFrom(encryptedBytes);
        } catch (InvalidProtocolBufferException e) {
            LogUtils.e("DecryptMetadata", "parseFrom exception: " + e.toString());
            throw new KeyCipherException("INVALID_KEY_CIPHER_METADATA");
        }
        KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (keyProxy == null || !keyProxy.isLogin()) {
            LogUtils.e("DecryptMetadata", "DecryptMetadata, no active key proxy");
            throw new KeyCipherException("INVALID_KEY_PROXY");
        }

        final ECCryptoProvider cryptoProvider = keyProxy.getKeyServerProxy().getECCryptoProvider();
        final String publicKey = cryptoProvider.getPublicKey();
        String metaReceiverPublicKey = metadata.getReceiverPublicKey();

        // The keys are compared ignoring case, and a mismatch stops the constructor before any
        // crypto runs.
        if(!metaReceiverPublicKey.equalsIgnoreCase(publicKey)) {
            throw new KeyCipherException("INVALID_RECEIVER");
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putByteArray("DATA_PUBLIC_KEY", DataUtil.hexStringToBytes(metadata.getEphemeralPublicKey()));
            // The callback sets aesKey and aesIvSpec, and they are checked right after
            // processCryptoData returns, so construction succeeds only if the callback has run by
            // then.
            cryptoProvider.processCryptoData("TAG_ECIES_DECRYPT", bundle, new SimpleECCryptoCallback(){
                @Override
                public void onECDHSharedSecretReady(int statusCode, byte[] sharedSecret, byte[] derivedEscKey) {
                    if(statusCode == 0) {
                        SecretKeySpec keySpec = new SecretKeySpec(derivedEscKey, "AES");
                        // This IV protects the content key and comes from the metadata; it is
                        // separate from the content IV recovered below.
                        IvParameterSpec ivSpec = new IvParameterSpec(metadata.getEncryptIV().toByteArray());

                        try {
                            Cipher decryptCipher = Cipher.getInstance(KeyCipher.DEFAULT_TRANSFORM);
                            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                            // The plaintext holds the content key followed by its IV. A plaintext
                            // shorter than 32 bytes makes copyOfRange throw; the catch logs it and
                            // both fields stay null.
                            byte[] encryptedKeyAndSpec = decryptCipher.doFinal(metadata.getEncryptedContentKey().toByteArray());
                            LogUtils.d("DecryptMetadata", "DecryptMetadata, contentKeyInfo length=" + encryptedKeyAndSpec.length);
                            // First 32 bytes are the AES key, the next 16 the IV
                            aesKey = new SecretKeySpec(Arrays.copyOf(encryptedKeyAndSpec,32), "AES");
                            aesIvSpec =  new IvParameterSpec(Arrays.copyOfRange(encryptedKeyAndSpec,32, 48));
                        } catch (Exception ex) {
                            // Only logged here; the null check after processCryptoData turns it
                            // into the failure.
                            LogUtils.e("DecryptMetadata", "DecryptMetadata derive shared secret exception: " + ex.toString());
                        }
                    } else {
                        LogUtils.e("DecryptMetadata", "DecryptMetadata derive shared secret error, status = " + statusCode);
                    }
                }
            });

            if (aesKey == null || aesIvSpec == null ) {
                throw new KeyCipherException("KEY_CIPHER_METADATA_DECRYPT");
            }

        } catch (Exception e) {
            LogUtils.e("DecryptMetadata", "DecryptMetadata exception: " + e.toString());
            throw new KeyCipherException(e);
        }
    }
    @Override
    public String getReceiverPublicKey() {
        String result = null;
        if (metadata != null) {
            result = metadata.getReceiverPublicKey();
        }
        return result;
    }

    @Override
    public String getEphemeralPublicKey() {
        String result = null;
        if (metadata != null) {
            result = metadata.getEphemeralPublicKey();
        }
        return result;
    }

    @Override
    public String getTransformation() {
        // The same transformation that unwraps the content key in the constructor.
        return KeyCipher.DEFAULT_TRANSFORM;
    }

    @Override
    public Key getKey() {
        return aesKey;
    }

    @Override
    public AlgorithmParameterSpec getAlgorithmParameterSpec() {
        return aesIvSpec;
    }

    @Override
    public String toHexString() {
        // Decrypt metadata has no hex form here, so callers get null.
        return null;
    }
}
