/*
 * Runs the key-server KeyCipher against NativeECCryptoProvider keys. A cipher made for a
 * receiver's public key seals content. The test then opens the metadata by hand to show that the
 * content key comes back with that receiver's ECDH secret and not with another key's. setUp clears
 * the KeyProxyManager singleton before each test. Further tests check that bad metadata and a bad
 * receiver key are refused with their KeyCipherException messages, and that a provider signature
 * verifies as SHA256withECDSA only under its own public key.
 */
package com.ix.sdk.key;

import android.app.Application;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The crypto the key proxies rest on: a content key wrapped for a receiver opens with the
 * receiver's own ECDH (as DecryptMetadata does it), and account-key signatures verify as ECDSA
 * over SHA-256.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentCipherTest {
    private KeyProxyManager manager;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance so getInstance builds a fresh manager, which keeps one test's
        // key server setting from carrying into the next.
        SdkTestSupport.setStatic(KeyProxyManager.class, "instance", null);
        manager = KeyProxyManager.getInstance();
        manager.enableKeyServer(true, SdkTestSupport.KEY_SERVER_URL);
    }

    /**
     * Unwraps the content key the way a receiver does. The ephemeral public key from the metadata
     * goes through ECDH with the receiver's private key, the derived secret becomes the AES key,
     * and the metadata's IV opens the encrypted content key. secret[0] is read right after
     * processCryptoData, so the callback must run before that call returns.
     */
    private static byte[] unwrapContentKey(NativeECCryptoProvider receiver, KeyProxyProtocolBuffers.KeyCipherMetadata metadata)
            throws Exception {
        // A one-slot array lets the anonymous callback hand back the derived secret.
        final byte[][] secret = new byte[1][];
        Bundle bundle = new Bundle();
        bundle.putByteArray("DATA_PUBLIC_KEY", DataUtil.hexStringToBytes(metadata.getEphemeralPublicKey()));
        receiver.processCryptoData("TAG_ECIES_DECRYPT", bundle, new SimpleECCryptoCallback() {
            @Override
            public void onECDHSharedSecretReady(int status, byte[] ephemeral, byte[] derived) {
                assertEquals(0, status);
                secret[0] = derived;
            }
        });
        // The same transform the sealing side names in KeyCipher.
        Cipher cipher = Cipher.getInstance(KeyCipher.DEFAULT_TRANSFORM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret[0], "AES"),
                new IvParameterSpec(metadata.getEncryptIV().toByteArray()));
        return cipher.doFinal(metadata.getEncryptedContentKey().toByteArray());
    }

    @Test
    public void contentEncryptedForAReceiverOpensWithTheReceiversKey() throws Exception {
        NativeECCryptoProvider receiver = new NativeECCryptoProvider();
        // Turns a serialized key-server proxy back into a proxy through the manager, then asks it
        // for an encrypting cipher aimed at the receiver's public key.
        KeyCipher encrypt = manager.toKeyProxy(new SerializedKeyProxy.Builder().setType(
                com.ix.sdk.key.interfaces.KeyProxy.Type.KEY_SERVER).setURL(SdkTestSupport.KEY_SERVER_URL).build().toHexString())
                .getEncryptKeyCipher(receiver.getPublicKey());

        byte[] plain = "wallet backup".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        // The stream is closed before sealed is read, so all the output is in sealed before
        // decryption.
        try (OutputStream out = encrypt.getCipherOutputStream(sealed)) {
            out.write(plain);
        }

        // The metadata goes through its hex form and is parsed back as protobuf, which is the form
        // a receiver would get.
        KeyProxyProtocolBuffers.KeyCipherMetadata metadata = KeyProxyProtocolBuffers.KeyCipherMetadata.parseFrom(
                DataUtil.hexStringToBytes(encrypt.getMetadata().toHexString()));
        assertEquals(receiver.getPublicKey(), metadata.getReceiverPublicKey());
        byte[] keyAndIv = unwrapContentKey(receiver, metadata);
        // The 48 unwrapped bytes split into the content key (bytes 0 to 31, a 32-byte AES key) and
        // its IV (bytes 32 to 47).
        assertEquals(48, keyAndIv.length);

        Cipher cipher = Cipher.getInstance(KeyCipher.DEFAULT_TRANSFORM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyAndIv, 32), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(keyAndIv, 32, 48)));
        // Decrypting the sealed bytes with that key and IV must give back the original text.
        assertArrayEquals(plain, cipher.doFinal(sealed.toByteArray()));
    }

    @Test
    public void contentKeyDoesNotOpenWithAnotherKey() throws Exception {
        NativeECCryptoProvider receiver = new NativeECCryptoProvider();
        NativeECCryptoProvider other = new NativeECCryptoProvider();
        KeyCipher encrypt = manager.toKeyProxy(new SerializedKeyProxy.Builder().setType(
                com.ix.sdk.key.interfaces.KeyProxy.Type.KEY_SERVER).setURL(SdkTestSupport.KEY_SERVER_URL).build().toHexString())
                .getEncryptKeyCipher(receiver.getPublicKey());
        KeyProxyProtocolBuffers.KeyCipherMetadata metadata = KeyProxyProtocolBuffers.KeyCipherMetadata.parseFrom(
                DataUtil.hexStringToBytes(encrypt.getMetadata().toHexString()));
        // ECDH with a different private key derives a different secret. The test expects the first
        // 32 bytes it recovers to differ from the right receiver's content key.
        byte[] wrong = unwrapContentKey(other, metadata);
        assertTrue(!Arrays.equals(Arrays.copyOf(wrong, 32), encrypt.getMetadata() == null ? null
                : Arrays.copyOf(unwrapContentKey(receiver, metadata), 32)));
    }

    @Test
    public void malformedMetadataIsRejected() {
        try {
            // Two bytes of hex are not valid metadata, so getDecryptKeyCipher must throw
            // INVALID_KEY_CIPHER_METADATA.
            manager.toKeyProxy(new SerializedKeyProxy.Builder().setType(
                    com.ix.sdk.key.interfaces.KeyProxy.Type.KEY_SERVER).setURL(SdkTestSupport.KEY_SERVER_URL).build().toHexString())
                    .getDecryptKeyCipher("0aff");
            fail("malformed metadata accepted");
        } catch (KeyCipherException expected) {
            assertEquals(KeyCipherException.INVALID_KEY_CIPHER_METADATA, expected.getMessage());
        }
    }

    @Test
    public void encryptingForAnInvalidReceiverKeyIsRefused() {
        try {
            manager.toKeyProxy(new SerializedKeyProxy.Builder().setType(
                    com.ix.sdk.key.interfaces.KeyProxy.Type.KEY_SERVER).setURL(SdkTestSupport.KEY_SERVER_URL).build().toHexString())
                    .getEncryptKeyCipher("04" + KeyServerJobsTest.repeat("00", 64));
            fail("content key wrapped for a point off the curve");
        } catch (KeyCipherException expected) {
            assertEquals(KeyCipherException.INVALID_RECEIVER, expected.getMessage());
        }
    }

    @Test
    public void accountKeySignatureIsEcdsaOverSha256OfTheData() throws Exception {
        NativeECCryptoProvider key = new NativeECCryptoProvider();
        // The signed data is these eight ASCII bytes, not the bytes the hex would spell.
        byte[] data = "04abcdef".getBytes(StandardCharsets.US_ASCII);
        final byte[][] signature = new byte[1][];
        Bundle bundle = new Bundle();
        bundle.putByteArray("DATA_SIGN_PLAN_DATA", data);
        key.processCryptoData("TAG_ECDSA_SIGN", bundle, new SimpleECCryptoCallback() {
            @Override
            public void onECDSASignatureReady(int status, byte[] sig) {
                assertEquals(0, status);
                signature[0] = sig;
            }
        });
        assertNotNull(signature[0]);
        // A 64-byte signature holds r and s side by side, 32 bytes each. convertToDER turns it
        // into the DER form that Signature.verify expects.
        assertEquals(64, signature[0].length);

        // "SC" is the SpongyCastle provider name, which must be registered for getInstance to find
        // it. SHA256withECDSA hashes the data itself before checking.
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SC");
        verifier.initVerify(DataUtil.generateECPublicKey(DataUtil.hexStringToBytes(key.getPublicKey())));
        verifier.update(data);
        assertTrue(verifier.verify(DataUtil.convertToDER(signature[0])));

        // The same signature over the same data must fail under a fresh key's public key.
        verifier.initVerify(DataUtil.generateECPublicKey(DataUtil.hexStringToBytes(new NativeECCryptoProvider().getPublicKey())));
        verifier.update(data);
        assertTrue(!verifier.verify(DataUtil.convertToDER(signature[0])));
    }
}
