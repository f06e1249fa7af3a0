/*
 * Builds OkHttp clients whose interceptor encrypts request bodies and decrypts response bodies
 * with an AES key. The key comes from ECDH between a fresh secp256k1 key pair and the key proxy's
 * public key, given as hex. For each call, intercept creates a throwaway SecureChannelInterceptor,
 * has onIncomingRequest check the logged-in key proxy and fill its key data, then sends the
 * account, user public key, ephemeral public key and signature as headers.
 * generateNewChannelSecureKeyPair reuses a class-wide cached key while the request counter,
 * account, user key and proxy key allow, and otherwise derives a new one. ChannelSecureKeyData
 * holds the five strings plus the validity and same-channel checks the cache relies on.
 */
package com.ix.sdk.key;

import android.os.Bundle;
import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.DataUtil;
import com.ix.sdk.util.LogUtils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;

/**
 * KeyProxyProxy Http Client
 */

public final class KeyProxyHttpClient {
    private static final String LOG_TAG = "KeyProxyHttpClient";
    /**
     * Number of requests one derived key serves before a new one is made; it is read on every key
     * decision, and it is public and not final, so changing it affects every interceptor from the
     * next request on.
     */
    public static int CHANGE_RANDOM_KEY_AFTER_REQUESTS = 10;

    /**
     * Same validation as getHttpClient but returns the unbuilt builder, so callers can add their
     * own settings before build; the secure-channel interceptor is already added first.
     */
    public static OkHttpClient.Builder getHttpClientBuilder(String keyProxyPublicKey) {
        if (!DataUtil.isHexString(keyProxyPublicKey)) {
            LogUtils.e(LOG_TAG, "getHttpClientBuilder: secureChannelProxyPublicKey invalid");
            throw new IllegalArgumentException("secureChannelProxyPublicKey invalid: " + keyProxyPublicKey);
        }
        // 130 hex digits decode to 65 bytes, the size of the uncompressed secp256k1 point that
        // this class also produces for its own ephemeral key with getEncoded(false).
        if (keyProxyPublicKey.length() != 130) {
            LogUtils.e(LOG_TAG, "getHttpClientBuilder: secureChannelProxyPublicKey invalid length");
            throw new IllegalArgumentException("secureChannelProxyPublicKey invalid length: " + keyProxyPublicKey);

        }
        // Each client gets its own interceptor holding only the proxy key; the key cache and
        // request counter are static and shared by all of them.
        SecureChannelInterceptor secureChannelInterceptor = new SecureChannelInterceptor(keyProxyPublicKey);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(secureChannelInterceptor);

        return clientBuilder;
    }

    /**
     * Validates the proxy key exactly as getHttpClientBuilder does and returns a finished client;
     * a non-hex or wrong-length key throws IllegalArgumentException before any client exists.
     */
    public static OkHttpClient getHttpClient(String keyProxyPublicKey) {
        if (!DataUtil.isHexString(keyProxyPublicKey)) {
            LogUtils.e(LOG_TAG, "getHttpClient: secureChannelProxyPublicKey invalid");
            throw new IllegalArgumentException("secureChannelProxyPublicKey invalid: " + keyProxyPublicKey);
        }
        if (keyProxyPublicKey.length() != 130) {
            LogUtils.e(LOG_TAG, "getHttpClient: secureChannelProxyPublicKey invalid length");
            throw new IllegalArgumentException("secureChannelProxyPublicKey invalid length: " + keyProxyPublicKey);

        }
        SecureChannelInterceptor secureChannelInterceptor = new SecureChannelInterceptor(keyProxyPublicKey);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(secureChannelInterceptor);

        return clientBuilder.build();
    }

    /**
     * Application interceptor that performs the key setup, headers and body encryption for every
     * call passing through the client.
     */
    final static class SecureChannelInterceptor implements Interceptor {

