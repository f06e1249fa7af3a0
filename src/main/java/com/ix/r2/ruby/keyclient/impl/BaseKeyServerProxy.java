/*
 * Checks and unpacks the Bundle arguments of the KeyServerProxy operations, then passes typed
 * values to abstract hooks that a subclass implements. Each entry point validates its required
 * keys in a fixed order and reports the first missing one to the callback without calling a hook.
 * Private key material passes through sessionProtect before any hook sees it. Restore first sets
 * up an ephemeral secret and checks it with ephemeralSessionProtect.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the session, encrypt and decrypt bundles of KeyServerProxy and hands their values to the
 * subclass hooks. The account key is shared by every proxy: a key server login and the key cards
 * work on the same account key.
 */
public abstract class BaseKeyServerProxy implements KeyServerProxy {
    private static final String TAG = LogUtils.getTagPrefix() + "BaseKeyServerProxy";

    /**
     * Static, so setting or resetting it in one proxy changes what getECCryptoProvider returns in
     * every proxy.
     */
    protected static DummyCryptoProvider mAccountKey;

    protected String mAccount;

    /**
     * Kept in registration order; register refuses duplicates by equals.
     */
    protected List<DetachCallback> mDetachCallbacks = new ArrayList<DetachCallback>();

    @Override
    public void registerDetachCallback(DetachCallback detachCallback) {
        // Null and already-registered callbacks are ignored, so registering twice needs only one
        // unregister.
        if (detachCallback != null && !mDetachCallbacks.contains(detachCallback)) {
            mDetachCallbacks.add(detachCallback);
        }
    }

    @Override
    public void unRegisterDetachCallback(DetachCallback detachCallback) {
        // Removing a callback that was never registered does nothing.
        mDetachCallbacks.remove(detachCallback);
    }

    /**
     * The type is not used: every proxy has one kind of session.
     */
    @Override
    public void initSession(String type, Bundle initSessionArgs) {
        initSession(initSessionArgs);
    }

    /**
     * Prepares the account key; may add INPUT_ACCOUNT_KEY_TUPLE to the bundle for encrypt.
     */
    public abstract void initSession(Bundle initSessionArgs);

    @Override
    public void createSession(Bundle args, SessionCreateCallback callback) {
        // Checks run in the order account, signature, timestamp, and only the first missing one is
        // reported: a bundle lacking both signature and timestamp fails with NO_SERVICE_SIGNATURE.
        if (args == null || args.getString(INPUT_EMAIL_ACCOUNT) == null) {
            LogUtils.e(TAG, "createSession, no account");
            notifySessionCreateFail(callback, Error.INVALID_PARAMETER);
            return;
        }
        String account = args.getString(INPUT_EMAIL_ACCOUNT);
        String signature = args.getString(INIT_INPUT_SIGNATURE);
        if (signature == null) {
            LogUtils.e(TAG, "createSession, no signature");
            notifySessionCreateFail(callback, Error.NO_SERVICE_SIGNATURE);
            return;
        }
        // The timestamp must be stored as a long; getLong returns the default 0 when the key is
        // missing or holds another type, and 0 counts as absent.
        long timestamp = args.getLong(INIT_INPUT_TIMESTAMP, 0);
        if (timestamp == 0) {
            LogUtils.e(TAG, "createSession, no signature timestamp");
            notifySessionCreateFail(callback, Error.NO_SERVICE_SIGNATURE_TIMESTAMP);
            return;
        }

        // Both host key values are optional; without a private host key no protection is tried and
        // the hook receives null for the protected key.
        String hostKeyPublic = args.getString(INIT_INPUT_HOST_KEY_PUBLIC);
        byte[] hostKeyPrivate = args.getByteArray(INIT_INPUT_HOST_KEY_PRIVATE);
        String protectedHostKeyPrivate = null;
        if (hostKeyPrivate != null) {
            // The raw private key bytes go only to sessionProtect, never to the hook.
            protectedHostKeyPrivate = sessionProtect(hostKeyPrivate);
            if (protectedHostKeyPrivate == null) {
                LogUtils.e(TAG, "createSession, host key protection failed");
                notifySessionCreateFail(callback, Error.CREATE_SESSION_SESSION_PROTECT_FAIL);
                return;
            }
        }

        createSession(account, hostKeyPublic, protectedHostKeyPrivate, signature, timestamp, callback);
    }

