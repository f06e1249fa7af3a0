package com.ix.sdk.key;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.LogUtils;

/**
 * {@link R2KeyProxy} is a implementation for {@link KeyProxy} integrating {@link KeyClient}.
 */
public class R2KeyProxy extends BaseKeyProxy {
    /**
     * Tag used for every log line from this class.
     */
    private static final String TAG = "R2KeyProxy";

    @Override
    public KeyProxy.Type getType() {
        return keyType;
    }

    /**
     * Fixed by the constructor; reuse() never changes it, so a reused proxy keeps the type and
     * client instance it was created with.
     */
    private KeyProxy.Type keyType;
    private String keyName;
    private String keyBleAddress;

    /**
     * Create the {@link R2KeyProxy}.
     *
     * @param keyName          - key name
     * @param keyBleAddress    - key BLE address
     * @param compatibleType   - type for compatible, that is {@link KeyProxy.Type#R2_KEY} or {@link KeyProxy.Type#R2_SPARE_KEY}
     */
    protected R2KeyProxy(String keyName, String keyBleAddress, KeyProxy.Type compatibleType) {
        this.keyName = keyName;
        this.keyBleAddress = keyBleAddress;
        this.keyType = compatibleType;

        // R2_KEY uses the default client instance and R2_SPARE_KEY uses instance 2; any other type
        // is logged and rejected with a RuntimeException, so no proxy exists without a client.
        if (this.keyType == KeyProxy.Type.R2_KEY) {
            this.keyServerProxyInstance = KeyClientManager.getKeyClientInstance();
        } else {
            if (this.keyType == KeyProxy.Type.R2_SPARE_KEY) {
                this.keyServerProxyInstance = KeyClientManager.getKeyClientInstance(2);
            } else {
                LogUtils.e(TAG, "not compatible type:" + compatibleType);
                throw new RuntimeException("R2KeyProxy constructor invalid type");
            }
        }

        // Set {@link HostKeyCryptoProviderHook} to KeyClient.
        KeyClientHostKeyCryptoProvider keyClientHostKeyCryptoProvider = (KeyClientHostKeyCryptoProvider)
                KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        // The host key crypto provider is optional here; when it is null the client is left
        // without one and the later bind or login reports error 2.
        if (keyClientHostKeyCryptoProvider != null) {
            ((KeyClient)this.keyServerProxyInstance).setHostKeyCryptoProvider(keyClientHostKeyCryptoProvider);
        }

        // Add the DetachedCallback for the KeyServer proxy.
        mKeyServerProxyDetachCallbacks = new KeyServerProxy.DetachCallback() {
            @Override
            public void onDetached() {
                // Notify the User callbacks with DetachedCallback for the KeyProxy.
                LogUtils.d(TAG, "notify onDetached");
                // The list is read when the detach happens, not when the callback is made, so
                // callbacks added later are notified and callbacks cleared by reuse() are not.
                for (KeyProxy.DetachCallback detachCallback : mKeyProxyDetachCallbacks) {
                    LogUtils.d(TAG, "notify onDetached: " + detachCallback.toString());
                    detachCallback.onDetached();
                }
            }
        };
        // Registered once per instance; reuse() does not register again, so this single callback
        // serves every reuse.
        this.keyServerProxyInstance.registerDetachCallback(mKeyServerProxyDetachCallbacks);
    }

    /**
     * Get the name of this KeyProxy.
     *
     * @return name of this KeyProxy
     */
    @Override
    public String getName() {
        return this.keyName;
    }

    /**
     * Get the {@link Bundle } information the HostWrapper needs to attach to the KeyProxy.
     *
     * @return attach bundle information
     */
    @Override
    public Bundle getAttachBundle() {
        Bundle bundle = new Bundle();
        // A null BLE address is stored as is; login() rejects that case with an exception.
        bundle.putString("ATTACH_INPUT_BLE_ADDRESS", this.keyBleAddress);
        return bundle;
    }

    /**
     * Create the KeyProxy from the values of the serializedKeyProxy.
     *
     * @param serializedKeyProxy SerializedKeyProxy
     */

    protected R2KeyProxy(com.ix.sdk.key.SerializedKeyProxy serializedKeyProxy) {
        // The serialized type goes through the same check, so a stored type other than R2_KEY or
        // R2_SPARE_KEY makes this constructor throw.
        this(serializedKeyProxy.getKeyName(), serializedKeyProxy.getKeyBleAddress(),
                serializedKeyProxy.getType());
    }

