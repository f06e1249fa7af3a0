/*
 * Maps an order's situation to a fixed set of screen settings: string resource ids for titles,
 * status text and buttons, plus flags that say which controls are enabled or shown. getInstance
 * walks a decision tree over lock state, ownership, order type, payment proof selection, payment
 * and coin-supplier status to pick one constant, then records the coin-supplier flag on it.
 * Callers then read the getters. Several getters return View.VISIBLE or View.GONE rather than
 * booleans, and some combine the stored flags with the pay type, order or extension state passed
 * in.
 */
package net.soldevel.Type;

import android.text.TextUtils;
import android.view.View;

import net.soldevel.R;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.presenter.interfaces.BaseOrder;

/**
 * Each constant passes 13 positional arguments in constructor order, so the fourth value is the
 * bank data title and the fifth is the send button text; mIsCoinSupplier is not among them.
 */
public enum OrderConfig {
    // 自己 买 已付款
    SELF_BUY_PAID(
            R.string.sale_user,
            R.string.waiting_other_pay_token,
            R.string.waiting_other_pay_token,
            R.string.your_remittance_information,
            R.string.waiting_other_pay_token,
            false, false, false, true, false, false,
            true, false),

    // 自己 买 未付款
    SELF_BUY_UNPAID(
            R.string.sale_user,
            R.string.please_pay,
            R.string.countdown_time,
            R.string.your_remittance_information,
            R.string.payment_completed,
            true, true, true, true, true, false,
            true, true),

    // 自己 买 未选择付款凭证
    SELF_BUY_UNSELECTED_PAYMENT_PROOF(
            R.string.sale_user,
            R.string.please_pay,
            R.string.countdown_time,
            R.string.your_remittance_information,
            R.string.payment_completed,
            false, true, true, true, true, false,
            true, true),

    // 自己 卖 已付款
    SELF_SELL_PAID(
            R.string.buyer,
            R.string.waiting_pay,
            R.string.waiting_pay,
            R.string.your_payment_information,
            R.string.confirm_payment_token,
            true, false, false, false, false, false,
            false, false),

    // 自己 卖 未付款
    SELF_SELL_UNPAID(
            R.string.buyer,
            R.string.error_ts_must_set_paid_before_set_reached,
            R.string.error_ts_must_set_paid_before_set_reached,
            R.string.your_payment_information,
            R.string.confirm_payment_token,
            false, false, false, false, false, false,
            false, false),

    // 其他人 买 已付款
    OTHER_BUY_PAID(
            R.string.buyer,
            R.string.waiting_pay,
            R.string.waiting_pay,
            R.string.your_payment_information,
            R.string.confirm_payment_token,
            true, false, false, false, false, false,
            false, false),

    // 其他人 买 未付款
    OTHER_BUY_UNPAID(
            R.string.buyer,
            R.string.error_ts_must_set_paid_before_set_reached,
            R.string.error_ts_must_set_paid_before_set_reached,
            R.string.your_payment_information,
            R.string.confirm_payment_token,
            false, false, false, false, false, false,
            false, false),

    // 其他人 卖 已付款
    OTHER_SELL_PAID(
            R.string.sale_user,
            R.string.waiting_other_pay_token,
            R.string.waiting_other_pay_token,
            R.string.your_remittance_information,
            R.string.waiting_other_pay_token,
            false, false, false, true, true, false,
            true, false),

    // 其他人 卖 未付款
    OTHER_SELL_UNPAID(
            R.string.sale_user,
            R.string.please_pay,
            R.string.countdown_time,
            R.string.your_remittance_information,
            R.string.payment_completed,
            true, true, true, true, true, false,
            true, true),

    // 其他人 卖 未选择付款凭证
    OTHER_SELL_UNSELECTED_PAYMENT_PROOF(
            R.string.sale_user,
            R.string.please_pay,
            R.string.countdown_time,
            R.string.your_remittance_information,
            R.string.payment_completed,
            false, true, true, true, true, false,
            true, true),

    // 尚未解锁 买
    UNLOCK_BUY(
            R.string.buyer,
            R.string.empty,
            R.string.empty,
            R.string.empty,
            R.string.empty,
            false, false, false, true, false, false,
            false, false),

    // 尚未解锁 卖
    UNLOCK_SELL(
            R.string.sale_user,
            R.string.empty,
            R.string.empty,
            R.string.empty,
            R.string.empty,
            false, false, false, true, false, false,
            false, false),

    // 库存商，其他人 卖，未付款
    OTHER_SELL_UNPAID_COIN_SUPPLIER(
            R.string.sale_user,
            R.string.please_pay,
            R.string.please_pay,
            R.string.your_remittance_information,
            R.string.payment_completed,
            true, true, false, false, true, true,
            true, true),

