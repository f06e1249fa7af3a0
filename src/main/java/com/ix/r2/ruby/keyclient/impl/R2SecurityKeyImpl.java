/*
 * Drives a secure element through a key client, both to provision its keys and to run commands
 * protected by a session. Provisioning reads the element's mode state and then chains asynchronous
 * commands for the service, host and user keys, each step starting only from the callback of the
 * step before it. Operations such as shared-secret derivation, signing, reading and writing data,
 * and random key generation first open a session. The element returns an ephemeral key, ephemeral
 * data, a MAC tag and a handle. The host then derives the session key, IV and MAC key from two
 * ECDH secrets and checks the tag. Request bodies, where there are any, start with a four-byte
 * marker, are AES-CTR encrypted and are sent after the handle. Each reply is decrypted and its
 * marker checked, then the session is cleared and the handle closed before the result is reported,
 * so one session serves one command.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.os.Bundle;
import android.util.Log;

import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.cmd.SEState;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.R2SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * The implementation of SecurityKey
 *
 */
public class R2SecurityKeyImpl extends SecurityKeyImpl implements R2SecurityKey {

    static {
        // Puts the Spongy Castle provider first in the JCA provider list for the whole process, so
        // the "AES/CTR/NoPadding" cipher and "SHA-256" digest lookups below try it before any
        // other installed provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    /* Class Constants */
    private final static String logTag = LogUtils.getTagPrefix() + "R2SecurityKeyImpl";
    /**
     * construct SecurityKeyImpl
     *
     * @param keyClient : associated KeyClient instance
     */
    public R2SecurityKeyImpl(KeyClient keyClient) {
        super(keyClient);

    }

    /**
     * Reports the outcome of computeSessionKey: true with 0, or false with the code of the failing
     * step (49 for a missing crypto provider, 62 for a failed ECDH or hashing step).
     */
    interface SessionKeyCallback {
        void onResult(boolean success, int errorCode);
    }

    /**
     * Reports the outcome of initSession; on success it is the caller, not initSession, that sets
     * mSessionInit to true.
     */
    interface SessionInitCallback {
        void onResult(boolean success, int errorCode);
    }

    /**
     * Forwards to CmdManager with this key's client; reset is unboxed, so a null reset throws
     * NullPointerException before any command is sent.
     */
    @Override
    public void checkSEModeState(String modeStateToCheck, SEStateCheckCallback cb, Boolean reset) {

        CmdManager.checkSEModeState(mKeyClient, modeStateToCheck, cb, reset.booleanValue());
    }

    /**
     * Reads the mode state first and chooses the provisioning path from it. A state of "0000"
     * leads to initSEFromInit with the service key, the host key and the userKeyPair string. Any
     * other state leads to initSEFromNonInitState, which keeps or replaces the user keys according
     * to reserve. If the state cannot be read, the result is onInitFail(26) and no key command is
     * sent.
     */
    @Override
    public void init(final String servicePublicKey,
                     final String hostPublicKey,
                     final String userKeyPair,
                     final boolean reserve,
                     final String serviceCredential,
                     final SecurityKeyInitCallback initCallback) {
        LogUtils.d(logTag, "init");
        getSEModeState(new SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String modeState) {
                LogUtils.d(logTag, "mode state = " + SEState.printState(modeState));
                if ("0000".equals(modeState))
                    initSEFromInit(servicePublicKey, hostPublicKey, userKeyPair, initCallback);
                else {
                    initSEFromNonInitState(hostPublicKey, reserve, serviceCredential, initCallback);
                }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int status) {
                LogUtils.e(logTag, "init: cannot get mode state");
                if (initCallback != null)
                    initCallback.onInitFail(26);
            }
        });
    }

    /**
     * Follows the same flow as init but without a service key or user key. From "0000" the
     * service-key write is skipped and the element generates a user key pair. From any other
     * state, reserve with a mismatched host key fails with 33, because no service credential is
     * given.
     */
    @Override
    public void initWithHostKey(final String hostPublicKey,
                                final boolean reserve,
                                final SecurityKeyInitCallback initCallback) {
        LogUtils.d(logTag, "initWithHostKey");
        getSEModeState(new SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String modeState) {
                LogUtils.d(logTag, "mode state = " + SEState.printState(modeState));
                if ("0000".equals(modeState))
                    initSEFromInit(null, hostPublicKey, null, initCallback);
                else
                    initSEFromNonInitState(hostPublicKey, reserve, null, initCallback);
            }

            @Override
            public void onDataNotAvailable(int errorCode, int status) {
                LogUtils.e(logTag, "initWithHostKey: cannot get mode state");
                if (initCallback != null)
                    initCallback.onInitFail(26);
            }
        });
    }

    /**
     * Handles an element already past "0000" by reading its stored host key and comparing it with
     * the given one. With reserve set, a matching key finishes at once. A mismatched key needs
     * serviceCredential, which is used to rewrite the host key and regenerate the user key pair in
     * reserve mode. Without reserve, the host key is rewritten and a new user key pair is
     * generated every time. Error codes are 28 (host key unreadable), 30 (host key write failed),
     * 31 or 32 (user key generation failed) and 33 (missing credential).
     */
    private void initSEFromNonInitState(final String hostPublicKey,
                                        final boolean reserve,
                                        final String serviceCredential,
                                        final SecurityKeyInitCallback initCallback) {
        LogUtils.d(logTag, "initSEFromNonInitState");
        getSEHostPublicKey(new SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String hostKey) {
                /* reserve the exist user keys */
                if (reserve) {
                    // String.equals is case-sensitive, so the caller's hex must match the
                    // element's reported form character for character to count as a match.
                    if (hostKey.equals(hostPublicKey)) {
                        LogUtils.d(logTag, "Reserve user key, host key matched!!, init done");
                        if (initCallback != null)
                            initCallback.onInitDone();
                    } else {
                        // Checked before any command is sent, so a missing credential leaves the
                        // element's host key as it was.
                        if (serviceCredential == null) {
                            LogUtils.e(logTag, "serviceCredential null");
                            if (initCallback != null) {
                                initCallback.onInitFail(33);
                            }
                            return;
                        }
                        LogUtils.d(logTag, "Reserve user key, host key mis-matched!!");
                        // The host key is written first, and genUserKeyPairReserve runs only from
                        // onWriteDone, so a failed write reports 30 and no user key regeneration
                        // is attempted.
                        setSEHostPublicKey(hostPublicKey, new SecurityKeyWriteCallback() {
                            @Override
                            public void onWriteDone() {
                                genUserKeyPairReserve(serviceCredential, new SecurityKeyDataCallback() {
                                    @Override
                                    public void onDataReady(String userPublicKey) {
                                        LogUtils.d(logTag, "genUserKeyPairReserve done: public key = " +
                                                userPublicKey);
                                        if (initCallback != null)
                                            initCallback.onInitDone();
                                    }

                                    @Override
                                    public void onDataNotAvailable(int errorCode, int status) {
                                        LogUtils.e(logTag, "genUserKeyPairReserve error");
                                        if (initCallback != null)
                                            initCallback.onInitFail(32);
                                    }
                                });
                            }

                            @Override
                            public void onWriteFail(int errorCode) {
                                LogUtils.e(logTag, "setSEHostPublicKey error");
                                if (initCallback != null)
                                    initCallback.onInitFail(30);
                            }
                        });
                    }
                } else {
                    setSEHostPublicKey(hostPublicKey, new SecurityKeyWriteCallback() {
                        @Override
                        public void onWriteDone() {
                            // In the non-reserve path the user key pair is always regenerated
                            // after the host key write; a generation failure reports 31.
                            genUserKeyPair(new SecurityKeyDataCallback() {
                                @Override
                                public void onDataReady(String userPublicKey) {
                                    if (initCallback != null)
                                        initCallback.onInitDone();
                                }

                                @Override
                                public void onDataNotAvailable(int errorCode, int status) {
                                    LogUtils.e(logTag, "error gen user key pair");
                                    if (initCallback != null)
                                        initCallback.onInitFail(31);
                                }
                            });
                        }

                        @Override
                        public void onWriteFail(int errorCode) {
                            LogUtils.e(logTag, "error set host key");
                            if (initCallback != null)
                                initCallback.onInitFail(30);
                        }
                    });
                }
            }

            @Override
            public void onDataNotAvailable(int errorCode, int status) {
                LogUtils.e(logTag, "error get host public key");
                if (initCallback != null)
                    initCallback.onInitFail(28);
            }
        });
    }

    /**
     * First-provisioning path: writes the service public key if one is given, then continues with
     * initSEHostPublicKey. With a null service key the write is skipped and the chain goes
     * straight on; the error-level log is the only effect. A status other than success from the
     * write reports onInitFail(29) and ends the chain.
     */
    private void initSEFromInit(final String servicePublicKey,
                                final String hostPublicKey,
                                final String userPublicKey,
                                final SecurityKeyInitCallback initCallback) {
        LogUtils.d(logTag, "initSEFromInit");
        if (servicePublicKey != null) {
            CmdManager.setServicePublicKey(mKeyClient, DataUtil.hexStringToBytes(servicePublicKey), new CmdProcessor.CmdResultCallback() {
                @Override
                public void onSuccess(int status, byte[] data) {
                    // -28672 is the status that every command callback in this class treats as
                    // success; any other status is handled as a failure.
                    if (status == -28672) {
                        initSEHostPublicKey(hostPublicKey, userPublicKey, initCallback);
                    } else {
                        LogUtils.e(logTag, "setServicePublicKey error, status = " + CmdResultCode.printResultCode(status));
                        if (initCallback != null)
                            initCallback.onInitFail(29);
                    }
                }
            });
        } else {
            LogUtils.e(logTag, "initSEFromInit - null service key");
            initSEHostPublicKey(hostPublicKey, userPublicKey, initCallback);
        }
    }

    /**
     * Writes the host public key, then confirms that the element reports mode state "0100" before
     * moving on to the user key step. A failed write and a different state both report 30.
     */
    private void initSEHostPublicKey(final String hostPublicKey,
                                     final String userPublicKey,
                                     final SecurityKeyInitCallback initCallback) {
        LogUtils.d(logTag, "initSEHostPublicKey");
        CmdManager.setHostPublicKey(mKeyClient, DataUtil.hexStringToBytes(hostPublicKey), new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int status, byte[] data) {
                LogUtils.d(logTag, "setHostPublicKey status = " + CmdResultCode.printResultCode(status));
                if (status == -28672) {
                    CmdManager.checkSEModeState(mKeyClient, "0100", new SecurityKey.SEStateCheckCallback() {
                        @Override
                        public void Pass() {
                            initSEUserKeyPair(userPublicKey, initCallback);
                        }

                        @Override
                        public void Fail(String seState) {
                            LogUtils.e(logTag, "setHostPublicKey, state = " + SEState.printState(seState));
                            if (initCallback != null)
                                initCallback.onInitFail(30);
                        }
                    });


                } else {
                    LogUtils.e(logTag, "setHostPublicKey fail");
                    if (initCallback != null)
                        initCallback.onInitFail(30);
                }
            }
        });
    }

    /**
     * Provisions the user key pair, then confirms mode state "0200". With a null userPublicKey the
     * element generates the pair, and the public key it returns is cached in mUserPublicKey.
     * Otherwise the given hex is written with setUserKeyPair. Every failure on either branch
     * reports 31.
     */
    private void initSEUserKeyPair(String userPublicKey, final SecurityKeyInitCallback initCallback) {
        LogUtils.d(logTag, "initSEUserKeyPair");

        if (userPublicKey == null) {
            CmdManager.genUserKeyPair(mKeyClient, new CmdProcessor.CmdResultCallback() {
                @Override
                public void onSuccess(int status, byte[] data) {
                    if (status == -28672) {
                        CmdManager.checkSEModeState(mKeyClient, "0200", new SecurityKey.SEStateCheckCallback() {
                            @Override
                            public void Pass() {
                                // The prefix "04" marks the returned coordinates as an
                                // uncompressed EC point, the same form deriveSharedSecret expects
                                // for a peer key.
                                mUserPublicKey = "04" + DataUtil.bytesToHexString(data);
                                LogUtils.d(logTag, "genUserKeyPair done: public key = " + mUserPublicKey);
                                if (initCallback != null)
                                    initCallback.onInitDone();
                            }

                            @Override
                            public void Fail(String seState) {
                                LogUtils.e(logTag, "genUserKeyPair, state = " + SEState.printState(seState));
                                if (initCallback != null)
                                    initCallback.onInitFail(31);
                            }
                        });
                    } else {
                        LogUtils.e(logTag, "genUserKeyPair error, status = " + CmdResultCode.printResultCode(status));
                        if (initCallback != null)
                            initCallback.onInitFail(31);
                    }
                }
            });
        } else {
            CmdManager.setUserKeyPair(mKeyClient, DataUtil.hexStringToBytes(userPublicKey), new CmdProcessor.CmdResultCallback() {
                @Override
                public void onSuccess(int status, byte[] data) {
                    if (status == -28672) {
                        CmdManager.checkSEModeState(mKeyClient, "0200", new SecurityKey.SEStateCheckCallback() {
                            @Override
                            public void Pass() {

                                if (initCallback != null)
                                    initCallback.onInitDone();
                            }

                            @Override
                            public void Fail(String seState) {
                                LogUtils.e(logTag, "genUserKeyPair, state = " + SEState.printState(seState));
                                if (initCallback != null)
                                    initCallback.onInitFail(31);
                            }
                        });
                    } else {
                        LogUtils.e(logTag, "setUserKeyPair error, status = " + CmdResultCode.printResultCode(status));
                        if (initCallback != null)
                            initCallback.onInitFail(31);
                    }
                }
            });
        }
    }

    /**
     * Opens a protected session, or reports success at once if one is already open. It reads the
     * element's public key, asks the element to establish a session, splits the reply into its
     * parts, derives the session secrets with computeSessionKey and then verifies the MAC tag.
     * Error codes are 45 (element key unreadable), 47 (establish failed), 42 or 48 after the
     * mode-state reread, 56 (tag mismatch), or the code from computeSessionKey.
     */
    private void initSession(final SessionInitCallback callback) {
        if (mSessionInit) {
            LogUtils.d(logTag, "initSession already init");
            if (callback != null)
                callback.onResult(true, 0);

            return;
        }
        getSEPublicKey(new SecurityKeyDataCallback() {
            @Override
            public void onDataReady(String sePublicKey) {
                CmdManager.establishSession(mKeyClient, new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int status, byte[] data) {
                        LogUtils.d(logTag, "establishSession done: status = " + CmdResultCode.printResultCode(status));
                        if (status == -28672) {
                            String sessionDataHex = DataUtil.bytesToHexString(data);
                            LogUtils.d(logTag, "initSession, sessionData: " + sessionDataHex);
                            // Reply layout: bytes 0–63 are the ephemeral key, stored with an "04"
                            // prefix; 64–95 are the ephemeral data; 96–111 are the MAC tag;
                            // 112–115 are the handle. All four are kept as hex strings in fields
                            // because later methods read them from there.
                            mEphemeralPublicKey = "04" + DataUtil.bytesToHexString(Arrays.copyOfRange(data, 0, 0 + 64));
                            mEphemeralData = DataUtil.bytesToHexString(Arrays.copyOfRange(data, 64, 64 + 32));
                            mMACTag = DataUtil.bytesToHexString(Arrays.copyOfRange(data, 96, 96 + 16));
                            mHandle = DataUtil.bytesToHexString(Arrays.copyOfRange(data, 112, 112 + 4));
                            // The ephemeral key feeds the first ECDH step and the element public
                            // key just read feeds the second; mMACKey is set by the time this
                            // callback reports success.
                            computeSessionKey(mEphemeralPublicKey, sePublicKey, new SessionKeyCallback() {
                                @Override
                                public void onResult(boolean success, int errorCode) {
                                    if (success) {
                                        //verify mac
                                        HMac mac = new HMac(new SHA256Digest());
                                        byte[] output = new byte[mac.getMacSize()];
                                        mac.init(new KeyParameter(DataUtil.hexStringToBytes(mMACKey)));
                                        mac.update(DataUtil.hexStringToBytes(mEphemeralData), 0, 32);
                                        mac.doFinal(output, 0);
                                        String mac_result = DataUtil.bytesToHexString(output).substring(0, 32);

                                        // Both strings come from DataUtil.bytesToHexString, so the
                                        // comparison is consistent in hex case. On a mismatch the
                                        // result is 56 and mSessionInit stays false.
                                        if (mMACTag != null && mMACTag.equals(mac_result)) {
                                            if (callback != null)
                                                callback.onResult(true, 0);
                                        } else {
                                            LogUtils.e(logTag, "initSession, MAC tag verified un-match");
                                            if (callback != null)
                                                callback.onResult(false, 56);
                                        }
                                    } else {
                                        if (callback != null)
                                            callback.onResult(false, errorCode);
                                    }
                                }
                            });
                        } else {
                            LogUtils.e(logTag, "establishSession error, status = " + CmdResultCode.printResultCode(status));
                            // For status 26113 the mode state is read again only so that it
                            // appears in the log. The result is 42 if that read works and 48 if it
                            // fails; any other failing status gives 47.
                            if (status == 26113) {
                                LogUtils.e(logTag, "establishSession error, get mode state again");
                                getSEModeState(new SecurityKeyDataCallback() {
                                    @Override
                                    public void onDataReady(String modeState) {
                                        LogUtils.e(logTag, "mode state = " + SEState.printState(modeState));
                                        callback.onResult(false, 42);
                                    }

                                    @Override
                                    public void onDataNotAvailable(int errorCode, int status) {
                                        LogUtils.e(logTag, "establishSession: cannot get mode state");
                                        callback.onResult(false, 48);
                                    }
                                });
                            } else {
                                callback.onResult(false, 47);
                            }
                        }
                    }
                });
            }

            @Override
            public void onDataNotAvailable(int errorCode, int status) {
                LogUtils.e(logTag, "initSession getSEPublicKey error");
                callback.onResult(false, 45);
            }
        });
    }

    /**
     * Derives the session key material from two ECDH secrets computed by the host key's EC
     * provider: ze with the element's ephemeral key, then zs with the element's public key. Each
     * block is SHA-256 over a 4-byte big-endian counter, ze, zs and a fixed label. Counter 1 gives
     * the 32-byte mSessionKey, and the first 16 bytes of counter 2 give mSessionIV. mMACKey is the
     * last 16 bytes of counter 2 followed by the first 16 bytes of counter 3, 32 bytes in all.
     */
    protected void computeSessionKey(final String eph_public_key, final String se_public_key, final SessionKeyCallback callback) {
        KeyClientHostKeyCryptoProvider cp = mKeyClient.getHostKeyCryptoProvider();
        if (cp == null) {
            LogUtils.e(logTag, "null host key crypto provider");
            if (callback != null)
                callback.onResult(false, 49);
            return;
        }

        // Both ECDH steps use this one provider instance, obtained with a null argument. The
        // second step starts only from the first step's callback, so ze is always available when
        // zs is computed.
        final ECCryptoProvider ecCryptoProvider = cp.getECCryptoProvider(null);
        if (ecCryptoProvider != null) {
            LogUtils.d(logTag, "host key init : " + ecCryptoProvider.getPublicKey());
            Bundle bundle = new Bundle();
            // The peer key is passed as an uncompressed point under
            // "DATA_PUBLIC_KEY_UNCOMPRESSED". The shared secret comes back as the third argument
            // of onECDHSharedSecretReady, and cryptoData is not used.
            bundle.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED", DataUtil.hexStringToBytes(eph_public_key));
            ecCryptoProvider.processCryptoData("TAG_ECIES_DECRYPT_FULL", bundle, new SimpleECCryptoCallback() {
                @Override
                public void onECDHSharedSecretReady(int resultCode, byte[] cryptoData, final byte[] ze) {
                    if (resultCode == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED", DataUtil.hexStringToBytes(se_public_key));
                        ecCryptoProvider.processCryptoData("TAG_ECIES_DECRYPT_FULL", bundle, new SimpleECCryptoCallback() {
                            @Override
                            public void onECDHSharedSecretReady(int status, byte[] cryptoData, byte[] zs) {
                                if (status == 0) {
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    try {
                                        // Counter bytes 00 00 00 01 in big-endian order; the
                                        // blocks for counters 2 and 3 below use the same layout
                                        // and reuse this stream after reset().
                                        outputStream.write(0x00);
                                        outputStream.write(0x00);
                                        outputStream.write(0x00);
                                        outputStream.write(0x01);
                                        outputStream.write(ze);
                                        outputStream.write(zs);
                                        // The same label is appended to every block as UTF-8
                                        // bytes, so the three digest inputs differ only in their
                                        // counter.
                                        outputStream.write("KVECDH256AES256IXRBYMOBWK000001".getBytes("UTF8"));
                                        MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                                        digest.update(outputStream.toByteArray());
                                        byte[] outputData = digest.digest();
                                        mSessionKey = DataUtil.bytesToHexString(outputData);

                                        outputStream.reset();
                                        outputStream.write(0x00);
                                        outputStream.write(0x00);
                                        outputStream.write(0x00);
                                        outputStream.write(0x02);
                                        outputStream.write(ze);
                                        outputStream.write(zs);
                                        outputStream.write("KVECDH256AES256IXRBYMOBWK000001".getBytes("UTF8"));
                                        MessageDigest digest2 = java.security.MessageDigest.getInstance("SHA-256");
                                        digest2.update(outputStream.toByteArray());
                                        byte[] outputData2 = digest2.digest();
                                        // Worked split: a 32-byte digest is 64 hex characters, and
                                        // substring(0, 32) keeps bytes 0–15. That is the 16-byte
                                        // AES block size the CTR IV needs.
                                        mSessionIV = DataUtil.bytesToHexString(outputData2).substring(0, 32);

                                        outputStream.reset();
                                        outputStream.write(0x00);
                                        outputStream.write(0x00);
                                        outputStream.write(0x00);
                                        outputStream.write(0x03);
                                        outputStream.write(ze);
                                        outputStream.write(zs);
                                        outputStream.write("KVECDH256AES256IXRBYMOBWK000001".getBytes("UTF8"));
                                        MessageDigest digest3 = java.security.MessageDigest.getInstance("SHA-256");
                                        digest3.update(outputStream.toByteArray());
                                        byte[] outputData3 = digest3.digest();
                                        // Hex characters 32–64 of digest 2 are its bytes 16–31,
                                        // and hex characters 0–32 of digest 3 are its bytes 0–15.
                                        // Together they make 64 hex characters, a 32-byte HMAC
                                        // key.
                                        mMACKey = DataUtil.bytesToHexString(outputData2).substring(32, 64) + DataUtil.bytesToHexString(outputData3).substring(0, 32);
                                        if (callback != null)
                                            callback.onResult(true, 0);

                                    } catch (Exception e) {
                                        LogUtils.e(logTag, "computeSessionKey exception: " + e.toString());
                                        if (callback != null)
                                            callback.onResult(false, 62);
                                    }
                                } else {
                                    LogUtils.e(logTag, "zs compute error");
                                    if (callback != null)
                                        callback.onResult(false, 62);
                                }
                            }
                        });
                    } else {
                        LogUtils.e(logTag, "ze compute error");
                        if (callback != null)
                            callback.onResult(false, 62);
                    }
                }
            });
        } else {
            LogUtils.e(logTag, "null host crypto provider");
            if (callback != null)
                callback.onResult(false, 49);
        }
    }

    /**
     * Resets the session so that the next operation opens a new one. mHandle and mMACKey are left
     * untouched, which is why callers can still pass mHandle to handleClose after clearing.
     */
    private void clearSession() {
        LogUtils.d(logTag, "clearSession");
        mSessionInit = false;
        mEphemeralPublicKey = null;
        mEphemeralData = null;
        mMACTag = null;
        mSessionKey = null;
        mSessionIV = null;
    }

    /**
     * AES in CTR mode without padding, so the output is the same length as the input for any size.
     * The key and IV are hex; here they are the 32-byte session key and 16-byte IV. On any of the
     * listed crypto exceptions it logs and returns null.
     */
    private static byte[] aesEncrypt(String hexKey, String hexIV, byte[] data) {
        SecretKeySpec skeySpec = new SecretKeySpec(DataUtil.hexStringToBytes(hexKey), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(DataUtil.hexStringToBytes(hexIV)));
            byte[] encrypted = cipher.doFinal(data);
            return encrypted;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            Log.e(logTag, "AESEncrypt exception:" + e.toString());
        }
        return null;
    }

    /**
     * Same setup in decrypt mode. CTR applies the same keystream in both directions, so a reply of
     * any length can be decrypted; the method returns null on failure.
     */
    private static byte[] aesDecrypt(String hexKey, String hexIV, byte[] data) {
        SecretKeySpec skeySpec = new SecretKeySpec(DataUtil.hexStringToBytes(hexKey), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(DataUtil.hexStringToBytes(hexIV)));
            byte[] decrypted = cipher.doFinal(data);
            return decrypted;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            Log.e(logTag, "AESDecrypt exception:" + e.toString());
        }
        return null;
    }

    /**
     * Sends one shared-secret request over the open session and then ends the session. Error codes
     * are 3, 4 or 5 for a missing key, IV or handle; 6 if encryption fails; 2 if the client has
     * disconnected; 7 with the status if the command fails; 9 for a bad reply marker; and 10 with
     * the status if closing the handle fails. On success, the 32 bytes after the marker are
     * returned as hex.
     */
    private void deriveSharedSecretInSession(final String other_public_key, final SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(logTag, "mSessionKey null");
            if (callback != null)
                callback.onDataNotAvailable(3, 0);
            return;
        }
        if (mSessionIV == null) {
            LogUtils.e(logTag, "mSessionIV null");
            if (callback != null)
                callback.onDataNotAvailable(4, 0);
            return;
        }
        if (mHandle == null) {
            LogUtils.e(logTag, "mHandle null");
            if (callback != null)
                callback.onDataNotAvailable(5, 0);
            return;
        }
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
        try {
            // The frame is the 4-byte handle in clear, followed by the encrypted payload. The
            // payload is the marker AA AA AA AA followed by the peer key with its first two hex
            // characters dropped by substring(2). A 130-character key leaves 64 bytes, so the
            // payload is 68 bytes.
            outputStream.write(DataUtil.hexStringToBytes(mHandle));
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(DataUtil.hexStringToBytes(other_public_key.substring(2)));
            // aesEncrypt signals failure with null rather than an exception, so that case is
            // checked here and reported as 6, the same code as a thrown exception.
            byte[] encryptedPayload = aesEncrypt(mSessionKey, mSessionIV, payloadStream.toByteArray());
            if (encryptedPayload == null) {
                if (callback != null)
                    callback.onDataNotAvailable(6, 0);
                return;
            }
            outputStream.write(encryptedPayload);
        } catch (Exception e) {
            LogUtils.e(logTag, "deriveSharedSecretImpl encryption exception: " + e.toString());
            if (callback != null)
                callback.onDataNotAvailable(6, 0);
            return;
        }

        // Connection is checked again just before sending, because the session setup that may run
        // before this method involves several asynchronous round trips.
        if (!mKeyClient.isConnected()) {
            LogUtils.e(logTag, "deriveSharedSecret, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(2, 0);
            }
            return;
        }

        CmdManager.deriveSharedSecret(mKeyClient, outputStream.toByteArray(), new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int status, byte[] data) {
                if (status == -28672) {
                    String sharedSecret = DataUtil.bytesToHexString(data);
                    LogUtils.sd(logTag, "deriveSharedSecret: " + sharedSecret);
                    // The reply is decrypted with the session key and IV before clearSession nulls
                    // them; clearing first would pass null keys to aesDecrypt.
                    final byte[] decrypted = aesDecrypt(mSessionKey, mSessionIV, DataUtil.hexStringToBytes(sharedSecret));
                    clearSession();
                    // The first four decrypted bytes must all be 0x55; if any byte differs, the
                    // result is 9 and the handle is not closed.
                    for (int i = 0; i < 4; i++) {
                        if (decrypted[i] != (byte) 0x55) {
                            LogUtils.e(logTag, "decrypted preamble check error");
                            callback.onDataNotAvailable(9, 0);
                            return;
                        }
                    }

                    // handleClose can still use mHandle because clearSession leaves it set; the
                    // result is delivered only after the close succeeds.
                    CmdManager.handleClose(mKeyClient, DataUtil.hexStringToBytes(mHandle), new CmdProcessor.CmdResultCallback() {
                        @Override
                        public void onSuccess(int status, byte[] data) {
                            if (status == -28672) {
                                LogUtils.d(logTag, "handleClose done");
                                // Copies decrypted bytes 4 to 35, the 32 bytes that follow the
                                // marker, giving 64 hex characters.
                                callback.onDataReady(DataUtil.bytesToHexString(Arrays.copyOfRange(decrypted, 4, 4 + 32)));

                            } else {
                                LogUtils.e(logTag, "handleClose error, status = " + CmdResultCode.printResultCode(status));
                                callback.onDataNotAvailable(10, status);
                            }
                        }
                    });
                } else {
                    LogUtils.e(logTag, "deriveSharedSecret error, status = " + CmdResultCode.printResultCode(status));
                    clearSession();
                    callback.onDataNotAvailable(7, status);
                }
            }
        });
    }

    /**
     * Public entry point. It checks that the peer key is non-null and exactly 130 hex characters
     * (65 bytes), reporting 1 otherwise, and that the client is connected, reporting 2 otherwise.
     * It then opens a session if none is open and confirms mode state "0300", which is logged as
     * the move to AUTH. If that check fails, the session is cleared and 54 is reported; if it
     * passes, deriveSharedSecretInSession runs.
     */
    @Override
    public void deriveSharedSecret(final String other_public_key, final SecurityKeyDataCallback callback) {
        if (other_public_key == null) {
            LogUtils.e(logTag, "deriveSharedSecret, other_public_key null");
            if (callback != null)
                callback.onDataNotAvailable(1, 0);
            return;
        }
        if (other_public_key.length() != 130) {
            LogUtils.e(logTag, "deriveSharedSecret, other_public_key length incorrect");
            if (callback != null)
                callback.onDataNotAvailable(1, 0);
            return;
        }
        if (!mKeyClient.isConnected()) {
            LogUtils.e(logTag, "deriveSharedSecret, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(2, 0);
            }
            return;
        }
        if (!mSessionInit) {
            initSession(new SessionInitCallback() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if (success) {
                        // mSessionInit is set here, after success; initSession never sets it, and
                        // the in-session methods reset it through clearSession when they finish.
                        mSessionInit = true;
                        CmdManager.checkSEModeState(mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                            @Override
                            public void Pass() {
                                LogUtils.d(logTag, "deriveSharedSecret, state transit to AUTH");
                                deriveSharedSecretInSession(other_public_key, callback);

                            }

                            @Override
                            public void Fail(String seState) {
                                clearSession();
                                LogUtils.e(logTag, "deriveSharedSecret, state FAIL transit to AUTH, state = " + SEState.printState(seState));
                                if (callback != null)
                                    callback.onDataNotAvailable(54, 0);
                            }
                        });

                    } else {
                        LogUtils.e(logTag, "deriveSharedSecret, initSession fail, error=" + errorCode);
                        if (callback != null)
                            callback.onDataNotAvailable(errorCode, 0);
                    }
                }
            });
        } else {
            // An already-open session is used directly, without the "0300" state check.
            deriveSharedSecretInSession(other_public_key, callback);
        }
    }

    /**
     * Sends a 32-byte digest for signing in the open session. It returns false, with no callback,
     * when the session key, IV or handle is missing or the digest is not 64 hex characters.
     * Otherwise it returns true and reports the outcome through callback: 61 if encryption fails,
     * 3 for a framing exception, 55 for a bad reply marker, or 2 with the status for a failed sign
     * or close.
     */
    private boolean signDigest(final String digest, final SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(logTag, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(logTag, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(logTag, "mHandle null");
            return false;
        }

        if (digest == null || digest.length() != 64) {
            LogUtils.e(logTag, "digest null, or digest length incorrect");
            return false;
        }

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
        try {
            // Same frame as for the shared secret: the handle in clear, then AES-CTR of AA AA AA
            // AA plus the 32 digest bytes, which is 36 bytes of ciphertext.
            outputStream.write(DataUtil.hexStringToBytes(mHandle));
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(DataUtil.hexStringToBytes(digest));
            byte[] encryptedPayload = aesEncrypt(mSessionKey, mSessionIV, payloadStream.toByteArray());
            if (encryptedPayload == null) {
                if (callback != null)
                    callback.onDataNotAvailable(61, 0);
                return true;
            }
            outputStream.write(encryptedPayload);
            CmdManager.sign(mKeyClient, outputStream.toByteArray(), new CmdProcessor.CmdResultCallback() {
                @Override
                public void onSuccess(int status, byte[] data) {
                    if (status == -28672) {
                        final String sig = DataUtil.bytesToHexString(data);

                        final byte[] decrypted = aesDecrypt(mSessionKey, mSessionIV, DataUtil.hexStringToBytes(sig));
                        clearSession();
                        for (int i = 0; i < 4; i++) {
                            if (decrypted[i] != (byte) 0x55) {
                                LogUtils.e(logTag, "decrypted preamble check error");
                                callback.onDataNotAvailable(55, 0);
                                return;
                            }
                        }
                        CmdManager.handleClose(mKeyClient, DataUtil.hexStringToBytes(mHandle), new CmdProcessor.CmdResultCallback() {
                            @Override
                            public void onSuccess(int status, byte[] data) {
                                if (status == -28672) {
                                    LogUtils.d(logTag, "handleClose done");
                                    // Copies decrypted bytes 4 to 67, the 64 bytes after the
                                    // marker, giving 128 hex characters.
                                    callback.onDataReady(DataUtil.bytesToHexString(Arrays.copyOfRange(decrypted, 4, 4 + 64)));

                                } else {
                                    LogUtils.e(logTag, "handleClose error, status = " + CmdResultCode.printResultCode(status));
                                    callback.onDataNotAvailable(2, status);
                                }
                            }
                        });
                    } else {
                        LogUtils.e(logTag, "sign error, status = " + CmdResultCode.printResultCode(status));
                        clearSession();
                        callback.onDataNotAvailable(2, status);
                    }
                }
            });

        } catch (Exception e) {
            LogUtils.e(logTag, "prepare data exception: " + e.toString());
            if (callback != null)
                callback.onDataNotAvailable(3, 0);
            return true;
        }
        return true;
    }

    /**
     * Returns false without any callback only for a null digest; every other case returns true and
     * reports through callback. A disconnected client gives 14, and a failed session setup gives
     * its code. A false from signDigest, meaning missing session state or a bad digest length,
     * gives 1. No "0300" state check runs on this path before signing.
     */
    @Override
    public boolean sign(final String digest, final SecurityKeyDataCallback callback) {
        if (digest == null) {
            LogUtils.e(logTag, "sign, digest null");
            return false;
        }
        if (!mKeyClient.isConnected()) {
            LogUtils.e(logTag, "sign, KeyClient not connected");
            if (callback != null) {
                callback.onDataNotAvailable(14, 0);
            }
            return true;
        }
        if (!mSessionInit) {
            initSession(new SessionInitCallback() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if (success) {
                        mSessionInit = true;
                        if (!signDigest(digest, callback) && callback != null) {
                            callback.onDataNotAvailable(1, 0);
                        }
                    } else {
                        LogUtils.e(logTag, "deriveSharedSecret, initSession fail: " + errorCode);
                        if (callback != null)
                            callback.onDataNotAvailable(errorCode, 0);
                    }
                }
            });
        } else {
            if (!signDigest(digest, callback) && callback != null) {
                callback.onDataNotAvailable(1, 0);
            }
        }

        return true;
    }

    /**
     * Writes data at index in the open session. It returns false without a callback if the key, IV
     * or handle is missing, and true otherwise. The body is AA AA AA AA followed by data,
     * encrypted and sent after the clear handle. Failure codes are 61 (encryption), 3 (framing
     * exception) and 2 (write command), or the raw status if closing the handle fails.
     */
    private boolean writeDataInternal2(int index, final byte[] data, final SecurityKeyWriteCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(logTag, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(logTag, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(logTag, "mHandle null");
            return false;
        }
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
        try {
            outputStream.write(DataUtil.hexStringToBytes(mHandle));
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(0xAA);
            payloadStream.write(data);
            byte[] encryptedPayload = aesEncrypt(mSessionKey, mSessionIV, payloadStream.toByteArray());
            if (encryptedPayload == null) {
                if (callback != null)
                    callback.onWriteFail(61);
                return true;
            }
            outputStream.write(encryptedPayload);
            CmdManager.writeData(mKeyClient, index, outputStream.toByteArray(), new CmdProcessor.CmdResultCallback() {
                @Override
                public void onSuccess(int status, byte[] data) {
                    // The session is cleared as soon as the reply arrives, whatever its status, so
                    // a failed write also forces a new session on the next call.
                    clearSession();
                    if (status == -28672) {
                        CmdManager.handleClose(mKeyClient, DataUtil.hexStringToBytes(mHandle), new CmdProcessor.CmdResultCallback() {
                            @Override
                            public void onSuccess(int status, byte[] data) {
                                if (status == -28672) {
                                    LogUtils.d(logTag, "handleClose done");
                                    callback.onWriteDone();

                                } else {
                                    LogUtils.e(logTag, "handleClose error, status = " + CmdResultCode.printResultCode(status));
                                    callback.onWriteFail(status);
                                }
                            }
                        });
                    } else {
                        LogUtils.e(logTag, "writeData error, status = " + CmdResultCode.printResultCode(status));
                        if (callback != null)
                            callback.onWriteFail(2);
                    }
                }
            });

        } catch (Exception e) {
            LogUtils.e(logTag, "prepare data exception: " + e.toString());
            if (callback != null)
                callback.onWriteFail(3);
        }
        return true;
    }

    /**
     * Returns false without a callback only for null data. Otherwise it reports 14 if the client
     * is disconnected, the session-setup code if setup fails, or 54 if the "0300" check fails, and
     * then runs writeDataInternal2. An open session goes straight to writeDataInternal2.
     */
    @Override
    public boolean writeData(int index, final byte[] data, final SecurityKeyWriteCallback callback) {
        if (data == null) {
            LogUtils.e(logTag, "writeData, data null");
            return false;
        }

        if (!mKeyClient.isConnected()) {
            LogUtils.e(logTag, "writeData, KeyClient not connected");
            if (callback != null)
                callback.onWriteFail(14);
            return true;
        }
        if (!mSessionInit) {
            initSession(new SessionInitCallback() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if (success) {
                        mSessionInit = true;
                        CmdManager.checkSEModeState(mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                            @Override
                            public void Pass() {
                                LogUtils.d(logTag, "writeData, state transit to AUTH");
                                writeDataInternal2(index, data, callback);
                            }

                            @Override
                            public void Fail(String seState) {
                                clearSession();
                                LogUtils.e(logTag, "writeData, state FAIL transit to AUTH, state = " + SEState.printState(seState));
                                if (callback != null)
                                    callback.onWriteFail(54);
                            }
                        });

                    } else {
                        LogUtils.e(logTag, "writeData, initSession fail: " + errorCode);
                        if (callback != null)
                            callback.onWriteFail(errorCode);
                    }
                }
            });
        } else {
            writeDataInternal2(index, data, callback);
        }

        return true;
    }

    /**
     * Reads the entry at index in the open session. Only the clear handle is sent; there is no
     * encrypted body. The reply is decrypted and its 0x55 marker checked, reporting 55 on a
     * mismatch. Then the session is cleared, the handle closed and 256 bytes after the marker
     * returned as 512 hex characters. Returns false without a callback if the key, IV or handle is
     * missing.
     */
    private boolean readDataInternal2(int index, final SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(logTag, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(logTag, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(logTag, "mHandle null");
            return false;
        }
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(DataUtil.hexStringToBytes(mHandle));
        } catch (IOException e) {
            LogUtils.e(logTag, "readDataInternal exception: " + e.toString());
            callback.onDataNotAvailable(3, 0);
            return true;
        }
        CmdManager.readData(mKeyClient, index, outputStream.toByteArray(), new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int status, byte[] data) {
                if (status == -28672) {
                    // Here data is the command's reply; it is decrypted with the session values
                    // before clearSession removes them.
                    final byte[] decrypted = aesDecrypt(mSessionKey, mSessionIV, data);
                    clearSession();
                    for (int i = 0; i < 4; i++) {
                        if (decrypted[i] != (byte) 0x55) {
                            LogUtils.e(logTag, "decrypted preamble check error");
                            callback.onDataNotAvailable(55, 0);
                            return;
                        }
                    }
                    CmdManager.handleClose(mKeyClient, DataUtil.hexStringToBytes(mHandle), new CmdProcessor.CmdResultCallback() {
                        @Override
                        public void onSuccess(int status, byte[] data) {
                            if (status == -28672) {
                                LogUtils.d(logTag, "handleClose done");
                                // Arrays.copyOfRange pads with zeros past the end of the array, so
                                // a reply shorter than 4 + 256 bytes still yields 512 hex
                                // characters.
                                callback.onDataReady(DataUtil.bytesToHexString(Arrays.copyOfRange(decrypted, 4, 4 + 256)));

                            } else {
                                LogUtils.e(logTag, "handleClose error, status = " + CmdResultCode.printResultCode(status));
                                callback.onDataNotAvailable(2, status);
                            }
                        }
                    });
                } else {
                    LogUtils.e(logTag, "readData error, status = " + CmdResultCode.printResultCode(status));
                    clearSession();
                    if (callback != null)
                        callback.onDataNotAvailable(2, status);
                }
            }
        });
        return true;
    }

    /**
     * Same entry flow as writeData: 14 if disconnected, the session-setup code on failure, 54 if
     * the "0300" check fails, and otherwise readDataInternal2. It returns true on every path.
     */
    @Override
    public boolean readData(int index, final SecurityKeyDataCallback callback) {

        if (!mKeyClient.isConnected()) {
            LogUtils.e(logTag, "writeData, KeyClient not connected");
            if (callback != null)
                callback.onDataNotAvailable(14, 0);
            return true;
        }
        if (!mSessionInit) {
            initSession(new SessionInitCallback() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if (success) {
                        mSessionInit = true;
                        CmdManager.checkSEModeState(mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                            @Override
                            public void Pass() {
                                LogUtils.d(logTag, "readData, state transit to AUTH");
                                readDataInternal2(index, callback);

                            }

                            @Override
                            public void Fail(String seState) {
                                clearSession();
                                LogUtils.e(logTag, "readData, state FAIL transit to AUTH, state = " + SEState.printState(seState));
                                if (callback != null)
                                    callback.onDataNotAvailable(54, 0);
                            }
                        });

                    } else {
                        LogUtils.e(logTag, "writeData, initSession fail: " + errorCode);
                        if (callback != null)
                            callback.onDataNotAvailable(errorCode, 0);
                    }
                }
            });
        } else {
            readDataInternal2(index, callback);
        }


        return true;
    }

    /**
     * Asks the element for length random bytes; only length and the clear handle are sent. The
     * reply is decrypted and its marker checked, reporting 55 on a mismatch. Then length bytes
     * after the marker are returned as hex; for example, length 16 gives 32 hex characters.
     * Returns false without a callback if the key, IV or handle is missing.
     */
    private boolean genRandKeyInternal(final int length, final SecurityKeyDataCallback callback) {
        if (mSessionKey == null) {
            LogUtils.e(logTag, "mSessionKey null");
            return false;
        }
        if (mSessionIV == null) {
            LogUtils.e(logTag, "mSessionIV null");
            return false;
        }
        if (mHandle == null) {
            LogUtils.e(logTag, "mHandle null");
            return false;
        }
        CmdManager.genRandKey(mKeyClient, length, DataUtil.hexStringToBytes(mHandle), new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int status, byte[] data) {
                if (status == -28672) {
                    final byte[] decrypted = aesDecrypt(mSessionKey, mSessionIV, data);
                    // On a bad marker the session is cleared inside the loop; on success it is
                    // cleared just after, so both paths end the session before reporting.
                    for (int i = 0; i < 4; i++) {
                        if (decrypted[i] != (byte) 0x55) {
                            clearSession();
                            LogUtils.e(logTag, "genRandKey decrypted preamble check error");
                            callback.onDataNotAvailable(55, 0);
                            return;
                        }
                    }
                    clearSession();
                    // This if guards the whole handleClose call, so with a null callback the
                    // handle is not closed; the session has already been cleared either way.
                    if (callback != null)
                        CmdManager.handleClose(mKeyClient, DataUtil.hexStringToBytes(mHandle), new CmdProcessor.CmdResultCallback() {
                            @Override
                            public void onSuccess(int status, byte[] data) {
                                if (status == -28672) {
                                    LogUtils.d(logTag, "handleClose done");
                                    callback.onDataReady(DataUtil.bytesToHexString(Arrays.copyOfRange(decrypted, 4, 4 + length)));

                                } else {
                                    LogUtils.e(logTag, "handleClose error, status = " + CmdResultCode.printResultCode(status));
                                    callback.onDataNotAvailable(2, status);
                                }
                            }
                        });
                } else {
                    LogUtils.e(logTag, "genRandKey error, status = " + CmdResultCode.printResultCode(status));
                    clearSession();
                    if (callback != null)
                        callback.onDataNotAvailable(2, status);
                }
            }
        });
        return true;
    }

    /**
     * Entry point for random key generation: 14 if disconnected, the session-setup code on
     * failure, 54 if the "0300" check fails, and otherwise genRandKeyInternal runs. length is
     * passed on without any range check.
     */
    @Override
    public void genRandKey(final int length, final SecurityKeyDataCallback callback) {
        if (!mKeyClient.isConnected()) {
            LogUtils.e(logTag, "genRandKey, KeyClient not connected");
            if (callback != null)
                callback.onDataNotAvailable(14, 0);
            return;
        }
        if (!mSessionInit) {
            initSession(new SessionInitCallback() {
                @Override
                public void onResult(boolean success, int ercode) {
                    if (success) {
                        mSessionInit = true;
                        CmdManager.checkSEModeState(mKeyClient, "0300", new SecurityKey.SEStateCheckCallback() {
                            @Override
                            public void Pass() {
                                LogUtils.d(logTag, "genRandKey, state transit to AUTH");
                                genRandKeyInternal(length, callback);

                            }

                            @Override
                            public void Fail(String seState) {
                                clearSession();
                                LogUtils.e(logTag, "genRandKey, state FAIL transit to AUTH, state = " + SEState.printState(seState));
                                if (callback != null)
                                    callback.onDataNotAvailable(54, 0);
                            }
                        });
                    } else {
                        LogUtils.e(logTag, "genRandKey, initSession fail: " + ercode);
                        if (callback != null)
                            callback.onDataNotAvailable(ercode, 0);
                    }
                }
            });
        } else {
            genRandKeyInternal(length, callback);
        }
    }


}
