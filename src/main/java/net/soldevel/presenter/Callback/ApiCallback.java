/*
 * Handles the OkHttp result of one API request and turns it into subclass hooks and error dialogs.
 * setRequestInfo must be called before the response arrives, because decryption, retries, domain
 * fallback and failure logs all read that RequestInfo. A response is decrypted and parsed on the
 * thread that delivered it. Unless ApiUtil retries it, the outcome is then posted to the main
 * looper of the callback's context, or run in place when isToUiThread is false. Failures and
 * invalid results let ApiUtil take over first, and only then reach onInvalidResponse and a dialog.
 */
package net.soldevel.presenter.Callback;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.ApiUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.JsonUtil;
import net.soldevel.Utils.Logger;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.manager.LogServerManager;
import net.soldevel.presenter.interfaces.CryptoUtil;
import net.soldevel.presenter.interfaces.ErrorCode;

import okhttp3.Call;
import okhttp3.Response;

/**
 * APIコールバック
 * <p>
 * レスポンス結果エラーの処理は継承クラスで記述する。
 */
public abstract class ApiCallback extends BaseCallback {

    // HTTPメソッド
    private PostAPI.HttpMethod mHttpMethod = PostAPI.HttpMethod.POST;

    // RequestInfo
    private PostAPI.RequestInfo mRequestInfo;

    // APIの種別
    private APItype mAPItype;

    /**
     * コンストラクタ
     *
     * @param activity  Activity
     * @param apitype   APIの種別
     */
    public ApiCallback(Activity activity, APItype apitype) {
        this(activity, null, apitype);
    }

    /**
     * コンストラクタ
     *
     * @param fragment  フラグメント
     * @param apitype   APIの種別
     */
    public ApiCallback(Fragment fragment, APItype apitype) {
        this(null, fragment, apitype);
    }

    /**
     * コンストラクタ
     *
     * @param activity  Activity
     * @param fragment  フラグメント
     * @param apitype   APIの種別
     */
    public ApiCallback(Activity activity, Fragment fragment, APItype apitype) {
        super(activity, fragment);
        this.mAPItype = apitype;
    }

    /**
     * コンストラクター
     *
     * @param apItype     APItype
     */
    public ApiCallback(APItype apItype) {
        // With no Activity or Fragment, getContext returns null, so with the default isToUiThread
        // of true isInvalid holds and every result is dropped; a subclass using this constructor
        // must return false from isToUiThread.
        this(null, null, apItype);
    }

    /**
     * コンストラクタ
     *
     * @param activity    Activity
     * @param apitype     APIの種別
     * @param httpMethod  HttpMethod
     */
    public ApiCallback(Activity activity, APItype apitype, PostAPI.HttpMethod httpMethod) {
        // Only the Activity is passed up, so the Fragment stays null; this is the only constructor
        // that sets a method other than the default POST.
        super(activity);
        this.mAPItype = apitype;
        this.mHttpMethod = httpMethod;
    }

    /**
     * プログレスダイアログを非表示にするかどうかを返す
     *
     * @return  true:非表示にする　false:非表示にしない
     */
    public boolean isDismissProgressDialog() {
        // Read only at the end of the response path in hookOnResponse, and not reached there when
        // ApiUtil takes over; onFailure does not read it.
        return true;
    }

    /**
     * サーバにアクセスできなかった場合処理
     */
    public void onInvalidResponse() {
    }

    /**
     * サーバーエラーダイアログの表示
     *
     * @param errorCode サーバーエラーコード
     * @param detail    サーバエラーの詳細
     * @param o         レスポンス
     */
    public void showInvalidResponseDialog(final String errorCode, String detail, Object o) {
        // Shown only when UI handling is on, since the dialog needs the context; pressing its
        // button passes the same code to showInvalidResponseDialogOnClickListener.
        if (isToUiThread()) {
            DialogUtil.showErrorCode(getContext(), errorCode, detail, (dialog, which) -> {
                showInvalidResponseDialogOnClickListener(errorCode);
            });
        }
    }

    /**
     * サーバーエラーダイアログのボックスのリスナー処理
     *
     * @param errorCode サーバーエラーコード
     */
    public void showInvalidResponseDialogOnClickListener(final String errorCode) {
    }

    /**
     * サーバにアクセスできなかったダイアログの表示
     */
    public void showConnectionFailedReLogin() {
        if (isToUiThread()) {
            DialogUtil.showConnectionFailedReLogin(getContext());
        }
    }

    /**
     * APIの種別を取得
     */
    public APItype getAPItype() {
        return mAPItype;
    }

