/*
 * Routes tagged crypto requests, each carrying its inputs in a Bundle, to overridable do-methods
 * and reports every outcome through an ECCryptoCallback. processCryptoData reads the Bundle
 * entries for the tag and calls the matching do-method. The base do-methods only check their
 * inputs, isInit and the key client. On the first failed check they send an error code to the
 * callback and return true; when all checks pass they return false, so an overriding method can go
 * on with the real work. Subclasses supply isInit, generatePublicKeyBytes and getTAG, and the
 * constructor chosen decides whether the key client is checked.
 */
package com.ix.r2.ruby.keyclient.security.impl;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.ix.r2.ruby.keyclient.impl.Util;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.Properties;

public abstract class AbstractECCryptoProvider implements ECCryptoProvider {

    /**
     * Key client whose isConnected state gates the do-methods, unless bByPassKeyClientCheck is
     * true.
     */
    protected KeyClient mKeyClient;
    protected boolean bByPassKeyClientCheck;

    /**
     * Without a key client the client checks are bypassed, so the do-methods never report code 4.
     */
    protected AbstractECCryptoProvider() {
        mKeyClient = null;
        bByPassKeyClientCheck = true;
    }

    /**
     * With a key client the checks are enforced; passing a null keyClient here makes every
     * do-method report code 4.
     */
    protected AbstractECCryptoProvider(KeyClient keyClient) {
        mKeyClient = null;
        bByPassKeyClientCheck = false;

        mKeyClient=keyClient;
    }

    /**
     * Tag used for every log line from this class; subclasses can return their own.
     */
    protected String getTAG(){
        return "AbstractECCryptoProvider";
    }

    private byte [] keyBytes = null;

    /**
     * The base hook always reports ready. When an override returns false, public key requests and
     * every do-method answer with code 3.
     */
    protected boolean isInit(){
        return true;
    }

    protected PublicKey generatePublicKey(){
        return null;
    }

    /**
     * The base hook yields null, which processCryptoData turns into code 3 for TAG_PUBLIC_KEY;
     * subclasses return the public key bytes.
     */
    protected byte[] generatePublicKeyBytes(){
        return null;
    }

    /**
     * Reads a debug key pair (hex strings) from a properties file in the public Downloads folder.
     */
    protected PrivateKeyHolder provisionCryptoKeyPairByFile(){
        // Returns null if the file is missing, lacks either property, has a key of the wrong
        // length, or fails to load. Only a complete pair of the right sizes yields a holder.
        LogUtils.d(getTAG(), "Key pairs self provision");
        InputStream fis = null;
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try{
            // The file name is fixed, and the file must sit directly in the shared Downloads
            // directory.
            String filePath = folder.getAbsolutePath()+File.separator+"r2_filekey_debug.properties";
            File f = new File(filePath);
            // Checked before opening, so a missing file is logged as a warning instead of
            // surfacing as an exception.
            if(!f.exists()){
                LogUtils.w(getTAG(), "Debug file does not exist");
                return null;
            }
            Properties props = new Properties();
            fis = new FileInputStream(filePath);
            props.load(fis);
            // The null defaults let the check below detect when either key is absent.
            String privateKeyString = props.getProperty("r2_private_key", null);
            String publicKeyString = props.getProperty("r2_public_key", null);
            if(privateKeyString != null && publicKeyString != null){
                // 64 hex characters make 32 bytes, the size PrivateKeyHolder's private field
                // starts at; any other length is rejected before conversion.
                if(privateKeyString.length() != 64 ){
                    LogUtils.e(getTAG(), "Bypass Key pairs self provision, private key length=" + privateKeyString.length());
                    return null;
                }
                // 130 hex characters make 65 bytes, the public key size the holder classes start
                // with.
                if(publicKeyString.length() != 130 ){
                    LogUtils.e(getTAG(), "Bypass Key pairs self provision, public key length=" + publicKeyString.length());
                    return null;
                }
                PrivateKeyHolder pkh = new PrivateKeyHolder(Util.hexStringToBytes(privateKeyString), Util.hexStringToBytes(publicKeyString));
                return pkh;
            }
            // Reached when at least one property is missing; execution then falls through to the
            // final null.
            LogUtils.d(getTAG(), "Bypass Key pairs self provision");
        } catch(Exception e){
            // Any failure, such as a load error or an exception thrown during the conversion, is
            // logged and ends in the final null.
            LogUtils.e(getTAG(), Log.getStackTraceString(e));
        } finally {
            // Once opened, the stream is closed on every path, including the early returns inside
            // the try.
            try {
                if(fis != null){
                    fis.close();
                }
            } catch(IOException e){
                LogUtils.e(getTAG(), "Exception: " + e.toString());
            }
        }

        return null;
    }

