/*
 * Shows the details of a cancelled order from an OrderCancel object carried in the launching
 * Intent. newIntent packs that object with the action "order_cancel". processIntent unpacks it
 * only for that action and then builds the OrderConfig from it. updateView fills the inherited
 * BaseOrderActivity views from the same object, hiding the main amount and payment proof areas.
 * The activity reports RESULT_OK to its caller from the moment it is created.
 */
package net.soldevel.presenter.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Collections;
import java.util.List;

import net.soldevel.Adapter.OrderListPayTypeAdapter;
import net.soldevel.R;
import net.soldevel.Type.FragmentType;
import net.soldevel.Type.OrderConfig;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.entities.OrderCancel;

public class CancelOrderActivity extends BaseOrderActivity{

    /**
     * Extra key under which newIntent stores the serialized OrderCancel and processIntent reads it
     * back.
     */
    private static final String KEY_ORDER_CANCEL_DATA = "key_order_cancel_data";
    private OrderCancel mOrderCancelData;

    public static Intent newIntent(Context context, OrderCancel orderCancelData) {
        return new Intent().putExtra(KEY_ORDER_CANCEL_DATA, orderCancelData)
                .setAction("order_cancel")
                .setClass(context, CancelOrderActivity.class);
    }

    /**
     * Same as the two-argument form, plus a FragmentType stored under "KEY_FINAL_GOAL"; nothing in
     * this class reads that extra.
     */
    public static Intent newIntent(Context context, OrderCancel orderCancelData, FragmentType goalFragment) {
        return newIntent(context, orderCancelData).putExtra("KEY_FINAL_GOAL", goalFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up front, so the caller sees RESULT_OK however the user leaves the screen, unless a
        // later setResult call changes it.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void updateView() {
        super.updateView();
        mTitleTextView.setText(R.string.cancel_status_end);
        mTitleTimeTextView.setText(R.string.order_lock_date);
        mOrderMainAmountView.setVisibility(View.GONE);
        mOrderAmountView.setVisibility(View.VISIBLE);
        mOrderPriceView.setVisibility(View.VISIBLE);
        mPaymentProofBodyLayout.setVisibility(View.GONE);

        // Every text below reads mOrderCancelData, so processIntent must have filled it before
        // this runs.
        mSaleTitleTextView.setText(mOrderConfig.getUserTitleRes());
        mSaleNameTextView.setText(mOrderCancelData.getTraderNickname());
        // Amount and quantity go through integerFormat, while the price uses decimalFormat for the
        // Main wallet type. Each is followed by a unit string, and the quantity line adds a space,
        // the main coin type and the coin label after the number.
        mOrderAmountTextView.setText(EditUtil.integerFormat(mOrderCancelData.getLockAmount()) + ResourceUtil.getString(R.string.renminbi));
        mOrderPriceTextView.setText(EditUtil.decimalFormat(mOrderCancelData.getPrice(), WalletUtil.WalletType.Main) + ResourceUtil.getString(R.string.renminbi));
        mOrderQuantityTextView.setText(EditUtil.integerFormat(mOrderCancelData.getLockQuantity()) + " " + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));
        mOrderIdTextView.setText(mOrderCancelData.getOrderId());
        mOrderSerialTextView.setText(mOrderCancelData.getSerialNumber());
        mTimeTextView.setText(DateFormatterUtil.getFormatterDate(mOrderCancelData.getLockDate(), DateFormatterUtil.Formatter.DATE_TIME_SLASH));
        // The adapter gets a one-element list, since a cancelled order carries a single pay type.
        mPayTypeRecyclerView.setAdapter(new OrderListPayTypeAdapter(getPayTypes()));
        mCancelReasonTextView.setText(ResourceUtil.getString(getReasonID()));
    }

    /**
     * Maps the cancel reason code to a string resource, and any unlisted or null code shows
     * system_cancel.
     */
    private int getReasonID() {
        if (mOrderCancelData.getCancelReason() == null) {
            return R.string.system_cancel;
        }
        switch (mOrderCancelData.getCancelReason()) {
            case "waitAckCancel":
                return R.string.wait_fucntion_cancel;
            case "qrcodeRiskControl":
                return R.string.third_risk;
            case "qrcodeQuota":
                return R.string.third_limit;
            case "bankCardWrongInfo":
                return R.string.bank_risk;
            case "bankCardQuota":
                return R.string.bank_limit;
            case "personal":
                return R.string.personal_reason;
            default:
                return R.string.system_cancel;
        }
    }

    @Override
    protected void processIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A null action, or any action other than "order_cancel", leaves mOrderCancelData and
        // mOrderConfig untouched.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "order_cancel":
                    // The data must be stored before setOrderConfig, which reads isOwner and
                    // getOrderType from it.
                    mOrderCancelData = (OrderCancel) intent.getSerializableExtra(KEY_ORDER_CANCEL_DATA);
                    setOrderConfig();
                    break;
            }
        }
    }

    @Override
    protected void setOrderConfig() {
        super.setOrderConfig();
        // Replaces whatever super.setOrderConfig set. Only the owner flag and the order type come
        // from the order; the other four arguments are fixed.
        mOrderConfig = OrderConfig.getInstance(
                mOrderCancelData.isOwner(),
                true,
                false,
                mOrderCancelData.getOrderType(),
                false,
                false);
    }

    @Override
    protected List<PayType> getPayTypes() {
        // Immutable single-element list built from the order's one pay type.
        return Collections.singletonList(mOrderCancelData.getPayType());
    }
}
