/*
 * Robolectric tests that drive the SDK's key-server flows against a local key server and a licence
 * server, both reached over 127.0.0.1. Before each test, setUp resets the device and SDK
 * singletons through SdkTestSupport.freshDevice and then configures the KeyProxyManager singleton.
 * Each test then discovers the single key-server proxy and runs one flow on it: OOBE, re-OOBE,
 * launch, signing, cipher or HTTP access, host-key storage, or restoring saved hex. Asynchronous
 * outcomes go into an SdkTestSupport.Result, and await blocks for up to 30 seconds until the first
 * result arrives.
 */
package com.ix.sdk.key;

import android.app.Application;
import android.content.Context;

import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.interfaces.KeyProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The key-server jobs of the SDK, through KeyProxyManager, KeyProxyHelper and KeyProxy, against
 * the stand-in key server and the licence server (which always refuses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyServerJobsTest {
    private Context context;
    private KeyProxyManager manager;
    /**
     * Holds the host key info in memory, so hostKeyIsMadeOnceKeptByTheAppAndRestoredFromIt can
     * inspect it and the provider can rebuild the key from it.
     */
    private SdkTestSupport.MemoryHostKeyHook hook;

    @Before
    public void setUp() throws Exception {
        // Must come before getInstance, because freshDevice clears KeyProxyManager's instance
        // field; otherwise the previous test's configured manager would be reused.
        SdkTestSupport.freshDevice();
        context = RuntimeEnvironment.getApplication();
        manager = KeyProxyManager.getInstance();
        manager.setLicenseServerURL(SdkTestSupport.LICENSE_SERVER_URL);
        manager.setAccount(SdkTestSupport.ACCOUNT);
        hook = new SdkTestSupport.MemoryHostKeyHook();
        manager.setHostKeyCryptoProvider(hook);
        // Enabling the key server with its URL is what makes discoverKeyServer find a KEY_SERVER
        // proxy.
        manager.enableKeyServer(true, SdkTestSupport.KEY_SERVER_URL);
    }

    /**
     * The list is read straight after startDiscovery returns, with no waiting, so this relies on
     * onDiscovered having fired during that call. Exactly one proxy must be found.
     */
    private KeyProxy discoverKeyServer() {
        final List<KeyProxy> found = new ArrayList<>();
        manager.startDiscovery(KeyProxy.Type.KEY_SERVER, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                found.add(keyProxy);
            }

            @Override
            public void onDiscoverFinished() {
            }
        });
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Returns a new builder each call, with only the account set; tests add a signature and
     * timestamp where they need them.
     */
    private HostClientBindInfo.Builder bindInfo() {
        return new HostClientBindInfo.Builder().setAccount(SdkTestSupport.ACCOUNT);
    }

    @Test
    public void discoveryReportsTheEnabledKeyServer() {
        KeyProxy proxy = discoverKeyServer();
        assertEquals(KeyProxy.Type.KEY_SERVER, proxy.getType());
        assertEquals("KeyServer", proxy.getName());
    }

    @Test
    public void oobeAttachesThenEndsInTheLicenceRefusal() throws Exception {
        // With a token set, OOBE gets past the point where the tokenless test fails with 2004, and
        // the failure comes from the licence refusal instead.
        manager.setLicenseToken("licence-token");
        KeyProxy proxy = discoverKeyServer();
        // StringBuffer appends are synchronized, so event records stay intact whichever thread
        // runs the callbacks.
        final StringBuffer events = new StringBuffer();
        SdkTestSupport.Result<String> result = new SdkTestSupport.Result<>();
        KeyProxyHelper.KeyProxyOOBECallback recorder = SdkTestSupport.oobeCallback(result);
        // Attach events are appended in order, and the outcome is forwarded to recorder, which
        // writes "done" or "fail:CODE" into result.
        KeyProxyHelper.performOOBE(context, proxy, bindInfo().build(), new KeyProxyHelper.KeyProxyOOBECallback() {
            @Override
            public void onAttaching() {
                events.append("attaching,");
            }

            @Override
            public void onAttached() {
                events.append("attached,");
            }

            @Override
            public void onOOBEDone(KeyProxy.HostClientBindInfo b, KeyProxy.SerializedKeyProxy s, KeyProxy.ProtectedAppData d) {
                recorder.onOOBEDone(b, s, d);
            }

            @Override
            public void onOOBEFail(int errorCode) {
                recorder.onOOBEFail(errorCode);
            }
        });
        assertEquals("fail:" + KeyProxy.Error.NO_SERVICE_SIGNATURE, result.await());
        assertEquals("attaching,attached,", events.toString());
        // A failed OOBE leaves no active key proxy behind.
        assertNull(manager.getActiveKeyProxy());
    }

    @Test
    public void oobeWithoutLicenceTokenFailsBeforeAnyLicenceCall() throws Exception {
        SdkTestSupport.Result<String> result = new SdkTestSupport.Result<>();
        KeyProxyHelper.performOOBE(context, discoverKeyServer(), bindInfo().build(), SdkTestSupport.oobeCallback(result));
        assertEquals("fail:2004", result.await());
    }

    @Test
    public void oobeWithAnUnlicensedSignatureIsRejectedByTheKeyServer() throws Exception {
        // The signature is "11" repeated 64 times, which is 128 hex digits. The key server's
        // signature check rejects it.
        HostClientBindInfo info = bindInfo()
                .setIXServiceSignature(repeat("11", 64))
                .setIXServiceSignatureTimeStamp(System.currentTimeMillis())
                .build();
        SdkTestSupport.Result<String> result = new SdkTestSupport.Result<>();
        KeyProxyHelper.performOOBE(context, discoverKeyServer(), info, SdkTestSupport.oobeCallback(result));
        assertEquals("fail:" + KeyProxy.Error.CREATE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR, result.await());
    }

    @Test
    public void reOobeEndsInTheLicenceRefusalOrTheKeyServersRejection() throws Exception {
        manager.setLicenseToken("licence-token");
        // Data the server never produced: a public key of "04" plus 128 hex digits (130
        // characters) and 80 hex digits of protected data.
        KeyProxy.ProtectedAppData saved = new ProtectedAppData.Builder()
                .setAccountKeyPublicKey("04" + repeat("22", 64)).setProtectedData(repeat("33", 40)).build();

        SdkTestSupport.Result<String> refused = new SdkTestSupport.Result<>();
        // Without a signature the call fails with 2004, as OOBE does without a token. The forged
        // signature below reaches the key server and fails with the RESTORE_SESSION code rather
        // than OOBE's CREATE_SESSION code.
        KeyProxyHelper.performReOOBE(context, discoverKeyServer(), bindInfo().build(), saved, SdkTestSupport.oobeCallback(refused));
        assertEquals("fail:2004", refused.await());

        HostClientBindInfo forged = bindInfo().setIXServiceSignature(repeat("11", 64))
                .setIXServiceSignatureTimeStamp(System.currentTimeMillis()).build();
        SdkTestSupport.Result<String> rejected = new SdkTestSupport.Result<>();
        KeyProxyHelper.performReOOBE(context, discoverKeyServer(), forged, saved, SdkTestSupport.oobeCallback(rejected));
        assertEquals("fail:" + KeyProxy.Error.RESTORE_SESSION_API_FAIL_SIGNATURE_VALIDATION_ERROR, rejected.await());
    }

    @Test
    public void launchWithDataTheServerNeverProtectedFailsInDecrypt() throws Exception {
        KeyProxy.ProtectedAppData saved = new ProtectedAppData.Builder()
                .setAccountKeyPublicKey("04" + repeat("22", 64)).setProtectedData(repeat("33", 40)).build();
        final SdkTestSupport.Result<String> result = new SdkTestSupport.Result<>();
        final StringBuffer events = new StringBuffer();
        // The launch attaches first, and only then fails on the fabricated data, as the events
        // check afterwards shows.
        KeyProxyHelper.performLaunch(context, discoverKeyServer(), saved, new KeyProxyHelper.KeyProxyLaunchCallback() {
            @Override
            public void onAttaching() {
                events.append("attaching,");
            }

            @Override
            public void onAttached() {
                events.append("attached,");
            }

            @Override
            public void onLaunchDone() {
                result.set("done");
            }

            @Override
            public void onLaunchFail(int errorCode) {
                result.set("fail:" + errorCode);
            }

            @Override
            public void onDetached() {
            }
        });
        // 6000 + DECRYPT_API_FAIL: no host key was ever registered for the account
        assertEquals("fail:6140", result.await());
        assertEquals("attaching,attached,", events.toString());
        // The failed launch must not mark the active proxy as logged in.
        assertFalse(manager.isActiveKeyProxyLogin());
    }

    @Test
    public void signingNeedsALoggedInProxy() throws Exception {
        final SdkTestSupport.Result<Integer> result = new SdkTestSupport.Result<>();
        // Signs 32 zero bytes on a proxy that never logged in; the failure code arrives through
        // onSignFail.
        discoverKeyServer().sign(new byte[32], KeyProxy.SignatureFormat.RS_FORMAT, KeyProxy.SignatureType.TYPE_NORMAL,
                new KeyProxy.SignCallback() {
                    @Override
                    public void onSignSuccess(String publicKey, byte[] signature) {
                        result.set(0);
                    }

                    @Override
                    public void onSignFail(int errorCode) {
                        result.set(errorCode);
                    }
                });
        assertEquals(Integer.valueOf(KeyProxy.Error.KEYPROXY_NOT_LOGIN), result.await());
    }

    @Test
    public void decryptKeyCipherNeedsALoggedInActiveProxy() throws Exception {
        KeyProxy proxy = discoverKeyServer();
        // Getting an encrypt cipher works without login; its metadata, as hex, is then fed back to
        // get the decrypt cipher, which must throw.
        String metadata = proxy.getEncryptKeyCipher(new NativeECCryptoProvider().getPublicKey()).getMetadata().toHexString();
        try {
            proxy.getDecryptKeyCipher(metadata);
            fail("decrypted without a logged-in key proxy");
        } catch (KeyCipherException expected) {
            assertEquals("INVALID_KEY_PROXY", expected.getMessage());
        }
    }

    @Test
    public void secureHttpChannelRefusesRequestsWithoutALoggedInProxy() {
        String proxyPublicKey = new NativeECCryptoProvider().getPublicKey();
        try {
            // execute runs the call synchronously, so a refusal surfaces here as an IOException.
            KeyProxyHttpClient.getHttpClient(proxyPublicKey)
                    .newCall(new Request.Builder().url(SdkTestSupport.KEY_SERVER_URL + "/").build()).execute();
            fail("request sent without a logged-in key proxy");
        } catch (IOException expected) {
            // the interceptor refuses before anything is sent
        }
    }

    @Test
    public void hostKeyIsMadeOnceKeptByTheAppAndRestoredFromIt() throws Exception {
        // Passing null still makes or loads the key; making it hands its info to hook.
        KeyClientHostKeyCryptoProvider provider = (KeyClientHostKeyCryptoProvider) manager.getHostKeyCryptoProvider();
        NativeECCryptoProvider made = (NativeECCryptoProvider) provider.getECCryptoProvider(null);
        assertNotNull(hook.info);
        // The info must be 32 lowercase hex digits, a colon and 192 hex digits, and must not
        // contain the private key string.
        assertTrue(hook.info.matches("[0-9a-f]{32}:[0-9a-f]{192}"));
        assertFalse(hook.info.contains(made.getPrivateString()));

        // Clearing the cached provider instance forces the next call to rebuild the key from
        // hook.info instead of returning the same object.
        SdkTestSupport.setStatic(NativeECCryptoProvider.class, "instance", null);
        NativeECCryptoProvider restored = (NativeECCryptoProvider) provider.getECCryptoProvider(null);
        // The same public key, plus testKeyPair on the restored private and public halves, shows
        // the key pair came back intact.
        assertEquals(made.getPublicKey(), restored.getPublicKey());
        assertTrue(DataUtil.testKeyPair(DataUtil.hexStringToSignPaddingBytes(restored.getPrivateString()),
                DataUtil.hexStringToBytes(restored.getPublicKey())));
    }

    @Test
    public void savedProxyAndProtectedDataComeBackFromTheirHex() {
        KeyProxy proxy = discoverKeyServer();
        String proxyHex = new SerializedKeyProxy.Builder().setType(KeyProxy.Type.KEY_SERVER).setName("KeyServer")
                .setURL(SdkTestSupport.KEY_SERVER_URL).build().toHexString();
        // A serialized proxy with the discovered proxy's type, name and URL must resolve to that
        // very object, not to a copy.
        assertSame(proxy, manager.toKeyProxy(proxyHex));

        ProtectedAppData data = new ProtectedAppData.Builder().setAccountKeyPublicKey("04ab").setProtectedData("cd").build();
        // Round-trips through com.ix.sdk.util.DataUtil's hex, which is a different class from the
        // keyclient DataUtil imported above. getApplicationUserKey gives back what
        // setAccountKeyPublicKey set.
        ProtectedAppData back = (ProtectedAppData) manager.toProtectedAppData(com.ix.sdk.util.DataUtil.toHexString(data));
        assertEquals("04ab", back.getApplicationUserKey());
        assertEquals("cd", back.getProtectedData());
    }

    @Test
    public void pairingAndLaunchToSignRefuseTheKeyServer() throws Exception {
        KeyProxy proxy = discoverKeyServer();
        // Pairing is refused outright for the key server, and launch-to-sign reports error code 3
        // through onLaunchFail.
        assertFalse(manager.pairKeyProxy(context, proxy, null));
        final SdkTestSupport.Result<Integer> result = new SdkTestSupport.Result<>();
        KeyProxyHelper.performLaunchAndSign(context, proxy, SdkTestSupport.launchToSignCallback(result));
        assertEquals(Integer.valueOf(3), result.await());
    }

    /**
     * Concatenates s n times; n of zero or less gives "". For example, repeat("11", 3) gives
     * "111111".
     */
    static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
