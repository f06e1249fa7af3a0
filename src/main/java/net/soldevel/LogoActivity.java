/*
 * Splash screen that finishes at once when it is not the task root and its intent carries no URI
 * info. On a rooted device it shows an error dialog and stops. Otherwise it plays an asset page in
 * a WebView, and after LOGO_DELAY_TIME a timer thread registers the push token. The registration
 * callback opens LoginActivity in a cleared task with this activity's intent attached. Most touch
 * input is swallowed while the splash runs.
 */
package net.soldevel;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.ups.JPushUPSManager;

import java.util.Timer;
import java.util.TimerTask;

import net.soldevel.Helper.PushManager;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.QrCodeInfoUtil;
import net.soldevel.Utils.RootUtil;

public class LogoActivity extends BaseActivity {
    /**
     * Milliseconds to wait before push-token registration begins.
     */
    private static final int LOGO_DELAY_TIME = 2800;
    private WebView webView;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check comes before setContentView, so a relaunch into an existing task closes
        // without inflating the layout.
        if (avoidBackgroundRecycling()) return;
        setContentView(R.layout.activity_animation2);
        if (RootUtil.isDeviceRooted())
            DialogUtil.showErrorMessage(mActivity, getString(R.string.error_root_end), (dialog, which) -> finish());
        else {
            webView = findViewById(R.id.webview);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDisplayZoomControls(false);//禁止出現縮放按鈕
            webSettings.setJavaScriptEnabled(true);//啟用JavaScript，前端設計
            webSettings.setUseWideViewPort(true);//像webkit一樣處理網頁（會使寬顯示不準）
            webSettings.setLoadWithOverviewMode(true);//完整显示
            webSettings.setAllowFileAccess(true);//允許存取檔案
            webSettings.setSupportZoom(true);//使否支援使用手勢縮放
            webSettings.setBuiltInZoomControls(true);//使否出現縮放控件
            webView.setWebViewClient(new WebViewClient());//不使用系統預設的瀏覽器
            webView.setBackgroundColor(0); //背景透明
            webView.loadUrl("file:///android_asset/splash.html");//自己的桌面背景css網址
            (timer = new Timer(true)).schedule(newTimeTask(), LOGO_DELAY_TIME);
        }
    }

    @Override
    protected void onDestroy() {
        // timer stays null when onCreate returned early or the device was rooted. Cancelling it
        // stops a pending task from starting LoginActivity after destruction.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the animation used when this activity leaves the foreground.
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.fade_down);
    }

    private TimerTask newTimeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. LoginActivity is started from the registration
                // callback without checking its result, so a failed registration still proceeds.
                JPushUPSManager.registerToken(mActivity, PushManager.getAppKey(), null, null, result ->
                {
                    // The launching intent is forwarded whole under key_uri_intent.
                    startActivity(new Intent().setClass(LogoActivity.this, LoginActivity.class).putExtra("key_uri_intent", getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finishAfterTransition();
                });
            }
        };
    }

    private boolean avoidBackgroundRecycling() {
        // A second launch into a running task finishes here, but a launch carrying URI info
        // continues.
        if (!isTaskRoot() && !QrCodeInfoUtil.hasUriInfo(getIntent())) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes these actions without dispatching them. ACTION_UP and other
        // actions go to BaseActivity, which may hide the keyboard.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_SCROLL:
            case MotionEvent.ACTION_MASK:
                return true;
            default:
                return super.dispatchTouchEvent(ev);
        }
    }
}
