/*
 * Runs a scripted test of a security key card through the key client, one step at a time. Each
 * public start method queues a step on a SerialExecutor; the step runs on one background thread,
 * issues asynchronous key calls, and calls scheduleNext() from its callbacks, because returning
 * from run() does not advance the queue. Steps that need follow-up work queue further steps from a
 * callback before advancing, as the bind check does for init, verify and setBtUserMode, and
 * connection events advance the queue too. Progress goes to an optional UI callback as a function
 * name with Start, Done or Error. A check that runs but fails, such as a readback mismatch or a
 * rejected signature, reports Error and still advances, while most failed calls stop the queue
 * through error() until start() clears it.
 */
package com.ix.r2.ruby.keyclient.test;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.R2SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Eagerly created singleton reached through getInstance(). All callers share one queue, one UI
 * callback and one set of flags, so a second test started before the first ends queues behind it
 * rather than running alongside it.
 */
public class R2KeyCardTest {

    private static final String TAG = "R2KeyCardTest";

    /**
     * Result strings sent as the second argument of onTestfunction; the connect callback passes
     * the literal "Done", which equals TEST_RESULT_DONE.
     */
    public static final String TEST_RESULT_START = "Start";

    public static final String TEST_RESULT_DONE = "Done";

    public static final String TEST_RESULT_ERROR = "Error";

    /**
     * Record shape for a failed command as handed to onError. Every onError call in this class
     * passes null, so listeners must accept a null argument.
     */
    public class CmdData {

        public String name;

        public String inputCmd;

        public String inputData;

        public String outputData;

        public String outputResult;

        public int status;

        public long timestamp;

    }

    /**
     * Built during class initialization, before the static block below runs, since static
     * initializers run in textual order; the private constructor does nothing that needs the
     * provider.
     */
    private static R2KeyCardTest instance = new R2KeyCardTest();

    public static R2KeyCardTest getInstance() {
        return instance;
    }

    static {
        // Puts the SpongyCastle provider first in preference order. verifyR2Key asks for the
        // provider named "SC", the name this provider registers under, so that lookup depends on
        // this block having run.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private R2KeyCardTest() {
    }

    private R2SecurityKey securityKey;

    /**
     * Runs queued steps one at a time on the wrapped executor. A step counts as finished only when
     * something calls scheduleNext(), not when its run() returns, which lets a step wait for
     * asynchronous key callbacks before the next one starts. Every member except pause() holds
     * this object's monitor.
     */
    public class SerialExecutor implements Executor {
        /**
         * Steps waiting to run, oldest first; error() and stop() empty it.
         */
        private final Queue<Runnable> taskQueue = new ArrayDeque<>();

        private final Executor executor;

        /**
         * Last step handed to the executor. It stays set after that step's work ends, until a
         * scheduleNext() finds the queue empty and stores null, so while it is non-null execute()
         * only queues.
         */
        private Runnable currentTask;

        private boolean paused = false;

        /**
         * Set by error() and stop(); while set, scheduleNext() starts nothing. Only clearError()
         * resets it.
         */
        private boolean stopped = false;

        /**
         * Remembers a scheduleNext() that arrived while paused, so resume() replays exactly one.
         */
        private boolean pendingNext = false;

        public SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        /**
         * This is the only member that clears the stopped flag set by error() or stop(). It also
         * forgets the last polled step, so the next execute() starts at once.
         */
        public synchronized void clearError() {
            stopped = false;
            currentTask = null;
        }

        /**
         * This behaves the same as stop(). Queued steps are dropped, and nothing runs until
         * clearError() resets the flag, as start() does.
         */
        public synchronized void error() {
            stopped = true;
            taskQueue.clear();
        }

        /**
         * Appends the step and starts it only when no step is in flight. Example: inside the bind
         * callback of startInitOrVerifyR2Key, currentTask still holds the outer step, so
         * initR2Key, verifyR2Key and setBtUserMode are only queued, and the callback's own
         * scheduleNext() then starts initR2Key.
         */
        @Override
        public synchronized void execute(final Runnable task) {
            taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
            if (currentTask == null) {
                scheduleNext();
            }
        }

        /**
         * Only raises the flag: a step already running carries on, and its later scheduleNext() is
         * recorded in pendingNext instead of starting the next step.
         */
        public void pause() {
            this.paused = true;
        }

