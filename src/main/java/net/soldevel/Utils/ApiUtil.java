/*
 * Helpers around PostAPI's request flow: a one-time service-flag check before a request continues,
 * moving on to the next domain, choosing a retry path for an error code, and blocking HTTP probes
 * for a domain's status and the device's public IP. The service-flag path replaces the pending
 * step with a serviceFlag call. It resumes that step (a retry or the delivery of a stored
 * response) only when the server is not under maintenance.
 */
package net.soldevel.Utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.soldevel.Type.APItype;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.IpAddressCallback;
import net.soldevel.presenter.entities.ServiceFlag;
import net.soldevel.presenter.interfaces.ErrorCode;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiUtil {

    /**
     * Status codes, kept as strings, that count as a reachable domain; they are compared with the
     * text that getHttpStatusCode returns.
     */
    private static final List<String> VALID_HTTP_STATE = Arrays.asList("200", "204");

    public static boolean callServerFlag(PostAPI.RequestInfo requestInfo) {
        return callServerFlag(requestInfo, () -> PostAPI.getInstance().retryApi(requestInfo));
    }

    /**
     * After the flag check passes, this hands the response that was already received to the
     * request's callback.
     */
    public static boolean callServerFlag(PostAPI.RequestInfo requestInfo, Call call, Response response, String responseStr) {
        return callServerFlag(requestInfo, () -> requestInfo.getApiCallback().hookOnResponse(call, response, responseStr));
    }

    /**
     * Returns false when advancing the index leaves no domain, meaning every domain has been
     * tried; otherwise it resends the request on the new domain.
     */
    public static boolean useNextDomainCallApi(PostAPI.RequestInfo requestInfo) {
        requestInfo.addDomainIndex();
        if (TextUtils.isEmpty(requestInfo.getDomain())) {
            return false;
        } else {
            PostAPI.getInstance().callApi(requestInfo);
            return true;
        }
    }

    public static boolean retryApi(PostAPI.RequestInfo requestInfo, ErrorCode errorCode) {
        // A crypto re-registration code is handled first, whatever the retry flags say; other
        // codes retry only when both the code and the request allow it.
        if (retryCryptoRegister(requestInfo, errorCode)) {
            return true;
        } else if (errorCode.isRetryApi() && requestInfo != null && requestInfo.isRetryApi()) {
            PostAPI.getInstance().retryApi(requestInfo);
            return true;
        } else {
            return false;
        }
    }

    private static boolean retryCryptoRegister(PostAPI.RequestInfo requestInfo, ErrorCode errorCode) {
        if (errorCode == ErrorCode.RETRY_CRYPTO_REGISTER) {
            PostAPI.getInstance().retryCryptoRegister(requestInfo);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when it has taken over the flow, and then the caller must not continue on its
     * own. The request's flag is cleared before the call, so a later retry or response skips the
     * check and cannot loop. Callbacks not bound to the UI thread skip the check entirely.
     */
    private static boolean callServerFlag(PostAPI.RequestInfo requestInfo, Runnable nextProcess) {
        if (requestInfo != null && requestInfo.isCheckServerFlag() && requestInfo.getApiCallback().isToUiThread()) {
            ApiCallback apiCallback = requestInfo.getApiCallback();
            requestInfo.setCheckServerFlag(false);
            PostAPI.getInstance().serviceFlag(new ApiCallback(apiCallback.getActivity()
                    , apiCallback.getFragment()
                    , APItype.serviceFlag) {

                @Override
                public void onValidResponse(Object data) {
                    ServiceFlag serviceFlag = (ServiceFlag) data;
                    // Under maintenance the dialog is shown and the pending step never runs.
                    if (serviceFlag.isMaintenanceService()) {
                        DialogUtil.showMaintenanceDialog(serviceFlag, apiCallback.getContext());
                    } else {
                        nextProcess.run();
                    }
                }

                @Override
                public void showConnectionFailedReLogin() {

                }

                @Override
                public void showInvalidResponseDialog(String title, String message, Object data) {

                }

                // A failed flag call does not block the request; it goes on as if there were no
                // maintenance.
                @Override
                public void onInvalidResponse() {
                    nextProcess.run();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Redirects are off, so a 3xx code is reported as it is rather than followed. The call runs
     * synchronously, so Android requires it to run off the main thread. On any exception it
     * returns the exception's text, which never equals a valid code.
     */
    public static String getHttpStatusCode(String urlStr) {
        OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        try {
            Request request = new Request.Builder().url(urlStr).get().build();
            try (Response response = client.newCall(request).execute()) {
                Logger.debug(urlStr + "  " + response.code());
                return response.code() + "";
            }
        } catch (Exception e) {
            Logger.exception(e);
            return e + "";
        }
    }

    /**
     * Blocks on getHttpStatusCode and then calls exactly one of onSuccess or onFail, passing the
     * code or the error text to onFail; a 301, for example, fails.
     */
    public static void isValidHttpStatusCode(String domain, IpAddressCallback ipAddressCallback) {
        String httpStatusCode = getHttpStatusCode(domain);
        for (String validCode : VALID_HTTP_STATE) {
            if (validCode.equals(httpStatusCode)) {
                ipAddressCallback.onSuccess();
                return;
            }
        }
        ipAddressCallback.onFail(httpStatusCode);
    }

    /**
     * Fetches the public IP text from ipify on a new thread, stores it in GlobalVars.ip, and runs
     * the callback on that background thread. onSuccess is also called when the request throws,
     * and GlobalVars.ip is then left unchanged.
     */
    public static void getIpAddress(IpAddressCallback ipAddressCallback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String keyIpIfy = "https://api.ipify.org";
                OkHttpClient client = new OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build();
                try {
                    Request request = new Request.Builder().url(keyIpIfy).get().build();
                    Response response = client.newCall(request).execute();
                    GlobalVars.ip = response.body().string();
                    ipAddressCallback.onSuccess();
                } catch (Exception e) {
                    Logger.exception(e);
                    ipAddressCallback.onSuccess();
                }
            }
        });
        thread.start();
    }
}
