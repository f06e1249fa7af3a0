package com.ix.r2.ruby.keyclient.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

/**
 * getType reports which of the three TYPE_ strings applies to an implementation.
 */
public interface KeyServerProxy
{
    /**
     * Compare getType results with equals. TYPE_HYBRID is its own value, not a match for either of
     * the other two.
     */
    public final static String TYPE_KEY = "key";
    public final static String TYPE_KEY_SERVER = "keyserver";
    public final static String TYPE_HYBRID = "keyserver_key";

    public final static int DEFAULT_CODE = 0;

    // Detach device
    public void detach();

    public interface DetachCallback
    {
        public void onDetached();
    }

    /**
     * Inside this interface, KeyClient and their implementers, Error means this enum and hides
     * java.lang.Error, so refer to the latter by its full name. Negative codes cover missing or
     * invalid input. Positive codes are grouped by tens: 103-106 attach, 110-116 create session,
     * 120-124 restore, 130-132 encrypt, 140-142 decrypt, 150 sign, 160-161 pairing, 170 host key
     * init.
     */
    public enum Error
    {
        INVALID_PARAMETER(-1),
        NO_ACCOUNT_KEY(-2),
        NO_SECURITY_KEY(-3),
        NO_SERVICE_SIGNATURE(-4),
        NO_SERVICE_SIGNATURE_TIMESTAMP(-5),

        ATTACH_FAIL(103),
        ATTACH_TIMEOUT(104),
        DETACHED(105),
        ATTACH_FAIL_AD_FORBIDDEN(106),

        CREATE_SESSION_SESSION_PROTECT_FAIL(110),
        CREATE_SESSION_API_FAIL(111),
        CREATE_SESSION_API_FAIL_UNABLE_TO_SAVE(112),
        CREATE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR(113),
        CREATE_SESSION_API_FAIL_SS_DECRYPT_ERROR(114),
        CREATE_SESSION_API_FAIL_GET_KEY_STORE(115),
        CREATE_SESSION_API_FAIL_AD_FORBIDDEN(116),

        RESTORE_SESSION_CREATE_EPHEMERAL_KEY_FAIL(120),
        RESTORE_SESSION_CREATE_OOBE_DATA_FAIL(121),
        RESTORE_SESSION_API_FAIL(122),
        RESTORE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR(123),
        RESTORE_SESSION_API_FAIL_GET_KEY_STORE(124),

        ENC_DERIVE_SHARED_SECRET_FAIL(130),
        ENC_FAIL(131),
        ENCRYPT_API_FAIL(132),

        DECRYPT_API_FAIL(140),
        DECRYPT_PARSE_FAIL(141),
        DECRYPT_DERIVE_SHARED_SECRET_FAIL(142),

        SIGN_FAIL(150),

        PAIRING(160),
        PAIRING_GET_USER_PUBLIC_KEY_FAIL(161),

        HOST_KEY_INIT_FAIL(170);

        private int code;

        private Error(int aCode)
        {
            code = aCode;
        }

        /**
         * Returns the assigned code; for example, ATTACH_TIMEOUT gives 104. Use this rather than
         * ordinal(), since the codes are not contiguous.
         */
        public int getError()
        {
            return code;
        }
    }

    /**
     * Detach is reported here through onDetached and also through any DetachCallback added with
     * registerDetachCallback.
     */
    public interface AttachCallback
    {
        /**
         * Called when the attach procedure starts.
         */
        public void onAttaching();

        /**
         * Called when key is completely attached.
         */
        public void onAttached();

        /**
         * Called when key is no longer available.
         */
        public void onDetached();

        /**
         * Called when key is failed to complete the attach procedure.
         * @param aError Error code
         */
        public void onAttachTimeout(Error aError);
    }

    public interface SessionCreateCallback
    {
        /**
         * Called when the session is created.
         */
        public void onSessionCreated();

        /**
         * Called when session creation fails.
         * @param aError Error code
         */
        public void onSessionCreateFail(Error aError);
    }

    public interface SessionRestoreCallback
    {
        /** Called After restore session success  */
        public void onSessionRestored(Bundle aRestoredData);

        /**
         * Called fail to restore session
         * @param aError Error code
         */
        public void onSessionRestoreFail(Error aError);
    }

    public interface EncryptCallback
    {

        /**
         * Called fail to encrypt data
         * @param aError Error code
         */
        public void onEncryptFail(Error aError);

        /**
         * Called when data is encrypted
         */
        public void onEncryptDone(Bundle aEncryptedData);
    }

    public interface DecryptCallback
    {

