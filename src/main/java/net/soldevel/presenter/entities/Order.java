/*
 * Holds one order deserialized by Gson and exposes it through the BaseOrder interface, so code
 * written against BaseOrder can read it like any other order. JSON keys fill the annotated fields,
 * and the getters hand them back, parsing numeric strings with Integer.parseInt on each call. Bank
 * and QR-code lookups are indexed or filtered over the origin lists and fall back to empty
 * strings. The locker-side, payment-proof, deadline and wallet getters return fixed values,
 * because this type only holds the adder's data. Lock date, paid flag and delay target are set
 * through chaining setters, and the order id doubles as the PrimaryKey.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.soldevel.Type.PayType;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.interfaces.BaseOrder;
import net.soldevel.presenter.interfaces.PrimaryKey;

public class Order extends BaseOrder implements Serializable, PrimaryKey {

    @SerializedName("orderId")
    private String mOrderId;
    @SerializedName("banks")
    private List<Bank> mBanks;
    @SerializedName("qrcodes")
    private List<QRCode> mQRCodes;

    @SerializedName("region")
    private String mRegionNickName;
    @SerializedName("price")
    private Double mPrice;
    @SerializedName("quantity")
    private String mQuantity;
    @SerializedName("quantityLowerBound")
    private String mQuantityLowerBound;
    @SerializedName("incrementBase")
    private String mIncrementBase;
    @SerializedName("priceDiff")
    private String mPriceDiff;

    @SerializedName("orderType")
    private String mOrderType;

    @SerializedName("adderIsRealNameApproved")
    private boolean mAdderIsRealNameApproved;
    @SerializedName("createDate")
    private String mCreateDate;
    @SerializedName("adderId")
    private String mAdderId;
    @SerializedName("adderNickname")
    private String mAdderNickname;
    @SerializedName("adderLevel")
    private String mAdderLevel;

    @SerializedName("scoreAverage")
    private int mScoreAverage;
    @SerializedName("scoreCount")
    private int mScoreCount;
    @SerializedName("needHandshake")
    private boolean mNeedHandshake;
    @SerializedName("canDelete")
    private Boolean mCanDelete;
    @SerializedName("canSplit")
    private boolean mCanSplit;
    @SerializedName("amount")
    private String mAmount;
    @SerializedName("isStop")
    private Boolean mIsStop;
    @SerializedName("startToPayDate")
    private String mStartToPayDate;
    private boolean mIsPaid;
    private String mLockDate;

    /**
     * Starts as an empty string and keeps that value when the JSON leaves out serialNumber, so
     * getOrderSerial returns "" rather than null in that case.
     */
    @SerializedName("serialNumber")
    private String mSerialNumber = "";

    private String DelayTo;

    /**
     * True only when the bank list exists and has more than order entries: with two banks,
     * hasBank(1) is true and hasBank(2) is false. The getOriginBank* methods check it first and
     * return "" for an index past the end instead of calling get.
     */
    public boolean hasBank(int order) {
        return mBanks != null && mBanks.size() > order;
    }

    @Override
    public String getOriginBankAccount(int banks) {
        return hasBank(banks) ? getOriginBanks().get(banks).getAccount() : "";
    }

    @Override
    public String getOriginBankBranch(int banks) {
        return hasBank(banks) ? getOriginBanks().get(banks).getBranch() : "";
    }

    @Override
    public String getOriginBankName(int banks) {
        return hasBank(banks) ? getOriginBanks().get(banks).getName() : "";
    }

    @Override
    public String getOriginBankUsername(int banks) {
        return hasBank(banks) ? getOriginBanks().get(banks).getUsername() : "";
    }

    /**
     * Scans the origin QR codes in list order and returns the first one whose pay type is the same
     * value as type (compared with ==). Returns null when the list is null or nothing matches, and
     * both QR getters below turn that null into "".
     */
    protected QRCode getTargetQrCode(PayType type) {
        if (getOriginQRCodes() != null) {
            for (QRCode qr : getOriginQRCodes())
                if (qr.getPayType() == type)
                    return qr;
        }
        return null;
    }

    @Override
    public String getOriginQrCodeName(PayType type) {
        QRCode qr = getTargetQrCode(type);
        return qr == null ? "" : qr.getName();
    }

    @Override
    public String getOriginQrCodeResId(PayType type) {
        QRCode qr = getTargetQrCode(type);
        return qr == null ? "" : qr.getResId();
    }
    
    /**
     * This type holds no locker-side data, so both locker pay types are fixed at ALL_PAY and the
     * locker, pay-reference and proof strings below are all empty.
     */
    @Override
    public PayType getLockerQrCodeType() {
        return PayType.ALL_PAY;
    }

    @Override
    public PayType getLockerPayType() {
        return PayType.ALL_PAY;
    }

    @Override
    public String getLockerBankAccount() {
        return "";
    }

    @Override
    public String getLockerBankBranch() {
        return "";
    }

    @Override
    public String getPayReference() {
        return "";
    }

    @Override
    public String getLockerBankName() {
        return "";
    }

    @Override
    public String getLockerBankUsername() {
        return "";
    }

    @Override
    public String getLockerQrCodeName() {
        return "";
    }

    @Override
    public String getLockerQrCodeResId() {
        return "";
    }

    @Override
    public String getPaymentProofId() {
        return "";
    }

    @Override
    public String getDelayTo() {
        return DelayTo;
    }

    @Override
    public String getOrderId() {
        return mOrderId;
    }

    @Override
    public String getOrderSerial() {
        return mSerialNumber;
    }

    @Override
    public String getOrderType() {
        return mOrderType;
    }

    /**
     * The coin type comes from the app-wide setting in GlobalVars, not from the JSON.
     */
    @Override
    public String getCoinType() {
        return GlobalVars.getMainCoinType();
    }

    /**
     * Both the platform uid and the origin uid resolve to the adder id, and both nickname getters
     * return the adder nickname.
     */
    @Override
    public String getPlatformUid() {
        return mAdderId;
    }

    @Override
    public String getOriginPlatformUid() {
        return getPlatformUid();
    }

    @Override
    public String getOriginPlatformUserNick() {
        return mAdderNickname;
    }

    @Override
    public String getPlatformUserNick() {
        return mAdderNickname;
    }

    /**
     * Parses the string on every call. Integer.parseInt throws NumberFormatException for null or
     * for text that is not a whole number, such as "1.5".
     */
    @Override
    public int getAmount() {
        return Integer.parseInt(mAmount);
    }

    @Override
    public int getQuantity() {
        return Integer.parseInt(mQuantity);
    }

    @Override
    public List<Bank> getOriginBanks() {
        return mBanks;
    }

    @Override
    public String getCreateDate() {
        return mCreateDate;
    }

    @Override
    public List<QRCode> getOriginQRCodes() {
        return mQRCodes;
    }

    @Override
    public String getOrderDeadlineDate() {
        return "";
    }

    @Override
    public String getOrderHandshakeStatus() {
        return "";
    }

    @Override
    public String getLockDate() {
        return mLockDate;
    }

    @Override
    public boolean isPaid() {
        return mIsPaid;
    }

    @Override
    public boolean isExtended() {
        return false;
    }

    @Override
    public boolean isPaymentProofComplete() {
        return false;
    }

    @Override
    public Double getPrice() {
        return mPrice;
    }

    /**
     * Setters return this so calls can chain, for example order.setLockDate(d).setPaid(true).
     */
    public Order setLockDate(String lockDate) {
        mLockDate = lockDate;
        return this;
    }

    public Order setPaid(boolean isPaid) {
        mIsPaid = isPaid;
        return this;
    }

    public Order setDelayTo(String delayTo) {
        DelayTo = delayTo;
        return this;
    }

    /**
     * The order id is the PrimaryKey, so two Order objects with the same orderId share a key.
     */
    @Override
    public String getKey() {
        return getOrderId();
    }

    /**
     * The lower limit and increment base are parsed the same way as getAmount. The upper limit is
     * simply the full quantity, so quantity "500" with lower bound "100" gives limits 100 and 500.
     */
    public int getLowerLimit() {
        return Integer.parseInt(mQuantityLowerBound);
    }

    public int getIncrementBase() {
        return Integer.parseInt(mIncrementBase);
    }

    public int getUpperLimit() {
        return getQuantity();
    }

    @Override
    public boolean isRealName() {
        return mAdderIsRealNameApproved;
    }

    @Override
    public boolean isNeedHandshake() {
        return mNeedHandshake;
    }

    @Override
    public boolean isSplit() {
        return mCanSplit;
    }

    @Override
    public String getOrderUserLevel() {
        return mAdderLevel;
    }

    /**
     * An order counts as waiting while its start-to-pay date is still the default date, as judged
     * by DateFormatterUtil.isDefaultDate. OrderAdd and OrderLock delegate to this kind of check.
     */
    @Override
    public boolean isWaitingOrder() {
        return DateFormatterUtil.isDefaultDate(mStartToPayDate);
    }

    @Override
    public String getRegionName() {
        return mRegionNickName;
    }

    @Override
    public String getPriceDiff() {
        return mPriceDiff;
    }

    /**
     * Returns the boxed Boolean as is, so it is null when the JSON omits canDelete. The same holds
     * for isStop and for the Double from getPrice.
     */
    @Override
    public Boolean isCanDelete() {
        return mCanDelete;
    }

    @Override
    public Boolean isStop() {
        return mIsStop;
    }

    @Override
    public String getEcnyAdderWalletID() {
        return "";
    }

    @Override
    public String getEcnyLockerWalletID() {
        return "";
    }

    /**
     * This type has no locker bank or payment objects, so these getters return null rather than
     * empty objects.
     */
    @Override
    public Bank getLockerBank() {
        return null;
    }

    @Override
    public Payment getAdderPayment() {
        return null;
    }

    @Override
    public Payment getLockerPayment() {
        return null;
    }
}