    /**
     * reuse the values of the KeyProxy from the serializedKeyProxy.
     *
     * @param serializedKeyProxy SerializedKeyProxy
     */

    public R2KeyProxy reuse(com.ix.sdk.key.SerializedKeyProxy serializedKeyProxy) {
        // Only the name and address are taken from the record; its type is ignored.
        this.keyName = serializedKeyProxy.getKeyName();
        this.keyBleAddress = serializedKeyProxy.getKeyBleAddress();

        // clear all KeyProxy.DetachCallback
        mKeyProxyDetachCallbacks.clear();

        return this;
    }

    /**
     * Bind and protect the Key with the specified {@link KeyProxy.HostClientBindInfo}. <br>
     * The callback will be invoked asynchronously when finished to tell the caller. <br>
     * The caller can know the result in the callback if the bind operation and create {@link KeyProxy.ProtectedAppData} operation are succeeded.<br>
     * <p>
     *
     * @param hostClientBindInfo {@link KeyProxy.HostClientBindInfo} that the Key required to bind Key
     * @param callback           will be invoked asynchronously when finished. Can be {@code null}.
     */
    @Override
    public void bindAndProtect(KeyProxy.HostClientBindInfo hostClientBindInfo,
                               KeyProxy.BindAndProtectCallback callback) {
        LogUtils.d(TAG, "bindAndProtect");
        // Reported through the callback before any request is sent; error 1003 means not attached.
        if (!isAttached()) {
            LogUtils.e(TAG, "bindAndProtect not attached");
            if (callback != null)
                callback.onBindFail(1003);
            return;
        }

        // Only com.ix.sdk.key.HostClientBindInfo is accepted; any other implementation makes this
        // cast throw ClassCastException.
        final com.ix.sdk.key.HostClientBindInfo bindInfo = (com.ix.sdk.key.HostClientBindInfo) hostClientBindInfo;

        KeyClient.RequestBindInfoCallback requestBindInfoCallback = new KeyClient.RequestBindInfoCallback() {
            @Override
            public void onRequestSuccess(Bundle bindDataBundle) {
                // The SE state is only logged; a missing or unknown state takes the same path as
                // "0000" and "0200".
                String seState = bindDataBundle.getString("BIND_DATA_SE_STATE", null);
                if (seState != null && "0000".equals(seState)) {
                    LogUtils.d(TAG, "SE is in INIT state");
                } else if (seState != null && "0200".equals(seState)) {
                    LogUtils.d(TAG, "SE is in NORMAL state");
                }

                // Do the bind and get protectedAppData
                secureBindAndLogin(bindInfo, null, callback);
            }

            @Override
            public void onBindFail(int error) {
                LogUtils.e(TAG, "bindAndProtect [onBindFail] error: " + error);
                if (callback != null)
                    callback.onBindFail(error + 5000);
            }
        };

        ((KeyClient)this.keyServerProxyInstance).requestBindInfo(requestBindInfoCallback);
    }

    /**
     * Bind (Must) and protect (Optional) the Key with the specified {@link KeyProxy.HostClientBindInfo} and {@link KeyProxy.ProtectedAppData}. <br>
     * The callback will be invoked asynchronously when finished to tell the caller. <br>
     * The caller can know the result in the callback if the bind operation and create {@link KeyProxy.ProtectedAppData} operation are succeeded.<br>
     *
     * @param bindInfo        {@link KeyProxy.HostClientBindInfo}
     * @param protectedAppData the encrypted application data, will be delivered to protect data with in Key
     * @param callback         will be invoked asynchronously when finished. Can be {@code null}.
     */