    /**
     * HttpMethodを取得
     */
    public PostAPI.HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    /**
     * サーバにアクセス成功した場合処理
     */
    public abstract void onValidResponse(Object ret);

    /**
     * RequestInfoを取得する
     *
     * @return RequestInfo
     */
    private PostAPI.RequestInfo getRequestInfo() {
        return mRequestInfo;
    }

    /**
     * RequestInfoをセットする
     *
     * @param requestInfo RequestInfo
     */
    public void setRequestInfo(PostAPI.RequestInfo requestInfo) {
        this.mRequestInfo = requestInfo;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        // Logging comes before the validity check, so failures are recorded even after the screen
        // has gone.
        Logger.api(getApiFailureLog());
        Logger.exception(e);
        LogServerManager.saveFailLog(getApiFailureLog() + "   " + e.toString());
        if (isInvalid()) {
            return;
        }
        Runnable failure = () -> {
            // Checked again inside the runnable because the context may have gone between posting
            // and running.
            if (isInvalid()) {
                return;
            }
            PostAPI.RequestInfo requestInfo = getRequestInfo();
            // Either ApiUtil call returning true means it has taken over the request, so no error
            // is shown here.
            if (ApiUtil.callServerFlag(requestInfo)) {
                return;
            }
            if(ApiUtil.useNextDomainCallApi(requestInfo)) {
                return;
            }

            onInvalidResponse();
            showConnectionFailedReLogin();
        };
        // Posting needs a non-null context, which the isInvalid check above guarantees whenever
        // isToUiThread is true.
        if (isToUiThread()) {
            //UI操作に変更
            new Handler(getContext().getMainLooper()).post(failure);
        } else {
            failure.run();
        }
    }

    @Override
    public void hookOnResponse(Call call, Response response, String responseString) {
        super.hookOnResponse(call, response, responseString);
        if (isInvalid()) {
            return;
        }
        // Parsing runs before any posting, so only the finished ErrorCode crosses to the main
        // thread.
        ErrorCode result = JsonUtil.parseResponse(getRequestInfo(), response, decryptResponse(responseString));
        // When retryApi returns true, ApiUtil handles the request from here; this response is
        // dropped before any UI work and the progress dialog is left as it is.
        if (ApiUtil.retryApi(getRequestInfo(), result)) {
            return;
        }
        Runnable success = () -> {
            if (isInvalid()) {
                return;
            }
            if (result.isValid()) {
                LogServerManager.saveSuccessLog(response);
                onValidResponse(result);
            } else {
                PostAPI.RequestInfo requestInfo = getRequestInfo();
                // Unlike the failure path, this overload also receives the raw call, response and
                // body.
                if (ApiUtil.callServerFlag(requestInfo, call, response, responseString)) {
                    return;
                }
                if(ApiUtil.useNextDomainCallApi(requestInfo)) {
                    return;
                }
                LogServerManager.saveFailLog(response, responseString);
                onInvalidResponse();
                showInvalidResponseDialog(result.getErrorCode(), ErrorCodeUtil.getMessage(result, responseString), result);
            }
            // Reached for valid results, and for invalid ones that ApiUtil did not take over.
            if (isDismissProgressDialog()) {
                CustomProgressDialog.dismiss();
            }
        };
        if (isToUiThread()) {
            //UI操作に変更
            new Handler(getContext().getMainLooper()).post(success);
        } else {
            success.run();
        }
    }

    /**
     * レスポンス復号
     *
     * @param responseString レスポンス文字列
     * @return 復号したレスポンス
     */
    private String decryptResponse(String responseString) {
        // A null RequestInfo here throws a NullPointerException, because the algorithm is read
        // from the request's API definition.
        PostAPI.CryptoAlgorithm cryptoAlgorithm = getRequestInfo().getApiRequest().cryptoAlgorithm();
        // NONE passes the body through unchanged; every other algorithm goes to the CryptoUtil
        // singleton, including the empty string BaseCallback passes when the body read fails.
        switch (cryptoAlgorithm) {
            case NONE:
                return responseString;
            default:
                return CryptoUtil.getInstance().decryptResponse(cryptoAlgorithm, responseString);
        }
    }

    /**
     * API通信失敗時のログ
     */
    private String getApiFailureLog() {
        String apiLog = "";
        PostAPI.RequestInfo requestInfo = getRequestInfo();
        // Any exception, such as one from a null RequestInfo, is logged and leaves the log text
        // empty.
        try {
            apiLog
                    = "   onFailure"
                    + "  " + requestInfo.getUrl()
                    + " **method** " + requestInfo.getHttpMethod()
                    + " **body** " + requestInfo.getBodyLog();
        } catch (Exception e) {
            Logger.exception(e);
        }
        return apiLog;
    }
}
