/*
 * Shows the customer-service FAQ page in a WebView, with a progress dialog until loading finishes.
 * Links the page navigates to open in an external browser instead of in place. Page script can
 * call App.onMessage, which starts CustomerServiceActivity with the anonymous mode and message,
 * then closes this screen.
 */
package net.soldevel.presenter.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.CustomWebView;
import net.soldevel.R;
import net.soldevel.Utils.PostAPI;

public class AskedQuestionActivity extends BaseActivity {

    /**
     * Path appended to the customer-service domain's base URL in setView.
     */
    private static final String CUSTOMER_SERVICE_URL    = "/eu/faq";

    private CustomWebView mWebView;

    // ビュー
    private View    mBackView;

    // インテントのキー
    private static final String KEY_ANONYMOUS_MODE = "key_anonymous_mode";

    // 匿名モード
    private PostAPI.AnonymousMode mAnonymousMode;

    /**
     * The mode travels as a Serializable extra read back in initMember; it is null there if the
     * extra was not set.
     */
    public static Intent newIntent(Context context, PostAPI.AnonymousMode anonymousMode) {
        return new Intent(context, AskedQuestionActivity.class)
                .putExtra(KEY_ANONYMOUS_MODE, anonymousMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote WebView debugging is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setContentView(R.layout.activity_asked_question);
        // findView must precede the steps that use the views, and setView runs last so the client
        // that dismisses the progress dialog is already attached.
        findView();
        initMember();
        initView();
        setView();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    private void findView() {
        mWebView = findViewById(R.id.activity_asked_question_web_view);
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
    }

    private void initMember() {
        mAnonymousMode = (PostAPI.AnonymousMode) getIntent().getSerializableExtra(KEY_ANONYMOUS_MODE);
    }

    private void initView() {
        mBackView.setOnClickListener(view -> {
            finish();
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
            }

            // URLの表示をインターセプト
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself; the initial
                // loadUrl call does not come through here.
                openUrlInBrowser(Uri.parse(url));
                return true;
            }

            // URLの表示をインターセプト
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload serves newer API levels and the String one older ones, so both
                // send links to the browser.
                openUrlInBrowser(request.getUrl());
                return true;
            }
        });
        mWebView.clearCache(true);
        // Exposed as App, so page script calls App.onMessage; JavaScript is enabled next so that
        // call can run.
        mWebView.addJavascriptInterface(new ActionListener(), "App");
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    private void setView() {
        showProgressDialog();
        mWebView.loadUrl(PostAPI.DomainUrl.CUSTOMER_SERVICE.getPureUrl() + CUSTOMER_SERVICE_URL);
    }

    private class ActionListener implements ActionListenerInterface{

        @Override
        @JavascriptInterface
        public void onMessage(String message) {
            // WebView calls this on its own background thread, not the main thread.
            startActivity(CustomerServiceActivity.newIntent(mActivity, mAnonymousMode, message));
            finish();
        }
    }

    interface ActionListenerInterface{
        public void onMessage(String message);
    }

    /**
     * WebViewで開いたURLを外部ブラウザアプリで起動
     */
    private void openUrlInBrowser(Uri uri) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No installed app handles this URI; the link is ignored.
        }
    }
}
