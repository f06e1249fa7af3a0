/*
 * Wraps a native elliptic-curve library with per-instance key state and exposes signing,
 * verification and ECDH operations whose results are reported through ECCryptoCallback. Keys come
 * either from the native layer (initKeyState or file provisioning) or from supplied bytes
 * (loadKeyPair), and the public key is cached both as an ECPublicKey and as a hex string. A
 * host-key instance is held as a static singleton: restoreHostKeyCryptoProvider either generates a
 * new pair and hands an AES-CBC encrypted "iv:ciphertext" blob to a
 * KeyClientHostKeyCryptoProvider, or decrypts such a blob with an Android keystore key to rebuild
 * the pair. Each do* handler first offers the request to the superclass and only continues when it
 * returns false.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.Util;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.R2SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.security.AgreementHolder;
import com.ix.r2.ruby.keyclient.security.FullSecretHolder;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.security.PublicKeyHolder;
import com.ix.r2.ruby.keyclient.security.SecretHolder;
import com.ix.r2.ruby.keyclient.security.SignatureHolder;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class NativeECCryptoProvider extends NativeCryptoLib {
	
	/**
	 * Values for instanceType, which is passed as the first argument to the native key calls that
	 * take a type.
	 */
	public final static int INSTANCE_TYPE_FILE_KEY = 0;
	public final static int INSTANCE_TYPE_HOST_KEY = 1;
	
	static {
		// Runs once when the class loads and puts the Bouncy Castle provider at position 1, ahead
		// of the providers already installed.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	private static final String logTag = LogUtils.getTagPrefix() + "NativeECCryptoProvider";

	/**
	 * Cache for the host-key instance; only restoreHostKeyCryptoProvider reads or writes it, and
	 * other constructors never touch it.
	 */
	private static NativeECCryptoProvider instance = null;

	private ECPrivateKey privateKey = null;
	private ECPublicKey publicKey = null;

	/**
	 * Raw private key and hex public key as given to or produced by the native layer; getters
	 * return them directly, and reset overwrites them.
	 */
	private byte[] privateBytes = null;
	private String publicHex = null;	
	
	/**
	 * True only after a public key object has been built, in loadKeyPair or generatePublicKey.
	 */
	private boolean initialized = false; 
	private int instanceType = -1;

	public byte[] test_priv_bytes = new byte[32];
	public byte[] test_pub_bytes = new byte[33];
	
	public static PrivateKeyHolder getECCKeyPair() {
		return GetECCKeyPair();
	}

			
	/**
	 * Holds the hex IV and hex ciphertext of an encrypted host key and round-trips them through
	 * the "iv:cipherText" string form.
	 */
	public static class HostKeyContainer {
		
		String iv = null;
		String cipherText = null;
		
		public HostKeyContainer(String keyData) {
			if (keyData != null) {
				StringTokenizer tokenizer = new StringTokenizer(keyData, ":");
				// Any count other than two tokens, as with a missing or extra colon, leaves both
				// fields null, so decryptHostKey later returns null for this container.
				if (tokenizer.countTokens() == 2) {
					iv = tokenizer.nextToken();
					cipherText = tokenizer.nextToken();
				} else {
					LogUtils.e(logTag, "invalid keyInfo");
				}
			} else {
				LogUtils.e(logTag, "null keyInfo");
			}
		}
		
		public HostKeyContainer(String iv, String cipherText) {
			this.iv = iv;
			this.cipherText = cipherText;
		}
		
		@Override
		public String toString() {
			return this.iv + ":" + this.cipherText;
		}
	}	
	
	public static NativeECCryptoProvider restoreHostKeyCryptoProvider(Context context, KeyClientHostKeyCryptoProvider hostKeyCryptoProvider, String secretString) throws Exception {
		
		// A null secret means "generate a new host key", so the cached instance is dropped to
		// force regeneration; with a non-null secret a cached instance is returned without looking
		// at the secret.
		if (secretString == null) {
			NativeECCryptoProvider.instance = null;
		}
		
		if (NativeECCryptoProvider.instance != null) {
			return NativeECCryptoProvider.instance;
		}
		
		// The keystore key under this alias must already exist; both the generate and the restore
		// paths depend on it.
		SecretKey skey = loadSecretKey("IXCryptoSDKHostKey");
		if (skey == null) {
			throw (new Exception("No host secret key found"));
		}
		
		if (hostKeyCryptoProvider == null) {
			throw (new Exception("hostKeyCryptoProvider is null"));
		}
		
		if (secretString == null) {
			// generate and return ok
			NativeECCryptoProvider.instance = new NativeECCryptoProvider(INSTANCE_TYPE_HOST_KEY);
			// save to key provider
			HostKeyContainer hkc1 = encryptHostKey(DataUtil.bytesToHexString(NativeECCryptoProvider.instance.privateBytes) + NativeECCryptoProvider.instance.publicHex.substring(2));
			if (hostKeyCryptoProvider != null) {
				hostKeyCryptoProvider.setHostKeyInfo(context, hkc1.toString());
			} else {
				LogUtils.e(logTag, "restoreHostKeyCryptoProvider, hostKeyCryptoProvider is null and setHostKeyInfo fail");
			}
			
		} else {
			HostKeyContainer hkc = new HostKeyContainer(secretString);
			String plaintext = decryptHostKey(hkc);
			if (plaintext == null) {
				throw (new Exception("Invalid host keys"));
			}
			// The restored plaintext is read in the same layout: hex characters 0 to 63 are the
			// 32-byte private key and 64 to 191 are the 64 coordinate bytes, which get the "04"
			// prefix back to form a 65-byte uncompressed point.
			LogUtils.d(logTag, "host key public: 04" + plaintext.substring(64, 192));
			NativeECCryptoProvider.instance = new NativeECCryptoProvider(INSTANCE_TYPE_HOST_KEY, plaintext.substring(0, 64), "04" + plaintext.substring(64, 192));
		}
		return NativeECCryptoProvider.instance;
	}
	
	private static SecretKey loadSecretKey(String keystoreAlias) throws Exception {
		// The Android keystore is opened with no load parameter and the key is fetched without a
		// password; getKey yields null when the alias is absent.
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		SecretKey secretKey = (SecretKey) keyStore.getKey(keystoreAlias, null);
		return secretKey;
	}
	
	public static HostKeyContainer encryptHostKey(String hexString) {
		try {
			SecretKey skey = loadSecretKey("IXCryptoSDKHostKey");			
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// No IV is given in encrypt mode, so the cipher picks one; it is read back and stored
			// beside the ciphertext because decryption needs the same IV.
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			byte[] iv = cipher.getIV();
			// With NoPadding the input must be a multiple of 16 bytes, otherwise doFinal throws,
			// the exception is logged and null is returned.
			byte[] ciphertext = cipher.doFinal(DataUtil.hexStringToBytes(hexString));
			if (ciphertext != null) {
				return (new HostKeyContainer(DataUtil.bytesToHexString(iv), DataUtil.bytesToHexString(ciphertext)));
			}
		} catch (Exception e) {
			LogUtils.e(logTag, "encryptHostKey exception: " + e.toString());
		}	
		return null;
	}
	
	private static String decryptHostKey(HostKeyContainer hkc) {
		
		if (hkc.cipherText == null || hkc.iv == null) {
			LogUtils.e(logTag, "decryptHostKey HostKeyContainer invalid");
			return (null);
		}
		
		try {
			SecretKey skey = loadSecretKey("IXCryptoSDKHostKey");			
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Decryption rebuilds the IV from the container's hex, and any failure, including a
			// wrong key or bad hex, is logged and turned into null.
			cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(DataUtil.hexStringToBytes(hkc.iv)));
			byte[] plaintext = cipher.doFinal(DataUtil.hexStringToBytes(hkc.cipherText));
			if (plaintext != null) {
				return(DataUtil.bytesToHexString(plaintext));				
			}
		} catch (Exception e) {
			LogUtils.e(logTag, "decryptHostKey exception: " + e.toString());
		}
		
		return (null);
		
	}
		
	private void loadKeyPair(byte[] privateKey, byte[] publicKey) {
		BigInteger bi = new BigInteger(privateKey);
		int i = bi.signum();
		
		try {
			// A private key that cannot be parsed is only logged; whether the instance counts as
			// initialized depends solely on the public key below.
			this.privateKey = Util.generateECPrivateKey(privateKey);
			String privString = Util.bytesToHexString(this.privateKey.getD().toByteArray());
		} catch (Exception e) {
			LogUtils.e(logTag, "generateECPrivateKey exception: " + e.toString());
		}
		
		try {
			this.publicKey = Util.generateECPublicKey(publicKey);
		} catch (Exception e) {
			LogUtils.e(logTag, "generateECPublicKey exception: " + e.toString());
		}
		if (this.publicKey != null) {
			this.initialized = true;
			// The native layer is given the uncompressed encoding of the parsed public key, so a
			// 33-byte compressed input reaches it as 65 bytes.
			this.InitKeys(this.instanceType, privateKey, this.publicKey.getQ().getEncoded(false));
		}
				
	}
	
	private void initKeyState() {
		// Asks the native layer for the key pair of this instance type; on failure privateBytes
		// and publicHex stay null and isInit reports false.
		PrivateKeyHolder pkh = this.InitPrivateKey(this.instanceType);
		if (pkh == null) {
			LogUtils.e(logTag, "InitPrivateKey fail");
			this.initialized = false;
			return;
		}
		this.privateBytes = pkh.getPrivateBytes();
		this.publicHex = Util.bytesToHexString(pkh.getPublicBytes());
		this.InitKeys(this.instanceType, this.privateBytes, pkh.getPublicBytes());
		// Builds and caches the ECPublicKey from the native public key, which also sets
		// initialized.
		this.generatePublicKey();
	}
	
	// does not validate host key!
	public NativeECCryptoProvider(int instanceType, String hostKey, String hostPublic) {
		this(instanceType, Util.hexStringToBytes(hostKey), Util.hexStringToBytes(hostPublic));
	}
	
	// does not validate host key!
	public NativeECCryptoProvider(int instanceType, byte[] hostKey, byte[] hostPublic) {
		// instanceType must be set before loadKeyPair, because loadKeyPair passes it to InitKeys.
		this.instanceType = instanceType;
		this.privateBytes = hostKey;
		this.publicHex = Util.bytesToHexString(hostPublic);
		loadKeyPair(hostKey, hostPublic);
	}
	
	public NativeECCryptoProvider(int instanceType) {
		this.instanceType = instanceType;
		initKeyState();
	}
	
	public NativeECCryptoProvider(KeyClient keyclient, int instanceType, String hostKey, String hostPublic) {
		this(keyclient, instanceType, Util.hexStringToBytes(hostKey), Util.hexStringToBytes(hostPublic));
	}
	
	public NativeECCryptoProvider(KeyClient keyclient, int instanceType, byte[] hostKey, byte[] hostPublic) {
		super(keyclient);
		this.instanceType = instanceType;
		this.privateBytes = hostKey;
		this.publicHex = Util.bytesToHexString(hostPublic);
		loadKeyPair(hostKey, hostPublic);
	}
	
	public NativeECCryptoProvider(KeyClient keyclient, int instanceType) {
		super(keyclient);
		this.instanceType = instanceType;
		initKeyState();
	}
		
	public NativeECCryptoProvider() {
		super();
		this.instanceType = INSTANCE_TYPE_FILE_KEY;
		initKeyState();
	}
	
	public NativeECCryptoProvider(KeyClient keyclient) {
		super(keyclient);
		this.instanceType = INSTANCE_TYPE_FILE_KEY;
		// Prefers a key pair provisioned from file, but falls back to initKeyState when there is
		// no key client or provisioning returns null.
		PrivateKeyHolder pkh = provisionCryptoKeyPairByFile();
		if (keyclient != null && pkh != null) {
			this.privateBytes = pkh.getPrivateBytes();
			this.publicHex = Util.bytesToHexString(pkh.getPublicBytes());
			this.InitKeys(this.instanceType, pkh.getPrivateBytes(), pkh.getPublicBytes());
			this.generatePublicKey();
		} else {
			initKeyState();
		}
	}
	
	@Override
	public String getName() {
		return "NativeECCryptoProvider-secp256k1";
	}
	
	/**
	 * Returns the internal array itself, so writing to it or calling reset changes what this
	 * instance holds.
	 */
	public byte[] getPrivateByteArray() {
		return this.privateBytes;		
	}
	
	public String getPrivateString() {
		return DataUtil.bytesToHexString(this.privateBytes);
	}
	
	public String getPublicString() {
		return this.publicHex;
	}
	
	@Override
	public String getPublicKey() {
		return this.publicHex;
	}
	
	public void reset() {
		// Zeroes the private key array in place before the native keys are re-initialised with
		// all-zero arrays; this fails if no private key was ever set.
		Arrays.fill(this.privateBytes, (byte)0);
		this.publicHex = "";
		byte[] testPrivate = DataUtil.hexStringToBytes("0000000000000000000000000000000000000000000000000000000000000000");
		byte[] testPublic = DataUtil.hexStringToBytes("0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
		this.InitKeys(this.instanceType, testPrivate, testPublic);
	}

	@Override
	protected String getTAG() {
		return logTag;
	}

	@Override
	public void processCryptoData(String data, Bundle cryptoConfig, ECCryptoCallback eccrypto_cb) {
		super.processCryptoData(data, cryptoConfig, eccrypto_cb);
	}

	@Override
	protected boolean doECDSASign(byte[] data, byte[] cryptoParams, ECCryptoCallback eccrypto_cb) {
		
		LogUtils.d(logTag, "doECDSASign");
		
		// Every override follows this pattern: a true from the superclass means the request was
		// already answered, so nothing more is done here.
		if (super.doECDSASign(data, cryptoParams, eccrypto_cb)) {
			return (true); // something processed
		}
		
		if (data == null) {
			LogUtils.e(logTag, "doECDSASign: Null data");
			eccrypto_cb.onECDSASignatureReady(2, null);	
			return (true);
		}
		
		// Status codes reported to the callback are 0 for success, 2 for missing input and 3 for a
		// failed operation.
		SignatureHolder sh = ECDSAsign(this.instanceType, data);
		if (sh == null) {
			eccrypto_cb.onECDSASignatureReady(3, null);	
			return (true);
		}
		
		LogUtils.d(logTag, "signature=" + Util.bytesToHexString(sh.getSignature()));
		
		eccrypto_cb.onECDSASignatureReady(0, sh.getSignature());
		
		return (true);
	}
	
	@Override
	protected boolean doSE_ECDSASign(byte[] data, byte[] cryptoParams, final ECCryptoCallback eccrypto_cb) {
		
		LogUtils.d(logTag, "doSE_ECDSASign");
		
		if (super.doSE_ECDSASign(data, cryptoParams, eccrypto_cb)) {
			return (true); // something processed
		}
		
		if (cryptoParams == null) {
			LogUtils.e(logTag, "doSE_ECDSASign: Null digest");
			eccrypto_cb.onECDSASignatureReady(2, null);	
			return (true);
		}
		
		// Without the bypass flag a missing key client is reported as status 4; with it, a key
		// client is fetched from KeyClientManager and kept in mKeyClient for later calls.
		if (!bByPassKeyClientCheck && mKeyClient == null) {
			LogUtils.e(logTag, "doSE_ECDSASign: key client null");
			eccrypto_cb.onECDSASignatureReady(4, null);
			return (true);
		} else if (bByPassKeyClientCheck && mKeyClient == null) {
			mKeyClient = KeyClientManager.getKeyClientInstance(2);
		}
		
		R2SecurityKey r2SKey = (R2SecurityKey)mKeyClient.getSecurityKey();
		if (r2SKey != null) {
			// Signs the digest in cryptoParams, not data, as hex; the result arrives
			// asynchronously, so this method returns before the callback fires.
			r2SKey.sign(DataUtil.bytesToHexString(cryptoParams), new SecurityKey.SecurityKeyDataCallback() {
				@Override
				public void onDataReady(String signature) {
					eccrypto_cb.onECDSASignatureReady(0, DataUtil.hexStringToBytes(signature));
				}

				@Override
				public void onDataNotAvailable(int error, int data) {
					LogUtils.e(logTag, "doSE_ECDSASign: sign fail, error=" + error);
					eccrypto_cb.onECDSASignatureReady(3, null);
				}
			});
		} else {
			eccrypto_cb.onECDSASignatureReady(4, null);
		}
		
		return (true);
	}

	@Override
	protected boolean doECDSAVerify(byte[] meta, byte[] data, byte[] cryptoParams, byte[] signature, ECCryptoCallback eccrypto_cb) {
		
		LogUtils.d(logTag, "doECDSAVerify");
		
		if (super.doECDSAVerify(meta, data, cryptoParams, signature, eccrypto_cb)) {
			return (true); // something processed
		}
		
		int len = signature.length;
		
		// The callback always gets status 0 here; whether the signature matched is carried only by
		// the boolean.
		boolean valid = this.ECDSAVerifyOther(this.instanceType, meta, data, signature);		
		eccrypto_cb.onECDSAVerify(0, valid);
		return (true);		
	}
	
	@Override
	protected boolean doECDHEncrypt(byte[] publickKeyBytes, ECCryptoCallback eccrypto_cb) {
		
		LogUtils.d(logTag, "doECDHEncrypt");
		
		if (super.doECDHEncrypt(publickKeyBytes, eccrypto_cb)) {
			return (true); // something processed
		}
		
		byte[] ucPublicKey;
		// Accepts a 33-byte compressed or a 65-byte uncompressed point; anything else is status 2,
		// because the native agreement calls take only the 65-byte form.
		if (publickKeyBytes.length == 33) {
			try {
				// inflate the compressed public key to the 65-byte version
				ECPublicKey pk = Util.generateECPublicKey(publickKeyBytes);
				byte[] q = pk.getQ().getEncoded(false);
				ucPublicKey = q.clone();
			} catch (Exception e) {
				LogUtils.e(logTag, "Exception: " + e.toString());
				eccrypto_cb.onECDHSharedSecretReady(3, null, null);
				return (true);
			}
		} else if (publickKeyBytes.length == 65) {
			ucPublicKey = publickKeyBytes.clone();
		} else {
			LogUtils.e(logTag, "public key length incorrect: " + publickKeyBytes.length);
			eccrypto_cb.onECDHSharedSecretReady(2, null, null);
			return (true);
		}
		
		// Computes an agreement against the peer key without an instance type, returning a new
		// ephemeral public key together with the shared secret.
		AgreementHolder ah = this.ECDHGetAgreement(ucPublicKey);
		
		if (ah != null) {
			SecretHolder sh = ah.getSecretHolder();
			if (sh != null) {
				byte[] epk = ah.getEmpheralPublicKey();
				try {
					// The ephemeral key is parsed only to check that it is a valid point before it
					// is sent with the secret.
					ECPublicKey pubKey = Util.generateECPublicKey(epk);
					if (pubKey != null) {
						eccrypto_cb.onECDHSharedSecretReady(0, epk, sh.getSecret());
						return (true);
					}
				} catch (Exception e) {
					LogUtils.e(logTag, "Exception: " + e.toString());
					eccrypto_cb.onECDHSharedSecretReady(3, null, null);
				}
				return (true);
			}
		}
		
		eccrypto_cb.onECDHSharedSecretReady(3, null, null);
		return (true);		
	}
	
	@Override
	protected boolean doECDHDecrypt(byte[] ephemeralPublicKeyBytes, ECCryptoCallback eccrypto_cb) {
		
		LogUtils.d(logTag, "doECDHDecrypt");
		
		if (super.doECDHDecrypt(ephemeralPublicKeyBytes, eccrypto_cb)) {
			return (true); // something processed
		}
		
		byte[] ucPublicKey;
		if (ephemeralPublicKeyBytes.length == 33) {
			try {
				// inflate the compressed public key to the 65-byte version
				ECPublicKey epk = Util.generateECPublicKey(ephemeralPublicKeyBytes);
				byte[] q = epk.getQ().getEncoded(false);
				ucPublicKey = q.clone();
			} catch (Exception e) {
				LogUtils.e(logTag, "Exception: " + e.toString());
				eccrypto_cb.onECDHSharedSecretReady(3, null, null);
				return (true);
			}
		} else if (ephemeralPublicKeyBytes.length == 65){
			ucPublicKey = ephemeralPublicKeyBytes.clone();
		} else {
			LogUtils.e(logTag, "public key length incorrect: " + ephemeralPublicKeyBytes.length);
			eccrypto_cb.onECDHSharedSecretReady(2, null, null);
			return (true);
		}
		
		// Uses this instance's own key with the peer's ephemeral key, so no ephemeral key is
		// returned and the callback receives null in that slot.
		AgreementHolder ah = this.ECDHGetSelfAgreement(this.instanceType, ucPublicKey);
		
		if (ah != null) {
			SecretHolder sh = ah.getSecretHolder();
			if (sh != null) {
				eccrypto_cb.onECDHSharedSecretReady(0, null, sh.getSecret());
				return (true);
			}
		}
		
		eccrypto_cb.onECDHSharedSecretReady(3, null, null);
		return (true);		
	}
	
	@Override
	protected boolean doECDHDecryptFull(byte[] ephemeralPublicKeyBytes, ECCryptoCallback eccrypto_cb) {
	
		LogUtils.d(logTag, "doECDHDecryptFull");
		
		if (super.doECDHDecryptFull(ephemeralPublicKeyBytes, eccrypto_cb)) {
			return (true); // something processed
		}
		
		byte[] ucPublicKey;
		if (ephemeralPublicKeyBytes.length == 33) {
			try {
				// inflate the compressed public key to the 65-byte version
				ECPublicKey pk = Util.generateECPublicKey(ephemeralPublicKeyBytes);
				byte[] q = pk.getQ().getEncoded(false);
				ucPublicKey = q.clone();
			} catch (Exception e) {
				LogUtils.e(logTag, "Exception: " + e.toString());
				eccrypto_cb.onECDHSharedSecretReady(3, null, null);
				return (true);
			}
		} else if (ephemeralPublicKeyBytes.length == 65) {
			ucPublicKey = ephemeralPublicKeyBytes.clone();
		} else {
			LogUtils.e(logTag, "public key length incorrect: " + ephemeralPublicKeyBytes.length);
			eccrypto_cb.onECDHSharedSecretReady(2, null, null);
			return (true);
		}
		
		// Same input handling as doECDHDecrypt, but the result comes from the full-secret native
		// call.
		FullSecretHolder fsc = this.ECDHGetSelfAgreementFull(this.instanceType, ucPublicKey);
		
		if (fsc != null) {
			eccrypto_cb.onECDHSharedSecretReady(0, null, fsc.getSecret());
			return (true);
		}
		
		eccrypto_cb.onECDHSharedSecretReady(3, null, null);
		return (true);
	}

	@Override
	protected PublicKey generatePublicKey() {
		// The cached key is returned first, so the native public key is read at most once per
		// successful build.
		if (this.publicKey != null) {
			return this.publicKey;
		}
		PublicKeyHolder pkh = this.GetPublicKey(this.instanceType);
		if (pkh != null) {
			try {
				// A 65-byte key is treated as an uncompressed point and converted from hex; other
				// lengths, such as a 33-byte compressed point, go through generateECPublicKey.
				if (pkh.getBytes().length == 65) {
					this.publicKey = Util.ucPublicKeyToPublicKey(Util.bytesToHexString(pkh.getBytes()));
				} else {
					this.publicKey = Util.generateECPublicKey(pkh.getBytes());
				}
				this.initialized = true;
			} catch (Exception e) {
				LogUtils.e(logTag, "generatePublicKey exception: " + e.toString());
				this.initialized = false;
				return (null);
			}
		}
		return this.publicKey;
	}

	@Override
	protected byte[] generatePublicKeyBytes() {
		// Does not build the key on demand; before generatePublicKey or loadKeyPair has succeeded
		// this returns null.
		if (this.publicKey != null) {
			return this.publicKey.getQ().getEncoded(false);
		}
		return (null);
	}

	@Override
	public boolean isInit() {
		return (this.initialized);
	}
}