    /**
     * Crypto data processing
     * @param tag - processing tag, unique for each data
     * @param data - crypto data in bundle
     * @param callback - Extend callback interface
     */
    @Override
    public void processCryptoData(String tag, Bundle data, ECCryptoCallback callback){
        // A null callback ends the call at once, because every outcome is reported only through
        // the callback.
        if(callback == null){
            LogUtils.e(getTAG(),"getCryptoData: NULL callback");
            return;
        }
        // A null tag throws NullPointerException from the string switch. An unrecognised tag
        // returns without calling the callback.
        switch(tag){
            case "TAG_PUBLIC_KEY":
                if(isInit() == false){
                    LogUtils.e(getTAG(),"Not init");
                    if(callback != null){
                        callback.onPublicKeyReady(3,null);
                    }
                    break;
                }

                // Reports code 0 with the bytes on success, or code 3 when the hook yields null.
                byte[] pkBytes = generatePublicKeyBytes();
                if(callback != null) {
                    if (pkBytes != null) {
                        callback.onPublicKeyReady(0, pkBytes);
                        break;
                    }
                    callback.onPublicKeyReady(3, null);
                }
                break;

            case "TAG_ECDSA_SIGN":
                // A missing Bundle is answered with code 2; here return and break both end the
                // method.
                if(data == null) {
                    callback.onECDSASignatureReady(2, null);
                    return;
                }
                // Either plain data or a digest is enough; only a request missing both is rejected
                // here. doECDSASign repeats this check for direct callers.
                byte[] planDataToSign = data.getByteArray("DATA_SIGN_PLAN_DATA");
                byte[] digestDataToSign = data.getByteArray("DATA_SIGN_DIGEST_DATA");
                if(planDataToSign == null && digestDataToSign == null){
                    callback.onECDSASignatureReady(2, null);
                } else {
                    doECDSASign(planDataToSign, digestDataToSign, callback);
                }

                break;

            // Takes the same Bundle entries as TAG_ECDSA_SIGN but hands them to the secure element
            // variant.
            case "TAG_ECDSA_SE_SIGN":
                if(data == null) {
                    callback.onECDSASignatureReady(2, null);
                    return;
                }
                planDataToSign = data.getByteArray("DATA_SIGN_PLAN_DATA");
                digestDataToSign = data.getByteArray("DATA_SIGN_DIGEST_DATA");
                if(planDataToSign == null && digestDataToSign == null){
                    callback.onECDSASignatureReady(2, null);
                } else {
                    doSE_ECDSASign(planDataToSign, digestDataToSign, callback);
                }

                break;

            // The Bundle entries are passed through unchecked; doECDSAVerify reports code 2 for a
            // missing key, a missing signature, or missing data and digest together.
            case "TAG_ECDSA_VERFIY":
                if(data == null) {
                    callback.onECDSAVerify(2, false);
                    return;
                }
                byte[] publicKeyUncompressed = data.getByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED");
                planDataToSign = data.getByteArray("DATA_VERIFY_PLAN_DATA");
                digestDataToSign = data.getByteArray("DATA_VERIFY_DIGEST_DATA");
                byte[] signature = data.getByteArray("DATA_VERIFY_SIGNATURE");
                doECDSAVerify(publicKeyUncompressed, planDataToSign, digestDataToSign, signature, callback);
                break;
            case "TAG_ECIES_ENCRYPT":
                if(data == null) {
                    callback.onECDHSharedSecretReady(2, null, null);
                    return;
                }
                // DATA_PUBLIC_KEY takes priority; the uncompressed key entry is read only when it
                // is absent.
                byte[] publicKey = data.getByteArray("DATA_PUBLIC_KEY");
                if(publicKey == null){
                    publicKeyUncompressed = data.getByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED");
                    publicKey = publicKeyUncompressed;
                }
                if(publicKey != null){
                    doECDHEncrypt(publicKey, callback);
                } else {
                    callback.onECDHSharedSecretReady(2, null, null);
                }
                break;
            // Unlike encryption and full decryption, this reads only DATA_PUBLIC_KEY, so a key
            // stored only under the uncompressed entry yields code 2.
            case "TAG_ECIES_DECRYPT":
                if(data == null) {
                    callback.onECDHSharedSecretReady(2, null, null);
                    return;
                }
                publicKey = data.getByteArray("DATA_PUBLIC_KEY");
                if(publicKey != null){
                    doECDHDecrypt(publicKey, callback);
                } else {
                    callback.onECDHSharedSecretReady(2, null, null);
                }
                break;
            case "TAG_ECIES_DECRYPT_FULL":
                if(data == null) {
                    callback.onECDHSharedSecretReady(2, null, null);
                    return;
                }
                // Tries DATA_PUBLIC_KEY first, then the uncompressed entry, and calls
                // doECDHDecryptFull with the first one present.
                publicKey = data.getByteArray("DATA_PUBLIC_KEY");
                if(publicKey != null){
                    doECDHDecryptFull(publicKey, callback);
                } else {
                    publicKey = data.getByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED");
                    if(publicKey != null){
                        doECDHDecryptFull(publicKey, callback);
                    } else {
                        callback.onECDHSharedSecretReady(2, null, null);
                    }
                }
                break;

        }

    }

