/*
 * Drives a secure element reached through a KeyClient, turning each SecurityKey operation into one
 * or two CmdManager commands and answering through a data or write callback instead of a return
 * value. Most operations first check that the client is connected, and if not they report code 14
 * without sending anything. In every result callback the status -28672 means success; other
 * statuses are handed to the caller. Byte results become hex strings, and public keys get a "04"
 * prefix and are cached in fields, so later reads can answer without a round trip. Writes drop the
 * matching cache, key generation and key writes confirm success by checking the card's mode state
 * afterwards, and clearCache resets every cached field.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.cmd.SEState;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * No operation returns its result directly: each one answers through its callback, and with a null
 * callback the command is still sent but the outcome appears only in the log.
 */
public class SecurityKeyImpl implements SecurityKey
{
    /**
     * Assigned once in the static block, from the LogUtils prefix plus a fixed suffix, so every
     * log line from this class shares one tag.
     */
    private static final String logTag;

    /**
     * Every command goes through this client, and each connection check calls isConnected on it.
     * The constructor stores it unchecked, so a null client throws NullPointerException at the
     * first isConnected call.
     */
    protected KeyClient mKeyClient = null;

    /**
     * Filled only by a successful getSEFwVersion, as the plain hex of the returned bytes with no
     * prefix added.
     */
    protected String mSEVersion = null;
    /**
     * Set either by setSEPublicKey, with the caller's string unchanged, or by getSEPublicKey, with
     * "04" before the hex of the card's reply.
     */
    protected String mSEPublicKey = null;
    /**
     * Filled by getServicePublicKey and set back to null by setServicePublicKey after the card
     * accepts a new key.
     */
    protected String mSEServicePublicKey = null;

    /**
     * Shared by getSEUserPublicKey, genUserKeyPair and genUserKeyPairReserve, which all store "04"
     * plus hex here; setUserKeyPair clears it after a successful write.
     */
    protected String mUserPublicKey = null;
    /**
     * Filled by getSEHostPublicKey and cleared by setSEHostPublicKey after a successful write.
     */
    protected String mHostPublicKey = null;
    /**
     * This class only resets these fields to null, in clearCache; because they are protected,
     * subclasses in or beyond this package can also read and set them.
     */
    protected String mEphemeralPublicKey = null;
    protected String mEphemeralData = null;
    protected String mMACTag = null;
    protected String mMACKey = null;
    protected String mHandle = null;
    protected String mSessionKey = null;
    protected String mSessionIV = null;

    /**
     * Set back to false by clearCache; no other method in this class changes it.
     */
    protected boolean mSessionInit = false;

    static
    {
        // Runs once when the class loads, before any instance exists. Inserting at position 1
        // makes the SpongyCastle provider the first one that JCA lookups consult, for the whole
        // process and not only this class. If that provider is already installed, insertProviderAt
        // returns -1 and changes nothing.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        logTag = LogUtils.getTagPrefix() + "R2SecurityKeyImpl";
    }

    /**
     * Only stores the client. No command is sent here, so the cache fields start as null and fill
     * on first use.
     */
    public SecurityKeyImpl(KeyClient keyClient)
    {
        mKeyClient = keyClient;
    }

    @Override
    public void getSEFwVersion(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "getSEFwVersion");

        if (mSEVersion != null && dataCallback != null)
        {
            dataCallback.onDataReady(mSEVersion);
            return;
        }

