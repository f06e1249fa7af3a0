/*
 * Provides one process-wide crypto strategy that getInstance creates lazily. Subclasses supply
 * proxy URLs, activity-based registration with a success or failure callback, an OkHttp client
 * builder per algorithm and a registration check. Body encryption and response decryption pass
 * data through unchanged unless overridden.
 */
package net.soldevel.presenter.interfaces;

import android.app.Activity;

import net.soldevel.Utils.CryptoCustomUtil;
import net.soldevel.Utils.CryptoR2Util;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.entities.Url;

import okhttp3.OkHttpClient;

public abstract class CryptoUtil {
    public enum CryptoMod {
        R2,
        CUSTOM
    }
    /**
     * Volatile so the double-checked locking below publishes a fully constructed instance to other
     * threads.
     */
    private static volatile CryptoUtil sInstance;
    public static CryptoUtil getInstance() {
        if (sInstance == null) {
            synchronized (CryptoUtil.class) {
                if (sInstance == null) {
                    // The switch is on the constant R2, so the first call constructs CryptoR2Util
                    // and every later call returns that same object.
                    switch (CryptoMod.R2) {
                        case R2:
                            sInstance = new CryptoR2Util();
                            break;
                        case CUSTOM:
                            sInstance = new CryptoCustomUtil();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return sInstance;
    }
    public interface Callback{
        void onSuccess();
        void onFail(String errorMsg);
    }
    public abstract String getProxyUrl(Url url);
    public abstract String getDefaultProxyUrl();
    public abstract void registering(final Activity activity,final Callback callback);
    public String getApiToken(){
        return "";
    }
    /**
     * The base version ignores the algorithm and returns the body as given; decryptResponse below
     * does the same.
     */
    public String cryptoBody(PostAPI.CryptoAlgorithm cryptoAlgorithm, String body) {
        return body;
    }
    public String decryptResponse(PostAPI.CryptoAlgorithm cryptoAlgorithm, String response) {
        return response;
    }
    public abstract OkHttpClient.Builder getHttpClientBuilder(PostAPI.CryptoAlgorithm cryptoAlgorithm);
    public abstract boolean isValidRegistered(int mIns, String sum);
    public  void clearData(){}
}
