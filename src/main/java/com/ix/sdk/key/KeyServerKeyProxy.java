/*
 * Adapts an asynchronous key-server client to the KeyProxy interface and runs three flows:
 * first-time binding (bindAndProtect), rebinding from saved data (reBind) and login. Each flow
 * checks attachment and input, may fetch a signature and timestamp from the license server, then
 * drives keyServerProxyInstance through session setup, channel protection and an encrypt or
 * decrypt step. Results go to the caller's callback, with numeric failure codes; key-server errors
 * are offset by 6000. Some success notifications are handed to the inherited mExecutorService
 * instead of being called on the key-server callback. An instance shares one key-server client,
 * one LicenseApi and the URL fixed at construction.
 */
package com.ix.sdk.key;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.license.LicenseApi;
import com.ix.sdk.util.LogUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyServerKeyProxy extends BaseKeyProxy
{
    private final static String TAG = "KeyServerKeyProxy";

    /**
     * Registers the Bouncy Castle provider at top priority once per class load; ephemeral key
     * generation in performKeyServerReOobe asks for provider "SC", the name under which Spongy
     * Castle registers this provider.
     */
    static
    {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Stores the key-server URL, obtains the key-server client, hooks its detach event and points
     * a new LicenseApi at the manager's license server.
     */
    protected KeyServerKeyProxy(String url)
    {
        this.url = url;

        keyServerProxyInstance = KeyServerProxyHelper.getKeyServerProxy(false);
        // When the key server reports a detach, the listener forwards it to each
        // KeyProxy.DetachCallback held in the inherited mKeyProxyDetachCallbacks.
        mKeyServerProxyDetachCallbacks = new KeyServerProxy.DetachCallback()
        {
            @Override
            public void onDetached()
            {
                LogUtils.d(TAG, "KeyServerProxy notify onDetached: " + mKeyProxyDetachCallbacks.size());

                // Loops over a copy, so a listener that registers or unregisters callbacks inside
                // onDetached does not change the collection being iterated.
                ArrayList<KeyProxy.DetachCallback> detachCallbacks = new ArrayList<>();
                detachCallbacks.addAll(mKeyProxyDetachCallbacks);

                for (KeyProxy.DetachCallback detachCallback : detachCallbacks)
                {
                    LogUtils.d(TAG, "notify onDetached: " + detachCallback.toString());
                    detachCallback.onDetached();
                }
            }
        };
        keyServerProxyInstance.registerDetachCallback(mKeyServerProxyDetachCallbacks);

        licenseApi = new LicenseApi();
        // The license API base is the manager's license server URL with "/api/" appended; a base
        // of host/path becomes host/path/api/.
        String serviceUrl = KeyProxyManager.getInstance().getLicenseServerURL() + "/api/";
        LogUtils.d(TAG, "init Service URL = " + serviceUrl);
        licenseApi.setLicenseServerURL(serviceUrl);
    }

    /**
     * Rebuilds a proxy from its serialized form; only the URL is carried over, and everything else
     * is set up again by the URL constructor.
     */
    protected KeyServerKeyProxy(com.ix.sdk.key.SerializedKeyProxy keyProxy)
    {
        this(keyProxy.getURL());
    }

    @Override
    public KeyProxy.Type getType()
    {
        return KeyProxy.Type.KEY_SERVER;
    }

    @Override
    public String getName()
    {
        return "KeyServer";
    }

    /**
     * These three error getters always return 0; this proxy records no last-error state, so
     * failures reach callers only through callback codes.
     */
    @Override
    public int getLastError()
    {
        return 0;
    }

    @Override
    public int getLastSECmd()
    {
        return 0;
    }

    @Override
    public int getLastSEError()
    {
        return 0;
    }

    /**
     * Builds attach parameters from the server address and the manager's current account, each
     * added only when non-null, so the Bundle is empty when neither is set.
     */
    @Override
    public Bundle getAttachBundle()
    {
        Bundle inputBundle = new Bundle();

        if (url != null)
        {
            inputBundle.putString("ATTACH_INPUT_KEY_SERVER_ADDRESS", url);
        }
        String account = KeyProxyManager.getInstance().getAccount();
        if (account != null)
        {
            inputBundle.putString("INPUT_EMAIL_ACCOUNT", account);
        }

        return inputBundle;
    }

    /**
     * First-time setup with the key server, in a fixed order: initSession for the account, then
     * setupChannelProtection with the host private key, then createSession with the full
     * credential set, and only after the session exists the encrypt call that produces the
     * protected account-key data.
     */
    private void performKeyServerOobe(final String account,
                                      byte[] hostKeyPrivateKey,
                                      final String hostKeyPublicKey,
                                      String signature,
                                      long signatureTimeStamp,
                                      final KeyProxy.BindAndProtectCallback bindCallback)
    {

        // This account-only bundle is reused later as the input to encrypt.
        final Bundle inputBundle = new Bundle();
        inputBundle.putString("INPUT_EMAIL_ACCOUNT", account);
        // init session
        keyServerProxyInstance.initSession(account, inputBundle);

        Bundle detachBundle = new Bundle();
        detachBundle.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivateKey);
        keyServerProxyInstance.setupChannelProtection(detachBundle);

        Bundle createSessionInputBundle = new Bundle();
        createSessionInputBundle.putString("INPUT_EMAIL_ACCOUNT", account);
        createSessionInputBundle.putString("INIT_INPUT_HOST_KEY_PUBLIC", hostKeyPublicKey);
        createSessionInputBundle.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivateKey);
        createSessionInputBundle.putString("INIT_INPUT_SIGNATURE", signature);
        createSessionInputBundle.putLong("INIT_INPUT_TIMESTAMP", signatureTimeStamp);

        // Session failures map as follows: a missing service signature gives 2004, a missing
        // signature timestamp gives 2005, and any other error is offset, so an error code of 7
        // reaches onBindFail as 6007.
        keyServerProxyInstance.createSession(createSessionInputBundle, new KeyServerProxy.SessionCreateCallback()
        {
            @Override
            public void onSessionCreateFail(KeyServerProxy.Error error)
            {
                LogUtils.e(TAG, "performKeyServerOOBE [createSession] error: " + error);

                if (error == KeyServerProxy.Error.NO_SERVICE_SIGNATURE)
                {
                    if (bindCallback != null)
                    {
                        bindCallback.onBindFail(2004);
                    }
                }
                else if (error == KeyServerProxy.Error.NO_SERVICE_SIGNATURE_TIMESTAMP)
                {
                    if (bindCallback != null)
                    {
                        bindCallback.onBindFail(2005);
                    }
                }
                else
                {
                    if (bindCallback != null)
                    {
                        bindCallback.onBindFail(error.getError() + 6000);
                    }
                }
            }

            @Override
            public void onSessionCreated()
            {
                LogUtils.d(TAG, "performKeyServerOOBE [createSession] done");

                // Bind success is reported with an empty bind info before encryption has run, so
                // one attempt can produce onBondSuccess followed by onProtectFail.
                final com.ix.sdk.key.HostClientBindInfo bindInfo = new com.ix.sdk.key.HostClientBindInfo.Builder().build();

                final com.ix.sdk.key.SerializedKeyProxy keyProxy = new com.ix.sdk.key.SerializedKeyProxy.Builder()
                        .setType(KeyProxy.Type.KEY_SERVER)
                        .setName("KeyServer")
                        .setURL(url)
                        .build();

                // The success notification runs through the inherited executor instead of being
                // called directly from this session callback.
                mExecutorService.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (bindCallback != null)
                        {
                            bindCallback.onBondSuccess(bindInfo, keyProxy);
                        }
                    }
                });

                // Encryption uses the session just created, and its input carries only the
                // account.
                keyServerProxyInstance.encrypt(inputBundle, new KeyServerProxy.EncryptCallback()
                {
                    @Override
                    public void onEncryptDone(Bundle outputBundle)
                    {
                        LogUtils.d(TAG, "performKeyServerOOBE [encrypt] done");

                        // The encrypt output holds the account public key and the protected tuple
                        // as strings; both go into the ProtectedAppData whose protected data login
                        // and reBind later send back for decryption.
                        String accountKeyPublicKey = outputBundle.getString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC");
                        String protectedData = outputBundle.getString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE");

                        final KeyProxy.ProtectedAppData protectedAppData = new com.ix.sdk.key.ProtectedAppData.Builder()
                                .setAccountKeyPublicKey(accountKeyPublicKey)
                                .setProtectedData(protectedData)
                                .build();
                        mExecutorService.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (bindCallback != null)
                                {
                                    bindCallback.onProtected(protectedAppData);
                                }
                            }
                        });
                    }

                    @Override
                    public void onEncryptFail(KeyServerProxy.Error error)
                    {
                        // This failure is reported directly on the encrypt callback, not through
                        // the executor, with the same +6000 offset.
                        LogUtils.e(TAG, "performKeyServerOOBE [encrypt] error: " + error);

                        if (bindCallback != null)
                        {
                            bindCallback.onProtectFail(error.getError() + 6000);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs first-time binding. Checks happen in order: not attached gives 1003, no account gives
     * 2001, a missing or mismatched host key pair gives 2, and missing signature data triggers a
     * license-server request before performKeyServerOobe runs.
     */
    @Override
    public void bindAndProtect(KeyProxy.HostClientBindInfo bindInfo, final KeyProxy.BindAndProtectCallback bindCallback)
    {
        if (!isAttached())
        {
            LogUtils.e(TAG, "bindAndProtect not attached");
            if (bindCallback != null)
            {
                bindCallback.onBindFail(1003);
            }
            return;
        }

        // The bind info must be the concrete com.ix.sdk.key.HostClientBindInfo; any other
        // implementation of the interface makes this cast throw ClassCastException.
        com.ix.sdk.key.HostClientBindInfo hostClientBindInfo = (com.ix.sdk.key.HostClientBindInfo) bindInfo;

        // fetch from bindInfo
        final String account = hostClientBindInfo.getAccount();
        if (account == null)
        {
            LogUtils.e(TAG, "bindAndProtect no account info");
            if (bindCallback != null)
            {
                bindCallback.onBindFail(2001);
            }
            return;
        }

        // fetch host key pair from HostKeyCryptoProviderHook
        KeyClientHostKeyCryptoProvider hostKeyCryptoProviderHook = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        // Both halves of the host key pair come from the manager's host-key crypto provider; if
        // the hook or its EC provider is null they stay null and the method ends with code 2.
        String publicKey = null;
        byte[] privateKey = null;
        if (hostKeyCryptoProviderHook != null)
        {
            ECCryptoProvider cryptoProvider = hostKeyCryptoProviderHook.getECCryptoProvider(null);
            if (cryptoProvider != null)
            {
                publicKey = cryptoProvider.getPublicKey();
                // The private key is read through NativeECCryptoProvider, so an EC provider of any
                // other type makes this cast throw ClassCastException.
                privateKey = ((NativeECCryptoProvider) cryptoProvider).getPrivateByteArray();
            } else
            {
                LogUtils.e(TAG, "bindAndProtect, ECCryptoProvider null");
            }
        } else
        {
            LogUtils.e(TAG, "bindAndProtect, HostKeyCryptoProviderHook null");
        }

        if (publicKey != null && privateKey != null)
        {
            // The raw private bytes are turned into hex and re-parsed with
            // hexStringToSignPaddingBytes; testKeyPair checks that converted form against the
            // hex-decoded public key, and the converted bytes, not the originals, are what the key
            // server receives.
            String hex = DataUtil.bytesToHexString(privateKey);
            final byte[] keyPrivateKeyBytes = DataUtil.hexStringToSignPaddingBytes(hex);

            byte[] publicKeyByte = DataUtil.hexStringToBytes(publicKey);
            if (!DataUtil.testKeyPair(keyPrivateKeyBytes, publicKeyByte))
            {
                LogUtils.e(TAG, "bindAndProtect key pair invalid");
                if (bindCallback != null)
                {
                    bindCallback.onBindFail(2);
                }

                return;
            }

            final String hostKeyPublicKey = publicKey;

            // fetch signature info from bindInfo
            String signature = hostClientBindInfo.getSignature();
            long signingTimestamp = hostClientBindInfo.getSignatureTimeStamp();
            // A timestamp of 0 counts as missing just like a null signature, so either gap sends
            // the request to the license server using the manager's license token.
            if (signature == null || signingTimestamp == 0)
            {
                LogUtils.e(TAG, "bindAndProtect no signature info@bindInfo");

                // request signature info from license server
                String token = KeyProxyManager.getInstance().getLicenseToken();
                if (token == null)
                {
                    LogUtils.e(TAG, "bindAndProtect no license token");
                    if (bindCallback != null)
                    {
                        bindCallback.onBindFail(2004);
                    }
                    return;
                }

                // On success, binding continues with the signature and timestamp from the license
                // data; a failed request reports 2004, the same code as a missing token.
                licenseApi.getLicenseData(token, account, new LicenseApi.DefaultCallback()
                {
                    @Override
                    public void onSucceeded(Object result)
                    {
                        LicenseApi.LicenseData licenseData = (LicenseApi.LicenseData) result;
                        String signature = licenseData.signature;
                        long signingTimestamp = licenseData.timestamp;

                        performKeyServerOobe(account, keyPrivateKeyBytes, hostKeyPublicKey, signature, signingTimestamp, bindCallback);
                    }

                    @Override
                    public void onFailed(String message)
                    {
                        LogUtils.e(TAG, "bindAndProtect getLicenseData failed, message = " + message);
                        if (bindCallback != null)
                        {
                            bindCallback.onBindFail(2004);
                        }
                    }
                });

                // Binding continues asynchronously in the license callback, so returning here
                // keeps performKeyServerOobe from also running with the incomplete signature
                // values.
                return;
            }

            performKeyServerOobe(account, keyPrivateKeyBytes, hostKeyPublicKey, signature, signingTimestamp, bindCallback);
        } else
        {
            LogUtils.e(TAG, "onBindInfoRequest, hostKeyPublicKey null");
            if (bindCallback != null)
            {
                bindCallback.onBindFail(2);
            }
        }
    }

    /**
     * Restores a key-server session from saved protected data. A fresh ephemeral key pair goes to
     * restoreSession with the account and signature; the server returns a host key pair, which is
     * checked, reported as the new bind info, used for channel protection, and then used to
     * decrypt the saved tuple.
     */
    private void performKeyServerReOobe(String account,
                                        String signature,
                                        long signingTimestamp,
                                        final KeyProxy.ProtectedAppData protectedAppData,
                                        final KeyProxy.BindAndProtectCallback bindCallback)
    {
        Bundle keyServerBundle = new Bundle();
        keyServerBundle.putString("INPUT_EMAIL_ACCOUNT", account);
        keyServerBundle.putString("INIT_INPUT_SIGNATURE", signature);
        // Here the timestamp is stored as a decimal string, whereas performKeyServerOobe stores it
        // as a long under the same key; 1500 becomes "1500".
        keyServerBundle.putString("INIT_INPUT_TIMESTAMP", Long.toString(signingTimestamp));

        byte[] ephemeralPrivateKey;
        String ephemeralPublicKey;
        try
        {
            // Generate a pair of ephemeral EC key
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", "SC");
            ECGenParameterSpec ecParamSpec = new ECGenParameterSpec("secp256k1");
            keyPairGenerator.initialize(ecParamSpec, new SecureRandom());
            KeyPair kp = keyPairGenerator.generateKeyPair();
            // BigInteger.toByteArray gives two's-complement bytes, so the private scalar is 33
            // bytes with a leading zero when its top bit is set, and shorter than 32 bytes when
            // its high bytes are zero.
            ephemeralPrivateKey = ((ECPrivateKey) kp.getPrivate()).getD().toByteArray();
            ECPublicKey k = (ECPublicKey) kp.getPublic();
            // getEncoded(false) yields the uncompressed point, one prefix byte followed by 32-byte
            // X and Y coordinates, so the hex string is 130 characters long.
            ephemeralPublicKey = DataUtil.bytesToHexString(k.getQ().getEncoded(false));
            LogUtils.d(TAG, "performKeyServerReOOBE ephemeralPublicKey=" + ephemeralPublicKey);
        } catch (Exception e)
        {
            LogUtils.e(TAG, "reBind, generate ephemeral key pair exception: " + e.toString());
            if (bindCallback != null)
            {
                // Any exception while creating the ephemeral pair, such as an unavailable provider
                // or curve, is reported as -2 and nothing is sent to the key server.
                bindCallback.onBindFail(-2);
            }
            return;
        }

        keyServerBundle.putString("INIT_INPUT_EPHEMERAL_PRIVATE_KEY", DataUtil.bytesToHexString(ephemeralPrivateKey));
        keyServerBundle.putString("INIT_INPUT_EPHEMERAL_PUBLIC_KEY", ephemeralPublicKey);

        keyServerProxyInstance.restoreSession(keyServerBundle, new KeyServerProxy.SessionRestoreCallback()
        {
            @Override
            public void onSessionRestored(Bundle outputBundle)
            {
                LogUtils.d(TAG, "reBind [onSessionRestored] done");

                // The restored host key pair comes back in the output bundle; if testKeyPair
                // rejects it, the callback gets 0 and no channel protection or decryption follows.
                final byte[] hostKeyPrivate = outputBundle.getByteArray("OUTPUT_RESTORE_SESSION_HOST_KEY_PRIVATE");
                final String hostKeyPublic = outputBundle.getString("OUTPUT_RESTORE_SESSION_HOST_KEY_PUBLIC");

                // check the key pair
                if (!DataUtil.testKeyPair(hostKeyPrivate, DataUtil.hexStringToBytes(hostKeyPublic)))
                {
                    LogUtils.e(TAG, "reBind [onSessionRestored] key pair invalid");

                    if (bindCallback != null)
                    {
                        bindCallback.onBindFail(0);
                    }
                    return;
                }

                // Unlike first-time binding, this bind info carries the restored host keys, and
                // onBondSuccess is called directly on this callback rather than through the
                // executor.
                final com.ix.sdk.key.HostClientBindInfo bindInfo = new com.ix.sdk.key.HostClientBindInfo.Builder()
                        .setHostPrivateKey(hostKeyPrivate)
                        .setHostPublicKey(hostKeyPublic)
                        .build();

                final com.ix.sdk.key.SerializedKeyProxy keyProxy = new com.ix.sdk.key.SerializedKeyProxy.Builder()
                        .setType(KeyProxy.Type.KEY_SERVER)
                        .setName("KeyServer")
                        .setURL(url)
                        .build();

                if (bindCallback != null)
                {
                    bindCallback.onBondSuccess(bindInfo, keyProxy);
                }

                // Channel protection is set with the restored private key before decrypt is
                // issued.
                Bundle detachBundle = new Bundle();
                detachBundle.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", hostKeyPrivate);
                keyServerProxyInstance.setupChannelProtection(detachBundle);

                // The saved data must be the concrete ProtectedAppData of this package, or the
                // cast throws ClassCastException.
                final com.ix.sdk.key.ProtectedAppData protectedData = (com.ix.sdk.key.ProtectedAppData) protectedAppData;

                final Bundle inputBundle = new Bundle();
                inputBundle.putString("INPUT_EMAIL_ACCOUNT", account);
                inputBundle.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", protectedData.getProtectedData());

                keyServerProxyInstance.decrypt(inputBundle, new KeyServerProxy.DecryptCallback()
                {
                    @Override
                    public void onDecryptDone(Bundle outputBundle)
                    {
                        LogUtils.d(TAG, "reBind [decrypt] done");

                        final String accountKeyPublicKey = outputBundle.getString("OUTPUT_OOBE_ACCOUNT_KEY_PUBLIC");

                        // The rebuilt data keeps the original protected tuple and takes the
                        // account public key from the decrypt output.
                        final com.ix.sdk.key.ProtectedAppData protectedAppData = new com.ix.sdk.key.ProtectedAppData.Builder()
                                .setAccountKeyPublicKey(accountKeyPublicKey)
                                .setProtectedData(protectedData.getProtectedData())
                                .build();

                        mExecutorService.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (bindCallback != null)
                                {
                                    bindCallback.onProtected(protectedAppData);
                                }
                            }
                        });
                    }

                    // Decrypt errors use the +6000 offset (3 becomes 6003) and go to
                    // onProtectFail, while a session-restore failure below goes to onBindFail.
                    @Override
                    public void onDecryptFail(KeyServerProxy.Error error)
                    {
                        LogUtils.e(TAG, "reBind [decrypt] error: " + error);

                        // NOTE change the error's value here
                        if (bindCallback != null)
                        {
                            bindCallback.onProtectFail(error.getError() + 6000);
                        }
                    }
                });
            }

            @Override
            public void onSessionRestoreFail(KeyServerProxy.Error error)
            {
                LogUtils.e(TAG, "reBind onSessionRestoreFail");
                // NOTE change the error's value here
                if (bindCallback != null)
                {
                    bindCallback.onBindFail(error.getError() + 6000);
                }
            }
        });
    }

    /**
     * Rebinds from saved ProtectedAppData with the same attachment, account and signature checks
     * and codes as bindAndProtect, but needs no local host key because the server supplies one
     * when the session is restored.
     */
    @Override
    public void reBind(final KeyProxy.HostClientBindInfo bindInfo, final KeyProxy.ProtectedAppData protectedAppData, final KeyProxy.BindAndProtectCallback bindCallback)
    {
        if (!isAttached())
        {
            LogUtils.e(TAG, "reBind not attached");
            if (bindCallback != null)
            {
                bindCallback.onBindFail(1003);
            }
            return;
        }

        com.ix.sdk.key.HostClientBindInfo hostClientBindInfo = (com.ix.sdk.key.HostClientBindInfo) bindInfo;

        // fetch from bindInfo
        final String account = hostClientBindInfo.getAccount();
        if (account == null)
        {
            LogUtils.e(TAG, "reBind no account info");
            if (bindCallback != null)
            {
                bindCallback.onBindFail(2001);
            }
            return;
        }

        String signature = hostClientBindInfo.getSignature();
        long signingTimestamp = hostClientBindInfo.getSignatureTimeStamp();
        if (signature == null || signingTimestamp == 0)
        {
            LogUtils.e(TAG, "reBind no signature info or timestamp");

            // request signature info from license server
            String token = KeyProxyManager.getInstance().getLicenseToken();
            if (token == null)
            {
                LogUtils.e(TAG, "reBind no license token");

                if (bindCallback != null)
                {
                    bindCallback.onBindFail(2004);
                }
                return;
            }

            // A failed license request reports 2004 here too, matching the missing-token case.
            licenseApi.getLicenseData(token, account, new LicenseApi.DefaultCallback()
            {
                @Override
                public void onSucceeded(Object result)
                {
                    LicenseApi.LicenseData licenseData = (LicenseApi.LicenseData) result;
                    LogUtils.d(TAG, "reBind getLicenseData");
                    String signature = licenseData.signature;
                    long signingTimestamp = licenseData.timestamp;

                    performKeyServerReOobe(account, signature, signingTimestamp, protectedAppData, bindCallback);
                }

                @Override
                public void onFailed(String message)
                {
                    LogUtils.e(TAG, "reBind getLicenseData failed, message = " + message);
                    if (bindCallback != null)
                    {
                        bindCallback.onBindFail(2004);
                    }
                }
            });
            // Rebinding continues in onSucceeded, so this return stops the method from also
            // proceeding with the incomplete signature.
            return;
        }

        performKeyServerReOobe(account, signature, signingTimestamp, protectedAppData, bindCallback);
    }

    /**
     * Unlocks the account key by decrypting the saved tuple under channel protection keyed with
     * the local host private key. A null URL or null protectedAppData throws RuntimeException
     * before any callback is used; otherwise not attached gives 1003, no private key gives 2, a
     * key-pair mismatch gives 3, and a decrypt failure gives the offset key-server error.
     */
    @Override
    public void login(KeyProxy.ProtectedAppData protectedAppData, final KeyProxy.LoginCallback loginCallback)
    {
        if (url == null)
        {
            throw new RuntimeException("login, mKeyServerURL is null");
        }
        if (protectedAppData == null)
        {
            throw new RuntimeException("login, protectedAppData is null");
        }

        if (!isAttached())
        {
            LogUtils.e(TAG, "login not attached");
            if (loginCallback != null)
            {
                loginCallback.onLoginFail(1003);
            }
            return;
        }

        Bundle attachBundle = new Bundle();
        attachBundle.putString("ATTACH_INPUT_KEY_SERVER_ADDRESS", url);

        // fetch host key pair from HostKeyCryptoProviderHook
        KeyClientHostKeyCryptoProvider hostKeyCryptoProviderHook = (KeyClientHostKeyCryptoProvider) KeyProxyManager.getInstance().getHostKeyCryptoProvider();
        String publicKey = null;
        byte[] privateKey = null;
        if (hostKeyCryptoProviderHook != null)
        {
            ECCryptoProvider cryptoProvider = hostKeyCryptoProviderHook.getECCryptoProvider(null);
            if (cryptoProvider != null)
            {
                publicKey = cryptoProvider.getPublicKey();
                privateKey = ((NativeECCryptoProvider) cryptoProvider).getPrivateByteArray();
            } else
            {
                LogUtils.e(TAG, "login, ECCryptoProvider null");
            }
        } else
        {
            LogUtils.e(TAG, "login, HostKeyCryptoProviderHook null");
        }

        if (privateKey == null)
        {
            LogUtils.e(TAG, "login, nativeHostKeyPrivateKey null");

            if (loginCallback != null)
            {
                loginCallback.onLoginFail(2);
            }

            return;
        }

        // The same hex round trip as in bindAndProtect prepares the private key, and that
        // converted form is both tested and handed to setupChannelProtection.
        String hex = DataUtil.bytesToHexString(privateKey);
        final byte[] keyPrivateKeyBytes = DataUtil.hexStringToSignPaddingBytes(hex);

        byte[] publicKeyByte = DataUtil.hexStringToBytes(publicKey);
        if (!DataUtil.testKeyPair(keyPrivateKeyBytes, publicKeyByte))
        {
            LogUtils.e(TAG, "login, key pair invalid");
            if (loginCallback != null)
            {
                loginCallback.onLoginFail(3);
            }

            return;
        }

        Bundle detachBundle = new Bundle();
        detachBundle.putByteArray("INIT_INPUT_HOST_KEY_PRIVATE", keyPrivateKeyBytes);
        keyServerProxyInstance.setupChannelProtection(detachBundle);

        Bundle loginInputBundle = new Bundle();
        // The account comes from KeyProxyManager's current account, not from protectedAppData.
        String account = KeyProxyManager.getInstance().getAccount();
        loginInputBundle.putString("INPUT_EMAIL_ACCOUNT", account);

        com.ix.sdk.key.ProtectedAppData protectedData = (com.ix.sdk.key.ProtectedAppData) protectedAppData;
        loginInputBundle.putString("INPUT_ENC_ACCOUNT_KEY_TUPLE", protectedData.getProtectedData());

        keyServerProxyInstance.decrypt(loginInputBundle, new KeyServerProxy.DecryptCallback()
        {
            @Override
            public void onDecryptDone(Bundle outputBundle)
            {
                LogUtils.d(TAG, "login [decrypt] onDecryptDone");

                if (loginCallback != null)
                {
                    loginCallback.onLoginSuccess();
                }
            }

            @Override
            public void onDecryptFail(KeyServerProxy.Error error)
            {
                LogUtils.e(TAG, "launch [decrypt] error: " + error);

                // On a decrypt failure the key-server client is detached before the failure is
                // reported; error 4 arrives at onLoginFail as 6004.
                keyServerProxyInstance.detach();

                if (loginCallback != null)
                {
                    loginCallback.onLoginFail(error.getError() + 6000);
                }
            }
        });
    }

    /**
     * Key-server address fixed at construction; it is placed in getAttachBundle, required by
     * login, and copied into each SerializedKeyProxy this proxy reports.
     */
    private String url;

    /**
     * License client used only when bind info lacks a signature or timestamp; its base URL is set
     * once in the constructor.
     */
    private LicenseApi licenseApi;
}
