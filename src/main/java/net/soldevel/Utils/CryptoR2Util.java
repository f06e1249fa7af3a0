/*
 * Brings this device's key-server key proxy to a logged-in state and keeps that state for the HTTP
 * layer. registering queues each caller's callback in mPendingCallbacks, and only the first queued
 * caller starts a run on the main thread. That run sets up the KeyProxyManager once, then either
 * launches the saved key proxy or binds one found by discovery. However it ends, onRegisterSuccess
 * or onRegisterFail empties the queue and answers every waiting callback alike.
 * getHttpClientBuilder and isValidRegistered read mRegistered, the SDK login state and the saved
 * public key; clearData drops the saved binding so the next run binds again.
 */
package net.soldevel.Utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ix.sdk.key.HostClientBindInfo;
import com.ix.sdk.key.KeyProxyHelper;
import com.ix.sdk.key.KeyProxyHttpClient;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.interfaces.HostKeyCryptoProviderHook;
import com.ix.sdk.key.interfaces.KeyProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.soldevel.MainApplication;
import net.soldevel.R;
import net.soldevel.Utils.threads.MainThreadExecutor;
import net.soldevel.presenter.entities.Url;
import net.soldevel.presenter.interfaces.CryptoUtil;

import okhttp3.OkHttpClient;

/**
 * R2 mode: encrypted APIs go through the key secure proxy over the key-server SDK's secure
 * channel. Registering binds (first time) or launches (later) the key-server key proxy for this
 * device's account; the binding is kept in SharedPreferencesManager's KEY_SERVER_* entries.
 */
public class CryptoR2Util extends CryptoUtil {

    private static final String TAG = "CryptoR2Util";

    /**
     * Callbacks waiting for the running registration; a non-empty list means a run is in progress.
     * It is only read or changed while holding its own lock.
     */
    private final List<Callback> mPendingCallbacks = new ArrayList<>();
    private final MainThreadExecutor mMainThreadExecutor = new MainThreadExecutor();
    /**
     * Set only at the end of a successful initKeyProxyManager and never reset, so the manager is
     * configured once per instance; clearData checks it before asking the SDK for an active key
     * proxy.
     */
    private boolean mInitialized = false;
    /**
     * True after a bind or launch succeeded, false again after clearData; volatile so a write on
     * one thread is seen by readers on others.
     */
    private volatile boolean mRegistered = false;

    @Override
    public String getProxyUrl(Url url) {
        return url.getDomainKeyProxy();
    }

    @Override
    public String getDefaultProxyUrl() {
        return ResourceUtil.getString(R.string.domain_key_secure_proxy);
    }

    /**
     * Calls that arrive while a registration is running wait for its outcome. The SDK is set up
     * on the main thread (its key client needs a Looper).
     */
    @Override
    public void registering(final Activity activity, final Callback callback) {
        // Registered means mRegistered is set and the SDK still reports an active login, so a
        // session that ended starts a new run even though mRegistered is true.
        if (!ResourceUtil.getBoolean(R.bool.enable_crypto) || isRegistered()) {
            callback.onSuccess();
            return;
        }
        // Adding and checking the size under one lock lets only the caller that made the size 1
        // start a run; for example, a second call during a run sees size 2 and just waits for the
        // outcome.
        synchronized (mPendingCallbacks) {
            mPendingCallbacks.add(callback);
            if (mPendingCallbacks.size() > 1) {
                return;
            }
        }
        // The activity may be null, and the application context is used then.
        final Context context = activity != null ? activity : MainApplication.getAppContext();
        mMainThreadExecutor.execute(() -> startRegistering(context));
    }

