package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import net.soldevel.R;
import net.soldevel.Type.OrderConfig;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.presenter.entities.OrderDetail;

/**
 * Detail screen for one of the member's own orders that nobody has locked yet. It shows the
 * creation time, the amounts and the payment types the order accepts.
 */
public class UnlockOrderActivity extends BaseOrderActivity {

    public static Intent newIntent(Context context, String orderId, String orderSerial) {
        return BaseOrderActivity.newIntent(orderId, orderSerial)
                .setAction("order_detail")
                .setClass(context, UnlockOrderActivity.class);
    }

    @Override
    protected void updateView() {
        super.updateView();
        mTitleTextView.setText(R.string.order_pending);
        mTitleTimeTextView.setText(R.string.screens_order_create_date);
        mOrderMainAmountView.setVisibility(View.GONE);
        mOrderAmountView.setVisibility(View.VISIBLE);
        mOrderPriceView.setVisibility(View.VISIBLE);
        mReasonView.setVisibility(View.GONE);
    }

    @Override
    protected void setOrder(OrderDetail order) {
        mBaseOrder = order.getOrder();
        mFinishOrder = order.getOrder();
    }

    @Override
    protected void updateBaseOrderView() {
        super.updateBaseOrderView();
        mTimeTextView.setText(DateFormatterUtil.getFormatterDate(mBaseOrder.getCreateDate(),
                DateFormatterUtil.Formatter.DATE_TIME_SLASH));
        mSaleTitleTextView.setText(mOrderConfig.getUserTitleRes());
        mSaleNameTextView.setText(mBaseOrder.getOriginPlatformUserNick());
    }

    @Override
    protected void setOrderConfig() {
        super.setOrderConfig();
        // Not locked yet: the UNLOCK constant of the order's type.
        mOrderConfig = OrderConfig.getInstance(
                mBaseOrder.getOriginPlatformUid(),
                false, false, mBaseOrder.getOrderType(),
                false, false);
    }

    @Override
    protected List<PayType> getPayTypes() {
        // Every payment type the order was added with: its bank accounts and its QR codes.
        return PayType.getPayTypes(mBaseOrder.getOriginBanks(), mBaseOrder.getOriginQRCodes());
    }
}
