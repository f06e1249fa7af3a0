/*
 * Holds the process-wide state that the SDK uses to reach keys: a server-backed proxy, one proxy
 * for the primary and one for the spare R2 device, the active proxy, and the host-key crypto
 * adapter. The single instance creates an AES host key in the Android Key Store when it is
 * constructed. Discovery hands out proxies through callbacks, and serialized proxies decode back
 * into the cached instances through getKeyProxy. Pairing needs an active proxy that is logged in,
 * and it reports its result asynchronously through KeyProxyHelper.performOOBE.
 */
package com.ix.sdk.key;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.sdk.key.interfaces.HostKeyCryptoProviderHook;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.DataUtil;
import com.ix.sdk.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Lazy singleton; the only constructor is private, so getInstance is the only way to obtain a
 * manager.
 */
public class KeyProxyManager {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static KeyProxyManager instance = null;

    // allow reuse
    private KeyProxy keyServerProxy = null;
    /**
     * One cached proxy per R2 type; getKeyProxy creates it once and then refreshes it through
     * reuse on every later decode.
     */
    private KeyProxy r2KeyProxy = null;
    private KeyProxy r2SpareKeyProxy = null;
    /**
     * Set by the caller; a null value makes both isActiveKeyProxy checks return false, which in
     * turn makes pairKeyProxy refuse to start.
     */
    private KeyProxy activeKeyProxy = null;

    /**
     * Only assigned here and only read by isFeatureEnabled in this class.
     */
    private boolean featureEnabled = true;

    /**
     * Default value; setLicenseServerURL replaces it with any non-empty string.
     */
    private String licenseServerURL = "https://api.license-server.example";

    /**
     * Written once by setHostKeyCryptoProvider; its being non-null is what makes later calls to
     * that method return early.
     */
    private KeyClientHostKeyCryptoProvider hostKeyCryptoProvider;

    private String licenseToken;
    private String account = null;

    public static KeyProxyManager getInstance() {
        if (instance == null) {
            instance = new KeyProxyManager();
        }
        return instance;
    }

    /**
     * Any exception from creating the host key is logged and swallowed, so constructing the
     * singleton never fails.
     */
    private KeyProxyManager() {
        try {
            initHostKey();
        } catch (Exception e) {
            LogUtils.e("KeyProxyManager", "initHostKeyKeyStore exception: " + e.toString());
        }
    }

    // reads the SDK host key with the given alias from the Android Key Store
    private static SecretKey getHostKey(String alias) throws Exception {
        // The Android Key Store must be loaded with a null parameter before getKey can be used;
        // getKey returns null when the alias is absent, and initHostKey relies on that.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        return key;
    }

