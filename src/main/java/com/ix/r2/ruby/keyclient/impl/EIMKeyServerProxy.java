/*
 * Connects this device to a remote key server, using HTTP calls through KeyServerApi and a
 * socket.io websocket whose loss counts as detaching. attach checks TCP reachability on a
 * background thread, fetches the server's session public key, marks the proxy attached and opens
 * the socket; any disconnect, connect error or timeout resets all state and notifies the
 * registered detach callbacks. Session creation and restore, encrypt and decrypt forward to the
 * API and turn the server's reason strings into Error codes, detaching on failure. Two AES/CTR
 * secrets are derived by ECDH against the session public key, so attach must succeed before
 * setupChannelProtection or setupEphemeralSecret can produce anything.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.cloud.Callback;
import com.ix.r2.ruby.keyclient.cloud.KeyServerApi;
import com.ix.r2.ruby.keyclient.cloud.model.DecryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.EncryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.KeyServerPublicKey;
import com.ix.r2.ruby.keyclient.cloud.model.Session;
import com.ix.r2.ruby.keyclient.cloud.model.SessionData;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;
import com.ix.sdk.key.KeyProxyManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.spongycastle.jce.interfaces.ECPublicKey;

/**
 * Key server proxy: attached and loggedIn are the state seen through isAttached and isLogin, and
 * detach clears them together with every cached key and secret.
 */
public class EIMKeyServerProxy extends BaseKeyServerProxy {
	private static final String LOG_TAG = "EIMKeyServerProxy";

	/**
	 * Set only after the server's session public key arrives; notifyDetached clears it through
	 * detach, so releaseSocket reports each detach once.
	 */
	private boolean attached = false;
	/**
	 * Set by a successful encrypt or decrypt, and cleared only by detach.
	 */
	private boolean loggedIn = false;

	private KeyServerApi api = new KeyServerApi();
	private Socket socket;
	/**
	 * A single worker thread, so connection checks from repeated attach calls run one after
	 * another and never on the caller's thread.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	@Override
	public boolean isAttached() {
		return attached;
	}

	@Override
	public boolean isLogin() {
		return loggedIn;
	}

	@Override
	public void cancelAttach() {
	}

	@Override
	public String getType() {
		return "keyserver";
	}

	@Override
	public void pairing(PairingCallback callback) {
		// no pair for keyserver
	}

	// Utils
	private boolean testConnectKeyServer(String keyServerURL) {
		// A null or empty URL counts as unreachable and opens no socket.
		if(null==keyServerURL || keyServerURL.isEmpty()){
			LogUtils.w(LOG_TAG, "testConnectKeyServer: keyServerURL should not be null or empty");
			return false;
		}

		String ip = "";
		int port = 80;

		String[] data = keyServerURL.split(":");

		if(data.length>0){
			if(data[0].toLowerCase().contains("https"))
				port = 443;
			ip = data[0];
		}

		if(data.length>1)
			ip = data[1].substring(2).split("/")[0];
		// Only a third part carries an explicit port; the text before any '/' in the last part is
		// parsed as the number.
		if(data.length>2)
			port = Integer.parseInt(data[data.length-1].split("/")[0]);

		boolean result = false;

		try {
			// A plain TCP connect with a 4000 ms timeout checks reachability only; the socket is
			// closed at once and no data is sent.
			java.net.Socket soc = new java.net.Socket();
			soc.connect(new InetSocketAddress(ip, port), 4000);
			LogUtils.d(LOG_TAG, "testConnectKeyServer: result is success");
			soc.close();
			LogUtils.d(LOG_TAG, "testConnectKeyServer: soc is closed = " + soc.isClosed());
			result = true;
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, "testConnectKeyServer: exception:" + e.toString());
			LogUtils.e(LOG_TAG, "testConnectKeyServer: result is fail");
		}
		return result;
	}

	// SocketIO util
	private void notifyDetached() {
		LogUtils.w(LOG_TAG, "onDetach");

		detach();

		LogUtils.d(LOG_TAG, "notify onDetached: " + mDetachCallbacks.size());

		// The loop runs over a copy, so a callback may add or remove entries in mDetachCallbacks
		// while the loop is still running.
		ArrayList<DetachCallback> list = new ArrayList<DetachCallback>();
		list.addAll(mDetachCallbacks);

		for (DetachCallback cb : list) {
			LogUtils.d(LOG_TAG, "notify onDetached - " + cb.toString());
			cb.onDetached();
		}
	}

	/**
	 * Runs for every socket disconnect, connect error or timeout; callbacks are notified only when
	 * the proxy was still attached.
	 */
	private void releaseSocket(){
		LogUtils.d(LOG_TAG, "releaseSocket()");

		closeSocket();

		if (attached)
			notifyDetached();

	}

