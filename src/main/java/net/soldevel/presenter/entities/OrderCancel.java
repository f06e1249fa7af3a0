/*
 * Describes a cancelled order. It is either deserialized from a server reply through the annotated
 * fields, or built locally from a list row by newInstance. Setters return this so newInstance can
 * fill it in one chain. Fields with no counterpart in the list row keep their defaults when built
 * that way: self id and nickname, trader id, payments, create date and start-to-pay date.
 * getPayType converts the stored payment-type text through PayType.newInstance.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import net.soldevel.Type.PayType;

public class OrderCancel extends ExtraResponse {
    @SerializedName("orderId")
    private String mOrderId;
    @SerializedName("serialNumber")
    private String mSerialNumber;
    @SerializedName("orderType")
    private String mOrderType;
    @SerializedName("selfId")
    private String mSelfId;
    @SerializedName("selfNickname")
    private String mSelfNickname;
    @SerializedName("traderId")
    private String mTraderId;
    @SerializedName("traderNickname")
    private String mTraderNickname;
    @SerializedName("isOwner")
    private Boolean mIsOwner;
    /**
     * Lock quantity and amount are ints here, while OrderListItem keeps them as strings and parses
     * them when read.
     */
    @SerializedName("lockQuantity")
    private int mLockQuantity;
    @SerializedName("lockAmount")
    private int mLockAmount;
    @SerializedName("price")
    private float mPrice;
    @SerializedName("paymentType")
    private String mPaymentType;
    /**
     * The JSON key is reason, but the accessors are named setCancelReason and getCancelReason.
     */
    @SerializedName("reason")
    private String mReason;

    @SerializedName("createDate")
    private String mCreateDate;
    /**
     * The payments are only filled from JSON, since no setter exists for them, so copies made by
     * newInstance leave them null.
     */
    @SerializedName("selfPayment")
    private Payment mSelfPayment;
    @SerializedName("traderPayment")
    private Payment mTraderPayment;
    @SerializedName("lockDate")
    private String mLockDate;
    @SerializedName("startToPayDate")
    private String mStartToPayDate;

    /**
     * Copies the fields an OrderListItem carries and always sets isOwner to true. The row's
     * Integer lock quantity and amount unbox into the int setters, and its float price passes
     * straight through. The start-to-pay date is not copied even though a setter exists for it.
     */
    static public OrderCancel newInstance(OrderList.OrderListItem order) {
        return new OrderCancel()
                .setTraderNickname(order.getTraderNickname())
                .setLockAmount(order.getLockAmount())
                .setPrice(order.getPrice())
                .setLockQuantity(order.getLockQuantity())
                .setOrderId(order.getOrderId())
                .setSerialNumber(order.getOrderSerial())
                .setLockDate(order.getLockDate())
                .setIsOwner(true)
                .setOrderType(order.getOrderType())
                .setPaymentType(order.getPaymentType())
                .setCancelReason(order.getCancelReason());
    }

    public String getOrderId() {
        return mOrderId;
    }

    public OrderCancel setOrderId(String orderId) {
        mOrderId = orderId;
        return this;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public OrderCancel setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
        return this;
    }

    public String getOrderType() {
        return mOrderType;
    }

    public OrderCancel setOrderType(String orderType) {
        mOrderType = orderType;
        return this;
    }

    public String getSelfId() {
        return mSelfId;
    }

    public String getSelfNickname() {
        return mSelfNickname;
    }

    public String getTraderId() {
        return mTraderId;
    }

    public String getTraderNickname() {
        return mTraderNickname;
    }

    public OrderCancel setTraderNickname(String traderNickName) {
        mTraderNickname = traderNickName;
        return this;
    }

    public Boolean isOwner() {
        return mIsOwner;
    }

    /**
     * The Boolean is boxed, so isOwner returns null when the JSON omits isOwner and no setter has
     * run.
     */
    public OrderCancel setIsOwner(Boolean isOwner) {
        mIsOwner = isOwner;
        return this;
    }

    public int getLockQuantity() {
        return mLockQuantity;
    }

    public OrderCancel setLockQuantity(int qty) {
        mLockQuantity = qty;
        return this;
    }

    public int getLockAmount() {
        return mLockAmount;
    }

    public OrderCancel setLockAmount(int amt) {
        mLockAmount = amt;
        return this;
    }

    public float getPrice() {
        return mPrice;
    }

    public OrderCancel setPrice(float price) {
        mPrice = price;
        return this;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public OrderCancel setPaymentType(String type) {
        mPaymentType = type;
        return this;
    }

    public OrderCancel setCancelReason(String reason) {
        mReason = reason;
        return this;
    }

    public String getCancelReason() {
        return mReason;
    }

    public Payment getSelfPayment() {
        return mSelfPayment;
    }

    public Payment getTraderPayment() {
        return mTraderPayment;
    }

    public String getLockDate() {
        return mLockDate;
    }

    public OrderCancel setLockDate(String date) {
        mLockDate = date;
        return this;
    }

    public String getStartToPayDate() {
        return mStartToPayDate;
    }

    public OrderCancel setStartToPayDate(String date) {
        mStartToPayDate = date;
        return this;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    /**
     * Converts on every call, so a change made through setPaymentType shows up in the next result.
     */
    public PayType getPayType() {
        return PayType.newInstance(getPaymentType());
    }
}
