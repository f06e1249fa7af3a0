/*
 * Shows the local HTML pages where a user enters details and scans an ID card before face
 * authentication, and bridges them to Java under the JavaScript name InputUserInfo. The static
 * __currentPage picks the page: onCreate sets a start page, toOCR switches to the back or front
 * scan page, the OCR callback switches to the matching result page, and each onResume reloads
 * whatever it names. RPVAuthn hands off to FaceAuthActivity with the same callback. Any stop not
 * flagged by callFinish reports ELD_EXIT to that callback.
 */
package com.valmeza.livingdetection.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.ocr.lib.OCRManager;
import com.valmeza.ocr.lib.callback.OCRCallback;
import com.valmeza.ocr.lib.constants.OcrResult;
import com.ifaa.esfaceauth.R;

public class InputUserInfoActivity extends Activity {

    /**
     * Static so the chosen page outlives activity recreation; null means "pick the start page" and
     * is reset in onDestroy and RPVAuthn.
     */
    public static String __currentPage;
    private WebView mWebView;
    private static Context mContext;
    private static String mToken;
    /**
     * The manager's wrapper callback, so an exit reported here reaches the caller and clears the
     * manager's running flag.
     */
    private static EsLivingDetectCallback esLivingDetectCallback;

    /**
     * Set by toOCR and RPVAuthn so the next onStop, caused by leaving on purpose, skips the
     * ELD_EXIT report; onStop clears it again.
     */
    public boolean callFinish = false;
    private OcrResult ocrResult;
    /**
     * Pending error text from OCR, shown once and then cleared by showError.
     */
    private String mError;

    /**
     * Token and callback are stored statically before the start, because the new instance reads
     * them rather than Intent extras.
     */
    public static void startFaceAuthActivity(Context context, String token,
            EsLivingDetectCallback esLivingDetectCallback) {
        Intent intent = new Intent(context, InputUserInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mToken = token;
        InputUserInfoActivity.esLivingDetectCallback = esLivingDetectCallback;
        context.startActivity(intent);
        mContext = context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With ocrFirst and withOCR both true the flow opens on the ID back page; with either
        // false it opens on the plain info page.
        if (__currentPage == null) {
            if (EsLivingDetectionManager.g_config.ocrFirst &&
                    EsLivingDetectionManager.g_config.withOCR) {
                __currentPage = "file:///android_asset/html/input_user_info_back.html";
            } else {
                __currentPage = "file:///android_asset/html/input_user_info.html";
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_input_user_info);

        initWebView();

        if (mError != null) {
            showToast(mError);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.info("onResume __currentPage : " + __currentPage);
        // Reloading on every resume is what shows the result page the OCR callback chose while
        // this activity was hidden.
        mWebView.loadUrl(__currentPage);
        showError();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (callFinish) {
            callFinish = false;
            return;
        }
        // Any other stop, such as going home or calling logout, ends the flow for the caller with
        // ELD_EXIT.
        EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXIT,
                "程序退出/页面被置于后台 （页面不可见）", "");
        if (esLivingDetectCallback != null) {
            esLivingDetectCallback.onFinish(result);
        } else {
            MyLog.error("onStop esLivingDetectCallback 已经被释放");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        __currentPage = null;
    }

    private void initWebView() {
        MyLog.debug("__currentPage : " + __currentPage);
        mWebView = findViewById(R.id.wv_input_user_info);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//支持js语法
        mWebView.loadUrl(__currentPage);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Exposes every @JavascriptInterface method of this activity to the loaded pages.
        mWebView.addJavascriptInterface(this, "InputUserInfo");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Asset pages stay in this WebView; any other URL goes to an external app through
                // ACTION_VIEW, and a failure there is only logged.
                if (isAssetPage(url)) {
                    view.loadUrl(url);// 使用当前WebView处理本地页面跳转
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;//true表示此事件在此处被处理，不需要再广播
            }

            @Override
            public void onPageFinished(WebView view, String url) {//页面加载完成
                super.onPageFinished(view, url);
            }
        });

    }

    private static boolean isAssetPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "file".equalsIgnoreCase(uri.getScheme()) && path != null
                && path.startsWith("/android_asset/") && !path.contains("..");
    }

    /**
     * Runs while the scan screen is up. It only records the result and the next page; onResume
     * then loads it, so input_user_info_back.html leads to input_user_info_back_result.html.
     */
    final OCRCallback ocrCallback = new OCRCallback() {
        @Override
        public void onSuccess(OcrResult result) {
            try {
                ocrResult = result;
                if (__currentPage.contains("input_user_info_back.html")) {
                    __currentPage = "file:///android_asset/html/input_user_info_back_result.html";
                } else if (__currentPage.contains("input_user_info_front.html")) {
                    __currentPage = "file:///android_asset/html/input_user_info_front_result.html";
                } else {
                    showToast("未知跳转页面 ：" + __currentPage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mError = "OCR结果解析失败";
            }
        }

        @Override
        public void onError(OcrResult result) {
            // Kept for showError, which drops the cancel message silently.
            mError = result.getMsg();
        }
    };

    /**
     * Passes the same callback on to FaceAuthActivity and clears the page so a later launch starts
     * fresh.
     */
    @JavascriptInterface
    public void RPVAuthn() {
        FaceAuthActivity
                .startFaceAuthActivity(EsLivingDetectionManager.context, EsLivingDetectionManager.sg_currentLivingType, esLivingDetectCallback);
        callFinish = true;
        __currentPage = null;
        finish();
    }

    @JavascriptInterface
    public void showError() {
        if ("用户取消".equals(mError)) {
            mError = null;
        }
        if (mError != null) {
            showToast(mError);
            mError = null;
        }
    }

    @JavascriptInterface
    public String getOCRResult() {
        if (ocrResult != null) {
            return ocrResult.getData();
        } else {
            return null;
        }
    }

    @JavascriptInterface
    public String getOCRImg() {
        if (ocrResult != null) {
            // Wraps the base64 image from OCR in a PNG data URI that a page can use directly as an
            // image source.
            return "data:image/png;base64," + ocrResult.getImage();
        } else {
            return null;
        }
    }

    @JavascriptInterface
    public void toOCR(int type) {
        try {
            OCRManager mess = new OCRManager(getApplicationContext());
            mess.processOcr(type, mToken, 0, ocrCallback);
            if (type == 0) {
                // 证件背面
                __currentPage = "file:///android_asset/html/input_user_info_back.html";
            } else if (type == 1) {
                // 证件正面
                __currentPage = "file:///android_asset/html/input_user_info_front.html";
            } else {
                showToast("不支持OCR类型 " + type);
            }

            callFinish = true;
        } catch (Exception e) {
            showToast(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns g_config as JSON so the pages can read flags such as ocrFirst and withOCR.
     */
    @JavascriptInterface
    public String getConfig() {
        String config = EsLivingDetectionManager.g_config.toJsonStr();
        MyLog.info(config);
        return config;
    }

    @JavascriptInterface
    public void logout() {
        finish();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public String getCurrentToken() {
        return mToken;
    }

}
