/*
 * Shows an order's payment page in a web view and lets the user report that the payment was made.
 * onCreate reads the URL, order id and serial from the intent built by newIntent, binds the views,
 * wires the web client and the paid button, then loads the URL. Confirming the paid dialog posts
 * ordersetpaid; success shows a toast and closes the screen, while error E20438 sends the user to
 * the main screen's wallet-switch fragment.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.delight.android.webview.AdvancedWebView;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.Callback.ApiCallback;

public class CoinSuppliersBankInfoActivity extends BaseActivity {

    /**
     * These keys are shared by newIntent and initMember; changing one side alone leaves the
     * reading side with null extras.
     */
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_ORDER_ID = "key_order_id";
    private static final String KEY_ORDER_SERIAL = "key_order_serial";

    private String mUrl;
    private String mOrderId;
    private String mOrderSerial;

    private AdvancedWebView mWebView;
    private View mPaymentCompletedView;

    /**
     * Start this activity through this intent so that all three extras are present under the keys
     * initMember reads.
     */
    public static Intent newIntent(Context context, String url, String orderId, String orderSerial, FragmentType finalGoal) {
        return new Intent(context, CoinSuppliersBankInfoActivity.class)
                .putExtra(KEY_URL, url)
                .putExtra(KEY_ORDER_ID, orderId)
                .putExtra(KEY_ORDER_SERIAL, orderSerial)
                .putExtra("KEY_FINAL_GOAL", finalGoal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_information);
        // initMember must run before setView, which loads mUrl, and findView before initView,
        // which attaches listeners to the found views.
        initMember();
        findView();
        initView();
        setView();
    }

    private void findView() {
        mWebView = findViewById(R.id.payment_information_web_view);
        mPaymentCompletedView = findViewById(R.id.activity_payment_information_payment_completed_button);
    }

    private void initView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress dialog follows page loading: shown when a load starts and dismissed
                // when it finishes.
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissProgressDialog();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error instead of proceeding, so a
                // page with an invalid certificate is never shown.
                handler.cancel();// 拒絕無效的ssl憑證
            }
        });

        mPaymentCompletedView.setOnClickListener(v -> {
            // Nothing is sent unless the user confirms in this dialog.
            DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                    .setMessageText(R.string.confirm_whether_paid)
                    .setShowCancelButton()
                    .setConfirmOnClickListener((dialog, which) -> {
                        showProgressDialog();
                        orderSetPaid();
                    }));
        });
    }

    private void setView() {
        mWebView.loadUrl(mUrl);
    }

    private void initMember() {
        mUrl = getIntent().getStringExtra(KEY_URL);
        mOrderId = getIntent().getStringExtra(KEY_ORDER_ID);
        mOrderSerial = getIntent().getStringExtra(KEY_ORDER_SERIAL);
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed first, while the activity is still alive, and only then does
        // the base class tear down.
        mWebView.destroy();
        super.onDestroy();
    }

    private void orderSetPaid() {
        PostAPI.getInstance().ordersetpaid(mOrderId, mOrderSerial, new ApiCallback(mActivity, APItype.ordersetpaid) {
            @Override
            public void onValidResponse(Object Obj) {
                // 已付款
                DefaultToast.show(R.string.order_payment_success);
                CoinSuppliersBankInfoActivity.this.finish();
            }

            @Override
            public void showInvalidResponseDialogOnClickListener(String errorCode) {
                // E20438 gets its own route to the wallet-switch screen; every other code keeps
                // the default handling from ApiCallback.
                if (ErrorCodeUtil.ErrorCodeInfo.E20438.equals(errorCode)) {
                    CoinSuppliersBankInfoActivity activity = CoinSuppliersBankInfoActivity.this;
                    activity.startActivity(MainActivity.newInstance(activity.mActivity, FragmentType.switchWallet));
                } else {
                    super.showInvalidResponseDialogOnClickListener(errorCode);
                }
            }
        });
    }
}
