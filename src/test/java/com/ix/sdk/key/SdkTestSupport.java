package com.ix.sdk.key;

import android.content.Context;

import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.impl.EIMKeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.sdk.key.interfaces.HostKeyCryptoProviderHook;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.host.AndroidKeyStoreProvider;
import standin.server.keyserver.KeyServers;

import static org.junit.Assert.assertTrue;

/**
 * Starts each test on a fresh device: a new keystore, running stand-in servers, and the SDK's
 * singletons (which outlive a Robolectric test) set back to their first state.
 */
final class SdkTestSupport {
    static final String KEY_SERVER_URL = "http://127.0.0.1:18084";
    static final String LICENSE_SERVER_URL = "http://127.0.0.1:18087";
    static final String ACCOUNT = "alice@example.com";

    private SdkTestSupport() {
    }

    static void freshDevice() throws Exception {
        AndroidKeyStoreProvider.install();
        // The stand-in servers run for the whole test JVM: stopping Netty takes seconds.
        KeyServers.start();
        setStatic(KeyProxyManager.class, "instance", null);
        setStatic(KeyServerProxyHelper.class, "eimKeyServerProxy", new EIMKeyServerProxy());
        setStatic(NativeECCryptoProvider.class, "instance", null);
        setStatic(Class.forName("com.ix.r2.ruby.keyclient.impl.BaseKeyServerProxy"), "mAccountKey", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The app's side of the host key: it keeps the key info the SDK hands it. */
    static final class MemoryHostKeyHook implements HostKeyCryptoProviderHook {
        volatile String info;

        @Override
        public void setHostKeyInfo(Context context, String hostKeyInfo) {
            info = hostKeyInfo;
        }

        @Override
        public String getHostKeyInfo(Context context) {
            return info;
        }
    }

    /** Waits for a callback's single result. */
    static final class Result<T> {
        private final CountDownLatch latch = new CountDownLatch(1);
        private final AtomicReference<T> value = new AtomicReference<>();

        void set(T v) {
            if (latch.getCount() > 0) {
                value.set(v);
                latch.countDown();
            }
        }

        T await() throws InterruptedException {
            assertTrue("no result in time", latch.await(30, TimeUnit.SECONDS));
            return value.get();
        }
    }

    /** Records the outcome of performLaunchAndSign: 0 once launched, else the error code. */
    static KeyProxyHelper.KeyProxyLaunchToSignCallback launchToSignCallback(final Result<Integer> result) {
        return new KeyProxyHelper.KeyProxyLaunchToSignCallback() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onLaunchDone(KeyProxyHelper.SignTask task) {
                result.set(0);
            }

            @Override
            public void onLaunchFail(int errorCode) {
                result.set(errorCode);
            }

            @Override
            public void onDetached() {
            }
        };
    }

    /** Records the outcome of performOOBE / performReOOBE as "done" or "fail:CODE". */
    static KeyProxyHelper.KeyProxyOOBECallback oobeCallback(final Result<String> result) {
        return new KeyProxyHelper.KeyProxyOOBECallback() {
            @Override
            public void onAttaching() {
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onOOBEDone(com.ix.sdk.key.interfaces.KeyProxy.HostClientBindInfo bindInfo,
                                   com.ix.sdk.key.interfaces.KeyProxy.SerializedKeyProxy serializedProxy,
                                   com.ix.sdk.key.interfaces.KeyProxy.ProtectedAppData data) {
                result.set("done");
            }

            @Override
            public void onOOBEFail(int errorCode) {
                result.set("fail:" + errorCode);
            }
        };
    }
}