    private void secureBindAndLogin(final com.ix.sdk.key.HostClientBindInfo bindInfo,
                                    final KeyProxy.ProtectedAppData protectedAppData,
                                    final KeyProxy.BindAndProtectCallback callback) {
        Bundle inputBundle = new Bundle();

        String hostKeyPublicKey = null;
        KeyClientHostKeyCryptoProvider hostKeyCryptoProvider = (KeyClientHostKeyCryptoProvider)
                KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        if (hostKeyCryptoProvider != null) {
            // A null public key from any step below ends the bind with error 2, reported
            // synchronously.
            ECCryptoProvider ecCryptoProvider =
                    hostKeyCryptoProvider.getECCryptoProvider(null);
            if (ecCryptoProvider != null) {
                hostKeyPublicKey = ecCryptoProvider.getPublicKey();
            } else {
                LogUtils.e(TAG, "afterBindInfoRequest, ECCryptoProvider null");
            }
        } else {
            LogUtils.e(TAG, "afterBindInfoRequest, HostKeyCryptoProviderHook null");
        }
        if (hostKeyPublicKey == null) {
            LogUtils.e(TAG, "afterBindInfoRequest, hostKeyPublicKey null");
            if (callback != null) {
                callback.onBindFail(2);
            }
            return;
        }

        // maybe hostkey has "04" at the beginning of the key string
        if(hostKeyPublicKey.length() == 130) {
            inputBundle.putString("BIND_DATA_HOST_KEY", hostKeyPublicKey.substring(2));
        } else if(hostKeyPublicKey.length() == 128) {
            inputBundle.putString("BIND_DATA_HOST_KEY", hostKeyPublicKey);
        }

        inputBundle.putString("BIND_DATA_SERVICE_KEY", bindInfo.getIXServicePublicKey());
        // The service credential travels under the reserved user key name.
        inputBundle.putString("BIND_DATA_USER_KEY_RESERVED", bindInfo.getIXServiceCredential());

        KeyClient.SecureBindCallback secureBindCallback = new KeyClient.SecureBindCallback() {
            @Override
            public void onBindSuccess(String userPublicKey) {

                LogUtils.d(TAG, "afterBindInfoRequest, onBindSuccess");
                // The caller receives a fresh, empty HostClientBindInfo rather than the one passed
                // in.
                final com.ix.sdk.key.HostClientBindInfo hostClientBindInfo = new com.ix.sdk.key.HostClientBindInfo.Builder().build();
                // Holds the SE user public key returned by the bind together with the key name and
                // address, so the caller can store it and restore the proxy later.
                final com.ix.sdk.key.SerializedKeyProxy serializedKeyProxy = new com.ix.sdk.key.SerializedKeyProxy.Builder()
                        .setType(keyType)
                        .setKeyName(keyName)
                        .setKeyBleAddress(keyBleAddress)
                        .setKeySEUserKey(userPublicKey)
                        .build();

                // Queued before secureLogin is started, so onBondSuccess is always submitted ahead
                // of any onProtected; the order in which they run depends on the executor.
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onBondSuccess(hostClientBindInfo, serializedKeyProxy);
                        }
                    }
                });
                // A new bundle, separate from the bind input; with no protected data it stays
                // empty and the login step reports onNewSetup.
                Bundle inputBundle = new Bundle();
                if (protectedAppData != null) {
                    inputBundle.putString("LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE",
                            ((com.ix.sdk.key.ProtectedAppData) protectedAppData).getProtectedData());
                }

                KeyClient.SecureLoginCallback secureLoginCallback =
                        new KeyClient.SecureLoginCallback() {
                            @Override
                            public void onNewSetup(AccountKeySecretTuple accountKeySecretTuple) {
                                LogUtils.d(TAG, "secureLogin, onNewSetup");
                                // The caller must persist the ProtectedAppData built here; later
                                // login() and reBind() calls need it.
                                String protectedData = accountKeySecretTuple.getAccountTupleJsonString();
                                final KeyProxy.ProtectedAppData newProtectedAppData =
                                        new com.ix.sdk.key.ProtectedAppData.Builder()
                                                .setAccountKeyPublicKey(accountKeySecretTuple.mAccountKeyPublicKey)
                                                .setProtectedData(protectedData).build();
                                mExecutorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onProtected(newProtectedAppData);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onLoginSuccess() {
                                // onLoginSuccess is only valid when protected data was supplied;
                                // otherwise it throws a RuntimeException on the client's callback
                                // thread.
                                if (protectedAppData != null) {
                                    LogUtils.d(TAG, "secureLogin, onLoginSuccess");
                                    mExecutorService.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.onProtected(protectedAppData);
                                            }
                                        }
                                    });
                                } else {
                                    LogUtils.e(TAG, "secureLogin, onLoginSuccess. Should be DEPRECATED");
                                    throw new RuntimeException("secureLogin, onLoginSuccess. Should be DEPRECATED");
                                }
                            }

                            @Override
                            public void onLoginFail(int error) {
                                LogUtils.e(TAG, "afterBindInfoRequest, onLoginFail: " + error);
                                if (callback != null) {
                                    // Reported as a protect failure, not a bind failure, because
                                    // the bind has already succeeded and onBondSuccess was queued.
                                    callback.onProtectFail(error + 5000);
                                }
                            }
                        };
                ((KeyClient)keyServerProxyInstance).secureLogin(inputBundle, secureLoginCallback);
            }

            @Override
            public void onBindFail(int error) {
                LogUtils.e(TAG, "afterBindInfoRequest, onBindFail: " + error);
                if (callback != null)
                    callback.onBindFail(error + 5000);
            }
        };
        ((KeyClient) this.keyServerProxyInstance)
                .secureBind(inputBundle, secureBindCallback);
    }

    /**
     * Rebind the key <br>
     * The callback will be invoked asynchronously when finished to tell the caller. <br>
     * The caller can know the result in the callback if the bind operation is succeeded.<br>
     *
     * @param hostClientBindInfo {@link KeyProxy.HostClientBindInfo} that the Key required to bind Key
     * @param protectedAppData   the encrypted application data, must be used in this call
     * @param callback           will be invoked asynchronously when finished. Can be {@code null}.
     */
    @Override
    public void reBind(KeyProxy.HostClientBindInfo hostClientBindInfo, KeyProxy.ProtectedAppData protectedAppData,
                       KeyProxy.BindAndProtectCallback callback) {
        // Checks run in this order and all report synchronously: 1003 not attached, 1 missing bind
        // info or protected data, 2002 missing service key, 2003 missing credential.
        if (!isAttached()) {
            LogUtils.e(TAG, "reBind not attached");
            if (callback != null)
                callback.onBindFail(1003);
            return;
        }

        if (hostClientBindInfo == null) {
            LogUtils.e(TAG, "reBind no HostClientBindInfo");
            if (callback != null)
                callback.onBindFail(1);
            return;
        }

        if (protectedAppData == null) {
            LogUtils.e(TAG, "reBind no ProtectedAppData");
            if (callback != null)
                callback.onBindFail(1);
            return;
        }

        // Only com.ix.sdk.key.HostClientBindInfo is accepted; any other implementation makes this
        // cast throw ClassCastException.
        final com.ix.sdk.key.HostClientBindInfo bindInfo = (com.ix.sdk.key.HostClientBindInfo) hostClientBindInfo;

        if (bindInfo.getIXServicePublicKey() == null) {
            LogUtils.e(TAG, "reBind no service public key");
            if (callback != null)
                callback.onBindFail(2002);
            return;
        }

        if (bindInfo.getIXServiceCredential() == null) {
            LogUtils.e(TAG, "reBind no service credential");
            if (callback != null)
                callback.onBindFail(2003);
            return;
        }

        KeyClient.RequestBindInfoCallback requestBindInfoCallback = new KeyClient.RequestBindInfoCallback() {
            @Override
            public void onRequestSuccess(Bundle bindDataBundle) {
                String seState = bindDataBundle.getString("BIND_DATA_SE_STATE", null);
                if (seState != null && "0000".equals(seState)) {
                    LogUtils.d(TAG, "SE is in INIT state");
                } else if (seState != null && "0200".equals(seState)) {
                    LogUtils.d(TAG, "SE is in NORMAL state");
                }

                if (protectedAppData != null) {
                    // Rebinding is allowed only when the SE's current user key matches the user
                    // key stored in the protected data, compared case-insensitively. A missing key
                    // on either side or a mismatch ends with error 4 and no bind.
                    AccountKeySecretTuple tuple = AccountKeySecretTuple.getAccountKeySecretTuple(
                            ((com.ix.sdk.key.ProtectedAppData) protectedAppData).getProtectedData());

                    String seUserKey = bindDataBundle.getString("BIND_DATA_USER_KEY");
                    if (seUserKey == null) {
                        LogUtils.e(TAG, "no valid se user public key info");
                        if (callback != null) {
                            callback.onBindFail(4);
                        }
                        return;
                    }

                    if (tuple.mR2UserKeyPublicKey != null) {
                        if (!seUserKey.equalsIgnoreCase(tuple.mR2UserKeyPublicKey)) {
                            LogUtils.e(TAG, "origin bind se user key=" + tuple.mR2UserKeyPublicKey);
                            LogUtils.e(TAG, "target bind se user key=" + seUserKey);
                            LogUtils.e(TAG, "unmatched se user key");

                            if (callback != null) {
                                callback.onBindFail(4);
                            }
                            return;
                        }
                    } else {
                        LogUtils.e(TAG, "no valid user public key info from tuple");
                        if (callback != null) {
                            callback.onBindFail(4);
                        }
                        return;
                    }
                }

                // The SE user key matches, do the bind and login with the protectedAppData
                secureBindAndLogin(bindInfo, protectedAppData, callback);
            }

            @Override
            public void onBindFail(int error) {
                LogUtils.e(TAG, "bindAndProtect [onBindFail] error: " + error);
                if (callback != null)
                    callback.onBindFail(error + 5000);
            }
        };

        ((KeyClient) this.keyServerProxyInstance).requestBindInfo(requestBindInfoCallback);
    }

    /**
     * Specify the protected data need be sent to Key <br>
     * The callback can be invoked asynchronously when finished to tell the caller. <br>
     * The protected data is decrypted by Key.
     * <p>
     *
     * @param data               the protected application data
     * @param callback           will be invoked asynchronously when finished. Can be {@code null}.
     */
    @Override
    public void login(KeyProxy.ProtectedAppData data, KeyProxy.LoginCallback callback) {
        // Unlike the other entry points, a null address or null data throws instead of being
        // reported through the callback.
        if (this.keyBleAddress == null) {
            throw new RuntimeException("login, mKeyBleAddress is null");
        }
        if (data == null) {
            throw new RuntimeException("login, protectedAppData is null");
        }

        if (!isAttached()) {
            LogUtils.e(TAG, "login not attached");
            if (callback != null)
                callback.onLoginFail(1003);
            return;
        }

        byte[] hostKeyPrivateKey = null;
        KeyClientHostKeyCryptoProvider hostKeyCryptoProvider = (KeyClientHostKeyCryptoProvider)
                KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        if (hostKeyCryptoProvider != null) {
            ECCryptoProvider ecCryptoProvider =
                    hostKeyCryptoProvider.getECCryptoProvider(null);
            if (ecCryptoProvider != null) {
                // Requires the provider to be a NativeECCryptoProvider; any other implementation
                // makes this cast throw ClassCastException.
                hostKeyPrivateKey = ((NativeECCryptoProvider)ecCryptoProvider).getPrivateByteArray();

            } else {
                LogUtils.e(TAG, "login, ECCryptoProvider null");
            }
        } else {
            LogUtils.e(TAG, "login, HostKeyCryptoProviderHook null");
        }
        // A missing private key ends the login with error 2 before any channel setup.
        if (hostKeyPrivateKey == null) {
            LogUtils.e(TAG, "login, hostKeyPrivateKey null");
            if (callback != null) {
                callback.onLoginFail(2);
            }
            return;
        }

        Bundle inputBundle = new Bundle();
        inputBundle.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE",
                hostKeyPrivateKey);
        // Channel protection is set up with the host private key before the decrypt request is
        // sent.
        this.keyServerProxyInstance.setupChannelProtection(inputBundle);

        // A new bundle, so the private key is not passed to decrypt.
        inputBundle = new Bundle();
        String accountName = KeyProxyManager.getInstance().getAccount();
        inputBundle.putString("INPUT_EMAIL_ACCOUNT", accountName);
        inputBundle.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", ((com.ix.sdk.key.ProtectedAppData) data).getProtectedData());
        KeyProxy.LoginCallback releasedCallback = callback;
        this.keyServerProxyInstance.decrypt(inputBundle, new KeyServerProxy.DecryptCallback() {
            @Override
            public void onDecryptDone(Bundle returnBundle) {
                LogUtils.d(TAG, "login [decrypt] onDecryptDone");
                // Success is reported without the contents of the returned bundle.
                if (releasedCallback != null)
                    releasedCallback.onLoginSuccess();
            }

            @Override
            public void onDecryptFail(KeyServerProxy.Error error) {
                LogUtils.e(TAG, "launch [decrypt] error: " + error);
                // The proxy is detached before the failure is reported, so a retry must attach
                // first.
                keyServerProxyInstance.detach();
                if (releasedCallback != null)
                    releasedCallback.onLoginFail(error.getError() + 5000);
            }
        });
    }

    /**
     * Get the last error the {@link KeyProxy} is met.
     *
     * @return the last error
     */
    @Override
    public int getLastError() {
        // Delegates to the client instance chosen by the constructor; getLastSECmd and
        // getLastSEError do the same.
        return ((KeyClient)this.keyServerProxyInstance).getLastError();
    }


    /**
     * Get the last SE Cmd the {@link KeyProxy} is met.
     *
     * @return the last Cmd
     */
    @Override
    public int getLastSECmd() {
        return ((KeyClient)this.keyServerProxyInstance).getLastSECmd();
    }


    /**
     * Get the last SE error the {@link KeyProxy} is met.
     *
     * @return the last SE error
     */
    @Override
    public int getLastSEError() {
        return ((KeyClient)this.keyServerProxyInstance).getLastSEError();
    }
}
