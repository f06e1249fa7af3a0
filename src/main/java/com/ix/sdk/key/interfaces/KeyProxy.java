/*
 * Declares the contract for a key device proxy and the callback and data types that carry its
 * results. Attach, bind and protect, login and sign report through asynchronous callbacks, while
 * cipher lookup and error queries return directly. ProtectedAppData arrives through onProtected or
 * onPairSuccess and is passed back into login and reBind. SerializedKeyProxy arrives through
 * onBondSuccess or onPairSuccess and can be persisted.
 */
package com.ix.sdk.key.interfaces;

import android.content.Context;

import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.sdk.key.KeyCipher;
import com.ix.sdk.key.KeyCipherException;

import java.io.Serializable;

public interface KeyProxy {

    String getName();
    Type getType();

    void registerDetachCallback(DetachCallback callback);
    void unRegisterDetachCallback(DetachCallback callback);
    /**
     * Results arrive through AttachCallback rather than a return value; a timeout carries an int
     * code, for which Error defines ATTACH_TIMEOUT as 1001.
     */
    void attach(Context context, String service, AttachCallback callback);
    void cancelAttach();
    void detach();
    boolean isAttached();
    boolean isLogin();

    /**
     * Reports two outcomes through one callback: binding, as onBondSuccess or onBindFail, and
     * protecting app data, as onProtected or onProtectFail.
     */
    void bindAndProtect(HostClientBindInfo info, BindAndProtectCallback callback);
    /**
     * Takes ProtectedAppData together with bind info and reports through the same
     * BindAndProtectCallback as bindAndProtect.
     */
    void reBind(HostClientBindInfo info, ProtectedAppData data, BindAndProtectCallback callback);

    /**
     * Consumes the ProtectedAppData delivered by onProtected or onPairSuccess; a failure comes
     * back as an int code through onLoginFail.
     */
    void login(ProtectedAppData data, LoginCallback callback);
    /**
     * The format chooses how the signature is encoded; onSignSuccess delivers it both as a String
     * and as bytes.
     */
    void sign(byte[] message, SignatureFormat format, SignatureType type, SignCallback callback);

    /**
     * Synchronous, unlike the calls above, and failures surface as KeyCipherException rather than
     * as an error code.
     */
    KeyCipher getEncryptKeyCipher(String keyIdentifier) throws KeyCipherException;
    KeyCipher getDecryptKeyCipher(String keyIdentifier) throws KeyCipherException;

    // KeyProxy internal error code in API.
    int getLastError();

    // Last error and command reported by the SE.
    int getLastSEError();
    int getLastSECmd();

    KeyServerProxy getKeyServerProxy();

    enum Type {
        KEY_SERVER,    // KeyServerProxy
        R2_KEY,
        R2_SPARE_KEY
    }

    /**
     * DataUtil.convertToDER turns an RS signature into DER by splitting it in half, so a 64-byte
     * input becomes a 32-byte r and a 32-byte s wrapped in an ASN.1 SEQUENCE of two INTEGERs.
     */
    enum SignatureFormat {
        RS_FORMAT,     // RS format is also called raw format, it is a normal format
        DER_FORMAT    // DER (Distinguished Encoding Rules) format, its a ASN1 format which  is exactly one of DER encodings of ASN1
    }

    enum SignatureType {
        TYPE_NORMAL,
        TYPE_KEY
    }

    /**
     * Pairing yields in one call the two values that the bind and protect flow delivers
     * separately: a persistable SerializedKeyProxy and the ProtectedAppData used for login.
     */
    interface KeyProxyPairCallback {
        void onPairSuccess(SerializedKeyProxy keyProxy, ProtectedAppData data);
        void onPairFail(int errorCode);
    }

    interface DiscoveryCallback {
        void onDiscoverStart();
        void onDiscovered(KeyProxy keyProxy);
        void onDiscoverFinished();
    }

    interface LoginCallback {
        void onLoginSuccess();
        void onLoginFail(int errorCode);
    }

    interface AttachCallback {
        void onAttaching();
        void onAttached();
        void onAttachTimeout(int errorCode);
        void onDetached();
    }

    interface SignCallback {
        void onSignSuccess(String signature, byte[] signatureBytes);
        void onSignFail(int errorCode);
    }