    // 库存商，自己买的，等待付款
    SELF_BUY_UNPAID_COIN_SUPPLIER(
            R.string.sale_user,
            R.string.please_pay,
            R.string.please_pay,
            R.string.your_remittance_information,
            R.string.payment_completed,
            true, true, false, false, true, true,
            true, true),
    ;

    private int mUserTitleRes;
    private int mStatusRes;
    /**
     * Holds a string resource id, as mSendButtonText does, not a count or a time value.
     */
    private int mCountdownStatusText;
    private int mSendButtonText;
    private boolean mSendButtonEnabled;
    private boolean mDeleteButtonEnable;
    private boolean mExtendButtonEnable;

    private boolean mShowExtendButton;
    private boolean mShowUseSameRemind;
    private boolean mShowViewPaymentInformation;
    private boolean mShowPaymentProof;
    private boolean mPaymentProofEnabled;
    private int mSelfBankDataTitleRes;
    /**
     * Set only through setCoinSupplier from getInstance; because each constant is one shared
     * instance, it holds the value from the most recent getInstance call that returned this
     * constant.
     */
    private boolean mIsCoinSupplier;

    OrderConfig(int userTitleRes, int statusRes, int countdownStatusText, int bankDataTitleRes,
                int sendButtonText, boolean sendButtonEnabled,
                boolean deleteButtonEnable, boolean extendButtonEnable,
                boolean showExtendButton, boolean showUseSameRemind,
                boolean showViewPaymentInformation, boolean showPaymentProof, boolean paymentProofEnabled) {
        mUserTitleRes = userTitleRes;
        mStatusRes = statusRes;
        mCountdownStatusText = countdownStatusText;
        mSendButtonText = sendButtonText;
        mSendButtonEnabled = sendButtonEnabled;
        mDeleteButtonEnable = deleteButtonEnable;
        mExtendButtonEnable = extendButtonEnable;
        mShowExtendButton = showExtendButton;
        mShowUseSameRemind = showUseSameRemind;
        mShowViewPaymentInformation = showViewPaymentInformation;
        mShowPaymentProof = showPaymentProof;
        mPaymentProofEnabled = paymentProofEnabled;
        mSelfBankDataTitleRes = bankDataTitleRes;
    }

    /**
     * Works out whether memberUid belongs to the current member through CheckUtil.isSelfMemberUid,
     * then hands everything to the boolean overload.
     */
    public static OrderConfig getInstance(String memberUid, boolean unlock, boolean paid, String orderType, boolean isCoinSupplier, boolean selectedPaymentProof) {
        return getInstance(CheckUtil.isSelfMemberUid(memberUid), unlock, paid, orderType, isCoinSupplier, selectedPaymentProof);
    }

    public static OrderConfig getInstance(boolean isSelf, boolean unlock, boolean paid, String orderType, boolean isCoinSupplier, boolean selectedpaymentProof) {
        OrderConfig orderConfig;
        // A locked order short-circuits every other input except order type: ownership, payment
        // and proof selection are ignored here.
        if (!unlock) {
            // orderType must be non-null because equals is called on it; any value other than
            // OrderType.BUY, not only SELL, takes the sell branch.
            if (orderType.equals(OrderType.BUY)) {
                orderConfig = UNLOCK_BUY;
            } else {
                orderConfig = UNLOCK_SELL;
            }
        } else {
            if (isSelf) {
                if (orderType.equals(OrderType.BUY)) {
                    // Without a selected payment proof, a self buy gets
                    // SELF_BUY_UNSELECTED_PAYMENT_PROOF whatever paid and isCoinSupplier are.
                    if (selectedpaymentProof) {
                        if (paid) {
                            orderConfig = SELF_BUY_PAID;
                        } else {
                            if (isCoinSupplier) {
                                orderConfig = SELF_BUY_UNPAID_COIN_SUPPLIER;
                            } else {
                                orderConfig = SELF_BUY_UNPAID;
                            }
                        }
                    } else {
                        orderConfig = SELF_BUY_UNSELECTED_PAYMENT_PROOF;
                    }
                } else {
                    if (paid) {
                        orderConfig = SELF_SELL_PAID;
                    } else {
                        orderConfig = SELF_SELL_UNPAID;
                    }
                }
            } else {
                // Buy orders of other members ignore payment proof selection and coin-supplier
                // status; only paid decides the constant.
                if (orderType.equals(OrderType.BUY)) {
                    if (paid) {
                        orderConfig = OTHER_BUY_PAID;
                    } else {
                        orderConfig = OTHER_BUY_UNPAID;
                    }
                } else {
                    if (selectedpaymentProof) {
                        if (paid) {
                            orderConfig = OTHER_SELL_PAID;
                        } else {
                            // For example isSelf false, unlock true, orderType "sell",
                            // selectedpaymentProof true, paid false and isCoinSupplier true reach
                            // this test and return OTHER_SELL_UNPAID_COIN_SUPPLIER.
                            if (isCoinSupplier) {
                                orderConfig = OTHER_SELL_UNPAID_COIN_SUPPLIER;
                            } else {
                                orderConfig = OTHER_SELL_UNPAID;
                            }
                        }
                    } else {
                        orderConfig = OTHER_SELL_UNSELECTED_PAYMENT_PROOF;
                    }
                }
            }
        }
        // Runs after every branch, so even locked or paid constants receive this call's
        // coin-supplier flag.
        orderConfig = orderConfig.setCoinSupplier(isCoinSupplier);
        return orderConfig;
    }