    @Override
    public void restoreSession(Bundle args, SessionRestoreCallback callback) {
        if (args == null || args.getString(INPUT_EMAIL_ACCOUNT) == null) {
            LogUtils.e(TAG, "restoreSession, no account");
            notifySessionRestoreFail(callback, Error.INVALID_PARAMETER);
            return;
        }
        String account = args.getString(INPUT_EMAIL_ACCOUNT);
        String signature = args.getString(INIT_INPUT_SIGNATURE);
        if (signature == null) {
            LogUtils.e(TAG, "restoreSession, no signature");
            notifySessionRestoreFail(callback, Error.NO_SERVICE_SIGNATURE);
            return;
        }
        // Unlike createSession, this method reads the timestamp as a string, so callers must store
        // it with putString for restore.
        String timestamp = args.getString(INIT_INPUT_TIMESTAMP);
        if (timestamp == null) {
            LogUtils.e(TAG, "restoreSession, no signature timestamp");
            notifySessionRestoreFail(callback, Error.NO_SERVICE_SIGNATURE_TIMESTAMP);
            return;
        }

        String ephemeralPrivate = args.getString(INIT_INPUT_EPHEMERAL_PRIVATE_KEY);
        String ephemeralPublic = args.getString(INIT_INPUT_EPHEMERAL_PUBLIC_KEY);
        // An empty string counts as missing, so both halves of the ephemeral key must hold text.
        if (ephemeralPrivate == null || ephemeralPrivate.isEmpty() || ephemeralPublic == null || ephemeralPublic.isEmpty()) {
            LogUtils.e(TAG, "restoreSession, no ephemeral key");
            notifySessionRestoreFail(callback, Error.RESTORE_SESSION_CREATE_EPHEMERAL_KEY_FAIL);
            return;
        }

        // Must run before ephemeralSessionProtect, which needs the secret set up here; the
        // protected text is only checked for null and then dropped.
        setupEphemeralSecret(ephemeralPrivate);
        // The server protects the host key with the ephemeral secret: without one its answer
        // cannot be read, so the request is not sent.
        if (ephemeralSessionProtect(ephemeralPublic) == null) {
            LogUtils.e(TAG, "restoreSession, no ephemeral secret");
            notifySessionRestoreFail(callback, Error.RESTORE_SESSION_CREATE_OOBE_DATA_FAIL);
            return;
        }

        // Only the public half of the ephemeral key reaches the hook; the private half went only
        // to setupEphemeralSecret.
        restoreSessionInternal(account, ephemeralPublic, signature, timestamp, callback);
    }

    @Override
    public void encrypt(Bundle input, EncryptCallback callback) {
        if (input == null || input.getString(INPUT_EMAIL_ACCOUNT) == null) {
            LogUtils.e(TAG, "encrypt, no account");
            if (callback != null) {
                callback.onEncryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }
        // The tuple is optional: without one the hook gets null and encryption goes ahead, but if
        // protecting a supplied tuple fails, the request ends with ENC_FAIL.
        String accountKeyTuple = input.getString(INPUT_ACCOUNT_KEY_TUPLE);
        String protectedTuple = null;
        if (accountKeyTuple != null) {
            protectedTuple = sessionProtect(accountKeyTuple);
            if (protectedTuple == null) {
                LogUtils.e(TAG, "encrypt, tuple protection failed");
                if (callback != null) {
                    callback.onEncryptFail(Error.ENC_FAIL);
                }
                return;
            }
        }
        encrypt(input.getString(INPUT_EMAIL_ACCOUNT), protectedTuple, callback);
    }

    @Override
    public void decrypt(Bundle input, DecryptCallback callback) {
        // Both the account and the encrypted tuple are required; the tuple goes to the hook
        // unchanged.
        if (input == null || input.getString(INPUT_EMAIL_ACCOUNT) == null
                || input.getString(INPUT_ENC_ACCOUNT_KEY_TUPLE) == null) {
            LogUtils.e(TAG, "decrypt, no account or tuple");
            if (callback != null) {
                callback.onDecryptFail(Error.INVALID_PARAMETER);
            }
            return;
        }
        decrypt(input.getString(INPUT_EMAIL_ACCOUNT), input.getString(INPUT_ENC_ACCOUNT_KEY_TUPLE), callback);
    }

    /**
     * The account key's provider; before an account key exists a key card client gives its
     * card-backed provider and a key server proxy gives null.
     */
    @Override
    public ECCryptoProvider getECCryptoProvider() {
        if (mAccountKey != null) {
            return mAccountKey.getECCryptoProvider();
        }
        if (this instanceof KeyClient) {
            return ((KeyClient) this).getCachedECCryptoProvider();
        }
        return null;
    }

    /**
     * Both notify helpers let every entry point accept a null callback.
     */
    private static void notifySessionCreateFail(SessionCreateCallback callback, Error error) {
        if (callback != null) {
            callback.onSessionCreateFail(error);
        }
    }

    private static void notifySessionRestoreFail(SessionRestoreCallback callback, Error error) {
        if (callback != null) {
            callback.onSessionRestoreFail(error);
        }
    }

    /**
     * Package-private hooks like this can only be implemented by subclasses in this package.
     */
    abstract void createSession(String account, String hostKeyPublic, String protectedHostKeyPrivate,
                                String signature, long timestamp, SessionCreateCallback callback);

    abstract void restoreSessionInternal(String account, String ephemeralPublic, String signature,
                                         String timestamp, SessionRestoreCallback callback);

    protected abstract void encrypt(String account, String protectedAccountKeyTuple, EncryptCallback callback);

    protected abstract void decrypt(String account, String encryptedAccountKeyTuple, DecryptCallback callback);

    /**
     * Both overloads must return null on failure, because each caller here turns null into an
     * error callback.
     */
    abstract String sessionProtect(String plain);

    abstract String sessionProtect(byte[] plain);

    abstract String revertSessionProtect(String protectedText);

    /**
     * restoreSession calls this with the private ephemeral key hex just before
     * ephemeralSessionProtect.
     */
    protected abstract void setupEphemeralSecret(String ephemeralPrivateKeyHex);

    public abstract String ephemeralSessionProtect(String plain);
}
