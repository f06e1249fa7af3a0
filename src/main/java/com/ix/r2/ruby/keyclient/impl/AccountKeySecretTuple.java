/*
 * Carries one protected account key as six hex strings and moves it to and from JSON text. The
 * public constructor hex-encodes the raw byte arrays of a newly protected key.
 * getAccountKeySecretTuple rebuilds a tuple from stored JSON through the private constructor, and
 * getAccountTupleJsonString writes the same six named keys back out, so the two JSON methods
 * round-trip each other.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import org.json.JSONObject;

/**
 * The account key as protected for a key card: the account private key encrypted with AES-256-CTR
 * under a key agreed (ECDH) between an ephemeral key and the card's user key. All fields are
 * lower-case hex; public keys are uncompressed (65 bytes, "04" prefix).
 */
public class AccountKeySecretTuple {
    private static final String logTag = LogUtils.getTagPrefix() + "AccountKeySecretTuple";

    /**
     * The reader and the writer share these member names, so renaming one stops previously written
     * tuples from being read.
     */
    private static final String KEY_R2_USER_KEY_PUBLIC_KEY = "R2UserKeyPublicKey";
    private static final String KEY_R2_SE_KEY_PUBLIC_KEY = "R2SEKeyPublicKey";
    private static final String KEY_EPHEMERAL_PUBLIC_KEY = "EphemeralPublicKey";
    private static final String KEY_ENCRYPTED_ACCOUNT_KEY = "EncryptedAccountKey";
    private static final String KEY_VECTOR = "Vector";
    private static final String KEY_ACCOUNT_KEY_PUBLIC_KEY = "AccountKeyPublicKey";

    public String mR2UserKeyPublicKey;
    /**
     * Only filled from JSON; the byte-array constructor does not set it, so it stays null there.
     */
    public String mR2SEKeyPublickKey;
    public String mEphemeralPublicKey;
    public String mEncryptedAccountKey;
    public String mVector;
    public String mAccountKeyPublicKey;

    private AccountKeySecretTuple() {
    }

    /**
     * A 65-byte uncompressed public key becomes 130 hex characters starting with "04"; the SE key
     * field is left null.
     */
    public AccountKeySecretTuple(byte[] r2UserKeyPublicKey, byte[] ephemeralPublicKey, byte[] encryptedAccountKey,
                                 byte[] vector, byte[] accountKeyPublicKey) {
        mR2UserKeyPublicKey = DataUtil.bytesToHexString(r2UserKeyPublicKey);
        mEphemeralPublicKey = DataUtil.bytesToHexString(ephemeralPublicKey);
        mEncryptedAccountKey = DataUtil.bytesToHexString(encryptedAccountKey);
        mVector = DataUtil.bytesToHexString(vector);
        mAccountKeyPublicKey = DataUtil.bytesToHexString(accountKeyPublicKey);
    }

    /**
     * @return the tuple read from JSON written by getAccountTupleJsonString, or null when the text
     * is not such JSON
     */
    public static AccountKeySecretTuple getAccountKeySecretTuple(String json) {
        // Null text gives null without reaching the JSON parser.
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            AccountKeySecretTuple tuple = new AccountKeySecretTuple();
            // optString with a null fallback leaves a field null when its key is missing, so
            // partial JSON still yields a tuple instead of failing.
            tuple.mR2UserKeyPublicKey = object.optString(KEY_R2_USER_KEY_PUBLIC_KEY, null);
            tuple.mR2SEKeyPublickKey = object.optString(KEY_R2_SE_KEY_PUBLIC_KEY, null);
            tuple.mEphemeralPublicKey = object.optString(KEY_EPHEMERAL_PUBLIC_KEY, null);
            tuple.mEncryptedAccountKey = object.optString(KEY_ENCRYPTED_ACCOUNT_KEY, null);
            tuple.mVector = object.optString(KEY_VECTOR, null);
            tuple.mAccountKeyPublicKey = object.optString(KEY_ACCOUNT_KEY_PUBLIC_KEY, null);
            return tuple;
        } catch (Exception e) {
            LogUtils.e(logTag, "getAccountKeySecretTuple exception: " + e.toString());
            return null;
        }
    }

    public String getAccountTupleJsonString() {
        JSONObject object = new JSONObject();
        try {
            // A null field is passed straight to put, which drops the key for a null value, so
            // reading the JSON back gives null for it again.
            object.put(KEY_R2_USER_KEY_PUBLIC_KEY, mR2UserKeyPublicKey);
            object.put(KEY_R2_SE_KEY_PUBLIC_KEY, mR2SEKeyPublickKey);
            object.put(KEY_EPHEMERAL_PUBLIC_KEY, mEphemeralPublicKey);
            object.put(KEY_ENCRYPTED_ACCOUNT_KEY, mEncryptedAccountKey);
            object.put(KEY_VECTOR, mVector);
            object.put(KEY_ACCOUNT_KEY_PUBLIC_KEY, mAccountKeyPublicKey);
        } catch (Exception e) {
            LogUtils.e(logTag, "getAccountTupleJsonString exception: " + e.toString());
            return null;
        }
        return object.toString();
    }
}
