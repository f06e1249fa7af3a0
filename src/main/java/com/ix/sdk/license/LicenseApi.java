/*
 * Requests a signature and timestamp from the license server. setLicenseServerURL stores the base
 * URL that ApiBase.getService builds from. getLicenseData posts the token and account as JSON and
 * reports either the parsed LicenseData or an error string through DefaultCallback.
 */
package com.ix.sdk.license;

import com.google.gson.annotations.SerializedName;
import com.ix.sdk.util.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class LicenseApi extends ApiBase {

    /**
     * Takes effect on the next getService call, which rebuilds the client when the new value
     * differs from the last one built.
     */
    public void setLicenseServerURL(String url) {
        this.serverURL = url;
    }

    /**
     * Returns at once because the POST is enqueued; a null listener still sends the request but
     * drops the result.
     */
    public void getLicenseData(String token, String account, final DefaultCallback<LicenseData> listener) {
        LogUtils.d("LicenseApi", "getLicenseData");
        CertificateRequest req = new CertificateRequest(token, account);
        CertificateService service = getService(CertificateService.class);
        Call<LicenseData> call = service.requestKeyServerCertificate(req);
        call.enqueue(new Callback<LicenseData>() {
            @Override
            public void onResponse(Call<LicenseData> call, Response<LicenseData> response) {
                // onFailed(null), here and in onFailure, means no server error text was available.
                if (response == null) {
                    LogUtils.e("LicenseApi", "getLicenseDta response null.");
                    if (listener != null) {
                        listener.onFailed(null);
                    }
                } else if (!response.isSuccessful()) {
                    LogUtils.e("LicenseApi", "getLicenseDta status=" + response.code());
                    String error = null;
                    // Any exception while reading the error body, including a missing body, leaves
                    // error null and still reports failure.
                    try {
                        error = response.errorBody().string();
                    } catch (Exception e) {
                        LogUtils.e("LicenseApi", "getLicenseDta error exception:" + e.toString());
                    }
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                } else {
                    // Only HTTP codes 200 to 299 reach here, and the body is the Gson-parsed
                    // LicenseData.
                    if (listener != null) {
                        LogUtils.d("LicenseApi", "[Api] getLicenseDta success.");
                        listener.onSucceeded(response.body());
                    }
                }
            }
            @Override
            public void onFailure(Call<LicenseData> call, Throwable t) {
                LogUtils.e("LicenseApi", "getLicenseDta onFailure. exception: " + t.toString());
                if (listener != null) {
                    listener.onFailed(null);
                }
            }
        });
    }

    public class LicenseData {
        @SerializedName("signature")
        public String signature;

        @SerializedName("timestamp")
        public long timestamp;
    }

    /**
     * onFailed receives the server's error body text, or null when there is none.
     */
    public interface DefaultCallback<T> {
        void onFailed(String error);
        void onSucceeded(T response);
    }

    /**
     * Gson writes this as the JSON request body with the keys token and account.
     */
    class CertificateRequest {
        @SerializedName("token")
        public String token;

        @SerializedName("account")
        public String account;

        CertificateRequest(String mToken, String mAccount) {
            token = mToken;
            account = mAccount;
        }
    }

    /**
     * Retrofit implements this at runtime, and the path is resolved against the base URL.
     */
    private interface CertificateService {
        @Headers({ "Content-Type: application/json" })
        @POST("license/key-server-certificate")
        Call<LicenseData> requestKeyServerCertificate(@Body CertificateRequest body);
    }
}
