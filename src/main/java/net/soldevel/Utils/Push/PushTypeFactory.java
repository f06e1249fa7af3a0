/*
 * Turns a push message given as a JSON string into a typed object that can fill a notification and
 * react to the event. newInstance reads only the "type" field through PushTypeBase, looks it up in
 * the AllPushType table, then parses the whole JSON again into the mapped subclass, falling back
 * to PushTypeBase when nothing matches. Subclasses override title and body text built from string
 * resources, a PendingIntent that opens a screen, and an action that mostly records the order id
 * with MarkUtil and sends a broadcast. The shared login flag in GlobalVars gates every overridden
 * createPendingIntent, and the forced logout type clears that flag.
 */
package net.soldevel.Utils.Push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import net.soldevel.Fragment.ExchangeOrderListFragment;
import net.soldevel.Fragment.QrCodeSwitchFragment;
import net.soldevel.Fragment.SwitchWalletFragment;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.FragmentType;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.Logger;
import net.soldevel.Utils.MarkUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.activities.CancelOrderActivity;
import net.soldevel.presenter.activities.FinishOrderActivity;
import net.soldevel.presenter.activities.LockOrderInfoActivity;
import net.soldevel.presenter.entities.OrderCancel;
import net.soldevel.presenter.entities.OrderList;

/**
 * Holds only static members and nested types, so callers use newInstance and the nested classes
 * directly.
 */
public class PushTypeFactory {
    /**
     * Private so the factory is never instantiated; newInstance is static.
     */
    private PushTypeFactory() {

    }

    /**
     * Maps each wire "type" string to the class Gson fills for it. All strings are distinct, so
     * the first match in newInstance is the only match. Five strings (orderCancel,
     * orderAutoCancel, orderAckCancel, orderAutoAckCancel, orderForceCancel) share
     * PushTypeOrderCancel, which reads its own type back to choose its texts.
     */
    enum AllPushType {
        ORDER_LOCK("orderLock", PushTypeOrderLock.class),
        ORDER_CANCEL("orderCancel", PushTypeOrderCancel.class),
        ORDER_AUTO_CANCEL("orderAutoCancel", PushTypeOrderCancel.class),
        ORDER_PAID("orderPaid", PushTypeOrderPaid.class),
        ORDER_FINISH("orderFinish", PushTypeOrderFinish.class),
        ORDER_EXTEND("orderExtend", PushTypeOrderExtend.class),
        FORCED_LOGOUT("userForcedLogout", PushTypeForcedLogout.class),
        ORDER_REMIND_EXTEND("orderRemindExtend", OrderRemindExtend.class),
        ORDER_STUCK("orderStuck", OrderStuck.class),
        USER_NORMAL_LOGIN("userNormalLogin", UserNormalLogin.class),
        CONFIRM_BALANCE("userWithdrawSuccess", ConfirmBalance.class),
        REALNAME_REVIEW("userRealNameReview", PushTypeRealNameReview.class),
        ORDER_WAIT_ACK("orderWaitAck", OrderWaitAck.class),
        ORDER_ACK_CANCEL("orderAckCancel", PushTypeOrderCancel.class),
        ORDER_AUTO_ACK_CANCEL("orderAutoAckCancel", PushTypeOrderCancel.class),
        ORDER_ACK_ALLOW("orderAckAllow", PushTypeOrderAckAllow.class),
        ORDER_FORCE_CANCEL("orderForceCancel", PushTypeOrderCancel.class),
        QR_CODE_REMIT("remit", PushTypeQrCodeRemit.class);

        private String mType;
        /**
         * Raw Class, but every entry passes a PushType subclass, so the cast in getClassName holds
         * for all constants.
         */
        private Class mClassName;

        AllPushType(String type, Class className) {
            this.mType = type;
            this.mClassName = className;
        }

        public String getType() {
            return mType;
        }

        public Class<? extends PushType> getClassName() {
            return mClassName;
        }
    }

