/*
 * Base Android screen that loads one order by id and serial and shows its amounts, price,
 * quantity, identifiers, bank fields, pay types and payment proof. onCreate inflates the layout,
 * binds views, reads the launching intent, runs updateView and then wires buttons. Only an intent
 * whose action is "order_detail" starts a PostAPI request, and its response is passed to the
 * setOrder hook. Nothing in this class assigns mBaseOrder or mOrderConfig, so an overriding
 * setOrder and setOrderConfig must set them before updateBaseOrderView fills the text fields. The
 * empty hooks (setOrder, invalidBaseOrder, updateView, setOrderConfig, getPayTypes) are the points
 * subclasses extend.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Adapter.OrderListPayTypeAdapter;
import net.soldevel.BaseActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.OrderConfig;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.MarkUtil;
import net.soldevel.Utils.OnClickListenerUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.FinishedOrder;
import net.soldevel.presenter.entities.OrderDetail;
import net.soldevel.presenter.interfaces.BaseOrder;

public class BaseOrderActivity extends BaseActivity {

    /**
     * Extra keys written by newIntent and read back in processIntent; both sides must use the same
     * keys for the id and serial to reach orderDetail.
     */
    private final static String KEY_ORDER_ID = "key_order_id";
    private final static String KEY_ORDER_SERIAL = "key_order_serial";

    protected View mRootNameView;
    protected View mRootOrderSerialView;

    protected View mOrderAmountView;
    protected TextView mOrderAmountTextView;
    protected View mOrderPriceView;
    protected TextView mOrderPriceTextView;
    protected View mOrderQuantityView;
    protected TextView mTitleOrderQuantityTextView;
    protected TextView mOrderQuantityTextView;
    protected View mOrderMainAmountView;
    protected TextView mTitleOrderMainAmountTextView;
    protected TextView mOrderMainAmountTextView;

    protected TextView mSaleTitleTextView;
    protected TextView mSaleNameTextView;
    protected TextView mTitleTimeTextView;
    protected TextView mTimeTextView;
    protected TextView mTitleTextView;
    protected TextView mOrderIdTextView;
    protected TextView mOrderSerialTextView;

    protected View mPaymentProofBodyLayout;
    protected ImageView mPaymentProofImageView;

    protected TextView mCancelReasonTextView;
    protected View mReasonView;

    protected View mDepositaryBankView;
    protected TextView mDepositaryBankTextView;
    protected View mBankBranchView;
    protected TextView mBankBranchTextView;
    protected View mBankCardNumberView;
    protected TextView mBankCardNumberTextView;
    protected TextView mBankNoteTextView;
    protected View mBankNoteView;

    protected RecyclerView mPayTypeRecyclerView;

    protected View mCopySaleNameView;
    private View mCopyOrderAmountView;
    private View mCopyOrderPriceView;
    private View mCopyOrderQuantityView;
    private View mCopyOrderMainAmountView;
    private View mCopyOrderIdView;
    private View mCopyOrderSerialView;
    private View mCopyDepositaryBankView;
    private View mCopyBankBranchView;
    private View mCopyBankCardNumberView;

    private View mBackView;
    protected Button mSendButtonView;

    protected BaseOrder mBaseOrder;
    protected OrderConfig mOrderConfig;

    protected FinishedOrder mFinishOrder;

    /**
     * The intent gets no component or action here, and processIntent fetches only when the action
     * is "order_detail", so the caller must set both before starting it.
     */
    public static Intent newIntent(String orderId, String orderSerial) {
        return new Intent().putExtra(KEY_ORDER_ID, orderId).putExtra(KEY_ORDER_SERIAL, orderSerial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_cancel);

        // Views are bound first because initMember's request callback and setAllEvent both read
        // these fields.
        findView();
        initMember();
        updateView();
        setAllEvent();

    }

    private void findView() {
        mRootNameView = findViewById(R.id.sale_user_view);
        mRootOrderSerialView = findViewById(R.id.root_order_serial_text);

        // The back view, send button, order id, copy id and title ids come from the
        // net.soldevel.gplayer_a R class rather than this module's R, so the inflated layout must
        // contain them or findViewById returns null.
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mPayTypeRecyclerView = findViewById(R.id.activity_order_cancel_recycle_view);
        mSendButtonView = findViewById(net.soldevel.gplayer_a.R.id.send_button);

        mOrderAmountView = findViewById(R.id.order_amount_view);
        mOrderAmountTextView = findViewById(R.id.order_amount_text);
        mCopyOrderAmountView = findViewById(R.id.copy_order_amount_button);

        mOrderPriceView = findViewById(R.id.order_price_view);
        mOrderPriceTextView = findViewById(R.id.order_price_text);
        mCopyOrderPriceView = findViewById(R.id.copy_order_price_button);

        mOrderQuantityView = findViewById(R.id.order_quantity_view);
        mTitleOrderQuantityTextView = findViewById(R.id.order_quantity_title_text);
        mOrderQuantityTextView = findViewById(R.id.order_quantity_text);
        mCopyOrderQuantityView = findViewById(R.id.copy_order_quantity_button);

        mTitleOrderMainAmountTextView = findViewById(R.id.order_main_amount_title_text);
        mOrderMainAmountView = findViewById(R.id.order_main_amount_view);
        mOrderMainAmountTextView = findViewById(R.id.order_main_amount_text);
        mCopyOrderMainAmountView = findViewById(R.id.copy_order_main_amount_button);

        mCopyOrderIdView = findViewById(net.soldevel.gplayer_a.R.id.copy_order_id_button);
        mCopyOrderSerialView = findViewById(R.id.copy_order_serial_button);

        mTitleTextView = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
        mSaleNameTextView = findViewById(R.id.sale_name_text);

        mOrderIdTextView = findViewById(net.soldevel.gplayer_a.R.id.order_id_text);
        mOrderSerialTextView = findViewById(R.id.order_serial_text);

        mTitleTimeTextView = findViewById(R.id.order_time_title_text);
        mSaleTitleTextView = findViewById(R.id.sale_title_text);

        mTimeTextView = findViewById(R.id.order_time_text);

        mPaymentProofBodyLayout = findViewById(R.id.payment_proof_body_layout);
        mPaymentProofImageView = findViewById(R.id.payment_proof_image_view);

        mDepositaryBankView = findViewById(R.id.depositary_bank_view);
        mBankBranchView = findViewById(R.id.bank_branch_view);
        mBankCardNumberView = findViewById(R.id.bank_card_number_view);

        mDepositaryBankTextView = findViewById(R.id.depositary_bank_text);
        mBankBranchTextView = findViewById(R.id.bank_branch_text);
        mBankCardNumberTextView = findViewById(R.id.bank_card_number_text);

        mCopySaleNameView = findViewById(R.id.copy_sale_name_button);
        mCopyDepositaryBankView = findViewById(R.id.copy_depositary_bank_button);
        mCopyBankBranchView = findViewById(R.id.copy_bank_branch_button);
        mCopyBankCardNumberView = findViewById(R.id.copy_bank_card_number_button);

        mCancelReasonTextView = findViewById(R.id.cancel_reason_text);
        mReasonView = findViewById(R.id.cancel_reason_view);

    }

    /**
     * Empty hook run once from onCreate, after initMember has handled the intent.
     */
    protected void updateView(){

    }

    /**
     * Subclasses can extend the setup here; the base version only processes the launching intent.
     */
    protected void initMember() {
        processIntent(getIntent());
    }

    protected void setAllEvent() {

        // The back view closes the screen without any other cleanup.
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Binds each copy button to the text view it stands beside, through OnClickListenerUtil,
        // for the seven order fields and the three bank fields below.
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderAmountView, mOrderAmountTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderPriceView, mOrderPriceTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderQuantityView, mOrderQuantityTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderMainAmountView, mOrderMainAmountTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderIdView, mOrderIdTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderSerialView, mOrderSerialTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopySaleNameView, mSaleNameTextView);

        OnClickListenerUtil.setCopyOnClickListener(this, mCopyDepositaryBankView, mDepositaryBankTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyBankBranchView, mBankBranchTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyBankCardNumberView, mBankCardNumberTextView);
    }

    /**
     * Fetches the order by id and serial, tagging the callback with this activity and
     * APItype.orderdetail.
     */
    private void orderDetail(String orderId, String orderSerial) {
        PostAPI.getInstance().orderdetail(orderId, orderSerial, new ApiCallback(mActivity, APItype.orderdetail) {
            @Override
            public void onValidResponse(Object object) {
                // The cast assumes the orderdetail response object is an OrderDetail; any other
                // type throws ClassCastException here.
                OrderDetail orderDetail = (OrderDetail) object;
                setOrder(orderDetail);
                // If setOrder left mBaseOrder null, invalidBaseOrder runs and the view update is
                // skipped, so this path never calls updateBaseOrderView with a null order.
                if (mBaseOrder == null) {
                    invalidBaseOrder();
                    return;
                } else {
                    // The mark for this order id is cleared only once its details have loaded.
                    MarkUtil.removeMark(mBaseOrder.getOrderId());
                }
                updateBaseOrderView();
            }
        });
    }

    protected void setOrder(OrderDetail orderDetail) {

    }

    protected void invalidBaseOrder() {
    }

    /**
     * A null intent, a null action or any action other than "order_detail" does nothing, leaving
     * the views as the layout defines them.
     */
    protected void processIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "order_detail":
                    // The progress dialog is shown before the request; nothing in this class
                    // dismisses it.
                    showProgressDialog();
                    orderDetail(intent.getStringExtra(KEY_ORDER_ID), intent.getStringExtra(KEY_ORDER_SERIAL));
                    break;
            }
        }
    }

    /**
     * setOrderConfig runs first because the last line reads mOrderConfig; its base version is
     * empty, so mOrderConfig stays null unless a subclass sets it.
     */
    protected void updateBaseOrderView() {
        setOrderConfig();
        // Amount text is the integer-formatted amount followed by the renminbi string; the main
        // amount field two lines down shows the same value.
        mOrderAmountTextView.setText(EditUtil.integerFormat(mBaseOrder.getAmount()) + ResourceUtil.getString(R.string.renminbi));
        mOrderPriceTextView.setText(EditUtil.decimalFormat(mBaseOrder.getPrice().doubleValue(), WalletUtil.WalletType.Main) + ResourceUtil.getString(R.string.renminbi));
        // Quantity text is the formatted quantity, a space, the main coin type from GlobalVars,
        // then the coin string.
        mOrderQuantityTextView.setText(EditUtil.integerFormat(mBaseOrder.getQuantity()) + " " + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));
        mOrderMainAmountTextView.setText(EditUtil.integerFormat(mBaseOrder.getAmount()) + ResourceUtil.getString(R.string.renminbi));

        mOrderIdTextView.setText(mBaseOrder.getOrderId());
        mOrderSerialTextView.setText(mBaseOrder.getOrderSerial());

        // A new adapter is built on every update from getPayTypes, whose base version returns an
        // empty list, so the list stays empty unless it is overridden.
        mPayTypeRecyclerView.setAdapter(new OrderListPayTypeAdapter(getPayTypes()));

        // isShowPaymentProof returns the visibility value for the proof layout, decided from the
        // order and the config.
        mPaymentProofBodyLayout.setVisibility(mOrderConfig.isShowPaymentProof(mBaseOrder));
    }

    /**
     * The default gives no pay types.
     */
    protected List<PayType> getPayTypes() {
        return new ArrayList<>();
    }

    /**
     * Empty hook called at the start of updateBaseOrderView, before any field is filled.
     */
    protected void setOrderConfig() {
    }
}