    @Override
    public OkHttpClient.Builder getHttpClientBuilder(PostAPI.CryptoAlgorithm cryptoAlgorithm) {
        // NONE, or crypto turned off in resources, gets a plain client that sends requests as they
        // are.
        if (cryptoAlgorithm == PostAPI.CryptoAlgorithm.NONE || !ResourceUtil.getBoolean(R.bool.enable_crypto)) {
            return new OkHttpClient.Builder();
        }
        // The secure channel itself refuses every request until a key proxy is logged in.
        String proxyPublicKey = getPreferences().getString(getPreferences().KEY_PUBLIC_KEY);
        // An IllegalArgumentException from the SDK is logged and turned into null, so callers must
        // handle a null builder.
        try {
            return KeyProxyHttpClient.getHttpClientBuilder(proxyPublicKey);
        } catch (IllegalArgumentException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * A registration made here is no longer valid once its key proxy session has ended.
     */
    @Override
    public boolean isValidRegistered(int mIns, String sum) {
        // True while nothing was registered here; once registered, only while the SDK login is
        // active. For example, mRegistered true with an ended session gives false.
        return !mRegistered || KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    /**
     * Ends the session and drops the saved binding, so the next registration binds again. The
     * account and the host key are kept.
     */
    @Override
    public void clearData() {
        mRegistered = false;
        KeyProxy activeKeyProxy = mInitialized ? KeyProxyManager.getInstance().getActiveKeyProxy() : null;
        if (activeKeyProxy != null) {
            activeKeyProxy.detach();
        }
        // startRegistering launches only when both entries are present, so removing them makes the
        // next run bind.
        getPreferences().remove(getPreferences().KEY_SERVER_SERIALIZED_KEY_PROXY, getPreferences().KEY_SERVER_PROTECTED_APP_DATA);
    }

    private boolean isRegistered() {
        return mRegistered && KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    private void startRegistering(Context context) {
        // A failed setup reports INVALID_ARGUMENT to every waiting callback and leaves
        // mInitialized false, so the next run tries the setup again.
        if (!initKeyProxyManager()) {
            onRegisterFail(KeyProxy.Error.INVALID_ARGUMENT);
            return;
        }
        KeyProxyManager manager = KeyProxyManager.getInstance();
        String serializedKeyProxy = getPreferences().getString(getPreferences().KEY_SERVER_SERIALIZED_KEY_PROXY);
        String protectedAppData = getPreferences().getString(getPreferences().KEY_SERVER_PROTECTED_APP_DATA);
        // Both saved entries must be non-empty to launch; if either is missing the device binds
        // afresh.
        if (!TextUtils.isEmpty(serializedKeyProxy) && !TextUtils.isEmpty(protectedAppData)) {
            launch(context, manager.toKeyProxy(serializedKeyProxy), manager.toProtectedAppData(protectedAppData));
        } else {
            bind(context, findKeyServer());
        }
    }

    /**
     * Sets the licence server, the host key store, the key server and the account once, from the
     * current domain way.
     */
    private boolean initKeyProxyManager() {
        if (mInitialized) {
            return true;
        }
        // Both URLs are read only on the first successful setup, so a later domain change does not
        // reach the manager here.
        String licenseServerUrl = PostAPI.DomainUrl.LICENSE_SERVER.getPureUrl();
        String keyServerUrl = PostAPI.DomainUrl.KEY_SERVER.getPureUrl();
        if (TextUtils.isEmpty(licenseServerUrl) || TextUtils.isEmpty(keyServerUrl)) {
            Logger.e(TAG, "no licence server or key server domain");
            return false;
        }
        KeyProxyManager manager = KeyProxyManager.getInstance();
        // The key proxy reads the licence server URL when enableKeyServer creates it.
        manager.setLicenseServerURL(licenseServerUrl);
        // The SDK keeps its host key info in preferences through this hook, so it survives
        // restarts and clearData does not remove it.
        manager.setHostKeyCryptoProvider(new HostKeyCryptoProviderHook() {
            @Override
            public void setHostKeyInfo(Context context, String hostKeyInfo) {
                getPreferences().putString(getPreferences().KEY_SERVER_HOST_KEY_CRYPTO_PROVIDER, hostKeyInfo);
            }

            @Override
            public String getHostKeyInfo(Context context) {
                return getPreferences().getString(getPreferences().KEY_SERVER_HOST_KEY_CRYPTO_PROVIDER);
            }
        });
        manager.enableKeyServer(true, keyServerUrl);
        manager.setAccount(getAccount());
        mInitialized = true;
        return true;
    }

    /**
     * The key-server account of this device, made once and kept.
     */
    private String getAccount() {
        String account = getPreferences().getString(getPreferences().KEY_SERVER_ACCOUNT);
        if (TextUtils.isEmpty(account)) {
            // A random UUID is made only when none is saved, so the same account is reused across
            // runs and after clearData.
            account = UUID.randomUUID().toString();
            getPreferences().putString(getPreferences().KEY_SERVER_ACCOUNT, account);
        }
        return account;
    }

    private KeyProxy findKeyServer() {
        final List<KeyProxy> keyProxies = new ArrayList<>();
        // Each reported key proxy is added to the list; the method returns the first one in it
        // when startDiscovery returns, or null if none was added by then.
        KeyProxyManager.getInstance().startDiscovery(KeyProxy.Type.KEY_SERVER, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                keyProxies.add(keyProxy);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });
        return keyProxies.isEmpty() ? null : keyProxies.get(0);
    }

    /**
     * First registration: binds the key server for the account and saves the binding.
     */
    private void bind(Context context, KeyProxy keyProxy) {
        // Only the first of onOOBEDone and onOOBEFail is acted on, so the waiting callbacks are
        // answered once.
        final AtomicBoolean finished = new AtomicBoolean(false);
        HostClientBindInfo bindInfo = new HostClientBindInfo.Builder()
                .setAccount(KeyProxyManager.getInstance().getAccount())
                .build();
        KeyProxyHelper.performOOBE(context, keyProxy, bindInfo, new KeyProxyHelper.KeyProxyOOBECallback() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onOOBEDone(KeyProxy.HostClientBindInfo hostClientBindInfo, KeyProxy.SerializedKeyProxy serializedProxy, KeyProxy.ProtectedAppData data) {
                if (finished.getAndSet(true)) {
                    return;
                }
                // Both values are saved as hex text, the form startRegistering turns back with
                // toKeyProxy and toProtectedAppData, before success is reported.
                getPreferences().putString(getPreferences().KEY_SERVER_SERIALIZED_KEY_PROXY, serializedProxy.toHexString());
                getPreferences().putString(getPreferences().KEY_SERVER_PROTECTED_APP_DATA, com.ix.sdk.util.DataUtil.toHexString(data));
                onRegisterSuccess();
            }

            @Override
            public void onOOBEFail(int errorCode) {
                if (!finished.getAndSet(true)) {
                    onRegisterFail(errorCode);
                }
            }
        });
    }

    /**
     * Later registrations: logs the saved key proxy in with the saved data. A failed launch drops
     * the binding.
     */
    private void launch(Context context, KeyProxy keyProxy, KeyProxy.ProtectedAppData data) {
        // Same guard as in bind: only the first of onLaunchDone and onLaunchFail counts.
        final AtomicBoolean finished = new AtomicBoolean(false);
        KeyProxyHelper.performLaunch(context, keyProxy, data, new KeyProxyHelper.KeyProxyLaunchCallback() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onLaunchDone() {
                if (!finished.getAndSet(true)) {
                    onRegisterSuccess();
                }
            }

            @Override
            public void onLaunchFail(int errorCode) {
                if (!finished.getAndSet(true)) {
                    // clearData also sets mRegistered false and detaches any active key proxy
                    // before the callbacks hear of the failure.
                    clearData();
                    onRegisterFail(errorCode);
                }
            }

            @Override
            public void onDetached() {
            }
        });
    }

    private void onRegisterSuccess() {
        // Set before the callbacks run, so anything they trigger already sees the registration.
        mRegistered = true;
        for (Callback callback : takePendingCallbacks()) {
            callback.onSuccess();
        }
    }

    private void onRegisterFail(int errorCode) {
        Logger.e(TAG, "registering failed: " + errorCode);
        // Every waiting callback gets the same text: the error_code string filled with the numeric
        // code and the connection-failed message.
        String errorMessage = ResourceUtil.getString(R.string.error_code, String.valueOf(errorCode),
                ResourceUtil.getString(R.string.error_server_connection_failed));
        for (Callback callback : takePendingCallbacks()) {
            callback.onFail(errorMessage);
        }
    }

    /**
     * Copying and clearing under the lock lets a callback call registering again: its callback
     * lands in the empty list and starts a new run rather than being lost, and the loop over the
     * copy is not disturbed.
     */
    private List<Callback> takePendingCallbacks() {
        synchronized (mPendingCallbacks) {
            List<Callback> callbacks = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
            return callbacks;
        }
    }

    private static SharedPreferencesManager getPreferences() {
        return SharedPreferencesManager.getInstance();
    }
}