    /**
     * Parses the JSON twice. Example: {"type":"orderPaid","orderId":"7","paidUserNick":"A"} first
     * yields type "orderPaid", which matches ORDER_PAID, so the second parse returns a
     * PushTypeOrderPaid with orderId "7". An unknown or missing type falls through the loop to a
     * plain PushTypeBase, whose title and body are empty and whose createPendingIntent returns
     * null.
     */
    public static PushType newInstance(String json) {
        Logger.debug(json);
        // Only the type field is needed here; the rest of the message is read in the second pass.
        String type = GsonUtil.fromJson(PushTypeBase.class, json).getType();
        for (AllPushType pushType : AllPushType.values()) {
            // The call runs on the constant's string, so a null type from the JSON just fails
            // every comparison instead of throwing.
            if (pushType.getType().equals(type)) {
                return GsonUtil.fromJson(pushType.getClassName(), json);
            }
        }
        // Fallback for types absent from the table, giving the caller an object with the inherited
        // default behaviour.
        return GsonUtil.fromJson(PushTypeBase.class, json);
    }

    /**
     * Adds the type and userId fields to PushType. PushTypeOrderCancel extends it so getType is
     * available to pick texts per cancel variant.
     */
    public static class PushTypeBase extends PushType {
        @SerializedName("type")
        private String mType;
        @SerializedName("userId")
        private String mUserId;

        public String getType() {
            return mType;
        }

        public String getUserId() {
            return mUserId;
        }
    }

    /**
     * Built for "orderLock". A tap opens LockOrderInfoActivity for the order, and action announces
     * the lock to in-app receivers.
     */
    public static class PushTypeOrderLock extends PushType {
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNo")
        private String mOrderSerial;
        @SerializedName("lockType")
        private String mLockType;
        @SerializedName("lockUserNick")
        private String mLockUserNick;
        @SerializedName("lockQuantity")
        private String mLockQuantity;
        @SerializedName("coinType")
        private String mCoinType;

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            // Returns null instead of an intent into order screens while the global flag says the
            // user is logged out; the same guard opens every createPendingIntent override below.
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            // The caller's id is the request code. FLAG_UPDATE_CURRENT replaces the extras of an
            // existing PendingIntent with the same request code and intent, so distinct ids keep
            // notifications from overwriting each other; FLAG_IMMUTABLE stops other apps from
            // changing the intent.
            return PendingIntent.getActivity(context, id, LockOrderInfoActivity.newIntent(context, mOrderId, mOrderSerial, FragmentType.exchangeOrderList), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void action(Context context) {
            // The order id goes to MarkUtil before the broadcast, so it is recorded by the time
            // receivers run.
            MarkUtil.addMark(mOrderId);

            // Carries the order id under KEY_ORDER_ID ("key_order_id"); OrderWaitAck and
            // PushTypeOrderAckAllow send this same action with the same extra.
            context.sendBroadcast(new Intent()
                    .setAction("order_lock_broadcast")
                    .putExtra(KEY_ORDER_ID, mOrderId));
        }

        @Override
        public String getTitle() {
            // Only the exact string "buy" gives the buy label; null or any other lockType shows
            // sell, and the constant-first equals cannot throw on null.
            String buySellString = ResourceUtil.getString("buy".equals(mLockType) ? R.string.buy : R.string.sell);
            // Format arguments are nick, buy/sell label and coin type, in that order; getValue
            // adds the quantity before the coin.
            return ResourceUtil.getString(R.string.push_title_order_lock, mLockUserNick, buySellString, mCoinType);
        }

        @Override
        public String getValue() {
            String buySellString = ResourceUtil.getString("buy".equals(mLockType) ? R.string.buy : R.string.sell);
            return ResourceUtil.getString(R.string.push_value_order_lock, mLockUserNick, buySellString, mLockQuantity, mCoinType);
        }
    }