        /**
         * Per-instance key data; only the throwaway per-request instances made in intercept fill
         * it, so concurrent calls never share one object's key fields.
         */
        private ChannelSecureKeyData keyData = new ChannelSecureKeyData();
        /**
         * Class-wide cache of the last derived key and the proxy key it was derived for; reuse
         * requires both to match the current request.
         */
        private static ChannelSecureKeyData cachedKeyData;
        private static String cachedProxyPublicKey;
        /**
         * Shared count of requests served by the cached key, from 1 up to
         * CHANGE_RANDOM_KEY_AFTER_REQUESTS; zero forces a new key.
         */
        private static int requestNumbers = 0;
        private String proxyPublicKey;

        private SecureChannelInterceptor(String keyProxyPublicKeyStr) {
            this.proxyPublicKey = keyProxyPublicKeyStr;
        }


        /**
         * Returns the decrypted response unless the server sets x-proxy-error, in which case the
         * raw response is passed back untouched; any key setup failure is rethrown as an
         * IOException so OkHttp reports it as a failed call.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            // A new instance per call gives this request its own keyData, which the body and
            // cipher methods read later outside the lock.
            SecureChannelInterceptor requestInterceptor = new SecureChannelInterceptor(proxyPublicKey);
            int currentRequestNumbers;
            try {
                // Holding the class lock across key setup and reading the counter keeps the header
                // value paired with the key generation that produced it.
                synchronized (SecureChannelInterceptor.class) {
                    requestInterceptor.onIncomingRequest();
                    currentRequestNumbers = requestNumbers;
                }
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "RequestResponseInterceptor: onIncomingRequest exception: " + e.toString());
                throw new IOException(e);
            }

            LogUtils.d(LOG_TAG, "RequestResponseInterceptor: current requestNumbers = " + currentRequestNumbers);

            Request request = chain.request();
            Request.Builder newRequestBuilder = request.newBuilder();

            // A null body from encryptRequestBody (GET or no body) keeps the request bodiless;
            // otherwise the body is swapped for its encrypted form.
            newRequestBuilder.method(request.method(), requestInterceptor.encryptRequestBody(request));
            // Sends the counter value after this request's increment, e.g. 1 for a request that
            // derived a fresh key, then 2 to 10 for the reuses with the default limit.
            newRequestBuilder.header("x-user-request-numbers", Integer.toString(currentRequestNumbers));
            // onIncomingRequest only succeeds after a validity-checked clone, which requires all
            // four of these fields to be non-empty, so the else branches here only log.
            if (null != requestInterceptor.keyData.userAccount) {
                newRequestBuilder.header("x-user-account", requestInterceptor.keyData.userAccount);
            } else {
                LogUtils.e(LOG_TAG, "RequestResponseInterceptor: HEADER_USER_ACCOUNT should not be null");
            }
            if (null != requestInterceptor.keyData.applicationUserPublicKey) {
                newRequestBuilder.header("x-user-publickey", requestInterceptor.keyData.applicationUserPublicKey);
            } else {
                LogUtils.e(LOG_TAG, "RequestResponseInterceptor: HEADER_USER_PUBLICKEY should not be null");
            }
            if (null != requestInterceptor.keyData.headerEphemeralPublicKey) {
                newRequestBuilder.header("x-ephemeral-publickey", requestInterceptor.keyData.headerEphemeralPublicKey);
            } else {
                LogUtils.e(LOG_TAG, "RequestResponseInterceptor: HEADER_EPHEMERAL_PUBLICKEY should not be null");
            }
            if (null != requestInterceptor.keyData.headerSignature) {
                newRequestBuilder.header("x-user-signature", requestInterceptor.keyData.headerSignature);
            } else {
                LogUtils.e(LOG_TAG, "RequestResponseInterceptor: HEADER_SIGNATURE should not be null");
            }

            // Asks for an uncompressed response, so the bytes given to decryptResponseBody are the
            // encrypted payload with no content coding applied.
            newRequestBuilder.header("Accept-Encoding", "identity");
            Request newRequest = newRequestBuilder.build();

            Response originalResponse = chain.proceed(newRequest);
            String proxyError = originalResponse.header("x-proxy-error");
            // The presence of the proxy error header decides whether the body is treated as
            // ciphertext; error responses are returned as received.
            if (null == proxyError) {
                Response.Builder newResponseBuilder = originalResponse.newBuilder();
                ResponseBody newResponseBody = requestInterceptor.decryptResponseBody(originalResponse.body());
                newResponseBuilder.body(newResponseBody);

                LogUtils.sd(LOG_TAG, "RequestResponseInterceptor: decrypt originalResponse body completed");
                Response newResponse = newResponseBuilder.build();
                return newResponse;
            } else {
                LogUtils.e(LOG_TAG, "RequestResponseInterceptor: proxyError = %s", proxyError);
            }

            return originalResponse;
        }

        /**
         * Checks, in order, the proxy key format, an active logged-in key proxy, a non-empty
         * account, a key server proxy, its crypto provider and its public key, then copies the
         * generated or cached key into keyData; the first failing check throws with its own
         * message.
         */
        private synchronized void onIncomingRequest() throws Exception {
            LogUtils.d(LOG_TAG, "onIncomingRequest: request Numbers = %d, max Numbers = %d",
                    requestNumbers, CHANGE_RANDOM_KEY_AFTER_REQUESTS);

            if (!DataUtil.isHexString(proxyPublicKey)) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: secureChannelProxyPublicKey is invalid");
                throw new Exception("onIncomingRequest: secureChannelProxyPublicKey is invalid");
            }

            KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (null == activeKeyProxy) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: active key proxy should not be null");
                throw new Exception("onIncomingRequest: active key proxy should not be null");
            }
            if (!activeKeyProxy.isLogin()) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: active key proxy is not login");
                throw new Exception("onIncomingRequest: active key proxy is not login");
            }

            String currentUserAccount = KeyProxyManager.getInstance().getAccount();
            if (TextUtils.isEmpty(currentUserAccount)) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: currentUserAccount should not be empty");
                throw new Exception("onIncomingRequest: currentUserAccount should not be empty");
            }

            KeyServerProxy keyProxyKeyServerProxy = activeKeyProxy.getKeyServerProxy();
            if (null == keyProxyKeyServerProxy) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: keyProxyKeyServerProxy should not be null");
                throw new Exception("onIncomingRequest: keyProxyKeyServerProxy should not be null");
            }

            ECCryptoProvider cryptoProvider = keyProxyKeyServerProxy.getECCryptoProvider();
            if (null == cryptoProvider) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: cryptoProvider should not be null");
                throw new Exception("onIncomingRequest: cryptoProvider should not be null");
            }

            String applicationUserPublicKey = cryptoProvider.getPublicKey();
            if (TextUtils.isEmpty(applicationUserPublicKey)) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: applicationUserPublicKey should not be empty");
                throw new Exception("onIncomingRequest: applicationUserPublicKey should not be empty");
            }

            // Returns null on any internal failure instead of throwing, which is turned into an
            // exception just below.
            ChannelSecureKeyData generatedKeyData = generateNewChannelSecureKeyPair(
                    proxyPublicKey, currentUserAccount, applicationUserPublicKey);

            if (null == generatedKeyData) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: generateChannelSecureKeyPair should not return null");
                throw new Exception("onIncomingRequest: generateChannelSecureKeyPair should not return null");
            }

            // Copying with the validity check ensures keyData only ever holds all five fields
            // non-empty; it also gives this request its own copy, separate from the static cache.
            if (!keyData.cloneKeyData(generatedKeyData, true)) {
                LogUtils.e(LOG_TAG, "onIncomingRequest: cloneKeyData fail");
                throw new Exception("onIncomingRequest: cloneKeyData fail");
            }
            LogUtils.sd(LOG_TAG, "onIncomingRequest: cloneKeyData success");
        }

        /**
         * Runs under the class lock and either returns a copy of the cached key or derives and
         * caches a new one, incrementing requestNumbers in both successful paths. Failure leaves
         * the cache and counter unchanged and returns null.
         */
        private synchronized static ChannelSecureKeyData generateNewChannelSecureKeyPair(String secureChannelProxyPublicKey,
                                                                                          String currentUserAccount,
                                                                                          String applicationUserPublicKey) {
            LogUtils.d(LOG_TAG, "generateNewChannelSecureKeyPair(): current RequestNumbers = %d", requestNumbers);

            // Starts from the caller's account and user public key; the other three fields are
            // either cloned from the cache or filled by the derivation below.
            ChannelSecureKeyData currentKeyData = new ChannelSecureKeyData(currentUserAccount, applicationUserPublicKey);

            // With the default limit of 10: requests 1 to 10 leave the counter at 1 through 10,
            // and the eleventh finds 10 here, resets it to 0 and so skips reuse and derives a new
            // key.
            if (requestNumbers >= CHANGE_RANDOM_KEY_AFTER_REQUESTS) {
                LogUtils.sw(LOG_TAG, "generateNewChannelSecureKeyPair: reset requestNumbers to 0");
                requestNumbers = 0;
            }

            // Reuse needs a positive counter, a valid cache, the same account (case-insensitive)
            // and user public key, and the same proxy key; any mismatch falls through to a new
            // derivation.
            if (requestNumbers > 0) {
                if (null != cachedKeyData && cachedKeyData.isKeyValid()) {
                    if (cachedKeyData.isSameChannel(currentKeyData)
                            && secureChannelProxyPublicKey.equals(cachedProxyPublicKey)) {
                        // The clone overwrites the account and user key with the cached ones,
                        // which isSameChannel has just shown to match apart from account letter
                        // case.
                        if (currentKeyData.cloneKeyData(cachedKeyData, true)) {
                            LogUtils.d(LOG_TAG, "generateNewChannelSecureKeyPair: return previous cached key, new " +
                                    "RequestNumbers = %d", ++requestNumbers);
                            return currentKeyData;
                        } else {
                            LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: cloneKeyFromKeyData fail, need " +
                                    "regenerate key");
                        }
                    } else {
                        LogUtils.w(LOG_TAG, "generateNewChannelSecureKeyPair: channel is different, need regenerate " +
                                "key");
                    }
                } else {
                    LogUtils.w(LOG_TAG, "generateNewChannelSecureKeyPair: cachedChannelSecureKeyData is invalid, " +
                            "need regenerate key");
                }
            }

            // On this path the counter is not reset, so a new key caused by a channel change
            // continues the count, e.g. from 3 to 4.
            try {
                LogUtils.d(LOG_TAG, "generateNewChannelSecureKeyPair: secureChannelProxyPublicKey = " + secureChannelProxyPublicKey);

                // The login state is checked again here because this static method can be reached
                // without onIncomingRequest's checks.
                KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
                if(null != activeKeyProxy && activeKeyProxy.isLogin()) {

                } else {
                    LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: no active key proxy");
                    throw new Exception("generateNewChannelSecureKeyPair: no active key proxy");
                }

                KeyServerProxy keyProxyKeyServerProxy = activeKeyProxy.getKeyServerProxy();
                if (null == keyProxyKeyServerProxy) {
                    LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: keyProxyKeyServerProxy should not be " +
                            "null");
                    throw new Exception("generateNewChannelSecureKeyPair: keyProxyKeyServerProxy should not be null");
                }

                ECCryptoProvider cryptoProvider = keyProxyKeyServerProxy.getECCryptoProvider();
                if (null == cryptoProvider) {
                    LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: cryptoProvider should not be null");
                    throw new Exception("generateNewChannelSecureKeyPair: cryptoProvider should not be null");
                }

                // The proxy key hex becomes the EC public key used as the other side of the
                // agreement.
                byte[] serverPublicKeyBytes = DataUtil.hexStringToBytes(secureChannelProxyPublicKey);
                ECPublicKey serverPublicKey = DataUtil.generateECPublicKey(serverPublicKeyBytes);

                // Uses the SpongyCastle provider, registered as "SC", for both the ephemeral key
                // pair and the agreement, on the secp256k1 curve.
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("ECDH", "SC");
                ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256k1");
                kpGenerator.initialize(ecSpec, new SecureRandom());
                KeyPair aKeyPair = kpGenerator.generateKeyPair();

                ECPrivateKey aPrivateKey = (ECPrivateKey) aKeyPair.getPrivate();
                ECPublicKey aPublicKey = (ECPublicKey) aKeyPair.getPublic();
                // The uncompressed encoding is 65 bytes, 130 hex digits, matching the length
                // required of the proxy key.
                byte[] publicEncoded = aPublicKey.getQ().getEncoded(false);
                currentKeyData.headerEphemeralPublicKey = DataUtil.bytesToHexString(publicEncoded);

                // One ECDH phase with our ephemeral private key and the proxy public key yields
                // the shared secret.
                KeyAgreement aKeyAgree = KeyAgreement.getInstance("ECDH", "SC");
                aKeyAgree.init(aPrivateKey);
                aKeyAgree.doPhase(serverPublicKey, true);
                byte[] secretBytes = aKeyAgree.generateSecret();
                if (null == secretBytes || secretBytes.length == 0) {
                    LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: secretBytes should not be empty");
                    throw new Exception("generateNewChannelSecureKeyPair: secretBytes should not be empty");
                }

                // The raw shared secret, stored as hex, later becomes the AES key bytes in
                // getEncryptCipher and getDecryptCipher.
                currentKeyData.secretHexString = DataUtil.bytesToHexString(secretBytes);
                LogUtils.sd(LOG_TAG, "generateNewChannelSecureKeyPair: secret generated");

                // What gets signed is the bytes of the ephemeral key's hex text, not the decoded
                // point bytes.
                Bundle signParams = new Bundle();
                signParams.putByteArray("DATA_SIGN_PLAN_DATA", currentKeyData.headerEphemeralPublicKey
                        .getBytes());
                // The signature is read right after processCryptoData returns; unless the callback
                // has already run with result 0, headerSignature is still null and the derivation
                // fails below.
                cryptoProvider.processCryptoData("TAG_ECDSA_SIGN", signParams, new
                        SimpleECCryptoCallback() {
                            @Override
                            public void onECDSASignatureReady(int resultCode, byte[] signData) {
                                if (resultCode == 0) {
                                    currentKeyData.headerSignature = DataUtil.bytesToHexString(signData);
                                } else {
                                    LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: ECDSA sign result status = " +
                                            resultCode);
                                    currentKeyData.headerSignature = null;
                                }
                            }
                        });
                if (null == currentKeyData.headerSignature) {
                    throw new Exception("generateNewChannelSecureKeyPair: headerSignature null");
                }

                if (null != cachedKeyData) {
                    LogUtils.d(LOG_TAG, "generateNewChannelSecureKeyPair: find cachedChannelSecureKeyData");
                } else {
                    LogUtils.w(LOG_TAG, "generateNewChannelSecureKeyPair: not find cachedChannelSecureKeyData");
                }

                // The cache gets an unchecked copy, and that same cached object is returned;
                // onIncomingRequest then clones it into the request's own keyData.
                cachedKeyData = ChannelSecureKeyData.copy(currentKeyData, false);
                cachedProxyPublicKey = secureChannelProxyPublicKey;
                // A new key counts as its first request, so the counter becomes 1 after a reset.
                LogUtils.d(LOG_TAG, "generateNewChannelSecureKeyPair: new cachedChannelSecureKeyData.secret, new RequestNumbers = %d",
                        ++requestNumbers);
                return cachedKeyData;
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "generateNewChannelSecureKeyPair: exception: " + e.toString());
                return null;
            }
        }

        /**
         * Builds an AES cipher from the request's shared secret and a fixed 16-byte IV using
         * KeyCipher.DEFAULT_TRANSFORM; it fails with KeyCipherException when no secret is set or
         * cipher setup throws.
         */
        private Cipher getEncryptCipher() throws KeyCipherException {
            if (TextUtils.isEmpty(keyData.secretHexString)) {
                LogUtils.e(LOG_TAG, "getEncryptCipher: secretHexString should not be empty");
                throw new KeyCipherException("getEncryptCipher: secretHexString should not be empty");
            }

            byte[] secretBytes = DataUtil.hexStringToBytes(keyData.secretHexString);

            // getDecryptCipher fills its IV the same way, so the two ciphers use matching
            // parameters.
            byte[] ivBytes = new byte[16];
            Arrays.fill(ivBytes, (byte) 0x00);

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec ourKeySpec = new SecretKeySpec(secretBytes, "AES");

            try {
                Cipher mCipher = Cipher.getInstance(KeyCipher.DEFAULT_TRANSFORM);
                mCipher.init(Cipher.ENCRYPT_MODE, ourKeySpec, iv);

                return mCipher;
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "getEncryptCipher, exception: " + e.toString());
                throw new KeyCipherException(e);
            }
        }

        /**
         * Mirror of getEncryptCipher with the same secret, IV and transform, in decrypt mode, so
         * it reverses what the other side encrypted under this key.
         */
        private Cipher getDecryptCipher() throws KeyCipherException {
            if (TextUtils.isEmpty(keyData.secretHexString)) {
                LogUtils.e(LOG_TAG, "getDecryptCipher: secretHexString should not be empty");
                throw new KeyCipherException("getDecryptCipher: secretHexString should not be empty");
            }

            byte[] secretBytes = DataUtil.hexStringToBytes(keyData.secretHexString);

            byte[] ivBytes = new byte[16];
            Arrays.fill(ivBytes, (byte) 0x00);

            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec ourKeySpec = new SecretKeySpec(secretBytes, "AES");

            try {
                Cipher mCipher = Cipher.getInstance(KeyCipher.DEFAULT_TRANSFORM);
                mCipher.init(Cipher.DECRYPT_MODE, ourKeySpec, iv);

                return mCipher;
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "getDecryptCipher, exception: " + e.toString());
                throw new KeyCipherException(e);
            }
        }

        /**
         * The returned body encrypts lazily: the cipher is built and the original body streamed
         * through it only when OkHttp writes the request.
         */
        private RequestBody encryptRequestBody(final Request request) {

            // GET requests and requests without a body keep a null body, so nothing is encrypted
            // and method() accepts them unchanged.
            if ("GET".equalsIgnoreCase(request.method()) || null == request.body()) {
                return null;
            }

            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return request.body().contentType();
                }

                @Override
                public long contentLength() {
                    // Reports the original body's length; -1, which OkHttp takes as an unknown
                    // length, if that call throws.
                    try {
                        return request.body().contentLength();
                    } catch (Exception e) {
                        return -1;
                    }
                }

                // Each write builds a fresh cipher from this request's keyData, so a retried write
                // starts the cipher stream from the beginning.
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Cipher mCipher = null;

                    try {
                        mCipher = getEncryptCipher();

                        BufferedSink encryptingSink = Okio.buffer(Okio.sink(new CipherOutputStream(sink.outputStream
                                (), mCipher)));
                        request.body().writeTo(encryptingSink);
                        LogUtils.sd(LOG_TAG, "encrypt: success");
                        // Closing the encrypting sink flushes it and lets CipherOutputStream
                        // finish the cipher; without it the last block would not be written.
                        encryptingSink.close();
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "encrypt: exception: " + e.toString());

                        IOException e2 = new IOException(e);
                        throw e2;
                    }
                }
            };
        }

        /**
         * Wraps the response so decryption happens as the caller reads, through a
         * CipherInputStream over the encrypted byte stream.
         */
        private ResponseBody decryptResponseBody(final ResponseBody responseBody) {
            return new ResponseBody() {
                @Override
                public MediaType contentType() {
                    return responseBody.contentType();
                }

                @Override
                public long contentLength() {
                    // This is the length of the encrypted body as the server sent it.
                    return responseBody.contentLength();
                }

                @Override
                public BufferedSource source() {
                    CipherInputStream decryptingStream;
                    Cipher mCipher = null;

                    try {
                        mCipher = getDecryptCipher();
                        decryptingStream = new CipherInputStream(responseBody.byteStream(), mCipher);
                        LogUtils.sd(LOG_TAG, "decrypt: success");
                        return Okio.buffer(Okio.source(decryptingStream));
                    } catch (Exception e) {
                        LogUtils.e(LOG_TAG, "decrypt: exception: " + e.toString());
                    }
                    return null;
                }
            };
        }
    }

    /**
     * Holds the five strings that make up one channel key: account and user public key identify
     * the channel, and the ephemeral key, signature and secret are the derived parts.
     */
    private static final class ChannelSecureKeyData {
        String userAccount;
        String applicationUserPublicKey;
        String headerEphemeralPublicKey;
        String headerSignature;
        String secretHexString;

        ChannelSecureKeyData() {
        }

        ChannelSecureKeyData(String currentUserAccount, String applicationUserPublicKey) {
            this.userAccount = currentUserAccount;
            this.applicationUserPublicKey = applicationUserPublicKey;
        }

        /**
         * Returns a new object with the same five fields, or null when the input is null or, if
         * checking is asked for, invalid.
         */
        static synchronized ChannelSecureKeyData copy(ChannelSecureKeyData originalKeyData, boolean needCheckValid) {
            if (null == originalKeyData) {
                LogUtils.e(LOG_TAG, "ChannelSecureKeyData.copy: originalKeyData should not be null");
                return null;
            }

            if (needCheckValid && !originalKeyData.isKeyValid()) {
                LogUtils.e(LOG_TAG, "ChannelSecureKeyData.copy: originalKeyData is invalid");
                return null;
            }

            ChannelSecureKeyData newKeyData = new ChannelSecureKeyData();
            newKeyData.cloneKeyData(originalKeyData, needCheckValid);

            return newKeyData;
        }

        /**
         * Copies all five fields only when the source is non-null and, if asked, valid; on false
         * this object is left unchanged.
         */
        synchronized boolean cloneKeyData(ChannelSecureKeyData originalKeyData, boolean needCheckValid) {
            if (null == originalKeyData) {
                LogUtils.e(LOG_TAG, "ChannelSecureKeyData.cloneKeyData: originalKeyData should not be null");
                return false;
            }

            if (needCheckValid && !originalKeyData.isKeyValid()) {
                LogUtils.e(LOG_TAG, "ChannelSecureKeyData.setKeyToKeyData: originalKeyData is invalid");
                return false;
            }

            this.userAccount = originalKeyData.userAccount;
            this.applicationUserPublicKey = originalKeyData.applicationUserPublicKey;
            this.headerEphemeralPublicKey = originalKeyData.headerEphemeralPublicKey;
            this.headerSignature = originalKeyData.headerSignature;
            this.secretHexString = originalKeyData.secretHexString;

            return true;
        }

        /**
         * A channel matches only when this object's account is non-empty and equals the other's
         * ignoring case, and its user public key is non-empty and equal exactly; null input gives
         * false.
         */
        synchronized boolean isSameChannel(ChannelSecureKeyData originalKeyData) {
            if (null == originalKeyData) {
                LogUtils.e(LOG_TAG, "ChannelSecureKeyData.isSameChannel: originalKeyData should not be null");
                return false;
            }

            if (TextUtils.isEmpty(userAccount) || !userAccount.equalsIgnoreCase(originalKeyData.userAccount)) {
                return false;
            }
            if (TextUtils.isEmpty(applicationUserPublicKey) || !applicationUserPublicKey.equals(originalKeyData
                    .applicationUserPublicKey)) {
                return false;
            }

            return true;
        }

        /**
         * Valid only when all five fields are non-empty; the first empty one is logged and makes
         * the result false.
         */
        synchronized boolean isKeyValid() {
            if (TextUtils.isEmpty(userAccount)) {
                LogUtils.sw(LOG_TAG, "ChannelSecureKeyData.isKeyValid: userAccount is empty");
                return false;
            }
            if (TextUtils.isEmpty(applicationUserPublicKey)) {
                LogUtils.sw(LOG_TAG, "ChannelSecureKeyData.isKeyValid: applicationUserPublicKey is empty");
                return false;
            }
            if (TextUtils.isEmpty(headerEphemeralPublicKey)) {
                LogUtils.sw(LOG_TAG, "ChannelSecureKeyData.isKeyValid: headerEphemeralPublicKey is empty");
                return false;
            }
            if (TextUtils.isEmpty(headerSignature)) {
                LogUtils.sw(LOG_TAG, "ChannelSecureKeyData.isKeyValid: headerSignature is empty");
                return false;
            }
            if (TextUtils.isEmpty(secretHexString)) {
                LogUtils.sw(LOG_TAG, "ChannelSecureKeyData.isKeyValid: secretHexString is empty");
                return false;
            }

            return true;
        }
    }
}
