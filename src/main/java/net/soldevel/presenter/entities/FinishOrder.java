/*
 * Holds one finished trade as Gson reads it from JSON, with the owner in the platform_* fields and
 * the counterparty in the trans_* fields, and answers the BaseOrder accessor set from that data.
 * Many accessors do not read their own fields but delegate to the nested LockOrder held in
 * mPayload, so those calls need a payload to be present. Other accessors read top-level fields
 * directly, and the rest return fixed values. getKey takes its value from the payload's order id,
 * and JsonOrderInfo.toDatabaseFormat uses that value as the primary key of the stored row.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.soldevel.Type.PayType;
import net.soldevel.presenter.interfaces.BaseOrder;
import net.soldevel.presenter.interfaces.PrimaryKey;

public class FinishOrder  extends BaseOrder implements PrimaryKey {

    @SerializedName("orderid")
    private String mOrderId;

    @SerializedName("create_date")
    private String mCreateDate;

    @SerializedName("serial_number")
    private String mOrderSerial;

    @SerializedName("ordertype")
    private String mOrderType;

    @SerializedName("cointype")
    private String mCoinType;

    @SerializedName("platform_id")
    private String mPlatformId;

    @SerializedName("platform_nick")
    private String mPlatformNick;

    @SerializedName("platform_uid")
    private String mPlatformUid;

    @SerializedName("payment_proof")
    private String mPaymentProofId;

    @SerializedName("amount")
    private int mAmount;

    @SerializedName("quantity")
    private int mQuantity;

    @SerializedName("sellrate")
    private int mSellRate;

    @SerializedName("buyrate")
    private int mBuyRate;

    @SerializedName("pay_type")
    private String mPayType;

    @SerializedName("priceDiff")
    private String mPriceDiff;

    @SerializedName("pbid")
    private String mPbId;

    /**
     * Nested order object that backs every delegating getter below. It stays null when the JSON
     * has no payload key.
     */
    @SerializedName("payload")
    private LockOrder mPayload;

    @SerializedName("trans_platform_id")
    private String mTransPlatformId;

    @SerializedName("trans_platform_nick")
    private String mTransPlatformNick;

    @SerializedName("trans_platform_uid")
    private String mTransPlatformUid;

    @SerializedName("trans_sellrate")
    private int mTransSellRate;

    @SerializedName("trans_buyrate")
    private int mTransBuyRate;

    @SerializedName("trans_amount")
    private int mTransAmount;

    @SerializedName("trans_quantity")
    private int mTransQuantity;

    @SerializedName("owner_banks")
    private List<Bank> mOwnerBanks;

    @SerializedName("trans_banks")
    private List<Bank> mTransBanks;

    @SerializedName("owner_trade_info")
    private TradeInfo mOwnerTradeInfo;

    @SerializedName("trans_trade_info")
    private TradeInfo mTransTradeInfo;

    @SerializedName("region")
    private String region;

    /**
     * Returns the same object as getOrder. The delegating getters call one or the other, so both
     * routes lead to mPayload.
     */
    public LockOrder getLockOrder() {
        return mPayload;
    }

    /**
     * Gives a new, empty TradeInfo when owner_trade_info was absent, so callers never get null.
     * That object is not stored, so each such call returns a different instance.
     */
    public TradeInfo getOwnerTradeInfo() {
        return mOwnerTradeInfo!=null?mOwnerTradeInfo:new TradeInfo();
    }

    /**
     * Has the same null fallback as getOwnerTradeInfo, applied to trans_trade_info.
     */
    public TradeInfo getTransTradeInfo() {
        return mTransTradeInfo!=null?mTransTradeInfo:new TradeInfo();
    }

    public LockOrder getOrder()
    {
        return mPayload;
    }

    public String getPayType() {
        return mPayType;
    }

    @Override
    public String getPlatformUserNick() {
        return mPlatformNick;
    }

    @Override
    public String getPlatformUid() {
        return mPlatformUid;
    }


    /**
     * Reads the same field as getPlatformUid, so in this type the origin user and the platform
     * user are the same.
     */
    @Override
    public String getOriginPlatformUid() {
        return mPlatformUid;
    }

    /**
     * Reads the same field as getPlatformUserNick.
     */
    @Override
    public String getOriginPlatformUserNick() {
        return mPlatformNick;
    }

    /**
     * Takes the creation date from the payload, not from the top-level create_date field in
     * mCreateDate.
     */
    @Override
    public String getCreateDate() {
        return getOrder().getCreateDate();
    }

    @Override
    public String getLockDate() {
        return getLockOrder().getLockDate();
    }



    @Override
    public String getOrderType() {
        return mOrderType;
    }

    @Override
    public String getCoinType() {
        return mCoinType;
    }

    @Override
    public String getOrderId() {
        return mOrderId;
    }

    @Override
    public String getOrderSerial() {
        return mOrderSerial;
    }

    /**
     * Passes the index straight through to the payload, so what counts as a valid range is up to
     * LockOrder.
     */
    @Override
    public String getOriginBankName(int index) {
        return getLockOrder().getOriginBankName(index);
    }

    @Override
    public String getOriginBankBranch(int index) {
        return getLockOrder().getOriginBankBranch(index);
    }

    @Override
    public String getOriginBankAccount(int index) {
        return getLockOrder().getOriginBankAccount(index);
    }

    @Override
    public String getOriginBankUsername(int index) {
        return getLockOrder().getOriginBankUsername(index);
    }

    /**
     * Passes payType through to the payload unchanged.
     */
    @Override
    public String getOriginQrCodeName(PayType payType) {
        return getLockOrder().getOriginQrCodeName(payType);
    }

    @Override
    public String getOriginQrCodeResId(PayType payType) {
        return getLockOrder().getOriginQrCodeResId(payType);
    }

    @Override
    public String getLockerBankName() {
        return getLockOrder().getLockerBankName();
    }

    @Override
    public String getLockerBankBranch() {
        return getLockOrder().getLockerBankBranch();
    }

    @Override
    public String getLockerBankAccount() {
        return getLockOrder().getLockerBankAccount();
    }

    @Override
    public String getLockerBankUsername() {
        return getLockOrder().getLockerBankUsername();
    }

    @Override
    public PayType getLockerQrCodeType() {
        return getLockOrder().getLockerQrCodeType();
    }

    @Override
    public PayType getLockerPayType() {
        return getLockOrder().getLockerPayType();
    }

    @Override
    public String getLockerQrCodeName() {
        return getLockOrder().getLockerQrCodeName();
    }

    @Override
    public String getLockerQrCodeResId() {
        return getLockOrder().getLockerQrCodeResId();
    }

    @Override
    public String getPaymentProofId() {
        return mPaymentProofId;
    }

    /**
     * The payload supplies the paid, real-name and handshake flags; no top-level field holds them
     * here.
     */
    @Override
    public boolean isPaid() {
        return getLockOrder().isPaid();
    }

    @Override
    public boolean isRealName() {
        return getLockOrder().isRealName();
    }

    @Override
    public boolean isNeedHandshake() {
        return getLockOrder().isNeedHandshake();
    }

    @Override
    public String getOrderDeadlineDate() {
        return getLockOrder().getOrderDeadlineDate();
    }

    @Override
    public String getOrderHandshakeStatus() {
        return getLockOrder().getOrderHandshakeStatus();
    }

    /**
     * Returns trans_amount, while getQuantity returns the plain quantity field. For example, JSON
     * with amount 100 and trans_amount 80 makes this return 80.
     */
    @Override
    public int getAmount() {
        return mTransAmount;
    }

    @Override
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Price is fixed at 0.0. None of the rate fields feed into it.
     */
    @Override
    public Double getPrice() {
        return 0.0;
    }

    /**
     * Reads the key from the payload's orderid, not from mOrderId. JsonOrderInfo stores this value
     * in its orderid primary-key column.
     */
    @Override
    public String getKey() {
        return getOrder().getOrderId();
    }

    @Override
    public String getPayReference() {
        return getOrder().getPayReference();
    }

    /**
     * Returns the region string exactly as it came from JSON, or null if it was absent.
     */
    @Override
    public String getRegionName() {
        return region;
    }

    @Override
    public String getPriceDiff() {
        return mPriceDiff;
    }

    /**
     * isCanDelete and isStop are fixed at false for this type.
     */
    @Override
    public Boolean isCanDelete() {
        return false;
    }

    @Override
    public Boolean isStop() {
        return false;
    }

    /**
     * No adder payment, delay target or locker payment object is kept here, so these return null.
     */
    @Override
    public Payment getAdderPayment() {
        return null;
    }

    @Override
    public String getDelayTo() {
        return null;
    }

    /**
     * The wallet ids and the user level return empty strings, not null.
     */
    @Override
    public String getEcnyAdderWalletID() {
        return "";
    }

    @Override
    public String getEcnyLockerWalletID() {
        return "";
    }

    @Override
    public String getOrderUserLevel() {
        return "";
    }

    /**
     * Returns null. The owner_banks list in mOwnerBanks is not used here.
     */
    @Override
    public List<Bank> getOriginBanks() {
        return null;
    }

    @Override
    public List<QRCode> getOriginQRCodes() {
        return null;
    }

    @Override
    public Bank getLockerBank() {
        return null;
    }

    @Override
    public Payment getLockerPayment() {
        return null;
    }

    @Override
    public boolean isSplit() {
        return false;
    }

    @Override
    public boolean isWaitingOrder() {
        return false;
    }

    @Override
    public boolean isExtended() {
        return false;
    }

    /**
     * Always reports the payment proof as complete, whatever mPaymentProofId holds.
     */
    @Override
    public boolean isPaymentProofComplete() {
        return true;
    }
}