        public synchronized void resume() {
            this.paused = false;
            // This calls scheduleNext() only if one was ignored during the pause, so a step that
            // was still running when paused is not joined by the next one.
            if (pendingNext) {
                pendingNext = false;
                scheduleNext();
            }
        }

        /**
         * The pause check comes before the stop check, so a call during a pause is recorded even
         * when stopped; resume() then replays it and it returns at the stop check. Called by
         * steps, by the connect callback, by resume() and by execute().
         */
        protected synchronized void scheduleNext() {
            if (paused) {
                LogUtils.d(TAG, "paused");
                pendingNext = true;
                return;
            }
            if (stopped) {
                LogUtils.d(TAG, "stop");
                return;
            }
            if ((currentTask = taskQueue.poll()) != null) {
                executor.execute(currentTask);
            }
        }

        /**
         * Steps queued after a stop remain queued, and currentTask is left as is. clearError()
         * does not start them; the next execute() or scheduleNext() does, beginning with the
         * oldest.
         */
        public synchronized void stop() {
            this.stopped = true;
            taskQueue.clear();
        }

    }

    /**
     * One background thread, so steps never overlap even when scheduleNext() is called from
     * another thread.
     */
    private SerialExecutor serialExecutor = new SerialExecutor(Executors.newSingleThreadExecutor());

