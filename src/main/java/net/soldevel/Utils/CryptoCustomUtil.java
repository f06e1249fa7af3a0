package net.soldevel.Utils;

import android.app.Activity;

import net.soldevel.R;
import net.soldevel.presenter.entities.Url;
import net.soldevel.presenter.interfaces.CryptoUtil;

import okhttp3.OkHttpClient;

/**
 * CUSTOM mode: encrypted APIs go to the custom proxy domain. The code defines no handshake or
 * body encryption for this mode, so registering always succeeds, the client is plain and bodies,
 * responses and the token stay as CryptoUtil leaves them.
 */
public class CryptoCustomUtil extends CryptoUtil {

    @Override
    public String getProxyUrl(Url url) {
        return url.getDomainCustomProxy();
    }

    @Override
    public String getDefaultProxyUrl() {
        return ResourceUtil.getString(R.string.domain_custom_proxy);
    }

    @Override
    public void registering(Activity activity, Callback callback) {
        callback.onSuccess();
    }

    @Override
    public OkHttpClient.Builder getHttpClientBuilder(PostAPI.CryptoAlgorithm cryptoAlgorithm) {
        return new OkHttpClient.Builder();
    }

    /**
     * Nothing is registered, so no response can show an expired registration.
     */
    @Override
    public boolean isValidRegistered(int mIns, String sum) {
        return true;
    }
}