    /**
     * Shared by five cancel types. Its public getters also let OrderList.OrderListItem.newInstance
     * build a list item from this object for the cancel screen.
     */
    public static class PushTypeOrderCancel extends PushTypeBase {
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("orderType")
        private String mOrderType;
        @SerializedName("coinType")
        private String mCoinType;
        @SerializedName("lockDate")
        private String mLockDate;
        @SerializedName("quantity")
        private String mQuantity;
        @SerializedName("price")
        private float mPrice;
        @SerializedName("serialNo")
        private String mOrderSerial;
        @SerializedName("reason")
        private String mCancelReason;
        @SerializedName("cancelUserNick")
        private String mCancelUserNick;
        @SerializedName("isOwner")
        private boolean mIsOwner;
        @SerializedName("transactionType")
        private boolean mTransactionType;
        /**
         * Starts as an empty string rather than null and keeps that value when the message has no
         * lockAmount field.
         */
        @SerializedName("lockAmount")
        private String mLockAmount = "";
        @SerializedName("lockQuantity")
        private String mLockQuantity;
        @SerializedName("paymentType")
        private String mPaymentType;


        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            // Wraps this message as an order list item inside an OrderCancel and hands it to
            // CancelOrderActivity, so the screen shows the pushed fields.
            return PendingIntent.getActivity(context, id, CancelOrderActivity.newIntent(context, OrderCancel.newInstance(OrderList.OrderListItem.newInstance(this))), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void action(Context context) {
            MarkUtil.addMark(mOrderId);

            // Unlike the lock broadcast, this action carries no order id extra.
            context.sendBroadcast(new Intent()
                    .setAction("order_cancel_broadcast"));
        }

        @Override
        public String getTitle() {
            // getType is non-null here when built by newInstance, since only five known strings
            // reach this class. orderCancel names the cancelling user; orderAutoCancel and
            // orderForceCancel get the timeout title; orderAckCancel and orderAutoAckCancel fall
            // to the generic order notification title.
            if (getType().equals(AllPushType.ORDER_CANCEL.getType())) {
                return ResourceUtil.getString(R.string.push_title_order_cancel, mCancelUserNick);
            } else if (getType().equals(AllPushType.ORDER_AUTO_CANCEL.getType()) || getType().equals(AllPushType.ORDER_FORCE_CANCEL.getType())) {
                return ResourceUtil.getString(R.string.jporder_auto_cancel_timeout_title);
            } else {
                return ResourceUtil.getString(R.string.order_notification);
            }
        }

        @Override
        public String getValue() {
            // orderCancel and orderAckCancel show the reason text; orderAutoCancel,
            // orderForceCancel and orderAutoAckCancel show the timeout text. orderAckCancel thus
            // pairs the generic title with a reason body.
            if (getType().equals(AllPushType.ORDER_CANCEL.getType()) || getType().equals(AllPushType.ORDER_ACK_CANCEL.getType())) {

                return ResourceUtil.getString(getOrderReasonID());

            } else {
                return ResourceUtil.getString(R.string.jporder_auto_cancel_timeout_content);
            }
        }

        public String getCancelUserNick() {
            return mCancelUserNick;
        }

        public String getOrderId() {
            return mOrderId;
        }

        public String getOrderSerial() {
            return mOrderSerial;
        }

        public String getLockAmount() {
            return mLockAmount;
        }

        public String getLockQuantity() {
            return mLockQuantity;
        }

        public String getCoinType() {
            return mCoinType;
        }

        public boolean isOwner() {
            return mIsOwner;
        }

        public String getLockDate() {
            return mLockDate;
        }

        public String getOrderType() {
            return mOrderType;
        }

        public String getQuantity() {
            return mQuantity;
        }

        public String getPaymentType() {
            return mPaymentType;
        }

        public float getPrice() {
            return mPrice;
        }

        /**
         * Maps the server reason code to a string resource. Example: "bankCardQuota" gives
         * transaction_bank_limit; a null reason or any code not listed gives system_cancel.
         */
        private int getOrderReasonID() {
            if (getCancelReason() == null) {
                return R.string.system_cancel;
            }
            if (getCancelReason().equals("qrcodeRiskControl")) {
                return R.string.transaction_third_risk;
            } else if (getCancelReason().equals("qrcodeQuota")) {
                return R.string.transaction_third_limit;
            } else if (getCancelReason().equals("bankCardWrongInfo")) {
                return R.string.transaction_bank_risk;
            } else if (getCancelReason().equals("bankCardQuota")) {
                return R.string.transaction_bank_limit;
            } else if (getCancelReason().equals("personal")) {
                return R.string.transaction_personal_reason;
            } else if (getCancelReason().equals("waitAckCancel")) {
                return R.string.transaction_canceled_reason_waiting_for_function_cancellation;
            }
            return R.string.system_cancel;
        }

        public String getCancelReason() {
            return mCancelReason;
        }
    }

    /**
     * Built for "orderPaid". The title names the payer, and the body names the channel chosen in
     * getAccountType.
     */
    public static class PushTypeOrderPaid extends PushType {
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNo")
        private String mOrderSerial;
        @SerializedName("paidUserNick")
        private String mPaidUserNick;
        //银行
        @SerializedName("paidBank")
        private String mPaidBank;
        //支付类型
        @SerializedName("paidQRType")
        private String mPaidQRType;

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            return PendingIntent.getActivity(context, id, LockOrderInfoActivity.newIntent(context, mOrderId, mOrderSerial, FragmentType.exchangeOrderList), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void action(Context context) {
            // Same steps as the lock message: mark the order, then broadcast with the order id
            // extra.
            MarkUtil.addMark(mOrderId);

            context.sendBroadcast(new Intent()
                    .setAction("order_paid_broadcast")
                    .putExtra(KEY_ORDER_ID, mOrderId));
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.paid_title_android, mPaidUserNick);
        }

