/*
 * Builds the sender side of an envelope: a fresh random AES-256 content key and IV are made, then
 * encrypted under a key agreed by ECDH between a new ephemeral secp256k1 key pair and the
 * receiver's public key. The result is packed into a KeyCipherMetadata protobuf with the receiver
 * key, the ephemeral public key and the wrapping IV. All work happens in the constructor. The
 * getters then feed KeyCipher.getInstance, which reads the content key, its IV and the transform
 * to set up the stream cipher.
 */
package com.ix.sdk.key;

import com.google.protobuf.ByteString;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;

public class EncryptMetadata implements KeyCipher.MetadataImpl {

	/**
	 * Random content key for the data itself; the serialized metadata carries it only in encrypted
	 * form.
	 */
	private SecretKey key;
	/**
	 * IV that goes with key for the content stream; it is separate from the IV used to wrap them.
	 */
	private IvParameterSpec iv;
    private String receiverPublicKey, ephemeralPublicKey;
	/**
	 * Set only when the constructor completes, because any failure throws instead, so every
	 * constructed object has it.
	 */
	private KeyProxyProtocolBuffers.KeyCipherMetadata metadata;

    /**
     * Generates a random AES content key and IV and wraps them for the
     * receiver using an ephemeral ECDH key agreement.
     *
     * @param receiverPublicKeyString hex encoded receiver EC public key
     * @throws KeyCipherException if the receiver key is missing or invalid
     */
    EncryptMetadata(String receiverPublicKeyString) throws KeyCipherException {
    	// A null key is rejected before parsing, so it reports INVALID_PARAMETER rather than
    	// INVALID_RECEIVER.
    	if(receiverPublicKeyString == null) {
    		LogUtils.e("EncryptMetadata", "receiverPublicKeyString null");
    		throw new KeyCipherException(KeyCipherException.INVALID_PARAMETER);
    	}
    	// Validate the receiver public key
    	ECPublicKey
    	receiverPublicKey;
    	// Any failure to decode the hex or build the point becomes INVALID_RECEIVER, and the
    	// underlying exception is dropped.
    	try {
    		receiverPublicKey = 
    				DataUtil.generateECPublicKey(DataUtil.hexStringToBytes(receiverPublicKeyString));
		} catch (Exception e) {
    		LogUtils.e("EncryptMetadata", "receiver public key invalid");
			throw new KeyCipherException(
					KeyCipherException.INVALID_RECEIVER);
		}
    	try {
            // Kept as the caller's hex string, not re-encoded from the parsed key.
            this.receiverPublicKey = receiverPublicKeyString;
            KeyPairGenerator ephemeralKeyGen = 
            		KeyPairGenerator.getInstance(
            			"ECDH", 
            			"SC");
            // The receiver key must lie on this same curve, or doPhase fails and the constructor
            // throws INVALID_PARAMETER.
            ephemeralKeyGen.initialize(
            		new ECGenParameterSpec("secp256k1"), 
            		new SecureRandom());
            
            KeyPair ephemeralKeyPair = ephemeralKeyGen.generateKeyPair();
            ECPrivateKey ephemeralPrivate = 
            		(ECPrivateKey)ephemeralKeyPair.getPrivate();
            // Uncompressed point encoding is 0x04 followed by X and Y, which is 65 bytes or 130
            // hex characters on this 256-bit curve; the receiver needs it to rebuild the same
            // secret.
            ephemeralPublicKey  = 
            		DataUtil.bytesToHexString(
            			((ECPublicKey)ephemeralKeyPair.getPublic()).getQ().
            				getEncoded(false));
            // ECDH with Ephemeral Private Key and Receiver Public Key
            KeyAgreement agreement = 
            	KeyAgreement.getInstance(
            		"ECDH", 
                    "SC");
            agreement.init(ephemeralPrivate);
            agreement.doPhase(receiverPublicKey, true);
            byte[] secret = agreement.generateSecret();
            // Shared Secret
            Key encryptKey = 
            		new SecretKeySpec(secret, "AES");
            // AES
            KeyGenerator keyGen = 
        			KeyGenerator.getInstance("AES");
            // The 256-bit content key is independent of the shared secret.
            keyGen.init(256);
        	this.key = keyGen.generateKey();
            // IV
        	SecureRandom random = new SecureRandom();
            byte[] ivBytes = 
        			new byte[16];
        	random.nextBytes(ivBytes);
        	this.iv = new IvParameterSpec(ivBytes);
        	// IvParameterSpec copies its array, so refilling ivBytes gives the wrapping IV a
        	// second random value while this.iv keeps the first.
        	random.nextBytes(ivBytes);
            IvParameterSpec encryptIV = new IvParameterSpec(ivBytes);

            // Encryption cipher
            Cipher encryptCipher = 
            		Cipher.getInstance(KeyCipher.DEFAULT_TRANSFORM);
            encryptCipher.init(
            		Cipher.ENCRYPT_MODE, 
            		encryptKey, 
            		encryptIV);
            // Encrypt metadata
            ByteArrayOutputStream out = 
            		new ByteArrayOutputStream();
            // The plaintext to wrap is the 32-byte key followed by the 16-byte IV; with
            // DEFAULT_TRANSFORM's counter mode and no padding, the ciphertext is also 48 bytes.
            out.write(key.getEncoded());
            out.write(iv.getIV());
            byte[] encryptedKey = encryptCipher.doFinal(out.toByteArray());
            
            // A receiver can redo ECDH with its private key and the ephemeral key, then decrypt
            // with encryptIV; the plain content key never enters the message.
            metadata = KeyProxyProtocolBuffers.KeyCipherMetadata.newBuilder()
	            .setReceiverPublicKey(this.receiverPublicKey)
	            .setEphemeralPublicKey(ephemeralPublicKey)
	            .setEncryptedContentKey(ByteString.copyFrom(encryptedKey))
	            .setEncryptIV(ByteString.copyFrom(encryptIV.getIV()))
	            .build();
    	} catch(Exception e) {
    		// Every failure after validation, including provider lookup, maps to
    		// INVALID_PARAMETER, with only its text logged.
    		LogUtils.e("EncryptMetadata", 
    				"EncryptMetadata exception:" + 
    				e.toString());
    		throw new KeyCipherException(KeyCipherException.INVALID_PARAMETER);
    	}
    }
    
    @Override
	public String getReceiverPublicKey() {
		return receiverPublicKey;
	}

	@Override
	public String getEphemeralPublicKey() {
		return ephemeralPublicKey;
	}

	@Override
	public String toHexString() {
		if(metadata != null) {
			// Serializes the protobuf and hex encodes it with the sdk DataUtil.
			return com.ix.sdk.util.DataUtil.bytesToHexString(metadata.toByteArray());
		}
		return null;
	}

	@Override
	public String getTransformation() {
		return KeyCipher.DEFAULT_TRANSFORM;
	}

	@Override
	public Key getKey() {
		return key;
	}

	@Override
	public AlgorithmParameterSpec getAlgorithmParameterSpec() {
		// Returns the content IV, not the wrapping IV, so KeyCipher runs the data stream with the
		// same key and IV that were wrapped.
		return iv;
	}
}
