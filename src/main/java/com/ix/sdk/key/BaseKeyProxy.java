/*
 * Abstract KeyProxy that forwards attach, detach, login checks and signing to the KeyServerProxy
 * held in keyServerProxyInstance. A subclass supplies the attach Bundle through getAttachBundle.
 * isAttached, attach, cancelAttach, detach and isLogin dereference keyServerProxyInstance
 * directly, so it must be set before they are called. attach adapts the server proxy's callbacks
 * to the caller's, and sign validates its arguments before handing the digest to the proxy's
 * ECCryptoProvider. The two cipher factories wrap metadata strings in EncryptMetadata or
 * DecryptMetadata.
 */
package com.ix.sdk.key;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.sdk.key.interfaces.KeyProxy;
import com.ix.sdk.util.DataUtil;
import com.ix.sdk.util.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class BaseKeyProxy implements KeyProxy {
    protected KeyServerProxy keyServerProxyInstance;
    /**
     * Duplicates are allowed because ArrayList.add does not check for them;
     * unRegisterDetachCallback removes one occurrence per call.
     */
    protected ArrayList<DetachCallback> mKeyProxyDetachCallbacks;

    protected KeyServerProxy.DetachCallback mKeyServerProxyDetachCallbacks;

    protected ScheduledExecutorService mExecutorService;

    public BaseKeyProxy() {
        // One worker thread per instance, created eagerly in the constructor.
        mExecutorService = Executors.newScheduledThreadPool(1);
        mKeyProxyDetachCallbacks = new ArrayList<>();
    }

    @Override
    public KeyServerProxy getKeyServerProxy() {
        return keyServerProxyInstance;
    }

    @Override
    public boolean isAttached() {
        return keyServerProxyInstance.isAttached();
    }

    @Override
    public void attach(Context context, String appId, KeyProxy.AttachCallback attachCallback) {
        LogUtils.d("BaseKeyProxy", "attach");
        // A "keyserver" type is always detached and attached again, even when already attached;
        // other types reuse an existing attachment.
        if ("keyserver".equalsIgnoreCase(keyServerProxyInstance.getType())) {
            keyServerProxyInstance.detach();
        } else if (isAttached()) {
            LogUtils.w("BaseKeyProxy", "attach, already attached");
            // Reports success at once, without contacting the server proxy.
            if (attachCallback != null) {
                attachCallback.onAttached();
            }
            return;
        }
        Bundle bundle = getAttachBundle();
        // The anonymous callback forwards each event and allows attachCallback to be null.
        keyServerProxyInstance.attach(context, bundle, new KeyServerProxy.AttachCallback(){
            @Override
            public void onAttaching() {
                if (attachCallback != null) {
                    attachCallback.onAttaching();
                }
            }

            @Override
            public void onAttached() {
                if (attachCallback != null) {
                    attachCallback.onAttached();
                }
            }

            @Override
            public void onDetached() {
                if (attachCallback != null) {
                    attachCallback.onDetached();
                }
            }

            @Override
            public void onAttachTimeout(KeyServerProxy.Error error) {
                if (attachCallback != null) {
                    // The type is read again when the timeout fires, and the error code gets an
                    // offset that shows the source: error 3 becomes 6003 for "keyserver" and 5003
                    // otherwise.
                    if ("keyserver".equalsIgnoreCase(keyServerProxyInstance.getType())) {
                        attachCallback.onAttachTimeout(error.getError() + 6000);
                    } else {
                        attachCallback.onAttachTimeout(error.getError() + 5000);
                    }
                }
            }
        });
    }

    @Override
    public void cancelAttach() {
        keyServerProxyInstance.cancelAttach();
    }

    @Override
    public void detach() {
        keyServerProxyInstance.detach();
    }

    @Override
    public void registerDetachCallback(DetachCallback cb) {
        LogUtils.d("BaseKeyProxy", "registerDetachCallback: " + cb);
        mKeyProxyDetachCallbacks.add(cb);
    }

    @Override
    public void unRegisterDetachCallback(DetachCallback cb) {
        // Logs only when cb was actually registered.
        if(mKeyProxyDetachCallbacks.remove(cb)){
            LogUtils.d("BaseKeyProxy", "unRegisterDetachCallback: " + cb);
        }
    }

    @Override
    public boolean isLogin() {
        return keyServerProxyInstance.isLogin();
    }

    @Override
    public KeyCipher getEncryptKeyCipher(String keyCipherMetadataString) throws KeyCipherException {
        KeyCipher.Metadata metadata = new EncryptMetadata(keyCipherMetadataString);
        // The encrypt path passes 1 to KeyCipher.getInstance; the decrypt path passes 2.
        KeyCipher keyCipher = KeyCipher.getInstance(1, metadata);
        return keyCipher;
    }

    @Override
    public KeyCipher getDecryptKeyCipher(String encryptedKeyCipherMetadataString) throws KeyCipherException {
        // Constructing DecryptMetadata already requires a logged-in active proxy and decrypts the
        // content key, and it throws KeyCipherException if either fails.
        KeyCipher.Metadata metadata = new DecryptMetadata(encryptedKeyCipherMetadataString);
        String receiverPublicKey = metadata.getReceiverPublicKey();
        if(receiverPublicKey == null) {
            throw new KeyCipherException("Invalid receiverPublicKey");
        }
        KeyCipher keyCipher = KeyCipher.getInstance(2, metadata);
        return keyCipher;
    }

    @Override
    public void sign(byte[] digest, final SignatureFormat signatureFormat, SignatureType signatureType, final SignCallback signCallback) {
        LogUtils.d("BaseKeyProxy", "sign");
        // The checks run in this order and the first failure wins: code 1 for a null argument, 2
        // when there is no server proxy, 6 when not logged in. signCallback may be null at every
        // step.
        if (digest == null) {
            LogUtils.e("BaseKeyProxy", "sign , plainText null");
            if (signCallback != null) {
                signCallback.onSignFail(1);
            }
            return;
        }

        if (signatureFormat == null) {
            LogUtils.e("BaseKeyProxy", "sign , signatureFormat null");
            if (signCallback != null) {
                signCallback.onSignFail(1);
            }
            return;
        }

        if (signatureType == null) {
            LogUtils.e("BaseKeyProxy", "sign , signatureType null");
            if (signCallback != null) {
                signCallback.onSignFail(1);
            }
            return;
        }

        if (this.keyServerProxyInstance == null) {
            LogUtils.e("BaseKeyProxy", "sign , keyServerProxyInstance null");
            if (signCallback != null) {
                signCallback.onSignFail(2);
            }
            return;
        }

        if (!this.keyServerProxyInstance.isLogin()) {
            LogUtils.e("BaseKeyProxy", "sign , keyServerProxyInstance not login");
            if (signCallback != null) {
                signCallback.onSignFail(6);
            }
            return;
        }

        // Fetched only after the login check has passed.
        final ECCryptoProvider cryptoProvider = this.keyServerProxyInstance.getECCryptoProvider();

        Bundle bundle = new Bundle();
        // The digest goes under both bundle keys.
        bundle.putByteArray("DATA_SIGN_DIGEST_DATA", digest);
        bundle.putByteArray("DATA_SIGN_PLAN_DATA", digest);

        if (signatureType == SignatureType.TYPE_NORMAL) {
            // The result arrives through onECDSASignatureReady. Any non-zero status is reported as
            // code 7 rather than passed through.
            cryptoProvider.processCryptoData("TAG_ECDSA_SIGN", bundle, new SimpleECCryptoCallback() {
                @Override
                public void onECDSASignatureReady(int statusCode, byte[] signature) {
                    if (statusCode == 0) {
                        if (signatureFormat == SignatureFormat.DER_FORMAT) {
                            // DER_FORMAT re-encodes the raw r‖s signature as a DER sequence, while
                            // RS_FORMAT returns it unchanged. Both report the provider's public
                            // key string with the signature.
                            byte[] derFormat = DataUtil.convertToDER(signature);
                            if (signCallback != null) {
                                signCallback.onSignSuccess(cryptoProvider.getPublicKey(), derFormat);
                            }
                        } else if (signatureFormat == SignatureFormat.RS_FORMAT) {
                            if (signCallback != null) {
                                signCallback.onSignSuccess(cryptoProvider.getPublicKey(), signature);
                            }
                        }
                    } else {
                        LogUtils.e("BaseKeyProxy", "signature sign failed : " + statusCode);
                        if (signCallback != null) {
                            signCallback.onSignFail(7);
                        }
                    }
                }
            });
        } else if (signatureType == SignatureType.TYPE_KEY) {
            // TYPE_KEY fails with -1 at once, without reaching the provider.
            if (signCallback != null) {
                signCallback.onSignFail(-1);
            }
        }
    }

    /** Get bundle for #{@link KeyServerProxy#attach(Context, Bundle, KeyServerProxy.AttachCallback)} */
    abstract Bundle getAttachBundle();
}
