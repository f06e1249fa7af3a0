/*
 * Drives a key proxy through three asynchronous flows: launching an existing key by attaching and
 * logging in with saved protected data, first-time or repeated setup that attaches and then binds
 * and protects, and an attach-for-signing flow that hands back a task which hashes, signs and
 * formats a payload. Each flow is a chain of nested callbacks: attach reports progress, and only
 * after onAttached does the next step (login, bind, or sign-task creation) start. Success in the
 * launch and setup flows registers the proxy with the KeyProxyManager singleton as active, and
 * most failures after attach call detach.
 */
package com.ix.sdk.key;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.TrioKeyKeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.LogUtils;

import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Helper class for key proxy launch, OOBE and signing flows.
 *
 */
public class KeyProxyHelper {

    /**
     * Reports the progress of performLaunch: onAttaching and onAttached mirror the attach stage,
     * onLaunchDone follows a successful login, and onLaunchFail carries a numeric code from
     * validation, login, detach or timeout.
     */
    public interface KeyProxyLaunchCallback {
        void onAttaching();

        void onAttached();

        void onLaunchDone();

        /**
         * Codes seen here: 1 for bad arguments or a missing account, 1002 when the proxy detaches
         * during attach, the login's own code, or the attach timeout in seconds.
         */
        void onLaunchFail(int errorCode);

        void onDetached();
    }

    /* Holds the bond result until the protected app data is ready. */
    private static class BondResult {
        /**
         * Set by onBondSuccess; both fields stay null if onProtected arrives without a prior bond
         * callback.
         */
        KeyProxy.HostClientBindInfo bindInfo;
        KeyProxy.SerializedKeyProxy serializedProxy;
    }

    /**
     * Reports the setup flows performOOBE and performReOOBE; onOOBEDone delivers the bind info and
     * serialized proxy saved at bond time together with the protected data, the same type
     * performLaunch accepts as savedData.
     */
    public interface KeyProxyOOBECallback {
        void onAttaching();

        void onAttached();

        void onOOBEDone(KeyProxy.HostClientBindInfo bindInfo, KeyProxy.SerializedKeyProxy serializedProxy, KeyProxy.ProtectedAppData data);

        /**
         * Codes: 1 for a missing proxy, bind info or account, 1002 on detach, the attach timeout
         * in seconds, or the code from the bind or protect step.
         */
        void onOOBEFail(int errorCode);
    }

    /**
     * Unlike KeyProxyLaunchCallback, onLaunchDone hands over a SignTask; the proxy stays attached
     * until the caller calls sign or reject on it.
     */
    public interface KeyProxyLaunchToSignCallback {
        void onAttaching();

        void onAttached();

        void onLaunchDone(SignTask task);

        void onLaunchFail(int errorCode);

        void onDetached();
    }