	/**
	 * The flag must be set before setupSocketConnection, because that method returns at once when
	 * not attached.
	 */
	private void markAttachedAndConnect(final String keyServerAddress) {
		attached = true;

		setupSocketConnection(keyServerAddress);
	}

	/**
	 * off() drops all listeners before disconnect(), so closing this socket on purpose does not
	 * fire the EVENT_DISCONNECT handler and call releaseSocket again.
	 */
	private void closeSocket(){
		LogUtils.d(LOG_TAG, "closeSocket()");

		if (socket != null) {
			socket.off();
			socket.disconnect();
			socket.close();
			socket = null;
		}
	}

	private void setupSocketConnection(final String keyServerAddress) {

		// Guards against the proxy being detached while this call was still pending, which would
		// otherwise open a socket nobody owns.
		if (!attached) {
			LogUtils.d(LOG_TAG,
					"setupSocketConnection abort due to not attached any more");
			return;
		}

		IO.Options option = new IO.Options();
		final String[] transports = { "websocket" };
		// forceNew gives a fresh connection each time, and with reconnection off the first drop is
		// final and leads to releaseSocket.
		option.forceNew = true;
		option.timeout = 10000;
		option.transports = transports;
		option.reconnection = false;

		// Any earlier socket and its listeners are dropped first, so only one connection is held
		// at a time.
		closeSocket();

		try {
			// If the address cannot be turned into a socket, the proxy reports detached straight
			// away instead of waiting for a connect event.
			socket = IO.socket(keyServerAddress, option);
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "setupSocketConnection exception: " + ex.toString());
			notifyDetached();
			return;
		}

