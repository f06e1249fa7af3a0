/*
 * Wraps a javax Cipher set up from metadata that supplies the transform, key and IV, and hands it
 * out as decrypting input streams or encrypting output streams. getInstance is the only way in: it
 * checks the mode, key and IV, then creates and initializes the Cipher. Metadata is the public
 * view; MetadataImpl adds the secret parts and is implemented by EncryptMetadata and the
 * fixed-value MockMetadata.
 */
package com.ix.sdk.key;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher built from key metadata
 *
 */
public class KeyCipher {
	/**
	 * Counter mode without padding makes the ciphertext the same length as the plaintext, and the
	 * same key and IV decrypt what they encrypted.
	 */
	public static String DEFAULT_TRANSFORM = "AES/CTR/NoPadding";
	public static final int ENCRYPT_MODE = Cipher.ENCRYPT_MODE;
	public static final int DECRYPT_MODE = Cipher.DECRYPT_MODE;
	private Cipher cipher = null;
	private Metadata metadata = null;

	/**
	 * Public description of the encrypted content key
	 */
	public interface Metadata {
		String getReceiverPublicKey();
		String getEphemeralPublicKey();
		String toHexString();
	}
	
	/**
	 * Carries the secret key material; because it is protected, getKey stays out of the public
	 * Metadata view.
	 */
	protected interface MetadataImpl extends Metadata {
		String getTransformation();
		Key getKey();
		AlgorithmParameterSpec getAlgorithmParameterSpec();
	}

	/**
	 * Creates KeyCipher instance
	 *
	 * @param mode - KeyCipher.DECRYPT_MODE or
	 *             KeyCipher.ENCRYPT_MODE
	 * @param metadata metadata holding key and IV
	 * @return initialized KeyCipher
	 * @throws KeyCipherException 
	 */
	public static KeyCipher getInstance(
			int mode, Metadata metadata) throws KeyCipherException {
		if (mode != ENCRYPT_MODE &&
				mode != DECRYPT_MODE) {
			throw new KeyCipherException(
					"Not supported mode" + mode);
		}
		// Precondition: metadata must implement MetadataImpl. A plain Metadata or null fails here
		// with an unchecked exception, not KeyCipherException.
		MetadataImpl instance = (MetadataImpl)metadata;
		if(instance.getKey() == null) {
			throw new KeyCipherException(
					"No AES Key");
		}
		if(instance.getAlgorithmParameterSpec() == null) {
			throw new KeyCipherException(
					"No AES IV");
		}
	
		// An unknown transform, or a key or IV the cipher rejects, is wrapped as
		// KeyCipherException with the original as cause.
		try {
			Cipher cipher = Cipher.getInstance(instance.getTransformation());
			// instance.getAlgorithmParameterSpec() -> IVParameterSpec
			cipher.init(mode, instance.getKey(), instance.getAlgorithmParameterSpec());

			return new KeyCipher(cipher, metadata);
		} catch (Exception e) {
			throw new KeyCipherException(e);
		}
	}

	private KeyCipher(Cipher c, Metadata md) {
		cipher = c;
		metadata = md;
	}

	/**
	 * Get the Metadata
	 */
	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Call while decrypting
	 */
	public CipherInputStream getCipherInputStream(InputStream is) {
		// Both stream methods share one Cipher whose counter advances with each byte, so a
		// KeyCipher should serve a single stream.
		return new CipherInputStream(is, cipher);
	}

	/**
	 * Call while encrypting
	 */
	public CipherOutputStream getCipherOutputStream(OutputStream os) {
		return new CipherOutputStream(os, cipher);
	}	
	
	private static String mockKey = "0123456789012345";
	private static byte[] mockIv = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * Metadata with a fixed key and IV, for demo use only
	 */
	public static Metadata getMockKeyCipherMetadata() {
		return new MockMetadata();
	}

	static class MockMetadata implements MetadataImpl {

		@Override
		public String getReceiverPublicKey() {
			return null;
		}
		@Override
		public String getEphemeralPublicKey() {
			return null;
		}
		@Override
		public String toHexString() {
			return null;
		}
		@Override
		public String getTransformation() {
			return DEFAULT_TRANSFORM;
		}
		@Override
		public Key getKey() {
			// Builds a new key spec on each call from the bytes of mockKey in the platform default
			// charset.
			return new SecretKeySpec(mockKey.getBytes(), "AES");
		}
		@Override
		public AlgorithmParameterSpec getAlgorithmParameterSpec() {
			return new IvParameterSpec(mockIv);
		}
	}
}