    interface BindAndProtectCallback {
        void onBondSuccess(HostClientBindInfo keyInfo, SerializedKeyProxy keyProxy);
        void onBindFail(int errorCode);
        void onProtected(ProtectedAppData data);
        void onProtectFail(int errorCode);
    }

    /**
     * Implementations must stay Serializable because it extends Serializable.
     */
    interface HostClientBindInfo extends Serializable {
        String getAccount();
        String getSignature();
        long getSignatureTimeStamp();
        String getHostPublicKey();
        byte[] getHostPrivateKey();
        String getIXServicePublicKey();
        String getIXServiceCredential();
    }

    /**
     * Two persistence paths: Java serialization, and toHexString for a text form.
     */
    interface SerializedKeyProxy extends Serializable {
        String toHexString();
    }

    interface DetachCallback {
        void onDetached();
    }

    interface SerializedKeyCipherMetaData {
    }

    interface ProtectedAppData {
        String getApplicationUserKey();
    }

    /**
     * Codes are grouped by base: generic from 0, attach from 1000, license from 2000, key server
     * proxy from 6000 and sign from 7000; INTERNAL_ERROR_BASE, KEY_CLIENT_ERROR_BASE and
     * SDK_CLIENT_BASE have no members here. Interface fields are implicitly public static final.
     */
    interface Error {
        int GENERIC_ERROR_BASE  = 0;
        int UNKNOWN             = GENERIC_ERROR_BASE + 0;
        int INVALID_ARGUMENT    = GENERIC_ERROR_BASE + 1;
        int NO_HOST_KEY_PROVIDER = GENERIC_ERROR_BASE + 2;
        int INVALID_HOST_KEY_PROVIDER = GENERIC_ERROR_BASE + 3;

        //KeyProxy internal errors
        int KEYPROXY_NULL_INSTANCE = GENERIC_ERROR_BASE + 2;
        int KEYPROXY_NONE_TRIO_KEY = GENERIC_ERROR_BASE + 3;
        int UNMATCH_SE_USER_KEY = GENERIC_ERROR_BASE + 4;
        int KEYPROXY_NOT_LOGIN = GENERIC_ERROR_BASE + 6;
        int KEYPROXY_SIGN_ERROR = GENERIC_ERROR_BASE + 7;
        int KEYPROXY_NO_PAIRED_TRIO_KEY = GENERIC_ERROR_BASE + 200;

        int INTERNAL_ERROR_BASE = 100;
        /**
         * Evaluates to -2, and KEY_PROXY_TODO below is -1, so both sit below every base.
         */
        int GENERIC_UNKNOWN = GENERIC_ERROR_BASE - 2;

        int ATTACH_BASE = 1000;
        int ATTACH_TIMEOUT = ATTACH_BASE + 1;
        int DETACH = ATTACH_BASE + 2;
        int NOT_ATTACHED = ATTACH_BASE + 3;

        int LICENSE_BASE = 2000;
        /**
         * Each license code is LICENSE_BASE plus 1 to 5, so NO_ACCOUNT is 2001 and
         * NO_SERVICE_SIGNATURE_TIMESTAMP is 2005.
         */
        int NO_ACCOUNT = LICENSE_BASE + 1;
        int NO_SERVICE_KEY = LICENSE_BASE + 2;
        int NO_SERVICE_CREDENTIAL = LICENSE_BASE + 3;
        int NO_SERVICE_SIGNATURE = LICENSE_BASE + 4;
        int NO_SERVICE_SIGNATURE_TIMESTAMP = LICENSE_BASE + 5;

        int KEY_PROXY_TODO = GENERIC_ERROR_BASE - 1;

        int KEY_CLIENT_ERROR_BASE = 5000;

        int SIGN_BASE = 7000;
        int SIGN_FAIL = SIGN_BASE + 1;

        /**
         * Written as literals; both fall in the range starting at KEYSERVER_PROXY_ERROR_BASE,
         * 6000.
         */
        int CREATE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR = 6113;
        int RESTORE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR = 6123;

        int KEYSERVER_PROXY_ERROR_BASE = 6000;
        int SDK_CLIENT_BASE = 10000;

    }
}