		if (socket != null) {
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LogUtils.d(LOG_TAG, "setupSocketConnection EVENT_CONNECT");
				}

			}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LogUtils.e(LOG_TAG, "setupSocketConnection EVENT_DISCONNECT");
					releaseSocket();
				}
			}).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LogUtils.e(LOG_TAG, "setupSocketConnection EVENT_CONNECT_ERROR");
					releaseSocket();
				}
			}).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LogUtils.e(LOG_TAG, "setupSocketConnection: EVENT_CONNECT_TIMEOUT");
					releaseSocket();
				}
			});
			socket.connect();
		}
	}

	/**
	 * The account key is kept only while KeyProxyManager reports an active key-proxy login;
	 * otherwise it is dropped after a failure.
	 */
	private void clearAccountKeyIfInactive() {
		if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
			mAccountKey = null;
		}
	}

	/**
	 * Cached by prepareAccountKeyTuple and later sent by createSession and returned by encrypt;
	 * detach clears it.
	 */
	private String accountKeyPublicKey;

	/**
	 * Builds a JSON object with the account and the account key's public and private strings. It
	 * returns null when there is no key or bundle, or when reading the provider throws, for
	 * example if it is not a NativeECCryptoProvider.
	 */
	private String prepareAccountKeyTuple(Bundle inputData) {
		if (mAccountKey == null) {
			LogUtils.e(LOG_TAG, "prepareAccountKeyTuple account key null");
			return null;
		}
		if (inputData == null) {
			LogUtils.e(LOG_TAG, "prepareAccountKeyTuple bundle null");
			return null;
		}
		
		JSONObject fjson = new JSONObject();
		try {
			fjson.put("Account", mAccount);
			accountKeyPublicKey = ((NativeECCryptoProvider)mAccountKey.getECCryptoProvider()).getPublicString();
			fjson.put("AccountKeyPublicKey", accountKeyPublicKey);
			fjson.put("AccountKeyPrivateKey", ((NativeECCryptoProvider)mAccountKey.getECCryptoProvider()).getPrivateString());
		} catch (Exception e) {
    		LogUtils.e(LOG_TAG, "prepareAccountKeyTuple exception: " + e.toString());
    		return null;
		}
		
		return fjson.toString();
	}

	@Override
	public void initSession(Bundle inputData) {
		// Makes sure an account key exists, so the tuple can be built whenever a bundle is
		// supplied.
		if (mAccountKey == null) {
			mAccountKey = new DummyCryptoProvider();
		}

		String accountKeyTuple = prepareAccountKeyTuple(inputData);
		// Nothing is added when the tuple is null, so a null inputData leaves the call with no
		// effect beyond creating the key.
		if (accountKeyTuple != null)
			inputData.putString("INPUT_ACCOUNT_KEY_TUPLE", accountKeyTuple);
	}

	@Override
	public void attach(final Context context, final Bundle inputData, final AttachCallback cb) {
		LogUtils.d(LOG_TAG, "attach");

		final String keyServerAddress = inputData.getString("ATTACH_INPUT_KEY_SERVER_ADDRESS");
		// A missing address or account is reported through onAttachTimeout with INVALID_PARAMETER,
		// and the API is not contacted.
		if (keyServerAddress == null) {
			LogUtils.e(LOG_TAG, "[attach], key server address null");

			if (cb != null)
				cb.onAttachTimeout(Error.INVALID_PARAMETER);

			return;
		}
		
		final String account = inputData.getString("INPUT_EMAIL_ACCOUNT");
		if (account == null) {
			LogUtils.e(LOG_TAG, "[attach], account null");

			if (cb != null)
				cb.onAttachTimeout(Error.INVALID_PARAMETER);

			return;
		}

		// Stored before any network work because getSessionPublicKey reads mAccount, and detach
		// sets it back to null.
		mAccount = account;

		if (cb != null) {
			cb.onAttaching();
		}

		api.setKeyServerURL(keyServerAddress);

		// The reachability test blocks for up to 4 seconds, so it runs on the executor thread and
		// attach returns at once.
		executor.execute(new Runnable() { // check connection
			@Override
			public void run() {
				boolean isConnected = testConnectKeyServer(keyServerAddress);

				if (!isConnected) {
					if(cb!=null)
						cb.onAttachTimeout(Error.ATTACH_FAIL);
					return;
				}

				api.getSessionPublicKey(mAccount, new Callback.DefaultCallback() {
					@Override
					public void onSucceeded(Object data) {
						handleSessionPublicKey((KeyServerPublicKey)data);
					}

					@Override
					public void onFailed(String reason) {
						LogUtils.e(LOG_TAG, "[attach], getSessionPublicKey fail: " + reason);

						// Only the exact reason "AD Forbidden" gets its own code; a null or any
						// other reason becomes ATTACH_FAIL.
						if (reason == null) {
							if (cb != null)
								cb.onAttachTimeout(Error.ATTACH_FAIL);
						} else if ("AD Forbidden".equals(reason)) {
							if (cb != null)
								cb.onAttachTimeout(Error.ATTACH_FAIL_AD_FORBIDDEN);
						} else {
							if (cb != null)
								cb.onAttachTimeout(Error.ATTACH_FAIL);
						}
					}

					public void handleSessionPublicKey(KeyServerPublicKey data) {
						LogUtils.d(LOG_TAG, "[attach], getSessionPublicKey ok: " + data.data.serverPublicKey);

						// This key is the server side of both ECDH agreements;
						// setupChannelProtection and setupEphemeralSecret do nothing while it is
						// null.
						sessionPublicKey = data.data.serverPublicKey;

						markAttachedAndConnect(keyServerAddress);

						// onAttached is sent once the socket connection has been started, without
						// waiting for the connect event.
						if (cb != null)
							cb.onAttached();
					}
				});
			}
		});
	}

	@Override
	public void detach() {
		LogUtils.d(LOG_TAG, "detach");
		mAccount = null;

		attached = false;
		loggedIn = false;

		sessionPublicKey = null;
		accountKeyPublicKey = null;
		channelSecret = null;
		ephemeralSecret = null;

	}

	/**
	 * Hex-encoded server public key from getSessionPublicKey.
	 */
	private String sessionPublicKey;
	/**
	 * ECDH result used as the AES key by sessionProtect and revertSessionProtect.
	 */
	private byte[] channelSecret;

	/**
	 * ECDH result from the sign key, used for the ephemeral protect and revert methods.
	 */
	private byte[] ephemeralSecret;

	@Override
    void createSession(final String keyStoreSecret, final String userDataSecret, final String devId, final String devName,
            final long timeElapsed, final SessionCreateCallback cb) {
		LogUtils.d(LOG_TAG, "[createSession]");
		LogUtils.d(LOG_TAG, "[createSession] hostKeyPublicKey=" + userDataSecret);

        // Sends accountKeyPublicKey, which is set only by prepareAccountKeyTuple, so initSession
        // must have run first for a value other than null to be sent.
        api.createSession(keyStoreSecret, accountKeyPublicKey, userDataSecret, devId, devName, timeElapsed,
                new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object data) {
                        handleSession((Session)data);
                    }

                    @Override
                    public void onFailed(String reason) {

                        LogUtils.e(LOG_TAG, "[createSession] failed: " + reason);

                        // Any failure resets the proxy and may drop the account key before the
                        // reason is mapped.
                        detach();
                        clearAccountKeyIfInactive();

                        // Each known server reason string maps to its own Error code; a null or
                        // unknown reason falls back to CREATE_SESSION_API_FAIL.
                        if (reason == null) {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL);
                        } else if ("Unable to save".equals(reason)) {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_UNABLE_TO_SAVE);
                        } else if ("Key validation error".equals(reason)) {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR);
                        } else if ("Shared-secret protected key validation error".equals(reason)) {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_SS_DECRYPT_ERROR);
                        } else if ("You forgot to save keys".equals(reason)) {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_GET_KEY_STORE);
                        } else if ("AD Forbidden".equals(reason)) {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL_AD_FORBIDDEN);
                        } else {
                            if (cb != null)
                                cb.onSessionCreateFail(Error.CREATE_SESSION_API_FAIL);
                        }
                    }

                    public void handleSession(Session data) {
                        if (cb != null)
                            cb.onSessionCreated();
                    }

                });
	}

	@Override
    void restoreSessionInternal(final String keyStoreSecret, final String userDataSecret, String devId,
            final String encryptedDeviceData, final SessionRestoreCallback cb) {

        api.restoreSession(keyStoreSecret, userDataSecret, devId, encryptedDeviceData, new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object data) {
                handleSessionData((SessionData)data);
            }

            @Override
            public void onFailed(String reason) {
                LogUtils.e(LOG_TAG, "[restoreSession] failed: " + reason);

                detach();

                // As in createSession, a null or unrecognised reason becomes the generic
                // RESTORE_SESSION_API_FAIL.
                if (reason == null) {
                    if (cb != null)
                        cb.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL);
                } else if ("Key validation error".equals(reason)) {
                    if (cb != null)
                        cb.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR);
                } else if ("You forgot to save keys".equals(reason)) {
                    if (cb != null)
                        cb.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL_GET_KEY_STORE);
                } else {
                    if (cb != null)
                        cb.onSessionRestoreFail(Error.RESTORE_SESSION_API_FAIL);
                }
            }

            public void handleSessionData(SessionData data) {
                LogUtils.d(LOG_TAG, "[restoreSession] success");

                // Both host key parts come back under the ephemeral secret, so
                // setupEphemeralSecret must have run first; the private key is hex text that is
                // turned into bytes, the public key is kept as text.
                byte[] hostKeyPrivateBytes = revertEphemeralSessionProtectToByteArray(data.data.privateKey);
                String hostKeyPublicString = revertEphemeralSessionProtect(data.data.publicKey);

                LogUtils.d(LOG_TAG, "[restoreSession] hostKey Public key=" + hostKeyPublicString);

                Bundle outputData = new Bundle();
                outputData.putByteArray("OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE", hostKeyPrivateBytes);
                outputData.putString("OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC", hostKeyPublicString);

                if (cb != null)
                    cb.onSessionRestored(outputData);
            }
        });
	}

	@Override
	public void encrypt(final String domain, final String data, final EncryptCallback cb) {
api.encrypt(domain, data, new Callback.DefaultCallback() {
	@Override
	public void onFailed(String reason) {

		LogUtils.e(LOG_TAG, "[encrypt] fail: " + reason);

		// A failed encrypt detaches and may also drop the account key, just like a failed
		// createSession.
		detach();
		clearAccountKeyIfInactive();

		if (cb != null)
			cb.onEncryptFail(Error.ENCRYPT_API_FAIL);
	}

	@Override
	public void onSucceeded(Object data) {
		handleEncrypted((EncryptedKeyServerData)data);
	}

	public void handleEncrypted(EncryptedKeyServerData data) {
		LogUtils.d(LOG_TAG, "[encrypt] output data =" + data.data.encrypted);

		// A successful encrypt counts as logged in; the output pairs the cached public key with
		// the server's encrypted tuple.
		loggedIn = true;

		if (cb != null) {
			Bundle outputData = new Bundle();
			outputData.putString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC", accountKeyPublicKey);
			outputData.putString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE", data.data.encrypted);
			cb.onEncryptDone(outputData);
		}
	}
});
}

	/**
	 * The private bytes and public string are wrapped in a new provider; if its native provider
	 * reports it is not initialised, the key is set back to null and false is returned.
	 */
	private boolean initAccountKey(byte[] privateKeyBytes, String publicKey) {
		mAccountKey = new DummyCryptoProvider(privateKeyBytes, publicKey);			

		if(((NativeECCryptoProvider)mAccountKey.getECCryptoProvider()).isInit()){
			return true;
		}else{
			mAccountKey = null;
			return false;
		}
	}

	@Override
	public void decrypt(String domain, final String data, final DecryptCallback cb) {
		LogUtils.d(LOG_TAG, "[decrypt]");

		api.decrypt(domain, data, new Callback.DefaultCallback() {
			@Override
			public void onFailed(String reason) {

				LogUtils.e(LOG_TAG, "[decrypt] failed: " + reason);

				detach();

				if (cb != null)
					cb.onDecryptFail(Error.DECRYPT_API_FAIL);
			}

			@Override
			public void onSucceeded(Object data) {
				handleDecrypted((DecryptedKeyServerData)data);
			}

			public void handleDecrypted(DecryptedKeyServerData data) {
				LogUtils.d(LOG_TAG, "[decrypt] onSucceeded");

				// The tuple is parsed only when a callback is given, so with a null callback the
				// account key is not restored and the login state stays as it was.
				if (cb != null) {
					Bundle outputData = new Bundle();

					try {
						// revertSessionProtect returns the plaintext as hex, so it is hex-decoded
						// back into the JSON text written by prepareAccountKeyTuple.
						String decrypted = revertSessionProtect(data.data.decrypted);
						byte[] decryptedBytes = DataUtil.hexStringToBytes(decrypted);
						String accountKeyTuple = new String(decryptedBytes);
						JSONObject accountKeyTupleObject = new JSONObject(accountKeyTuple);
						String AccountKeyPublicKey = accountKeyTupleObject.getString("AccountKeyPublicKey");
						LogUtils.d(LOG_TAG, "[decrypt] accountKeyPublicKey="+AccountKeyPublicKey);
						decrypted = accountKeyTupleObject.getString("AccountKeyPrivateKey");
						// The private key string in the tuple is hex and is turned into raw bytes
						// before it is used for initAccountKey.
						byte[] AccountKeyPrivate = DataUtil.hexStringToBytes(decrypted);
						
						if(initAccountKey(AccountKeyPrivate, AccountKeyPublicKey)){
							outputData.putString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC", AccountKeyPublicKey);
							
							loggedIn = true;
							
							cb.onDecryptDone(outputData);
						}else{
							LogUtils.e(LOG_TAG, "[decrypt] check provider fail");
							
							cb.onDecryptFail(Error.DECRYPT_PARSE_FAIL);
						}
					} catch (Exception e) {
						LogUtils.e(LOG_TAG, "[decrypt] accountKeyTupleObject parsing failed:" + e.toString());
						if (cb != null)
							cb.onDecryptFail(Error.DECRYPT_PARSE_FAIL);
					}
				}
			}
		});
	}

	@Override
	String sessionProtect(byte[] bytes) {
		if (channelSecret == null) {
			LogUtils.e(LOG_TAG, "sessionProtect channel secret null");
			return null;
		}

		String plainHex = DataUtil.bytesToHexString(bytes);
		return sessionProtect(plainHex);
	}

	/**
	 * CTR mode with no padding keeps the ciphertext exactly as long as the plaintext.
	 */
	private final String EncryptAlgtrim = "AES/CTR/NoPadding";
	  
	@Override
	String sessionProtect(String plain) {
		if (channelSecret == null) {
			LogUtils.e(LOG_TAG, "sessionProtect channel secret null");
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(EncryptAlgtrim);

			// The AES key size follows the length of the ECDH secret, and a length AES does not
			// accept makes init throw, so the method returns null.
			SecretKeySpec keySpec = new SecretKeySpec(channelSecret, "AES");
			SecureRandom rand = new SecureRandom();
			byte[] iv = new byte[16];
			rand.nextBytes(iv);
			IvParameterSpec ivParam = new IvParameterSpec(iv);

			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParam);
			// getBytes() uses the platform default charset, and the reverting side has to read the
			// bytes the same way.
			byte[] encrypted = cipher.doFinal(plain.getBytes());
			byte[] encrypted_iv = iv;

			return DataUtil.bytesToHexString(encrypted_iv) + DataUtil.bytesToHexString(encrypted);
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "sessionProtect exception: " + ex.toString());
		}
		return null;
	}

	@Override
	String revertSessionProtect(String encrypted) {
		if (channelSecret == null) {
			LogUtils.e(LOG_TAG, "revertSessionProtect channel secret null");
			return null;
		}

		// The first 32 hex characters are the 16-byte IV. These substring calls sit outside the
		// try, so an input shorter than 32 characters throws to the caller instead of returning
		// null.
		String encrypted_iv = encrypted.substring(0, 32);
		String encrypted_data = encrypted.substring(32);

		try {
			Cipher cipher = Cipher.getInstance(EncryptAlgtrim);
			
			SecretKeySpec keySpec = new SecretKeySpec(channelSecret, "AES");
			IvParameterSpec ivParam = new IvParameterSpec(DataUtil.hexStringToBytes(encrypted_iv));
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
			byte[] decrypted = cipher.doFinal(DataUtil.hexStringToBytes(encrypted_data));
			return DataUtil.bytesToHexString(decrypted);
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "revertSessionProtect exception: " + ex.toString());
		}
		return null;
	}

	@Override
	public void setupChannelProtection(Bundle inputData){
		if (sessionPublicKey == null) {
			LogUtils.e(LOG_TAG, "setupChannelProtection, sessionPublicKey null");
			return;
		}
		byte[] hostKeyPrivateKey = inputData.getByteArray("INIT_INPUT_HOST_KEY_PRIVATE");
		if(hostKeyPrivateKey == null){
			LogUtils.e(LOG_TAG, "setupChannelProtection, hostKeyPrivateKey null");
			return;
		}

		try {
			ECPublicKey sessionPublicKeyObj = DataUtil
					.generateECPublicKey(DataUtil.hexStringToBytes(sessionPublicKey));

			// "SC" selects the Spongy Castle provider, which must already be registered or
			// getInstance throws and no secret is set.
			KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
			keyAgreement.init(DataUtil.loadPrivateKey(hostKeyPrivateKey));
			keyAgreement.doPhase(sessionPublicKeyObj, true);

			channelSecret = keyAgreement.generateSecret();
			LogUtils.d(LOG_TAG, "setupChannelProtection, channelSecret set");
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "setupChannelProtection, exception: " + ex.toString());
		}
	}

	@Override
	protected void setupEphemeralSecret(final String signKey){
		if (sessionPublicKey == null) {
			LogUtils.e(LOG_TAG, "computeEphemeralSecret, sessionPublicKey null");
			return;
		}

		try {
			ECPublicKey sessionPublicKeyObj = DataUtil
					.generateECPublicKey(DataUtil.hexStringToBytes(sessionPublicKey));

			KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", "SC");
			keyAgreement.init(DataUtil.loadPrivateKey(DataUtil.hexStringToSignPaddingBytes(signKey)));
			keyAgreement.doPhase(sessionPublicKeyObj, true);

			ephemeralSecret = keyAgreement.generateSecret();
			LogUtils.d(LOG_TAG, "computeEphemeralSecret, ephemeralSecret set");
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "computeEphemeralSecret, exception: " + ex.toString());
		}
	}

	@Override
	public String ephemeralSessionProtect(String plain) {
		if (ephemeralSecret == null) {
			LogUtils.e(LOG_TAG, "ephemeralSessionProtect channel secret null");
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(EncryptAlgtrim);

			SecretKeySpec keySpec = new SecretKeySpec(ephemeralSecret, "AES");
			SecureRandom rand = new SecureRandom();
			byte[] iv = new byte[16];
			rand.nextBytes(iv);
			IvParameterSpec ivParam = new IvParameterSpec(iv);

			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParam);
			byte[] encrypted = cipher.doFinal(plain.getBytes());
			byte[] encrypted_iv = iv;

			return DataUtil.bytesToHexString(encrypted_iv) + DataUtil.bytesToHexString(encrypted);
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "ephemeralSessionProtect exception: " + ex.toString());
		}
		return null;
	}

	/**
	 * Unlike revertSessionProtect, this returns the decrypted bytes as a string of text rather
	 * than as hex.
	 */
	public String revertEphemeralSessionProtect(String encrypted) {
		if (ephemeralSecret == null) {
			LogUtils.e(LOG_TAG, "revertEphemeralSessionProtect channel secret null");
			return null;
		}

		// Same 32-character IV prefix; a shorter input throws before the try is reached.
		String encrypted_iv = encrypted.substring(0, 32);
		String encrypted_data = encrypted.substring(32);

		try {
			Cipher cipher = Cipher.getInstance(EncryptAlgtrim);
			
			IvParameterSpec ivParam = new IvParameterSpec(DataUtil.hexStringToBytes(encrypted_iv));

			SecretKeySpec keySpec = new SecretKeySpec(ephemeralSecret, "AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
			byte[] decrypted = cipher.doFinal(DataUtil.hexStringToBytes(encrypted_data));

			String result = new String(decrypted);
			return result;
		} catch (Exception ex) {
			LogUtils.e(LOG_TAG, "revertEphemeralSessionProtect exception: " + ex.toString());
		}
		return null;
	}

    /**
     * Expects the decrypted text to be hex itself and returns the bytes it encodes; this is how
     * restoreSessionInternal gets the host private key.
     */
    public byte[] revertEphemeralSessionProtectToByteArray(String encrypted) {
        if (ephemeralSecret == null) {
            LogUtils.e(LOG_TAG, "revertEphemeralSessionProtect channel secret null");
            return null;
        }

        String encrypted_iv = encrypted.substring(0, 32);
        String encrypted_data = encrypted.substring(32);

        try {
            Cipher cipher = Cipher.getInstance(EncryptAlgtrim);
            
            IvParameterSpec ivParam = new IvParameterSpec(DataUtil.hexStringToBytes(encrypted_iv));

            SecretKeySpec keySpec = new SecretKeySpec(ephemeralSecret, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
            byte[] decrypted = cipher.doFinal(DataUtil.hexStringToBytes(encrypted_data));

            String decryptedStr = new String(decrypted);
            // A second hex decode turns the decrypted hex text into the raw key bytes; for example
            // the text "0a0b" yields {0x0A, 0x0B}.
            byte[] result = DataUtil.hexStringToBytes(decryptedStr);

            return result;
        } catch (Exception ex) {
            LogUtils.e(LOG_TAG, "revertEphemeralSessionProtect exception: " + ex.toString());
        }
        return null;
    }
}