        @Override
        public String getValue() {
            return ResourceUtil.getString(R.string.paid_content_android, getAccountType());
        }

        //获取支付的类型
        private String getAccountType() {
            // The first two cases use the name resource PayType carries; UNIONPAYAPP and ECNY map
            // to fixed strings; every other type shows paidBank straight from the JSON, which may
            // be null if the field was absent.
            PayType type = PayType.newInstance(mPaidQRType);
            switch (type) {
                case ALIPAY:
                case WECHAT:
                    return ResourceUtil.getString(type.getName());
                case UNIONPAYAPP:
                    return ResourceUtil.getString(R.string.unionpay_cloud);
                case ECNY:
                    return ResourceUtil.getString(R.string.cny_e);
                default:
                    return mPaidBank;

            }
        }
    }

    /**
     * Built for "orderFinish". A tap opens FinishOrderActivity with the order id and serial.
     */
    public static class PushTypeOrderFinish extends PushType {
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNo")
        private String mOrderSerial;
        @SerializedName("nick")
        private String mNick;

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            return PendingIntent.getActivity(context, id, FinishOrderActivity.newIntent(context, mOrderId, mOrderSerial), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void action(Context context) {
            MarkUtil.addMark(mOrderId);

            // Sends no extras, so receivers cannot tell which order finished from the intent
            // alone.
            context.sendBroadcast(new Intent()
                    .setAction("order_finish_broadcast"));
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.push_title_order_finish, mNick);
        }

        @Override
        public String getValue() {
            return ResourceUtil.getString(R.string.push_value_order__finish);
        }
    }

    /**
     * Built for "orderExtend". A tap opens the same order detail screen as the lock message.
     */
    public static class PushTypeOrderExtend extends PushType {
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNo")
        private String mOrderSerial;
        @SerializedName("nick")
        private String mNick;

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            return PendingIntent.getActivity(context, id, LockOrderInfoActivity.newIntent(context, mOrderId, mOrderSerial ,FragmentType.exchangeOrderList), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void action(Context context) {
            MarkUtil.addMark(mOrderId);

            // Sends the same action as PushTypeOrderFinish, so a receiver of that action sees an
            // extension and a finish alike.
            context.sendBroadcast(new Intent()
                    .setAction("order_finish_broadcast"));
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.user_extend_time, mNick);
        }

        @Override
        public String getValue() {
            // The body is a fixed resource and uses no field from the message.
            return ResourceUtil.getString(R.string.extended_15_minutes);
        }
    }

    /**
     * Built for "userForcedLogout". It keeps the inherited null intent, so a tap opens nothing.
     */
    public static class PushTypeForcedLogout extends PushType {
        @Override
        public void action(Context context) {
            // The flag is cleared before the broadcast, so receivers of "forced_logout" already
            // see the user as logged out, and every later createPendingIntent returns null.
            GlobalVars.setIsLogin(false);
            context.sendBroadcast(new Intent().setAction("forced_logout"));
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.account_already_logged);
        }

        @Override
        public String getValue() {
            return ResourceUtil.getString(R.string.change_password_as_soon_as_possible);
        }
    }

    //orderRemindExtend
    public static class OrderRemindExtend extends PushType {
        /**
         * Built for "orderRemindExtend"; action does nothing and only the notification and its tap
         * target matter.
         */
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNo")
        private String mOrderSerial;

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            // Null ids are replaced by empty strings before the intent is built. The fields
            // themselves are overwritten, so later calls also see "" rather than null.
            mOrderId = mOrderId == null ? "" : mOrderId;
            mOrderSerial = mOrderSerial == null ? "" : mOrderSerial;
            return PendingIntent.getActivity(context, id, LockOrderInfoActivity.newIntent(context, mOrderId, mOrderSerial , FragmentType.exchangeOrderList), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        }

        @Override
        public void action(Context context) {

        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.have_order_progress);
        }

        @Override
        public String getValue() {
            return ResourceUtil.getString(R.string.not_enough_time);
        }
    }

    //订单卡单
    public static class OrderStuck extends PushType {

