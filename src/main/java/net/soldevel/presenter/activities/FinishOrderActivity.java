/*
 * Shows the details of a completed order on top of the shared order screen of BaseOrderActivity.
 * setOrder stores the order and, for bank payments, reveals the bank rows; setOrderConfig builds
 * the display config from that order; updateView sets the completed-order titles and which amount
 * and reason sections are visible. updateBaseOrderView fills in the lock time, the counterpart's
 * name and bank fields, and starts the payment proof image download. Each name and bank helper
 * reads the locker's payment record when CheckUtil.isSelfMemberUid accepts the order's origin
 * platform uid, and the adder's record otherwise.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.List;

import net.soldevel.R;
import net.soldevel.Type.OrderConfig;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.entities.OrderDetail;

public class FinishOrderActivity extends BaseOrderActivity {

    public static Intent newIntent(Context context, String orderId, String orderType) {
        // Starts from the base intent carrying the order id and type, then sets the "order_detail"
        // action and makes this class the target.
        return BaseOrderActivity.newIntent(orderId, orderType)
                .setAction("order_detail")
                .setClass(context, FinishOrderActivity.class);
    }

    @Override
    protected void updateBaseOrderView() {
        super.updateBaseOrderView();
        // The time row shows the order's lock date in the slash date-time format, to match the
        // lock-date title set in updateView.
        mTimeTextView.setText(DateFormatterUtil.getFormatterDate(mBaseOrder.getLockDate(),
                    DateFormatterUtil.Formatter.DATE_TIME_SLASH));
        mSaleTitleTextView.setText(mOrderConfig.getUserTitleRes());
        mSaleNameTextView.setText(getRealNameText());
        mDepositaryBankTextView.setText(getDepositaryBankText());
        mBankBranchTextView.setText(getBankBranchText());
        mBankCardNumberTextView.setText(getBankCardNumberText());
        setPaymentProofImage();
    }

    @Override
    protected void updateView() {
        super.updateView();
        mTitleTextView.setText(R.string.order_completed);
        mTitleTimeTextView.setText(R.string.order_lock_date);
        mOrderMainAmountView.setVisibility(View.GONE);
        mOrderAmountView.setVisibility(View.VISIBLE);
        mOrderPriceView.setVisibility(View.VISIBLE);
        mReasonView.setVisibility(View.GONE);
    }

    @Override
    protected void setOrder(OrderDetail order) {
        mBaseOrder = order.getOrder();
        // Both fields get the same order object.
        mFinishOrder = order.getOrder();
        // Must run after mBaseOrder is assigned, because isBankPayType reads it.
        setBankDetailView();
    }

    private void setBankDetailView() {
        // This only turns the three bank rows on; for other pay types their visibility is left as
        // it was before this call.
        if(isBankPayType()) {
            mDepositaryBankView.setVisibility(View.VISIBLE);
            mBankBranchView.setVisibility(View.VISIBLE);
            mBankCardNumberView.setVisibility(View.VISIBLE);
        }
    }

    private String getRealNameText() {
        return CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid())?
                getLockerName() : getAdderName();
    }

    private String getLockerName() {
        // For bank payments the person's name comes from getMUsername, because getName on the same
        // record is shown as the depositary bank.
        return isBankPayType()?
                mBaseOrder.getLockerPayment().getMUsername() : mBaseOrder.getLockerPayment().getName();
    }

    private String getAdderName() {
        return isBankPayType()?
                mBaseOrder.getAdderPayment().getMUsername() : mBaseOrder.getAdderPayment().getName();
    }

    private String getDepositaryBankText() {
        // Non-bank payments get an empty string, so the bank text view is cleared rather than left
        // holding older text.
        return isBankPayType()? getDepositaryBank() : "";
    }

    private String getDepositaryBank() {
        return (CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid())?
                mBaseOrder.getLockerPayment() : mBaseOrder.getAdderPayment()).getName();
    }

    private String getBankBranchText() {
        return isBankPayType()? getBankBranch() : "";
    }

    private String getBankBranch() {
        return (CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid())?
                mBaseOrder.getLockerPayment() : mBaseOrder.getAdderPayment()).getMBranch();
    }

    private String getBankCardNumberText() {
        return isBankPayType()? getBankCardNumber() : "";
    }

    private String getBankCardNumber() {
        return (CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid())?
                mBaseOrder.getLockerPayment() : mBaseOrder.getAdderPayment()).getMAccount();
    }

    private Boolean isBankPayType() {
        // The pay type is always taken from the locker's side, and it counts as a bank payment
        // only when its response code is exactly "Bank".
        return mBaseOrder.getLockerPayType().getResponseCode().equals("Bank");
    }

    @Override
    protected void setOrderConfig() {
        super.setOrderConfig();
        // This replaces any config set by super with one built from the order's origin uid, order
        // type and payment-proof-complete flag, plus fixed boolean flags.
        mOrderConfig = OrderConfig.getInstance(
                mBaseOrder.getOriginPlatformUid(),
                true, true, mBaseOrder.getOrderType(),
                false, mBaseOrder.isPaymentProofComplete());
    }

    @Override
    protected List<PayType> getPayTypes() {
        // Only the locker's pay type is offered, as a one-element list.
        return Collections.singletonList(mBaseOrder.getLockerPayType());
    }

    private void setPaymentProofImage() {
        // With no payment proof id there is nothing to fetch, so no progress dialog is shown.
        if(TextUtils.isEmpty(mBaseOrder.getPaymentProofId())) {return;}
        showProgressDialog();
        ImageUtil.getResourceManagerSystem(mBaseOrder.getPaymentProofId(), new GenericCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The success result is posted to the UI thread before it touches the image view
                // and dismisses the dialog, since Android views may only be changed on the main
                // thread.
                mActivity.runOnUiThread( () -> {
                    mPaymentProofImageView.setImageBitmap(bitmap);
                    dismissProgressDialog();
                });
            }

            @Override
            public void onFailure() {
                dismissProgressDialog();
            }
        });
    }

}