    // creates the SDK host key in the Android Key Store if it doesn't exist yet
    private static void initHostKey() throws Exception {
        // Android M has Key Store
        if (Build.VERSION.SDK_INT < 23) {
            LogUtils.e("KeyProxyManager", "Require Android M to use Key Store feature");
            return;
        }
        // An existing key is kept, so repeated construction does not replace the key and make data
        // encrypted under it unreadable.
        if (getHostKey("IXCryptoSDKHostKey") != null) {
            LogUtils.d("KeyProxyManager", "Host key init done");
            return;
        }

        String keyAlgorithm = KeyProperties.KEY_ALGORITHM_AES;
        String keyStore = "AndroidKeyStore";
        // AES for encrypt and decrypt in CBC mode with no padding, so any cipher using this key
        // must be given input whose length is a multiple of the 16-byte AES block.
        KeyGenParameterSpec keySpec =
                new KeyGenParameterSpec.Builder(
                        "IXCryptoSDKHostKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
        // Creating the generator with the AndroidKeyStore provider stores the generated key under
        // the alias, which is why the return value of generateKey is not kept.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(keyAlgorithm, keyStore);
        keyGenerator.init(keySpec);
        keyGenerator.generateKey();

        LogUtils.d("KeyProxyManager", "Host key init done");

    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /**
     * Only emptiness is checked; unlike enableKeyServer, the format of the URL is not validated.
     */
    public boolean setLicenseServerURL(String licenseServerURL) {
        if (TextUtils.isEmpty(licenseServerURL)) {
            LogUtils.e("KeyProxyManager", "setLicenseServerURL: server URL should not be empty");
            return false;
        }
        this.licenseServerURL = licenseServerURL;
        LogUtils.d("KeyProxyManager", "setLicenseServerURL: new server URL = " + this.licenseServerURL);
        return true;
    }

    public String getLicenseServerURL() {
        return this.licenseServerURL;
    }

    /**
     * With a valid URL, a proxy is created only when none exists; a second call keeps the old
     * proxy and ignores the new URL. An invalid URL or enable=false clears the proxy. getKeyProxy
     * can also create this proxy from a serialized form.
     */
    public void enableKeyServer(boolean enable, String url) {
        if (enable) {
            if (URLUtil.isValidUrl(url)) {

                if (keyServerProxy == null) {
                    LogUtils.d("KeyProxyManager", "enableKeyServer, enabled: " + url);
                    keyServerProxy = new KeyServerKeyProxy(url);
                } else {
                    LogUtils.e("KeyProxyManager", "enableKeyServer, you should call this function once");
                }
            } else {
                LogUtils.e("KeyProxyManager", "enableKeyServer, invalid url: " + url);
                keyServerProxy = null;
            }
        } else {
            LogUtils.d("KeyProxyManager", "enableKeyServer disabled");
            keyServerProxy = null;
        }
    }

    /**
     * The first call wins: the hook, which may be null, is wrapped in an adapter and registered
     * with the default KeyClientManager instance, and later calls with a different hook are
     * ignored.
     */
    public void setHostKeyCryptoProvider(HostKeyCryptoProviderHook hostKeyHook) {
        LogUtils.d("KeyProxyManager", "setHostKeyCryptoProvider: " + hostKeyHook);

        if (hostKeyCryptoProvider != null) {
            LogUtils.d("KeyProxyManager", "setHostKeyCryptoProvider, do nothing");
            return;
        }

        hostKeyCryptoProvider = new KeyClientHostKeyCryptoProvider() {
            @Override
            public ECCryptoProvider getECCryptoProvider(Context context) {
                // With a null hook, keyInfo stays null and null is passed on to the restore call.
                String keyInfo = null;
                if (hostKeyHook != null) {
                    keyInfo = hostKeyHook.getHostKeyInfo(context);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LogUtils.d("KeyProxyManager", "Load hostKeyInfo=" + keyInfo);
                    try {
                        // The adapter passes itself together with the stored key info, so the
                        // restored provider is tied to the same hook; on API below 23, or on any
                        // exception, the method returns null.
                        return NativeECCryptoProvider.restoreHostKeyCryptoProvider(context, this, keyInfo);
                    } catch (Exception e) {
                        LogUtils.e("KeyProxyManager", "restoreHostKeyCryptoProvider exception: " + e.toString());
                    }
                }
                return null;
            }

            @Override
            public void setHostKeyInfo(Context context, String keyInfo) {
                if (hostKeyHook != null) {
                    hostKeyHook.setHostKeyInfo(context, keyInfo);
                }
            }

            @Override
            public String getHostKeyInfo(Context context) {
                if (hostKeyHook != null) {
                    return hostKeyHook.getHostKeyInfo(context);
                } else {
                    return null;
                }
            }
        };

        KeyClientManager.getKeyClientInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);
    }

    /**
     * Returns the wrapping adapter rather than the hook that was passed in, and returns null
     * before setHostKeyCryptoProvider has been called.
     */
    public HostKeyCryptoProviderHook getHostKeyCryptoProvider() {
        LogUtils.d("KeyProxyManager", "getHostKeyCryptoProvider: " + hostKeyCryptoProvider);
        return hostKeyCryptoProvider;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccount() {
        return this.account;
    }

    public void setActiveKeyProxy(KeyProxy activeKeyProxy) {
        this.activeKeyProxy = activeKeyProxy;
    }

    public boolean isActiveKeyProxyAttached() {
        if (activeKeyProxy != null) {
            return activeKeyProxy.isAttached();
        } else {
            LogUtils.e("KeyProxyManager", "isActiveKeyProxyAttached, no active key proxy exist");
        }

        return false;
    }

    public boolean isActiveKeyProxyLogin() {
        if (activeKeyProxy != null) {
            return activeKeyProxy.isLogin();
        } else {
            LogUtils.e("KeyProxyManager", "isActiveKeyProxyLogin, no active key proxy exist");
        }
        return false;
    }

    public KeyProxy getActiveKeyProxy() {
        return this.activeKeyProxy;
    }

    /**
     * KEY_SERVER discovery runs synchronously: start, then the configured proxy if there is one,
     * then finish. R2_KEY uses the default key client and R2_SPARE_KEY uses key client 2,
     * asynchronously. Any other type triggers no callbacks. R2 discovery starts even when the
     * callback is null.
     */
    public void startDiscovery(KeyProxy.Type type, KeyProxy.DiscoveryCallback discoveryCallback) {
        if (type == KeyProxy.Type.KEY_SERVER) {
            if (keyServerProxy != null) {
                if (discoveryCallback != null) {
                    discoveryCallback.onDiscoverStart();
                    discoveryCallback.onDiscovered(keyServerProxy);
                    discoveryCallback.onDiscoverFinished();
                }
            } else {
                if (discoveryCallback != null) {
                    // always start
                    discoveryCallback.onDiscoverStart();
                    discoveryCallback.onDiscoverFinished();
                }
            }
        } else if (type == KeyProxy.Type.R2_KEY) {
            KeyClientManager.getKeyClientInstance().startDiscovery(new KeyClient.DiscoveryCallback() {
                @Override
                public void onDiscoverStart() {
                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscoverStart();
                    }
                }

                @Override
                public void onDiscovered(KeyClient.KeyDevice keyDevice) {
                    // Each discovered device becomes a new proxy; these are not stored in
                    // r2KeyProxy, which only getKeyProxy fills.
                    R2KeyProxy r2KeyProxy = new R2KeyProxy(
                            keyDevice.getName(),
                            keyDevice.getKey(),
                            KeyProxy.Type.R2_KEY);

                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscovered(r2KeyProxy);
                    }
                }

                @Override
                public void onDiscoverFinished() {
                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscoverFinished();
                    }

                }
            });
        } else if (type == KeyProxy.Type.R2_SPARE_KEY) {
            KeyClientManager.getKeyClientInstance(2).startDiscovery(new KeyClient.DiscoveryCallback() {
                @Override
                public void onDiscoverStart() {
                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscoverStart();
                    }
                }

                @Override
                public void onDiscovered(KeyClient.KeyDevice keyDevice) {
                    // Same wrapping as for R2_KEY, except that the proxy is tagged R2_SPARE_KEY so
                    // getKeyProxy later routes it to the spare cache.
                    R2KeyProxy r2KeyProxy = new R2KeyProxy(keyDevice.getName(),
                            keyDevice.getKey(),
                            KeyProxy.Type.R2_SPARE_KEY);

                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscovered(r2KeyProxy);
                    }
                }

                @Override
                public void onDiscoverFinished() {
                    if (discoveryCallback != null) {
                        discoveryCallback.onDiscoverFinished();
                    }
                }
            });
        }
    }

    /**
     * Always returns true; KEY_SERVER and other types have nothing to stop, because their
     * discovery finishes inside startDiscovery.
     */
    public boolean stopDiscovery(KeyProxy.Type type) {
        if (type == KeyProxy.Type.R2_KEY) {
            KeyClientManager.getKeyClientInstance().stopDiscovery();
        } else if (type == KeyProxy.Type.R2_SPARE_KEY) {
            KeyClientManager.getKeyClientInstance(2).stopDiscovery();
        } else {
            // nothing to do
        }

        return true;
    }

    public void registerDiscoveryCallback(KeyProxy keyProxy, KeyProxy.DiscoveryCallback discoveryCallback) {
        throw new RuntimeException("registerDiscoveryCallback not implemented yet");
    }

    /**
     * Filters the classes that deserialization may load. It resolves only primitive arrays,
     * classes whose names start with com.ix., java.lang. or java.util., and arrays of those
     * classes. Every proxy class is refused.
     */
    private static ObjectInputStream newRestrictedInputStream(ByteArrayInputStream bis) throws IOException {
        return new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                int i = 0;
                // Counts the leading '[' characters that mark array dimensions in a descriptor
                // name.
                while (i < name.length() && name.charAt(i) == '[') {
                    i++;
                }
                // A primitive array name is just the brackets plus one letter: for "[I", i=1 and
                // length 2, so 1 == 2-1 and the name resolves.
                if (i > 0 && i == name.length() - 1) {
                    return super.resolveClass(desc);
                }
                if (i > 0 && name.charAt(i) == 'L') {
                    // Unwraps an object array descriptor to its element class:
                    // "[Ljava.lang.String;" gives i=1, and substring(2, length-1) yields
                    // "java.lang.String", which is then checked against the prefixes.
                    name = name.substring(i + 1, name.length() - 1);
                }
                if (name.startsWith("com.ix.") || name.startsWith("java.lang.") || name.startsWith("java.util.")) {
                    return super.resolveClass(desc);
                }
                throw new InvalidClassException(desc.getName(), "class not allowed");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy class not allowed");
            }
        };
    }

    // This function is for all protected AppData
    public KeyProxy.ProtectedAppData toProtectedAppData(String base64String) {
        ObjectInputStream in = null;
        KeyProxy.ProtectedAppData protectedAppData = null;
        byte[] recover = DataUtil.hexStringToBytes(base64String);
        ByteArrayInputStream bis = new ByteArrayInputStream(recover);

        try {
            in = newRestrictedInputStream(bis);
            protectedAppData = (KeyProxy.ProtectedAppData) in.readObject();
        } catch (Exception e) {
            LogUtils.e("KeyProxyManager", "toProtectedAppData exception:" + e.toString());
        }

        return protectedAppData;
    }

    /**
     * Uses the same hex decoding and restricted deserialization as toProtectedAppData; on failure,
     * serializedKeyProxy stays null and getKeyProxy logs it and returns null.
     */
    public KeyProxy toKeyProxy(String base64String) {
        ObjectInputStream in = null;
        KeyProxy.SerializedKeyProxy serializedKeyProxy = null;
        byte[] recover = DataUtil.hexStringToBytes(base64String);
        ByteArrayInputStream bis = new ByteArrayInputStream(recover);

        try {
            in = newRestrictedInputStream(bis);
            serializedKeyProxy = (KeyProxy.SerializedKeyProxy) in.readObject();
        } catch (Exception e) {
            LogUtils.e("KeyProxyManager", "toKeyProxy exception:" + e.toString());
        }

        return getKeyProxy(serializedKeyProxy);
    }

    public KeyProxy getKeyProxy(KeyProxy.SerializedKeyProxy serializedKeyProxy) {
        if (serializedKeyProxy == null) {
            LogUtils.e("KeyProxyManager", "getKeyProxy, serializedKeyProxy null");
            return null;
        }

        // The cast requires the package's own SerializedKeyProxy class; any other implementation
        // of the interface throws ClassCastException to the caller.
        SerializedKeyProxy pSerializedKeyProxy = (SerializedKeyProxy) serializedKeyProxy;

        if (pSerializedKeyProxy.getType() == KeyProxy.Type.KEY_SERVER) {
            // An existing key-server proxy wins, so the URL in the serialized form is used only
            // when no proxy exists yet.
            if (keyServerProxy == null) {
                keyServerProxy = new KeyServerKeyProxy(pSerializedKeyProxy.getURL());
            }
            return keyServerProxy;
        } else if (pSerializedKeyProxy.getType() == KeyProxy.Type.R2_KEY) {
            if (r2KeyProxy == null) {
                r2KeyProxy = new R2KeyProxy(pSerializedKeyProxy);
            }
            // The cached instance is created from the first serialized form and then refreshed by
            // reuse on each call, so the result is whatever reuse returns for this data.
            return ((R2KeyProxy)r2KeyProxy).reuse(pSerializedKeyProxy);
        } else if (pSerializedKeyProxy.getType() == KeyProxy.Type.R2_SPARE_KEY) {
            if (r2SpareKeyProxy == null) {
                r2SpareKeyProxy = new R2KeyProxy(pSerializedKeyProxy);
            }
            return ((R2KeyProxy)r2SpareKeyProxy).reuse(pSerializedKeyProxy);
        } else {
            LogUtils.e("KeyProxyManager", "getKeyProxy, serializedKeyProxy invalid: " + pSerializedKeyProxy.getType());
            return null;
        }
    }

    public void setLicenseToken(String licenseToken) {
        this.licenseToken = licenseToken;
    }

    public String getLicenseToken() {
        return this.licenseToken;
    }

    /**
     * A false return means the request was rejected right away: null context, null proxy, a
     * KEY_SERVER proxy, or no active proxy logged in. A true return only means OOBE has started,
     * and the result arrives through pairCallback.
     */
    public boolean pairKeyProxy(Context context, KeyProxy keyProxy, KeyProxy.KeyProxyPairCallback pairCallback) {
        LogUtils.d("KeyProxyManager", "pairKeyProxy");

        if (context == null) {
            LogUtils.e("KeyProxyManager", "pairKeyProxy, null context");
            return false;
        }

        if (keyProxy == null) {
            LogUtils.e("KeyProxyManager", "pairKeyProxy, null key proxy");
            return false;
        }

        if (keyProxy.getType() == KeyProxy.Type.KEY_SERVER) {
            LogUtils.e("KeyProxyManager", "pairKeyProxy, only support R2 key proxy now");
            return false;
        }

        // This is the same object as this, since getInstance is the only way to obtain a manager.
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            // only support pairing
            LogUtils.e("KeyProxyManager", "pairKeyProxy, no active key proxy login, only support pairing");
            return false;
        }

        HostClientBindInfo.Builder bindInfoBuilder = new HostClientBindInfo.Builder();
        // The bind info carries only the account stored through setAccount, which may be null.
        bindInfoBuilder.setAccount(KeyProxyManager.getInstance().getAccount());

        KeyProxyHelper.performOOBE(context, keyProxy, bindInfoBuilder.build(), new KeyProxyHelper.KeyProxyOOBECallback() {
            @Override
            public void onAttaching() {
                LogUtils.d("KeyProxyManager", "pairKeyProxy, onAttaching");
            }

            @Override
            public void onAttached() {
                LogUtils.d("KeyProxyManager", "pairKeyProxy, onAttached");
            }

            @Override
            public void onOOBEDone(KeyProxy.HostClientBindInfo brepInfo, KeyProxy.SerializedKeyProxy brepKeyProxy, KeyProxy.ProtectedAppData protectedAppData) {
                LogUtils.d("KeyProxyManager", "pairKeyProxy, onOOBEDone");

                // The proxy is detached before either outcome is reported, so it is no longer
                // attached when the caller's callback runs; brepInfo is not used.
                keyProxy.detach();

                if (pairCallback != null) {
                    pairCallback.onPairSuccess(brepKeyProxy, protectedAppData);
                }
            }

            @Override
            public void onOOBEFail(int errorCode) {
                LogUtils.e("KeyProxyManager", "pairKeyProxy, onOOBEFail, error: " + errorCode);

                keyProxy.detach();

                if (pairCallback != null) {
                    pairCallback.onPairFail(errorCode);
                }
            }
        });
        return true;
    }
}