        /**
         * Built for "orderStuck". It inherits the no-op action, so only the notification is shown.
         */
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("payer")
        private String mPayer;
        @SerializedName("serialNo")
        private String mOrderSerial;

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            return PendingIntent.getActivity(context, id, LockOrderInfoActivity.newIntent(context, mOrderId, mOrderSerial , FragmentType.exchangeOrderList), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.order_stuck_title);
        }

        @Override
        public String getValue() {
            // The body shows the payer and the order id, not the serial number.
            return ResourceUtil.getString(R.string.order_stuck_value, mPayer, mOrderId);
        }
    }

    //userNormalLogin
    public static class UserNormalLogin extends PushType {
        /**
         * Built for "userNormalLogin": text only, with an empty action and the inherited null
         * intent.
         */
        @Override
        public void action(Context context) {

        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.login_notice);
        }

        @Override
        public String getValue() {
            return ResourceUtil.getString(R.string.login_notice__security_check);
        }
    }

    //userWithdrawSuccess
    public static class ConfirmBalance extends PushType {

        /**
         * Built for "userWithdrawSuccess": fixed title and body, no action and no tap target.
         */
        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.account_change_notification);
        }

        @Override
        public String getValue() {
            return ResourceUtil.getString(R.string.account_change_notification_check);
        }
    }

    //userRealNameReview
    public static class PushTypeRealNameReview extends PushType {

        /**
         * Read by getValue to choose the body text.
         */
        @SerializedName("realNameStatus")
        private String mRealNameStatus;


        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            // Opens MainActivity on the switchWallet fragment with the bundle SwitchWalletFragment
            // builds.
            return PendingIntent.getActivity(context, id, MainActivity.newInstance(context, FragmentType.switchWallet,
                    SwitchWalletFragment.Companion.newBundle()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }


        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.real_name_verification);
        }

        @Override
        public String getValue() {
            // "Approved", "NotApproved" and "Reset" each map to a text; any other status gives an
            // empty body.
            if (mRealNameStatus.equals("Approved")) {
                return ResourceUtil.getString(R.string.pass_real_name);
            } else if (mRealNameStatus.equals("NotApproved")) {
                return ResourceUtil.getString(R.string.not_pass_real_name);
            } else if (mRealNameStatus.equals("Reset")) {
                return ResourceUtil.getString(R.string.noitce_system);
            }
            return "";

        }
    }

    //orderWaitAck
    public static class OrderWaitAck extends PushType {

        /**
         * Extra keys for the "order_countdown" broadcast. KEY_ORDER_ID repeats the value of the
         * inherited constant, so receivers read the order id the same way from both broadcasts
         * this class sends.
         */
        public static final String KEY_ORDER_ID = "key_order_id";
        public static final String KEY_SERIAL_NUMBER = "key_serial_number";
        public static final String KEY_ORDER_TYPE = "key_order_type";
        public static final String KEY_ORDER_AMOUNT = "key_order_amount";
        public static final String KEY_ORDER_DEADLINE = "key_order_deadline";
        public static final String KEY_ORDER_USER_LEVEL = "key_order_user_level";


        //类型
        @SerializedName("orderType")
        private String mOrderType;

        //订单ID
        @SerializedName("orderId")
        private String mOrderid;

        //订单Serial
        @SerializedName("serialNo")
        private String mSerialNo;

        //截止日期
        @SerializedName("deadlineDate")
        private String mDeadlineDate;

        //数量
        @SerializedName("lockQuantity")
        private String mLockQuantity;

        //等级
        @SerializedName("userLevelName")
        private String mUserLevel;

        /**
         * Returns the localized buy or sell label, not the raw orderType; only "buy" gives buy.
         */
        private String getOrderType() {
            String orderTypeStr = this.mOrderType;
            return ResourceUtil.getString("buy".equals(orderTypeStr) ? R.string.buy : R.string.sell);
        }

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }

            // Opens MainActivity on the exchange order list, passing "status_processing" and true
            // to ExchangeOrderListFragment.newBundle.
            return PendingIntent.getActivity(context, id, MainActivity.newInstance(context, FragmentType.exchangeOrderList,
                    ExchangeOrderListFragment.newBundle("status_processing", true)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * Sends up to two broadcasts. When logged in, "order_countdown" carries id, serial,
         * buy/sell label, quantity, deadline and user level under the keys above; whatever the
         * login state, the order is then marked and "order_lock_broadcast" goes out with its id.
         */
        @Override
        public void action(Context context) {
            if (GlobalVars.isIsLogin()) {
                context.sendBroadcast(new Intent()
                        .setAction("order_countdown")
                        .putExtra(KEY_ORDER_ID, mOrderid)
                        .putExtra(KEY_SERIAL_NUMBER, mSerialNo)
                        .putExtra(KEY_ORDER_TYPE, getOrderType())
                        .putExtra(KEY_ORDER_AMOUNT, mLockQuantity)
                        .putExtra(KEY_ORDER_DEADLINE, mDeadlineDate)
                        .putExtra(KEY_ORDER_USER_LEVEL, mUserLevel));
            }

            MarkUtil.addMark(mOrderid);
            context.sendBroadcast(new Intent()
                    .setAction("order_lock_broadcast")
                    .putExtra(OrderWaitAck.KEY_ORDER_ID, mOrderid));
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.order_notification);
        }

        @Override
        public String getValue() {
            // The quantity goes through EditUtil.integerFormat before it enters the text.
            String integerString = EditUtil.integerFormat(mLockQuantity);
            // Format arguments are user level, buy/sell label and formatted quantity, in that
            // order.
            return ResourceUtil.getString(R.string.notice_order_success_type, mUserLevel, getOrderType() , integerString);
        }

    }

    //orderAckAllow
    public static class PushTypeOrderAckAllow extends PushType {
        //订单ID
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNo")
        private String mOrderSerial;
        //币种
        @SerializedName("coinType")
        private String mCoinType;
        //交易数量
        @SerializedName("lockQuantity")
        private String mLockQuantity;
        //用户昵称
        @SerializedName("lockUserNick")
        private String mLockUserNick;
        //订单类型
        @SerializedName("lockType")
        private String mLockType;

        /**
         * Built for "orderAckAllow". Like OrderLock, only the exact lockType "buy" gives the buy
         * label.
         */
        private String getLockType() {
            String type = this.mLockType;
            return ResourceUtil.getString("buy".equals(type) ? R.string.buy : R.string.sell);
        }

        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            // A tap opens the same order detail screen as the lock message.
            return PendingIntent.getActivity(context, id, LockOrderInfoActivity.newIntent(context, mOrderId, mOrderSerial, FragmentType.exchangeOrderList), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void action(Context context) {
            // Mirrors PushTypeOrderLock.action, so receivers of "order_lock_broadcast" handle an
            // allowed order like a new lock.
            MarkUtil.addMark(mOrderId);
            context.sendBroadcast(new Intent()
                    .setAction("order_lock_broadcast")
                    .putExtra(KEY_ORDER_ID, mOrderId));
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.order_notification);
        }

        @Override
        public String getValue() {
            String integerString = EditUtil.integerFormat(mLockQuantity);
            // Format arguments are the buy/sell label and the formatted quantity; nick and coin
            // type are not shown.
            return ResourceUtil.getString(R.string.present_order_notice_type, getLockType(), integerString);
        }
    }

    //Qr code remit
    public static class PushTypeQrCodeRemit extends PushType {
        //发送人昵称
        @SerializedName("payerNickname")
        private String mPayerNickname;

        /**
         * Built for "remit". A tap opens MainActivity on the QR code payment fragment with the
         * "status_record" bundle; the inherited action does nothing.
         */
        @Override
        public PendingIntent createPendingIntent(Context context, int id) {
            if (!GlobalVars.isIsLogin()) {
                return null;
            }
            return PendingIntent.getActivity(context,
                    id,
                    MainActivity.newInstance(context,
                            FragmentType.qrCodePayment,
                            QrCodeSwitchFragment.Companion.newBundle("status_record")),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public String getTitle() {
            return ResourceUtil.getString(R.string.receive_QR_payment);
        }

        @Override
        public String getValue() {
            // The payer nickname from the message is the only field in the body.
            return ResourceUtil.getString(R.string.notice_check_QR_order, mPayerNickname);
        }
    }

    /**
     * Supplies defaults: no-op action, null intent, empty title and body. Subclasses override only
     * what their type needs, so a class that skips createPendingIntent has no tap target.
     */
    public abstract static class PushType {
        /**
         * Extra key for the order id in the lock and paid broadcasts.
         */
        public static final String KEY_ORDER_ID = "key_order_id";

        public void action(Context context) {

        }

        /**
         * Null means this message has no screen to open.
         */
        public PendingIntent createPendingIntent(Context context, int id) {
            return null;
        }

        public String getTitle() {
            return "";
        }

        public String getValue() {
            return "";
        }
    }
}