    /**
     * Default ECDSA sign implementation,
     * plan and digest data must not both be null.
     *
     * @param planData - Signing plan data
     * @param digestData - Signing digest data
     * @param callback - Crypto extend callback interface
     */
    protected boolean doECDSASign(byte[] planData, byte[] digestData, ECCryptoCallback callback) {
        // Returns true when the callback has already been answered or is null. Returns false only
        // when every check passes, so an override calls this first and continues only on false.
        if(callback == null){
            LogUtils.e(getTAG(), "doECDSASign: Null callback");
            return true;
        }

        if(planData == null && digestData == null){
            LogUtils.e(getTAG(), "doECDSASign: Null data or digest");
            callback.onECDSASignatureReady(2, null);
            return true;
        }
        // Checks run in a fixed order, so a request with no data to a provider that is not
        // initialised gets code 2, not 3.
        if(isInit() == false){
            LogUtils.e(getTAG(),"doECDSASign: Not init");
            callback.onECDSASignatureReady(3, null);
            return true;
        }

        // A null client and a disconnected client are logged separately, but both give code 4.
        if(bByPassKeyClientCheck == false) {
            if (mKeyClient == null) {
                LogUtils.e(getTAG(), "doECDSASign: key client null");
                callback.onECDSASignatureReady(4, null);
                return true;
            }
            if (mKeyClient.isConnected() == false) {
                LogUtils.e(getTAG(), "doECDSASign: client not ready");
                callback.onECDSASignatureReady(4, null);
                return true;
            }
        }

        return false;
    }