        /**
         * Called fail to decrypt data
         * @param aError Error code
         */
        public void onDecryptFail(Error aError);

        /**
         * Called when data is decrypted
         */
        public void onDecryptDone(Bundle aDecryptedData);
    }

    /**
     * onPairingFail carries both the enum and a separate int code.
     */
    public interface PairingCallback
    {
        /**
         * Called when the pairing feature is done.
         */
        public void onPairingDone(AccountKeySecretTuple aAccountKeySecretTuple);


        /**
         * Called when the pairing feature is failed to complete the pairing process
         * @param aError Error code
         */
        public void onPairingFail(Error aError, int aErrorCode);
    }


    /**
     * Each value equals its constant name, so changing a value breaks data written under the old
     * string.
     */
    public static final String INPUT_ACCOUNT_KEY_TUPLE             = "INPUT_ACCOUNT_KEY_TUPLE";
    public static final String INPUT_ENC_ACCOUNT_KEY_TUPLE          = "INPUT_ENC_ACCOUNT_KEY_TUPLE";
    public static final String INPUT_EMAIL_ACCOUNT                  = "INPUT_EMAIL_ACCOUNT";
    public static final String INPUT_SIGN_PLAIN_DATA                = "INPUT_SIGN_PLAIN_DATA";

    public static final String ATTACH_INPUT_BLE_ADDRESS             = "ATTACH_INPUT_BLE_ADDRESS";
    public static final String ATTACH_INPUT_KEY_SERVER_ADDRESS      = "ATTACH_INPUT_KEY_SERVER_ADDRESS";

    // init session input
    public static final String INIT_INPUT_HOST_KEY_PRIVATE          = "INIT_INPUT_HOST_KEY_PRIVATE";
    public static final String INIT_INPUT_HOST_KEY_PUBLIC           = "INIT_INPUT_HOST_KEY_PUBLIC";
    public static final String INIT_INPUT_TIMESTAMP                 = "INIT_INPUT_TIMESTAMP";
    public static final String INIT_INPUT_SIGNATURE                 = "INIT_INPUT_SIGNATURE";
    public static final String INIT_INPUT_EPHEMERAL_PRIVATE_KEY     = "INIT_INPUT_EPHEMERAL_PRIVATE_KEY";
    public static final String INIT_INPUT_EPHEMERAL_PUBLIC_KEY      = "INIT_INPUT_EPHEMERAL_PUBLIC_KEY";

    // init session output
    public static final String OUTPUT_OOBE_ACCOUNT_KEY_TUPLE        = "OUTPUT_OOBE_ACCOUNT_KEY_TUPLE";
    public static final String OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC       = "OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC";
    public static final String OUTPUT_DEC_ACCOUNT_KEY_PRIVATE       = "OUTPUT_DEC_ACCOUNT_KEY_PRIVATE";
    public static final String OUTPUT_DEC_ACCOUNT_KEY_PUBLIC        = "OUTPUT_DEC_ACCOUNT_KEY_PUBLIC";
    public static final String OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE = "OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE";
    public static final String OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC = "OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC";

    // Check SecurityKey Type, TYPE_KEY, TYPE_KEY_SERVER, TYPE_HYBRID
    public String getType();

    // Check IX attached
    public boolean isAttached();

    // Check login state
    public boolean isLogin();

    // attach device
    public void attach(Context aContext, Bundle aKeyServerAddress, AttachCallback aAttachCallback);

    public void registerDetachCallback(DetachCallback aDetachCallback);

    public void unRegisterDetachCallback(DetachCallback aDetachCallback);

    // set up channel protection
    public void setupChannelProtection(Bundle aChannelProtectionArgs);

    // initial session
    public void initSession(String aType, Bundle aInitSessionArgs);

    // restore session
    public void restoreSession(Bundle aRestoreSessionInputArgs, SessionRestoreCallback aSessionRestoreCallback);

    // create session
    public void createSession(Bundle aCreateSessionArgs, SessionCreateCallback aSessionCreateCallback);

    // cancel attach the key
    public void cancelAttach();


    // encrypt data
    public void encrypt(Bundle aInput, EncryptCallback aEncryptCallback);

    // decrypt data
    public void decrypt(Bundle aInput, DecryptCallback aDecryptCallback);

    // pairing feature
    public void pairing(PairingCallback aPairingCallback);

    /**
     * Takes no arguments. KeyClient adds a cached variant, and KeyClientHostKeyCryptoProvider adds
     * a Context-taking one.
     */
    public ECCryptoProvider getECCryptoProvider();
}