    public int getSendButtonText() {
        return mSendButtonText;
    }

    public int getStatusRes() {
        return mStatusRes;
    }

    public int getCountdownStatusText() {
        return mCountdownStatusText;
    }

    public int getUserTitleRes() {
        return mUserTitleRes;
    }

    public int getSelfBankDataTitleRes() {
        return mSelfBankDataTitleRes;
    }

    /**
     * True exactly when the user title is R.string.buyer, which among the constants means
     * SELF_SELL_PAID, SELF_SELL_UNPAID, OTHER_BUY_PAID, OTHER_BUY_UNPAID and UNLOCK_BUY.
     */
    public boolean isHideBankAccountNo() {
        return getUserTitleRes() == R.string.buyer;
    }

    public boolean isDeleteButtonEnable() {
        return mDeleteButtonEnable;
    }

    /**
     * isExtensionOrder is unboxed, so it must not be null; an extension order disables the button
     * even when the constant allows extending.
     */
    public boolean isExtendButtonEnable(Boolean isExtensionOrder) {
        return mExtendButtonEnable && !isExtensionOrder;
    }

    /**
     * Returns a View visibility constant ready for setVisibility, not a boolean.
     */
    public int isShowExtendButton() {
        return mShowExtendButton ? View.VISIBLE : View.GONE;
    }

    public boolean isSendButtonEnabled() {
        return mSendButtonEnabled;
    }

    /**
     * Returns a View visibility constant; isShowTopRemind and part of isShowQrCode reuse this
     * value.
     */
    public int isShowUseSameRemind() {
        return mShowUseSameRemind ? View.VISIBLE : View.GONE;
    }

    private OrderConfig setCoinSupplier(boolean isCoinSupplier) {
        this.mIsCoinSupplier = isCoinSupplier;
        return this;
    }

    public boolean isCoinSupplier() {
        return mIsCoinSupplier;
    }

    public boolean isShowViewPaymentInformation() {
        return mShowViewPaymentInformation;
    }

    /**
     * BANK and ECNY always give GONE, and ALIPAY and WECHAT follow the use-same remind flag. In
     * the default branch UNIONPAYAPP is the only QR code type left, so it follows isShowTopRemind,
     * while NULL and ALL_PAY give GONE. payType must be non-null for the switch.
     */
    public int isShowQrCode(PayType payType) {
        int isShow;
        switch (payType) {
            case BANK:
            case ECNY:
                isShow = View.GONE;
                break;
            case ALIPAY:
            case WECHAT:
                isShow = isShowUseSameRemind();
                break;
            default:
                if (payType.isQrCodePayType()) {
                    isShow = isShowTopRemind();
                } else {
                    isShow = View.GONE;
                }
                break;
        }
        return isShow;
    }

    /**
     * Has no flag of its own and returns the same visibility as isShowUseSameRemind.
     */
    public int isShowTopRemind() {
        return isShowUseSameRemind();
    }

    /**
     * For SELF_BUY_PAID and OTHER_SELL_PAID the proof shows only if the order's payment proof id
     * is non-empty, with TextUtils.isEmpty treating null and "" alike. Other constants use
     * mShowPaymentProof alone and never read order.
     */
    public int isShowPaymentProof(BaseOrder order) {
        boolean isShow;
        switch (this) {
            case SELF_BUY_PAID:
            case OTHER_SELL_PAID:
                isShow = mShowPaymentProof && (!TextUtils.isEmpty(order.getPaymentProofId()));
                break;
            default:
                isShow = mShowPaymentProof && true;
                break;
        }
        return isShow ? View.VISIBLE : View.GONE;
    }

    public boolean isPaymentProofEnabled() {
        return mPaymentProofEnabled;
    }
}