    /**
     * Runs attach then login and returns at once; the proxy becomes the manager's active proxy
     * only after login succeeds, and a failed login detaches it again.
     */
    public static void performLaunch(final Context context, final KeyProxy keyProxy, final KeyProxy.ProtectedAppData savedData, final KeyProxyLaunchCallback launchCallback) {
        LogUtils.d("KeyProxyHelper", "performLaunch");

        // All four arguments are required; if the callback is non-null it hears onLaunchFail(1),
        // otherwise the call returns without any report.
        if (context == null || keyProxy == null || savedData == null || launchCallback == null) {
            LogUtils.e("KeyProxyHelper", "[performLaunch] invalid argument");
            if (null != launchCallback) {
                launchCallback.onLaunchFail(1);
            }
            return;
        }

        // The account comes from the KeyProxyManager singleton, not from savedData, so a null
        // account there fails the launch with code 1 before any attach.
        final String account = KeyProxyManager.getInstance().getAccount();

        if (account == null) {
            LogUtils.e("KeyProxyHelper", "[performLaunch] invalid account argument");
            if (null != launchCallback) {
                launchCallback.onLaunchFail(1);
            }
            return;
        }

        // Login starts only from onAttached, so it never runs if attach ends in onDetached or
        // onAttachTimeout.
        keyProxy.attach(context, account, new KeyProxy.AttachCallback() {
            @Override
            public void onAttaching() {
                LogUtils.d("KeyProxyHelper", "performLaunch [onAttaching]");
                if (launchCallback != null) {
                    launchCallback.onAttaching();
                }
            }

            @Override
            public void onAttached() {
                LogUtils.d("KeyProxyHelper", "performLaunch [onAttached]");
                if (launchCallback != null) {
                    launchCallback.onAttached();
                }

                keyProxy.login(savedData, new KeyProxy.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        // Registered before onLaunchDone, so the proxy is already active when the
                        // caller's callback runs.
                        KeyProxyManager.getInstance().setActiveKeyProxy(keyProxy);
                        LogUtils.d("KeyProxyHelper", "performLaunch [onLoginSuccess]");
                        if (launchCallback != null) {
                            launchCallback.onLaunchDone();
                        }
                    }

                    @Override
                    public void onLoginFail(int errorCode) {
                        LogUtils.e("KeyProxyHelper", "performLaunch [onLoginFail]");
                        if (launchCallback != null) {
                            launchCallback.onLaunchFail(errorCode);
                        }
                        // The caller hears onLaunchFail before the proxy is detached.
                        keyProxy.detach();
                    }
                });
            }

            @Override
            public void onDetached() {
                LogUtils.e("KeyProxyHelper", "performLaunch onDetached");
                if (launchCallback != null) {
                    // 1002 is the code all three flows use for a detach reported during attach.
                    launchCallback.onLaunchFail(1002);
                }
            }

            @Override
            public void onAttachTimeout(int timeoutSecond) {
                LogUtils.e("KeyProxyHelper", "performLaunch onAttachTimeout: " + timeoutSecond);
                if (launchCallback != null) {
                    // The timeout in seconds is forwarded as the error code; for example a
                    // 30-second timeout arrives as onLaunchFail(30).
                    launchCallback.onLaunchFail(timeoutSecond);
                }
            }
        });
    }

    /**
     * Validates, attaches under the account held in bindInfo, then runs bindAndProtect on a single
     * worker thread and reports the bond data and the protected data together in one onOOBEDone.
     */
    public static void performOOBE(Context context, final KeyProxy keyProxy, final KeyProxy.HostClientBindInfo bindInfo, final KeyProxyOOBECallback oobeCallback) {
        LogUtils.d("KeyProxyHelper", "performOOBE");

        if (keyProxy == null) {
            LogUtils.e("KeyProxyHelper", "performOOBE, keyProxy is null");
            if (oobeCallback != null) {
                oobeCallback.onOOBEFail(1);
            }
            return;
        }

        if (bindInfo == null) {
            LogUtils.e("KeyProxyHelper", "performOOBE, bindInfo is null");
            if (oobeCallback != null) {
                oobeCallback.onOOBEFail(1);
            }
            return;
        }

        // onAttached later submits bindAndProtect to this one-thread pool, keeping that work off
        // the thread that delivers attach callbacks; the early return below shuts it down since
        // nothing will be submitted.
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        // The cast requires bindInfo to be the package's HostClientBindInfo class, otherwise a
        // ClassCastException is thrown before any callback; for types other than KEY_SERVER a null
        // account is allowed and passed to attach as is.
        String account = ((HostClientBindInfo) bindInfo).getAccount();
        if (keyProxy.getType() == KeyProxy.Type.KEY_SERVER && account == null) {
            LogUtils.e("KeyProxyHelper", "performOOBE no account info");
            executor.shutdown();
            if (oobeCallback != null) {
                oobeCallback.onOOBEFail(1);
            }
            return;
        }

        keyProxy.attach(context, account, new KeyProxy.AttachCallback() {
            @Override
            public void onAttaching() {
                LogUtils.d("KeyProxyHelper", "performOOBE [onAttaching]");
                if (oobeCallback != null) {
                    oobeCallback.onAttaching();
                }
            }

            @Override
            public void onAttached() {
                LogUtils.d("KeyProxyHelper", "performOOBE [attach] done");
                if (oobeCallback != null) {
                    oobeCallback.onAttached();
                }

                // One holder per attach, shared by the callbacks below: onBondSuccess fills it and
                // onProtected reads it, so the bond must be reported before protection for
                // onOOBEDone to get non-null values.
                final BondResult bondResult = new BondResult();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        keyProxy.bindAndProtect(bindInfo, new KeyProxy.BindAndProtectCallback() {
                            @Override
                            public void onBondSuccess(KeyProxy.HostClientBindInfo info, KeyProxy.SerializedKeyProxy proxy) {
                                LogUtils.d("KeyProxyHelper", "performOOBE [onBondSuccess]");
                                bondResult.bindInfo = info;
                                bondResult.serializedProxy = proxy;
                            }

                            @Override
                            public void onProtected(KeyProxy.ProtectedAppData protectedAppData) {
                                // The active slot is taken only when no active proxy is logged in,
                                // so setting up another key leaves a logged-in key in place;
                                // performReOOBE, by contrast, always replaces it.
                                if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                                    KeyProxyManager.getInstance().setActiveKeyProxy(keyProxy);
                                }
                                LogUtils.d("KeyProxyHelper", "performOOBE [onProtected]");
                                if (oobeCallback != null) {
                                    oobeCallback.onOOBEDone(bondResult.bindInfo, bondResult.serializedProxy, protectedAppData);
                                }
                            }

                            @Override
                            public void onBindFail(int errorCode) {
                                LogUtils.e("KeyProxyHelper", "performOOBE [onBindFail] " + errorCode);
                                // Detaches before reporting, the reverse of the order in
                                // performLaunch's login failure.
                                keyProxy.detach();
                                if (oobeCallback != null) {
                                    oobeCallback.onOOBEFail(errorCode);
                                }
                            }

                            @Override
                            public void onProtectFail(int errorCode) {
                                LogUtils.e("KeyProxyHelper", "performOOBE [onProtectFail]");
                                keyProxy.detach();
                                if (oobeCallback != null) {
                                    oobeCallback.onOOBEFail(errorCode);
                                }
                            }
                        });
                    }
                });
                // shutdown refuses new tasks but lets the already submitted bindAndProtect run to
                // completion, after which the worker thread ends.
                executor.shutdown();
            }

            @Override
            public void onDetached() {
                LogUtils.e("KeyProxyHelper", "performOOBE onDetached");
                if (oobeCallback != null) {
                    oobeCallback.onOOBEFail(1002);
                }
            }

            @Override
            public void onAttachTimeout(int timeoutSecond) {
                LogUtils.e("KeyProxyHelper", "performOOBE onAttachTimeout: " + timeoutSecond);
                if (oobeCallback != null) {
                    oobeCallback.onOOBEFail(timeoutSecond);
                }
            }
        });
    }

    /**
     * Same shape as performOOBE but calls reBind with previously protected data; keyProxy and
     * bindInfo must be non-null since they are used directly without checks.
     */
    public static void performReOOBE(final Context context, final KeyProxy keyProxy, final KeyProxy.HostClientBindInfo bindInfo, final KeyProxy.ProtectedAppData protectedAppData, final KeyProxyOOBECallback oobeCallback) {
        LogUtils.d("KeyProxyHelper", "performReOOBE");

        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        String account = ((HostClientBindInfo) bindInfo).getAccount();
        if (keyProxy.getType() == KeyProxy.Type.KEY_SERVER && account == null) {
            LogUtils.e("KeyProxyHelper", "performReOOBE no account info");
            executor.shutdown();
            if (oobeCallback != null) {
                oobeCallback.onOOBEFail(1);
            }
            return;
        }

        keyProxy.attach(context, account, new KeyProxy.AttachCallback() {
            @Override
            public void onAttaching() {
                LogUtils.d("KeyProxyHelper", "performReOOBE [onAttaching]");
                if (oobeCallback != null) {
                    oobeCallback.onAttaching();
                }
            }

            @Override
            public void onAttached() {
                LogUtils.d("KeyProxyHelper", "performReOOBE [attach] done");
                if (oobeCallback != null) {
                    oobeCallback.onAttached();
                }

                final BondResult bondResult = new BondResult();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // reBind takes the existing protectedAppData and reports through the same
                        // callback type as bindAndProtect, so BondResult is filled and read the
                        // same way.
                        keyProxy.reBind(bindInfo, protectedAppData, new KeyProxy.BindAndProtectCallback() {
                            @Override
                            public void onBondSuccess(KeyProxy.HostClientBindInfo info, KeyProxy.SerializedKeyProxy proxy) {
                                LogUtils.d("KeyProxyHelper", "performReOOBE [onBondSuccess]");
                                bondResult.bindInfo = info;
                                bondResult.serializedProxy = proxy;
                            }

                            @Override
                            public void onProtected(KeyProxy.ProtectedAppData protectedAppData) {
                                // Set unconditionally, replacing any active proxy, including one
                                // that is logged in.
                                KeyProxyManager.getInstance().setActiveKeyProxy(keyProxy);
                                LogUtils.d("KeyProxyHelper", "performReOOBE [onProtected]");
                                if (oobeCallback != null) {
                                    oobeCallback.onOOBEDone(bondResult.bindInfo, bondResult.serializedProxy, protectedAppData);
                                }
                            }

                            @Override
                            public void onBindFail(int errorCode) {
                                keyProxy.detach();
                                LogUtils.e("KeyProxyHelper", "performReOOBE [onBindFail]");
                                if (oobeCallback != null) {
                                    oobeCallback.onOOBEFail(errorCode);
                                }
                            }

                            @Override
                            public void onProtectFail(int errorCode) {
                                keyProxy.detach();
                                LogUtils.e("KeyProxyHelper", "performReOOBE [onProtectFail]");
                                if (oobeCallback != null) {
                                    oobeCallback.onOOBEFail(errorCode);
                                }
                            }
                        });
                    }
                });
                executor.shutdown();
            }

            @Override
            public void onDetached() {
                LogUtils.e("KeyProxyHelper", "performReOOBE onDetached");
                if (oobeCallback != null) {
                    oobeCallback.onOOBEFail(1002);
                }
            }

            @Override
            public void onAttachTimeout(int timeoutSecond) {
                LogUtils.e("KeyProxyHelper", "performReOOBE onAttachTimeout: " + timeoutSecond);
                if (oobeCallback != null) {
                    oobeCallback.onOOBEFail(timeoutSecond);
                }
            }
        });
    }

    /**
     * SignTask backed by the key-server proxy obtained after attach; every outcome of sign past
     * hashing, and reject, detach the proxy, so one task serves one signature.
     */
    private static class KeyServerSignTask implements SignTask {
        private KeyServerProxy keyServerProxy;

        public KeyServerSignTask(KeyServerProxy keyServerProxy) {
            this.keyServerProxy = keyServerProxy;
        }

        @Override
        public void sign(final byte[] signPlanData, final KeyProxy.SignatureFormat format, final KeyProxy.SignCallback callback) {
            LogUtils.d("KeyProxyHelper", "SignTaskImpl [sign]");
            Bundle bundle = new Bundle();
            bundle.putByteArray("DATA_SIGN_PLAN_DATA", signPlanData);
            /* SHA-256 */
            byte[] digestData = null;
            try {
                // The digest is 32 bytes whatever the input length; a null signPlanData makes
                // update throw, which lands in the catch below and reports 7001.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(signPlanData);
                digestData = messageDigest.digest();
                bundle.putByteArray("DATA_SIGN_DIGEST_DATA", digestData);

            } catch (Exception e) {
                // Reports 7001 and returns before any crypto call; the proxy stays attached here,
                // so reject can still detach it.
                LogUtils.e("KeyProxyHelper", "SignTaskImpl [sign], exception: " + e.toString());
                if (callback != null) {
                    callback.onSignFail(7001);
                }
                return;
            }

            keyServerProxy.getECCryptoProvider().processCryptoData("TAG_ECDSA_SE_SIGN", bundle, new SimpleECCryptoCallback() {
                @Override
                public void onECDSASignatureReady(int errCode, final byte[] signature) {
                    // 0 is the only success code; any other value reports 7001 and detaches
                    // without asking for the public key.
                    if (errCode == 0) {
                        ((TrioKeyKeyServerProxy) keyServerProxy).getUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
                            @Override
                            public void onDataReady(String signPublicKey) {
                                // DER_FORMAT converts the provider's raw signature with
                                // DataUtil.convertToDER and treats a null result as failure; any
                                // other format passes the provider's bytes through unchanged.
                                if (format == KeyProxy.SignatureFormat.DER_FORMAT) {
                                    byte[] derSignature = DataUtil.convertToDER(signature);
                                    if (derSignature == null) {
                                        LogUtils.e("KeyProxyHelper", "SignTaskImpl [sign] convertToDER failed");
                                        if (callback != null) {
                                            callback.onSignFail(7001);
                                        }
                                        keyServerProxy.detach();
                                        return;
                                    }
                                    // The hex form is used only for logging; each byte becomes two
                                    // characters, so a 64-byte signature logs as 128 characters.
                                    String sSignature = DataUtil.bytesToHexString(derSignature);
                                    LogUtils.d("KeyProxyHelper", "ignTaskImpl [sign] onSignSuccess signPublicKey =" + signPublicKey);
                                    LogUtils.d("KeyProxyHelper", "ignTaskImpl [sign] onSignSuccess signature =" + sSignature);
                                    if (callback != null) {
                                        callback.onSignSuccess(signPublicKey, derSignature);
                                    }
                                } else {
                                    String sSignature = DataUtil.bytesToHexString(signature);
                                    LogUtils.d("KeyProxyHelper", "ignTaskImpl [sign] onSignSuccess signPublicKey =" + signPublicKey);
                                    LogUtils.d("KeyProxyHelper", "ignTaskImpl [sign] onSignSuccess signature =" + sSignature);
                                    if (callback != null) {
                                        callback.onSignSuccess(signPublicKey, signature);
                                    }
                                }
                                // Detaching after success ends the attach session, so the same
                                // task cannot sign again on this proxy.
                                keyServerProxy.detach();
                            }

                            @Override
                            public void onDataNotAvailable(int errorCode, int status) {
                                LogUtils.e("KeyProxyHelper", "launchAndSign [onSignFail]");
                                if (callback != null) {
                                    // A failed public key fetch also reports 7001, so callers
                                    // cannot tell it from a signing failure by code alone.
                                    callback.onSignFail(7001);
                                }
                                keyServerProxy.detach();
                            }
                        });
                    } else {
                        LogUtils.e("KeyProxyHelper", "launchAndSign [onSignFail]");
                        if (callback != null) {
                            callback.onSignFail(7001);
                        }
                        keyServerProxy.detach();
                    }
                }
            });
        }

        @Override
        public void reject() {
            LogUtils.d("KeyProxyHelper", "reject");
            keyServerProxy.detach();
        }
    }

    /**
     * Handed to callers by performLaunchAndSign; the proxy stays attached until a call to sign or
     * reject detaches it.
     */
    public interface SignTask {
        void sign(byte[] signPlan, KeyProxy.SignatureFormat format, KeyProxy.SignCallback reSignCallback);

        void reject();
    }

    /**
     * Attach-only flow for R2 key types: no login is done and the manager's active proxy is left
     * unchanged; once attached, the caller receives a SignTask wrapping the proxy's key-server
     * proxy.
     */
    public static void performLaunchAndSign(final Context context, final KeyProxy keyProxy, final KeyProxyLaunchToSignCallback launchCallback) {
        LogUtils.d("KeyProxyHelper", "[performLaunchAndSign]");
        if (keyProxy == null) {
            LogUtils.e("KeyProxyHelper", "[performLaunchAndSign], keyProxy null");
            if (null != launchCallback) {
                launchCallback.onLaunchFail(1);
            }
            return;
        }

        // Only R2_KEY and R2_SPARE_KEY pass; any other type fails with code 3 before attach.
        if (keyProxy.getType() != KeyProxy.Type.R2_KEY && keyProxy.getType() != KeyProxy.Type.R2_SPARE_KEY) {
            LogUtils.e("KeyProxyHelper", "[performLaunchAndSign] keyProxy invalid type");
            if (null != launchCallback) {
                launchCallback.onLaunchFail(3);
            }
            return;
        }

        // A proxy that is already attached is refused with -2 rather than reused, so this flow
        // always begins its own attach.
        if(keyProxy.isAttached()) {
            LogUtils.e("KeyProxyHelper", "[performLaunchAndSign] key proxy is attached, TODO");
            if (null != launchCallback) {
                launchCallback.onLaunchFail(-2);
            }
            return;
        }

        String account = KeyProxyManager.getInstance().getAccount();

        // A missing account fails with 2001 here, while performLaunch uses 1 for the same case.
        if (account == null) {
            LogUtils.e("KeyProxyHelper", "[performLaunchAndSign] invalid account argument");
            if (null != launchCallback) {
                launchCallback.onLaunchFail(2001);
            }
            return;
        }
        keyProxy.attach(context, account, new KeyProxy.AttachCallback() {
            @Override
            public void onAttaching() {
                LogUtils.d("KeyProxyHelper", "[performLaunchAndSign] onAttaching");
                if (null != launchCallback) {
                    launchCallback.onAttaching();
                }
            }

            @Override
            public void onAttached() {
                LogUtils.d("KeyProxyHelper", "[performLaunchAndSign] onAttached");
                if (null != launchCallback) {
                    launchCallback.onAttached();
                }
                // The task is built inside onAttached, so one is handed out only after attach has
                // succeeded.
                SignTask signTask = new KeyServerSignTask(keyProxy.getKeyServerProxy());
                if (launchCallback != null) {
                    launchCallback.onLaunchDone(signTask);
                }
            }

            @Override
            public void onDetached() {
                LogUtils.e("KeyProxyHelper", "[performLaunchAndSign] onDetached");
                if (null != launchCallback) {
                    launchCallback.onLaunchFail(1002);
                }
            }

            @Override
            public void onAttachTimeout(int timeoutSecond) {
                LogUtils.e("KeyProxyHelper", "[performLaunchAndSign] onAttachTimeout: " + timeoutSecond);
                if (null != launchCallback) {
                    // Unlike the other flows, the timeout is reported as the fixed code 1001, not
                    // as the number of seconds.
                    launchCallback.onLaunchFail(1001);
                }
            }
        });
    }

}