    /**
     * Default Secure Element ECDSA sign implementation,
     * plan and digest data must not both be null.
     *
     * @param planData - Signing plan data
     * @param digestData - Signing digest data
     * @param callback - Crypto extend callback interface
     */
    protected boolean doSE_ECDSASign(byte[] planData, byte[] digestData, ECCryptoCallback callback) {
        // Applies the same checks and codes as doECDSASign, with the null-client and
        // disconnected-client cases merged into one test.
        if(callback == null){
            LogUtils.e(getTAG(), "doSE_ECDSASign: Null callback");
            return true;
        }

        if(planData == null && digestData == null){
            LogUtils.e(getTAG(), "doSE_ECDSASign: Null data or digest");
            callback.onECDSASignatureReady(2, null);
            return true;
        }
        if(isInit() == false){
            LogUtils.e(getTAG(),"doSE_ECDSASign: Not init");
            callback.onECDSASignatureReady(3, null);
            return true;
        }

        if(bByPassKeyClientCheck == false) {
            if (mKeyClient == null || mKeyClient.isConnected() == false) {
                LogUtils.e(getTAG(), "doSE_ECDSASign: client not ready");
                callback.onECDSASignatureReady(4, null);
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param publicKeyUncompressed - uncompressed public key
     * @param planData - Signing plan data
     * @param digestData - Signing digest data
     * @param signature - Verification signature
     * @param callback - Crypto extend callback interface
     */
    protected boolean doECDSAVerify(byte[] publicKeyUncompressed, byte[] planData, byte[] digestData,
                                byte[] signature, ECCryptoCallback callback){
        // Checks run in order: key, data, signature, then readiness. Each missing input reports
        // code 2 with false, so the code alone does not say which input was missing.
        if(callback == null){
            LogUtils.e(getTAG(), "doECDSAVerify: Null callback");
            return true;
        }

        if(publicKeyUncompressed == null){
            LogUtils.e(getTAG(), "doECDSAVerify: Null public key");
            callback.onECDSAVerify(2, false);
            return true;
        }

        if(planData == null && digestData == null){
            LogUtils.e(getTAG(), "doECDSAVerify: Null data or digest");
            callback.onECDSAVerify(2, false);
            return true;
        }
        if(signature == null){
            LogUtils.e(getTAG(), "doECDSAVerify: Null signature");
            callback.onECDSAVerify(2, false);
            return true;
        }

        // Readiness is checked only after the inputs, so a bad input reports code 2 even when the
        // provider is not initialised.
        if(isInit() == false){
            LogUtils.e(getTAG(),"doECDSAVerify: Not init");
            callback.onECDSAVerify(3, false);
            return true;
        }

        if(bByPassKeyClientCheck == false) {
            // The || short-circuits, so isConnected is never called on a null client.
            if (mKeyClient == null || mKeyClient.isConnected() == false) {
                LogUtils.e(getTAG(), "doECDSAVerify: client not ready");
                callback.onECDSAVerify(4, false);
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param publicKeyUncompressed - peer public key
     * @param callback - Crypto extend callback interface
     */
    protected boolean doECDHEncrypt(byte[] publicKeyUncompressed, ECCryptoCallback callback){
        // Returns true once the callback has been answered with code 2, 3 or 4. Returns false when
        // the peer key, initialisation and key client checks all pass, leaving the key agreement
        // to an override.
        if(callback == null) {
            LogUtils.e(getTAG(), "doECDHEncrypt: Null callback");
            return true;
        }
        if(publicKeyUncompressed == null){
            LogUtils.e(getTAG(), "doECDHEncrypt: Null publicKeyBytes");
            callback.onECDHSharedSecretReady(2, null, null);
            return true;
        }
        if(isInit() == false){
            LogUtils.e(getTAG(),"doECDHEncrypt: Not init");
            callback.onECDHSharedSecretReady(3, null, null);
            return true;
        }

        if(bByPassKeyClientCheck == false) {
            if (mKeyClient == null || mKeyClient.isConnected() == false) {
                LogUtils.e(getTAG(), "doECDHEncrypt: client not ready");
                callback.onECDHSharedSecretReady(4, null, null);
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param publicKeyUncompressed - peer public key
     * @param callback - Crypto extend callback interface
     */
    protected boolean doECDHDecrypt(byte[] publicKeyUncompressed, ECCryptoCallback callback){
        // Runs the same checks as doECDHEncrypt with only the log prefix changed; an override
        // decides what decryption does after a false result.
        if(callback == null) {
            LogUtils.e(getTAG(), "doECDHDecrypt: Null callback");
            return true;
        }
        if(publicKeyUncompressed == null){
            LogUtils.e(getTAG(), "doECDHDecrypt: Null publicKeyBytes");
            callback.onECDHSharedSecretReady(2, null, null);
            return true;
        }
        if(isInit() == false){
            LogUtils.e(getTAG(),"doECDHDecrypt: Not init");
            callback.onECDHSharedSecretReady(3, null, null);
            return true;
        }

        if(bByPassKeyClientCheck == false) {
            if (mKeyClient == null || mKeyClient.isConnected() == false) {
                LogUtils.e(getTAG(), "doECDHDecrypt: client not ready");
                callback.onECDHSharedSecretReady(4, null, null);
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param publicKeyUncompressed - peer public key
     * @param callback - Crypto extend callback interface
     */
    protected boolean doECDHDecryptFull(byte[] publicKeyUncompressed, ECCryptoCallback callback){
        // Applies the same checks again for the full-secret path; on every failure the callback
        // receives null in both data slots.
        if(callback == null) {
            LogUtils.e(getTAG(), "doECDHDecryptFull: Null callback");
            return true;
        }
        if(publicKeyUncompressed == null){
            LogUtils.e(getTAG(), "doECDHDecryptFull: Null publicKeyBytes");
            callback.onECDHSharedSecretReady(2, null, null);
            return true;
        }
        if(isInit() == false){
            LogUtils.e(getTAG(),"doECDHDecryptFull: Not init");
            callback.onECDHSharedSecretReady(3, null, null);
            return true;
        }

        if(bByPassKeyClientCheck == false) {
            if (mKeyClient == null || mKeyClient.isConnected() == false) {
                LogUtils.e(getTAG(), "doECDHDecryptFull: client not ready");
                callback.onECDHSharedSecretReady(4, null, null);
                return true;
            }
        }

        // False means nothing has been sent to the callback yet, so the overriding method must
        // answer it.
        return false;
    }
}