    /**
     * Registered by start(); its connect and disconnect events drive the same queue as the test
     * steps.
     */
    private KeyClient.ConnectCallback connectCallback = new KeyClient.ConnectCallback() {
        // A successful connect counts as a completed step and advances the queue.
        @Override
        public void onConnected() {
            if (uiCallback != null) {
                uiCallback.onTestfunction("Connect", "Done");
            }
            serialExecutor.scheduleNext();
        }

        // Only logs: the queue neither advances nor stops, so queued steps wait for another
        // scheduleNext().
        @Override
        public void onConnectFail(int errorCode) {
            LogUtils.e(TAG, "onConnectFail, reason=" + errorCode);
        }

        @Override
        public void onDisconnected() {
            // Acts only while disconnecting is set, and clears it before advancing, so a later
            // disconnect event does not advance the queue a second time.
            if (disconnecting) {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("Disconnect", "Done");
                }
                disconnecting = false;
                serialExecutor.scheduleNext();
            }
        }

    };

    /**
     * Listener for test progress. Its methods are called directly from the worker thread and from
     * key-client callbacks, with no hand-off to the main thread.
     */
    public interface R2KeyCardTestUICallback {
        void onTestfunction(String function, String result);

        void onStart();

        void onPause();

        void onResume();

        void onStop();

        void onTimeElapsed(long time);

        void onError(CmdData cmdData);

        void onTestRound(int round);
    }

    /**
     * Optional; each call site checks it for null first, so a test can run without a listener.
     */
    private R2KeyCardTestUICallback uiCallback = null;

    /**
     * Read and cleared by onDisconnected(); while false, a disconnect event is ignored.
     */
    private boolean disconnecting = false;

    /**
     * Set by start() to the wall-clock time in milliseconds.
     */
    private long startTime = 0;

    /**
     * Takes effect at the next scheduleNext(); the step in progress is not interrupted.
     */
    public void pause() {
        LogUtils.d(TAG, "pause");
        serialExecutor.pause();
        if (uiCallback != null) {
            uiCallback.onPause();
        }
    }

    /**
     * If a step finished during the pause, its deferred scheduleNext() runs now, before the
     * listener's onResume().
     */
    public void resume() {
        LogUtils.d(TAG, "resume");
        serialExecutor.resume();
        if (uiCallback != null) {
            uiCallback.onResume();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns reporting off.
     */
    public void setUICallback(R2KeyCardTestUICallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * This clears a stop or error, records the start time and registers for connection events. No
     * test step is queued here.
     */
    public void start(final Context context) {
        LogUtils.d(TAG, "start");
        serialExecutor.clearError();
        startTime = System.currentTimeMillis();
        KeyClientManager.getKeyClientInstance().registerConnectCallback(connectCallback);
    }

    /**
     * Drops queued steps. A step already running still completes its callbacks, and its
     * scheduleNext() then finds the stopped flag and starts nothing.
     */
    public void stop() {
        LogUtils.d(TAG, "test being stop");
        serialExecutor.stop();
        if (uiCallback != null) {
            uiCallback.onStop();
        }
    }

    /**
     * Queues a step that checks the bind state and, for state "0000", queues resetR2Key.
     */
    public void startResetR2Key() {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("startResetR2Key", TEST_RESULT_START);
                }

                // The bind result arrives through the two callbacks below, possibly after run()
                // has reached scheduleNext().
                KeyClientManager.getKeyClientInstance().requestBindInfo(new KeyClient.RequestBindInfoCallback() {
                    @Override
                    public void onBindFail(int errorCode) {
                        LogUtils.e(TAG, "requestBindInfo fail: reason=" + errorCode);
                        if (uiCallback != null) {
                            uiCallback.onTestfunction("startResetR2Key", TEST_RESULT_ERROR);
                        }
                    }

                    @Override
                    public void onRequestSuccess(Bundle result) {
                        // Caches the key in the field; the steps below read the key again from the
                        // client instead.
                        securityKey = (R2SecurityKey) KeyClientManager.getKeyClientInstance().getSecurityKey();
                        String cmdResult = result.getString("BIND_DATA_SE_STATE");
                        // Only bind state "0000" leads to a reset; any other state just reports
                        // Error.
                        if ("0000".equals(cmdResult)) {
                            resetR2Key(KeyClientManager.getKeyClientInstance());
                        } else {
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("startResetR2Key", TEST_RESULT_ERROR);
                            }
                        }
                    }

                });

                // Runs right after the request is issued, not from its callback. If the queue is
                // empty here, currentTask becomes null and resetR2Key, queued later from
                // onRequestSuccess, starts at once; if the callback had already queued it, this
                // call starts it. Either way neither failure branch above needs to advance the
                // queue, and a step queued behind this one may start while the bind request is
                // still pending.
                serialExecutor.scheduleNext();
            }
        });
    }

    String testData = null;

    /**
     * Queues a bind-state check that decides which steps follow: init, verify and setBtUserMode in
     * that order, or verify alone. data is the message that initR2Key signs and verifyR2Key
     * checks.
     */
    public void startInitOrVerifyR2Key(final String data, final boolean isInit) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("startInitOrVerifyR2Key", TEST_RESULT_START);
                }

                KeyClientManager.getKeyClientInstance().requestBindInfo(new KeyClient.RequestBindInfoCallback() {
                    @Override
                    public void onBindFail(int errorCode) {
                        LogUtils.e(TAG, "requestBindInfo fail: reason=" + errorCode);
                        if (uiCallback != null) {
                            uiCallback.onTestfunction("startInitOrVerifyR2Key", TEST_RESULT_ERROR);
                        }
                        // A failed bind request drops queued steps and stops the queue; start()
                        // must be called before later steps can run.
                        serialExecutor.error();
                        if (uiCallback != null) {
                            uiCallback.onError(null);
                        }
                    }

                    @Override
                    public void onRequestSuccess(Bundle result) {
                        securityKey = (R2SecurityKey) KeyClientManager.getKeyClientInstance().getSecurityKey();
                        String cmdResult = result.getString("BIND_DATA_SE_STATE");
                        if ("0000".equals(cmdResult)) {
                            // Each call only queues its step, so the three run in this order, each
                            // starting when the previous one calls scheduleNext(). setBtUserMode
                            // runs even when the signature check fails, since that failure still
                            // advances.
                            if (isInit) {
                                initR2Key(KeyClientManager.getKeyClientInstance(), data);
                                verifyR2Key(KeyClientManager.getKeyClientInstance(), data);
                                setBtUserMode(KeyClientManager.getKeyClientInstance());
                            } else {
                                verifyR2Key(KeyClientManager.getKeyClientInstance(), data);
                            }
                        } else if ("0200".equals(cmdResult)) {
                            // Bind state "0200" skips init and queues verify only, whatever isInit
                            // is.
                            verifyR2Key(KeyClientManager.getKeyClientInstance(), data);
                        } else {
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("startInitOrVerifyR2Key", TEST_RESULT_ERROR);
                            }
                            // Any other bind state queues nothing and advances straight to
                            // whatever other step is waiting, or leaves currentTask null if none
                            // is.
                            serialExecutor.scheduleNext();
                            return;
                        }
                        // For states "0000" and "0200", this pops the first step queued above.
                        // Only the success path advances the queue. onBindFail reports the error
                        // and stops the queue through error().
                        serialExecutor.scheduleNext();
                    }

                });
            }
        });
    }

    /**
     * Checks that the signature stored in the perso data at 0 verifies over data. It reads the SE
     * mode first and proceeds only on "0000"; the first 64 bytes read back are taken as an ECDSA
     * signature over SHA-256 of data and checked against a fixed EC public key.
     */
    private void verifyR2Key(final KeyClient keyClient, final String data) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("verifyR2Key", TEST_RESULT_START);
                }

                // Local copy that shadows the field, read fresh from the client passed in.
                final R2SecurityKey securityKey = (R2SecurityKey) keyClient.getSecurityKey();

                // With no key the step neither advances nor stops the queue, so later steps wait
                // until another scheduleNext(), such as from onConnected().
                if (securityKey != null) {
                    securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {

                        @Override
                        public void onDataNotAvailable(int resultCode, int securityKeyStatus) {
                            LogUtils.e(TAG, "getSEModeState error");
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                            }
                            serialExecutor.error();
                            if (uiCallback != null) {
                                uiCallback.onError(null);
                            }
                        }

                        @Override
                        public void onDataReady(String seState) {

                            // Only SE mode "0000" lets verification proceed.
                            if ("0000".equals(seState)) {
                                securityKey.readPersoData(0, new SecurityKey.SecurityKeyDataCallback() {

                                    @Override
                                    public void onDataNotAvailable(int resultCode, int securityKeyStatus) {
                                        LogUtils.e(TAG, "verifyR2Key error");
                                        if (uiCallback != null) {
                                            uiCallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                                        }
                                        serialExecutor.error();
                                        if (uiCallback != null) {
                                            uiCallback.onError(null);
                                        }
                                    }

                                    @Override
                                    public void onDataReady(String persoData) {
                                        LogUtils.d(TAG, "readPersoData done, data = " + persoData);
                                        // The 128 hex characters are 64 bytes. The record must
                                        // hold at least that many characters, since substring runs
                                        // here, outside the catch below.
                                        String hexStr = persoData.substring(0, 128);
                                        // The 64 raw bytes go through DataUtil.convertToDER
                                        // because Signature.verify for SHA256withECDSA takes a
                                        // DER-encoded signature.
                                        byte[] signature = DataUtil.convertToDER(DataUtil.hexStringToBytes(hexStr));
                                        try {
                                            // "SC" selects the provider registered in the static
                                            // block; if it is absent, getInstance throws and the
                                            // catch below stops the queue.
                                            Signature verifier = Signature.getInstance("SHA256withECDSA", "SC");
                                            PublicKey pubKey = DataUtil.generateECPublicKey(DataUtil.hexStringToBytes("xxx"));
                                            verifier.initVerify(pubKey);
                                            // Must hash the same bytes initR2Key signed; both
                                            // sides call getBytes() with the platform default
                                            // charset, which is UTF-8 on Android.
                                            verifier.update(data.getBytes());
                                            if (!verifier.verify(signature)) {
                                                LogUtils.e(TAG, "Verify fail");
                                                if (uiCallback != null) {
                                                    uiCallback.onTestfunction("verifyR2Key", TEST_RESULT_ERROR);
                                                }
                                            } else {
                                                if (uiCallback != null) {
                                                    uiCallback.onTestfunction("verifyR2Key", TEST_RESULT_DONE);
                                                }
                                            }
                                        } catch (Exception e) {
                                            LogUtils.e(TAG, "Verify exception: " + e.toString());
                                            if (uiCallback != null) {
                                                uiCallback.onTestfunction("verifyR2Key", TEST_RESULT_ERROR);
                                            }
                                            // On an exception the queue is stopped through
                                            // error(). A failed signature check, by contrast,
                                            // still advances at the line below.
                                            serialExecutor.error();
                                            if (uiCallback != null) {
                                                uiCallback.onError(null);
                                            }
                                            return;
                                        }

                                        serialExecutor.scheduleNext();
                                    }

                                });
                            } else if ("0200".equals(seState)) {
                                // Mode "0200" stops the queue here, even though
                                // startInitOrVerifyR2Key queues this step for bind state "0200";
                                // the two states come from different calls.
                                LogUtils.e(TAG, "getSEModeState error, verify still cannot work on:" + seState);
                                if (uiCallback != null) {
                                    uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                                }
                                serialExecutor.error();
                                if (uiCallback != null) {
                                    uiCallback.onError(null);
                                }
                            } else {
                                // Any other mode also stops the queue, so this step advances only
                                // after a signature check has actually run.
                                LogUtils.e(TAG, "getSEModeState error" + seState);
                                if (uiCallback != null) {
                                    uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                                }
                                serialExecutor.error();
                                if (uiCallback != null) {
                                    uiCallback.onError(null);
                                }
                            }
                        }

                    });
                }

            }
        });
    }

    /**
     * Signs data on the card, stores the signature in the perso data at 0, then reads it back. It
     * proceeds only on SE mode "0000"; the signature is zero-padded to 256 bytes before writing,
     * and the step advances only from the readback callback.
     */
    private void initR2Key(final KeyClient keyClient, final String data) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("initR2Key", TEST_RESULT_START);
                }
                // As in verifyR2Key, a null key leaves the queue waiting without an error.
                final SecurityKey securityKey = keyClient.getSecurityKey();

                if (securityKey != null) {
                    securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {

                        @Override
                        public void onDataNotAvailable(int resultCode, int securityKeyStatus) {
                            LogUtils.e(TAG, "getSEModeState error");
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                            }
                            serialExecutor.error();
                            if (uiCallback != null) {
                                uiCallback.onError(null);
                            }
                        }

                        @Override
                        public void onDataReady(String seState) {

                            if ("0000".equals(seState)) {
                                NativeECCryptoProvider cryptoProvider = new NativeECCryptoProvider(KeyClientManager.getKeyClientInstance(), 0,
                                        "xxx", "xxx");
                                Bundle args = new Bundle();
                                // The request carries the plain message and its SHA-256 digest
                                // under separate keys; which one is signed is decided inside
                                // processCryptoData.
                                args.putByteArray("DATA_SIGN_PLAN_DATA", data.getBytes());

                                try {
                                    MessageDigest md;
                                    // getInstance throws if SHA-256 is unavailable, and the catch
                                    // turns that into a stopped queue.
                                    md = MessageDigest.getInstance("SHA-256");
                                    md.update(data.getBytes());
                                    args.putByteArray("DATA_SIGN_DIGEST_DATA", md.digest());
                                } catch (Exception e) {
                                    LogUtils.e(TAG, "processCryptoData, exception: " + e.toString());
                                    if (uiCallback != null) {
                                        uiCallback.onTestfunction("message digest", TEST_RESULT_ERROR);
                                    }
                                    serialExecutor.error();
                                    if (uiCallback != null) {
                                        uiCallback.onError(null);
                                    }
                                    return;
                                }

                                // Only the signature result is handled; the other three callbacks
                                // are left empty.
                                cryptoProvider.processCryptoData("TAG_ECDSA_SIGN", args, new ECCryptoCallback() {
                                    @Override
                                    public void onECDHSharedSecretReady(int resultCode, byte[] sharedSecretX, byte[] pubKeyEncryptField) {
                                    }

                                    @Override
                                    public void onECDSASignatureReady(int resultCode, byte[] signature) {
                                        // resultCode 0 means a signature was produced; any other
                                        // code takes the error branch at the end.
                                        if (resultCode == 0) {
                                            LogUtils.d(TAG, "processCryptoData ok, signature length: " + signature.length);
                                            // Kept for the readback check, which looks for this
                                            // hex text inside the data read back.
                                            final String signatureHex = DataUtil.bytesToHexString(signature);

                                            int sigLen = signature.length;
                                            ByteArrayOutputStream bos = new ByteArrayOutputStream();

                                            // write signature
                                            if (sigLen < 256) {
                                                // The try is required because
                                                // OutputStream.write(byte[]) declares IOException.
                                                try {
                                                    bos.write(signature);
                                                    // Example: a 72-byte signature is followed by 184
                                                    // zero bytes, giving a 256-byte record; verifyR2Key
                                                    // later reads the first 64 bytes of this record as
                                                    // its signature.
                                                    int loopCount = 256 - sigLen;
                                                    // write padding data
                                                    for (int i = 0; i < loopCount; i++) {
                                                        bos.write(0);
                                                    }
                                                } catch (Exception e) {
                                                    LogUtils.e(TAG, "initR2Key exception: " + e.toString());
                                                    if (uiCallback != null) {
                                                        uiCallback.onTestfunction("Prepare Signature", TEST_RESULT_ERROR);
                                                    }
                                                    serialExecutor.error();
                                                    if (uiCallback != null) {
                                                        uiCallback.onError(null);
                                                    }
                                                    return;
                                                }
                                            } else {
                                                // Reached for any signature of 256 bytes or more,
                                                // exactly 256 included.
                                                LogUtils.e(TAG, "initR2Key init data length is greater than 256 bytes");
                                                if (uiCallback != null) {
                                                    uiCallback.onTestfunction("Prepare Signature", TEST_RESULT_ERROR);
                                                }
                                                serialExecutor.error();
                                                if (uiCallback != null) {
                                                    uiCallback.onError(null);
                                                }
                                                return;
                                            }

                                            // The read is nested inside onWriteDone so it starts
                                            // only after the write is acknowledged.
                                            securityKey.writePersoData(0, bos.toByteArray(), new SecurityKey.SecurityKeyWriteCallback() {
                                                @Override
                                                public void onWriteDone() {
                                                    LogUtils.d(TAG, "writePersoData done");
                                                    securityKey.readPersoData(0, new SecurityKey.SecurityKeyDataCallback() {

                                                        @Override
                                                        public void onDataNotAvailable(int resultCode, int securityKeyStatus) {
                                                            LogUtils.e(TAG, "initR2Key error");
                                                            if (uiCallback != null) {
                                                                uiCallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                                                            }
                                                            serialExecutor.error();
                                                            if (uiCallback != null) {
                                                                uiCallback.onError(null);
                                                            }
                                                        }

                                                        @Override
                                                        public void onDataReady(String persoData) {
                                                            LogUtils.d(TAG, "readPersoData done, data = " + persoData);
                                                            // Uses contains rather than equality because the
                                                            // data read back also holds the zero padding after
                                                            // the signature. The comparison is on text, so both
                                                            // hex strings must use the same letter case.
                                                            if (persoData.contains(signatureHex)) {
                                                                LogUtils.d(TAG, "readPersoData match");
                                                                if (uiCallback != null) {
                                                                    uiCallback.onTestfunction("initR2Key", TEST_RESULT_DONE);
                                                                }
                                                            } else {
                                                                LogUtils.e(TAG, "readPersoData back DO NOT match");
                                                                if (uiCallback != null) {
                                                                    uiCallback.onTestfunction("initR2Key", TEST_RESULT_ERROR);
                                                                }
                                                            }
                                                            // A mismatch reports Error but, like a match,
                                                            // advances to the next step.
                                                            serialExecutor.scheduleNext();
                                                        }

                                                    });
                                                }

                                                @Override
                                                public void onWriteFail(int resultCode) {
                                                    LogUtils.e(TAG, "initR2Key writePersoData error");
                                                    if (uiCallback != null) {
                                                        uiCallback.onTestfunction("writePersoData", TEST_RESULT_ERROR);
                                                    }
                                                    serialExecutor.error();
                                                    if (uiCallback != null) {
                                                        uiCallback.onError(null);
                                                    }
                                                }

                                            });
                                        } else {
                                            // A failed signing reports the error and stops the
                                            // queue. The same holds for the digest failure above.
                                            LogUtils.e(TAG, "processCryptoData : signature sign failed");
                                            if (uiCallback != null) {
                                                uiCallback.onTestfunction("Prepare Signature", TEST_RESULT_ERROR);
                                            }
                                            serialExecutor.error();
                                            if (uiCallback != null) {
                                                uiCallback.onError(null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onPublicKeyReady(int resultCode, byte[] pubKey) {
                                    }

                                    @Override
                                    public void onECDSAVerify(int resultCode, boolean result) {
                                    }

                                });
                            } else {
                                LogUtils.e(TAG, "getSEModeState error" + seState);
                                if (uiCallback != null) {
                                    uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                                }
                                serialExecutor.error();
                                if (uiCallback != null) {
                                    uiCallback.onError(null);
                                }
                            }

                        }

                    });
                }

            }
        });
    }

    /**
     * Sends the BT user mode command and reports Done only for status 0x9000, Error for any other
     * status; neither outcome stops the queue.
     */
    private void setBtUserMode(final KeyClient keyClient) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("setBTUserMode", TEST_RESULT_START);
                }
                CmdManager.setBTUserMode(keyClient, new CmdProcessor.CmdResultCallback() {
                    @Override
                    public void onSuccess(int resultCode, byte[] respData) {
                        // status word 0x9000 as a signed short
                        if (resultCode == -28672) {
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("setBTUserMode", TEST_RESULT_DONE);
                            }
                        } else {
                            LogUtils.e(TAG, "setBTUserMode error, status = " + CmdResultCode.printResultCode(resultCode));
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("setBTUserMode", TEST_RESULT_ERROR);
                            }
                        }
                        // resetBind runs whether or not the status was 0x9000. It drops every
                        // connect callback, so onDisconnected never reaches this class; the step
                        // advances the queue itself.
                        keyClient.resetBind(null);
                        serialExecutor.scheduleNext();
                    }
                });
            }
        });
    }

    /**
     * Overwrites the perso data at 0 with zeros and reads it back. It proceeds only on SE mode
     * "0000"; a failed call stops the queue, and the step advances only after the readback check.
     */
    private void resetR2Key(final KeyClient keyClient) {
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uiCallback != null) {
                    uiCallback.onTestfunction("resetR2Key", TEST_RESULT_START);
                }
                final SecurityKey securityKey = keyClient.getSecurityKey();

                if (securityKey != null) {
                    securityKey.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {

                        @Override
                        public void onDataNotAvailable(int resultCode, int securityKeyStatus) {
                            LogUtils.e(TAG, "getSEModeState error");
                            if (uiCallback != null) {
                                uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                            }
                            serialExecutor.error();
                            if (uiCallback != null) {
                                uiCallback.onError(null);
                            }
                        }

                        @Override
                        public void onDataReady(String data) {

                            if ("0000".equals(data)) {
                                // ByteArrayOutputStream.write(int) declares no checked exception,
                                // so unlike the padding loop in initR2Key no try is needed here.
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                                // clear the perso data with 256 zero bytes
                                for (int i = 0; i < 256; i++) {
                                    bos.write(0);
                                }

                                securityKey.writePersoData(0, bos.toByteArray(), new SecurityKey.SecurityKeyWriteCallback() {
                                    @Override
                                    public void onWriteDone() {
                                        LogUtils.d(TAG, "writePersoData done");
                                        securityKey.readPersoData(0, new SecurityKey.SecurityKeyDataCallback() {

                                            @Override
                                            public void onDataNotAvailable(int resultCode, int securityKeyStatus) {
                                                LogUtils.e(TAG, "resetR2Key error");
                                                if (uiCallback != null) {
                                                    uiCallback.onTestfunction("readPersoData", TEST_RESULT_ERROR);
                                                }
                                                serialExecutor.error();
                                                if (uiCallback != null) {
                                                    uiCallback.onError(null);
                                                }
                                            }

                                            @Override
                                            public void onDataReady(String data) {
                                                LogUtils.d(TAG, "readPersoData done, data = " + data);
                                                // Only the first three bytes are checked: "000000"
                                                // is six hex characters, so data whose later bytes
                                                // are non-zero still counts as a match.
                                                if (data.startsWith("000000")) {
                                                    LogUtils.d(TAG, "readPersoData match");
                                                    if (uiCallback != null) {
                                                        uiCallback.onTestfunction("resetR2Key", TEST_RESULT_DONE);
                                                    }
                                                } else {
                                                    LogUtils.e(TAG, "readPersoData back DO NOT match");
                                                    if (uiCallback != null) {
                                                        uiCallback.onTestfunction("resetR2Key", TEST_RESULT_ERROR);
                                                    }
                                                }
                                                // A mismatch reports Error but still advances, as a
                                                // match does.
                                                serialExecutor.scheduleNext();
                                            }

                                        });
                                    }

                                    @Override
                                    public void onWriteFail(int resultCode) {
                                        LogUtils.e(TAG, "resetR2Key writePersoData error");
                                        if (uiCallback != null) {
                                            uiCallback.onTestfunction("writePersoData", TEST_RESULT_ERROR);
                                        }
                                        serialExecutor.error();
                                        if (uiCallback != null) {
                                            uiCallback.onError(null);
                                        }
                                    }

                                });
                            } else {
                                // Any mode other than "0000" stops the queue.
                                LogUtils.e(TAG, "getSEModeState error" + data);
                                if (uiCallback != null) {
                                    uiCallback.onTestfunction("getSEModeState", TEST_RESULT_ERROR);
                                }
                                serialExecutor.error();
                                if (uiCallback != null) {
                                    uiCallback.onError(null);
                                }
                            }

                        }

                    });
                }

            }
        });
    }

}