        // Reports code 14 with status 0 and returns before any command is built, so the cache is
        // left as it is.
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "getSEFwVersion, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        CmdManager.getFwVersion(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                LogUtils.d(logTag, "getSEFwVersion done: status = " + CmdResultCode.printResultCode(responseCmd));
                // -28672 is the status word 0x9000
                if (responseCmd == -28672)
                {
                    // The raw bytes are stored as hex with nothing prepended; for example, the two
                    // bytes 01 02 become "0102".
                    mSEVersion = DataUtil.bytesToHexString(value);
                    LogUtils.d(logTag, "SE FW version: " + mSEVersion);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(mSEVersion);
                    }
                }
                else
                {
                    // Failures report code 2 with the card's status as the second value.
                    // mSEVersion stays null, so the next call asks the card again.
                    LogUtils.e(logTag, "getFwVersion error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void getSEModeState(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "getSEModeState");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "getSEModeState, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        CmdManager.getSEModeState(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int status, byte[] value)
            {
                LogUtils.d(logTag, "getSEModeState done: status = " + CmdResultCode.printResultCode(status));

                // The hex state is passed on without being compared; checkSEModeState is where
                // expected states are tested.
                if (status == -28672)
                {
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(DataUtil.bytesToHexString(value));
                    }
                }
                else
                {
                    LogUtils.e(logTag, "getSEModeState error, status = " + CmdResultCode.printResultCode(status));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, status);
                    }
                }
            }
        });
    }

    /**
     * Passes straight to CmdManager with no connection check of its own. debug is unboxed, so a
     * null Boolean throws NullPointerException before anything is sent.
     */
    public void checkSEModeState(String state, SEStateCheckCallback stateCheckCallback, Boolean debug)
    {
        CmdManager.checkSEModeState(mKeyClient, state, stateCheckCallback, debug.booleanValue());
    }

    /**
     * Convenience overload that always passes debug as true.
     */
    public void checkSEModeState(String state, SEStateCheckCallback stateCheckCallback)
    {
        checkSEModeState(state, stateCheckCallback, Boolean.valueOf(true));
    }

    /**
     * Fills the cache without asking the card and without checking the string. A later
     * getSEPublicKey returns this exact value, and no "04" prefix is added here.
     */
    public void setSEPublicKey(String key)
    {
        LogUtils.d(logTag, "setSEPublicKey");
        mSEPublicKey = key;
    }
    @Override
    public void getSEPublicKey(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "getSEPublicKey");

        if (mSEPublicKey != null)
        {
            LogUtils.d(logTag, "SE public key = " + mSEPublicKey);
            if (dataCallback != null)
            {
                dataCallback.onDataReady(mSEPublicKey);
                return;
            }
        }

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "getSEPublicKey, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        CmdManager.getSEPublicKey(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                LogUtils.d(logTag, "getSEPublicKey done: status = " + CmdResultCode.printResultCode(responseCmd));
                if (responseCmd == -28672)
                {
                    // The card's bytes get "04" in front; for example, bytes 12 34 are stored as
                    // "041234".
                    mSEPublicKey = "04" + DataUtil.bytesToHexString(value);
                    LogUtils.d(logTag, "SE public key = " + mSEPublicKey);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(mSEPublicKey);
                    }
                }
                else
                {
                    // The cached key is left untouched on failure, so a key stored earlier through
                    // setSEPublicKey survives.
                    LogUtils.e(logTag, "getSEPublicKey error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void getSEHostPublicKey(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "getSEHostPublicKey");

        if (mHostPublicKey != null && dataCallback != null)
        {
            dataCallback.onDataReady(mHostPublicKey);
            return;
        }

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "getSEHostPublicKey, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }
            return;
        }

        CmdManager.getHostPublicKey(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    // The host key is cached only after a successful read. setSEHostPublicKey drops
                    // this cache after a successful write, so the next call reads the card again.
                    mHostPublicKey = "04" + DataUtil.bytesToHexString(value);
                    LogUtils.d(logTag, "Host public key = " + mHostPublicKey);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(mHostPublicKey);
                    }
                }
                else
                {
                    // Unlike the other getters, a successful read here is not logged with its
                    // status; only failures log the status code.
                    LogUtils.e(logTag, "getHostPublicKey error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void setSEHostPublicKey(String hexHostPubkey, final SecurityKeyWriteCallback writeCallback)
    {
        LogUtils.d(logTag, "setSEHostPublicKey");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "setSEHostPublicKey, KeyClient not connected");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(14);
            }

            return;
        }

        // The hex string is converted before sending, so what the card receives depends entirely
        // on DataUtil's parsing of the caller's text.
        byte[] hostPublicKey = DataUtil.hexStringToBytes(hexHostPubkey);
        CmdManager.setHostPublicKey(mKeyClient, hostPublicKey, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                LogUtils.d(logTag, "setHostPublicKey status = " + CmdResultCode.printResultCode(responseCmd));
                if (responseCmd == -28672)
                {
                    // The cache is cleared only on success; after a failed write,
                    // getSEHostPublicKey keeps returning any key it cached before.
                    mHostPublicKey = null;
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteDone();
                    }
                }
                else
                {
                    LogUtils.e(logTag, "setHostPublicKey fail");
                    if (writeCallback != null)
                    {
                        // The raw card status is passed as the fail code, unlike the not-connected
                        // path, which passes 14.
                        writeCallback.onWriteFail(responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void getSEUserPublicKey(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "getSEUserPublicKey");

        if (mUserPublicKey != null && dataCallback != null)
        {
            dataCallback.onDataReady(mUserPublicKey);
            return;
        }

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "getSEUserPublicKey, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        CmdManager.getUserPublicKey(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                LogUtils.d(logTag, "getUserPublicKey done: status = " + CmdResultCode.printResultCode(responseCmd));
                if (responseCmd == -28672)
                {
                    mUserPublicKey = "04" + DataUtil.bytesToHexString(value);
                    LogUtils.d(logTag, "User public key = " + mUserPublicKey);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(mUserPublicKey);
                    }
                }
                else
                {
                    LogUtils.e(logTag, "getUserPublicKey error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void genUserKeyPair(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "genUserKeyPair");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "genUserKeyPair, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        CmdManager.genUserKeyPair(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int status, final byte[] value)
            {
                if (status == -28672)
                {
                    // If the card reports success but the state is not "0200", the generated key
                    // is thrown away, any key cached earlier stays, and the caller gets code 34
                    // with status 0.
                    CmdManager.checkSEModeState(mKeyClient, "0200", new SEStateCheckCallback()
                    {
                        @Override
                        public void Pass()
                        {
                            mUserPublicKey = "04" + DataUtil.bytesToHexString(value);
                            LogUtils.d(logTag, "genUserKeyPair done: public key = " + mUserPublicKey);
                            if (dataCallback != null)
                            {
                                dataCallback.onDataReady(mUserPublicKey);
                            }
                        }

                        @Override
                        public void Fail(String currentState)
                        {
                            LogUtils.e(logTag, "genUserKeyPair error, state = " + SEState.printState(currentState));
                            if (dataCallback != null)
                            {
                                dataCallback.onDataNotAvailable(34, 0);
                            }
                        }
                    });
                }
                else
                {
                    LogUtils.e(logTag, "genUserKeyPair error, status = " + CmdResultCode.printResultCode(status));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, status);
                    }
                }
            }
        });
    }

    @Override
    public void genUserKeyPairReserve(String hexSeverCredential, final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "genUserKeyPairReserve");
        if (hexSeverCredential == null)
        {
            if (dataCallback != null)
            {
                LogUtils.e(logTag, "server credential null");
                dataCallback.onDataNotAvailable(1, 0);
            }

            return;
        }

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "genUserKeyPairReserve, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        // The credential travels to the card as bytes decoded from the caller's hex string. The
        // reply is then handled exactly as in genUserKeyPair: state "0200" must be confirmed
        // before caching.
        byte[] serverCredential = DataUtil.hexStringToBytes(hexSeverCredential);
        CmdManager.genUserKeyPairReserve(mKeyClient, serverCredential, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int status, final byte[] value)
            {
                if (status == -28672)
                {
                    CmdManager.checkSEModeState(mKeyClient, "0200", new SEStateCheckCallback()
                    {
                        @Override
                        public void Pass()
                        {
                            // The reply is used as the user public key, so the stored value is
                            // "04" plus this hex, for example "04" + "1234" gives "041234".
                            String hexUserCredential = DataUtil.bytesToHexString(value);
                            mUserPublicKey = "04" + hexUserCredential;
                            LogUtils.d(logTag, "genUserKeyPairReserve done: public key = " + mUserPublicKey);
                            if (dataCallback != null)
                            {
                                dataCallback.onDataReady(mUserPublicKey);
                            }
                        }

                        @Override
                        public void Fail(String currentState)
                        {
                            LogUtils.e(logTag, "genUserKeyPairReserve error, state = " + SEState.printState(currentState));
                            if (dataCallback != null)
                            {
                                dataCallback.onDataNotAvailable(34, 0);
                            }
                        }
                    });
                }
                else
                {
                    LogUtils.e(logTag, "genUserKeyPairReserve error, status = " + CmdResultCode.printResultCode(status));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, status);
                    }
                }
            }
        });
    }

    @Override
    public void setServicePublicKey(String hexServicePublicKey, final SecurityKeyWriteCallback writeCallback)
    {
        LogUtils.d(logTag, "setServicePublicKey");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "setServicePublicKey, KeyClient not connected");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(14);
            }
            return;
        }

        byte[] servicePublicKey = DataUtil.hexStringToBytes(hexServicePublicKey);
        CmdManager.setServicePublicKey(mKeyClient, servicePublicKey, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    // After the service key is written, success is reported only if the card reads
                    // back state "0100". The cached service key is dropped here, so
                    // getServicePublicKey queries the card again.
                    mSEServicePublicKey = null;
                    // By the time this check runs the cache is already cleared, so even a failed
                    // state check leaves getServicePublicKey to query the card next time.
                    CmdManager.checkSEModeState(mKeyClient, "0100", new SEStateCheckCallback()
                    {
                        @Override
                        public void Pass()
                        {
                            if (writeCallback != null)
                            {
                                writeCallback.onWriteDone();
                            }
                        }

                        @Override
                        public void Fail(String currentState)
                        {
                            LogUtils.e(logTag, "setServicePublicKey, state = " + SEState.printState(currentState));
                            if (writeCallback != null)
                            {
                                writeCallback.onWriteFail(34);
                            }
                        }
                    });
                }
                else
                {
                    LogUtils.e(logTag, "setServicePublicKey error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (writeCallback != null)
                    {
                        // A rejected write leaves mSEServicePublicKey unchanged, because the cache
                        // is cleared only inside the success branch.
                        writeCallback.onWriteFail(responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void getServicePublicKey(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "getServicePublicKey");

        if (mSEServicePublicKey != null && dataCallback != null)
        {
            dataCallback.onDataReady(mSEServicePublicKey);
            return;
        }

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "getServicePublicKey, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        CmdManager.getServicePublicKey(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    mSEServicePublicKey = "04" + DataUtil.bytesToHexString(value);
                    LogUtils.d(logTag, "SE service public key = " + mSEServicePublicKey);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(mSEServicePublicKey);
                    }
                }
                else if (responseCmd == 26208)
                {
                    // This status is not treated as a failure: the caller gets onDataReady(null).
                    // mSEServicePublicKey stays null, so the next call queries the card again.
                    LogUtils.e(logTag, "getServicePublicKey error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(null);
                    }
                }
                else
                {
                    LogUtils.e(logTag, "getServicePublicKey error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void setUserKeyPair(String hexUserKeyPair, final SecurityKeyWriteCallback writeCallback)
    {
        LogUtils.d(logTag, "setUserKeyPair");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "setUserKeyPair, KeyClient not connected");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(14);
            }
            return;
        }

        byte[] userKeyPair = DataUtil.hexStringToBytes(hexUserKeyPair);
        CmdManager.setUserKeyPair(mKeyClient, userKeyPair, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    // Cleared before the state check, so a failed check still forces
                    // getSEUserPublicKey to read the key from the card next time.
                    mUserPublicKey = null;
                    CmdManager.checkSEModeState(mKeyClient, "0200", new SEStateCheckCallback()
                    {
                        @Override
                        public void Pass()
                        {
                            if (writeCallback != null)
                            {
                                writeCallback.onWriteDone();
                            }
                        }

                        @Override
                        public void Fail(String currentState)
                        {
                            LogUtils.e(logTag, "setUserKeyPair, state = " + SEState.printState(currentState));
                            if (writeCallback != null)
                            {
                                writeCallback.onWriteFail(34);
                            }
                        }
                    });
                }
                else
                {
                    LogUtils.e(logTag, "setUserKeyPair error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteFail(responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void establishSession(final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "establishSession");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "establishSession, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }
        CmdManager.establishSession(mKeyClient, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] responseInternal)
            {
                LogUtils.d(logTag, "establishSession done: status = " + CmdResultCode.printResultCode(responseCmd));
                if (responseCmd == -28672)
                {
                    String hexResponseInternal = DataUtil.bytesToHexString(responseInternal);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(hexResponseInternal);
                    }
                }
                else
                {
                    LogUtils.e(logTag, "establishSession error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void closeSession(String hexCloseUpInternal, final SecurityKeyWriteCallback writeCallback)
    {
        LogUtils.d(logTag, "closeSession");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "closeSession, KeyClient not connected");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(14);
            }

            return;
        }

        byte[] closeUpInternal = DataUtil.hexStringToBytes(hexCloseUpInternal);
        CmdManager.handleClose(mKeyClient, closeUpInternal, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteDone();
                    }
                }
                else
                {
                    LogUtils.e(logTag, "closeSession error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteFail(responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void deriveSharedSecretInternal(String hexCipherText, final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "deriveSharedSecretInternal");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "deriveSharedSecretInternal, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }

            return;
        }

        byte[] cipherText = DataUtil.hexStringToBytes(hexCipherText);
        CmdManager.deriveSharedSecret(mKeyClient, cipherText, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] plainText)
            {
                LogUtils.d(logTag, "deriveSharedSecretInternal done: status = " + CmdResultCode.printResultCode(responseCmd));

                if (responseCmd == -28672)
                {
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(DataUtil.bytesToHexString(plainText));
                    }
                }
                else
                {
                    LogUtils.e(logTag, "deriveSharedSecret error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void signInternal(String hexCipherText, final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "signInternal");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "signInternal, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }
            return;
        }

        byte[] cipherText = DataUtil.hexStringToBytes(hexCipherText);
        CmdManager.sign(mKeyClient, cipherText, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    String hexSignature = DataUtil.bytesToHexString(value);
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(hexSignature);
                    }
                }
                else
                {
                    LogUtils.e(logTag, "signInternal error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void writePersoData(int written, byte[] data, final SecurityKeyWriteCallback writeCallback)
    {
        LogUtils.d(logTag, "writePersoData");
        if (data == null)
        {
            LogUtils.e(logTag, "writePersoData, data null");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(1);
            }
            return;
        }

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "writePersoData, KeyClient not connected");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(14);
            }
            return;
        }

        CmdManager.writePersoData(mKeyClient, written, data, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteDone();
                    }
                }
                else
                {
                    LogUtils.e(logTag, "writePersoData error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteFail(responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void readPersoData(final int read, final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "readPersoData");

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "readPersoData, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }
            return;
        }

        CmdManager.readPersoData(mKeyClient, read, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(DataUtil.bytesToHexString(value));
                    }
                }
                else
                {
                    LogUtils.e(logTag, "readPersoData error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void writeDataInternal(int written, byte[] data, final SecurityKeyWriteCallback writeCallback)
    {
        LogUtils.d(logTag, "writeDataInternal");

        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "writeDataInternal, KeyClient not connected");
            if (writeCallback != null)
            {
                writeCallback.onWriteFail(14);
            }

            return;
        }

        CmdManager.writeData(mKeyClient, written, data, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteDone();
                    }
                }
                else
                {
                    LogUtils.e(logTag, "v error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (writeCallback != null)
                    {
                        writeCallback.onWriteFail(responseCmd);
                    }
                }
            }
        });
    }

    @Override
    public void readDataInternal(final int read, String hexReadUpInternal, final SecurityKeyDataCallback dataCallback)
    {
        LogUtils.d(logTag, "readDataInternal");
        if (!mKeyClient.isConnected())
        {
            LogUtils.e(logTag, "readDataInternal, KeyClient not connected");
            if (dataCallback != null)
            {
                dataCallback.onDataNotAvailable(14, 0);
            }
            return;
        }

        byte[] readUpInternal = DataUtil.hexStringToBytes(hexReadUpInternal);
        CmdManager.readData(mKeyClient, read, readUpInternal, new CmdProcessor.CmdResultCallback()
        {
            @Override
            public void onSuccess(int responseCmd, byte[] value)
            {
                if (responseCmd == -28672)
                {
                    if (dataCallback != null)
                    {
                        dataCallback.onDataReady(DataUtil.bytesToHexString(value));
                    }
                }
                else
                {
                    LogUtils.e(logTag, "readDataInternal error, status = " + CmdResultCode.printResultCode(responseCmd));
                    if (dataCallback != null)
                    {
                        dataCallback.onDataNotAvailable(2, responseCmd);
                    }
                }
            }
        });
    }

    public void clearCache()
    {
        LogUtils.d(logTag, "clearCache");

        mSEVersion = null;
        mSEPublicKey = null;
        mSEServicePublicKey = null;

        mUserPublicKey = null;
        mHostPublicKey = null;
        mEphemeralPublicKey = null;
        mEphemeralData = null;
        mMACTag = null;
        mMACKey = null;
        mHandle = null;
        mSessionKey = null;
        mSessionIV = null;

        mSessionInit = false;
    }
}
