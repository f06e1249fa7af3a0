/*
 * Holds one lock order as Gson parses it from JSON, with the adder's side and the locker's side
 * each carrying a Payment, and exposes it through the BaseOrder accessors. The bank and QR-code
 * getters first ask a private has* check whether that Payment has a non-empty bank or QR-code id,
 * and return an empty string if it does not. Dates stay as the raw strings received;
 * isWaitingOrder and getLockDate read mStartToPayDate through the date utilities. getKey supplies
 * the order id, which lets the object serve as a PrimaryKey.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.interfaces.BaseOrder;
import net.soldevel.presenter.interfaces.PrimaryKey;

public class LockOrder extends BaseOrder implements Serializable, PrimaryKey {

    @SerializedName("adderId")
    private String  mAdderId;

    @SerializedName("adderLevel")
    private String  mAdderLevel;

    @SerializedName("adderNickname")
    private String  mAdderNickname;

    @SerializedName("adderPayment")
    private Payment mAdderPayment;

    @SerializedName("createDate")
    private String  mCreateDate;

    @SerializedName("paymentProof")
    private String  mPaymentProofId;

    /**
     * Start-to-pay date; while it still holds the default date, the order counts as waiting in
     * isWaitingOrder.
     */
    @SerializedName("startToPayDate")
    private String  mStartToPayDate;

    @SerializedName("deadlineDate")
    private String  mDeadlineDate;

    @SerializedName("paidDate")
    private String  mPaidDate;

    /**
     * The boxed flags and counts stay null when their key is missing; isPaid, isExtended,
     * getAmount and getQuantity unbox them and then throw NullPointerException.
     */
    @SerializedName("isPaid")
    private Boolean mIsPaid;

    @SerializedName("isExtended")
    private Boolean mIsExtended;

    @SerializedName("lockAmount")
    private Integer mLockAmount;

    @SerializedName("lockQuantity")
    private Integer mLockQuantity;

    @SerializedName("lockerId")
    private String  mLockerId;

    @SerializedName("lockerLevel")
    private String  mLockerLevel;

    @SerializedName("lockerNickname")
    private String  mLockerNickname;

    @SerializedName("lockerPayment")
    private Payment mLockerPayment;

    @SerializedName("orderId")
    private String  mOrderId;

    @SerializedName("serialNumber")
    private String  mOrderSerial;

    @SerializedName("orderType")
    private String  mOrderType;

    @SerializedName("priceDiff")
    private String  mPriceDiff;

    @SerializedName("paymentType")
    private String  mPaymentType;

    @SerializedName("price")
    private Double  mPrice;

    @SerializedName("region")
    private String  region;

    @Override
    public boolean isWaitingOrder() {
        // Waiting means payment has not started yet; DateFormatterUtil decides whether
        // mStartToPayDate still holds its default value.
        return (DateFormatterUtil.isDefaultDate(mStartToPayDate));
    }

    @Override
    public String getOrderDeadlineDate() {
        return mDeadlineDate;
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
     * All of the origin bank getters read the single adder Payment, so mAdderPayment must be
     * non-null or hasOriginBank throws.
     */
    @Override
    public String getOriginBankName(int index) {
        return (hasOriginBank()) ? mAdderPayment.getName() : "";
    }

    @Override
    public String getOriginBankBranch(int index) {
        return (hasOriginBank()) ? mAdderPayment.getMBranch() : "";
    }

    @Override
    public String getOriginBankAccount(int mAccount) {
        return (hasOriginBank()) ? mAdderPayment.getMAccount() : "";
    }

    @Override
    public String getOriginBankUsername(int index) {
        return (hasOriginBank()) ? mAdderPayment.getMUsername() : "";
    }

    @Override
    public String getOriginQrCodeName(PayType payType) {
        return (hasOriginQrCodes()) ? mAdderPayment.getName() : "";
    }

    @Override
    public String getOriginQrCodeResId(PayType payType) {
        return (hasOriginQrCodes()) ? mAdderPayment.getMResId() : "";
    }

    @Override
    public String getLockerBankName() {
        return (hasLockerBank()) ? mLockerPayment.getName() : "";
    }

    @Override
    public String getLockerBankBranch() {
        return (hasLockerBank()) ? mLockerPayment.getMBranch() : "";
    }

    @Override
    public String getLockerBankAccount() {
        return (hasLockerBank()) ? mLockerPayment.getMAccount() : "";
    }

    @Override
    public String getLockerBankUsername() {
        return (hasLockerBank()) ? mLockerPayment.getMUsername() : "";
    }

    @Override
    public PayType getLockerQrCodeType() {
        // Without a locker QR-code id, the type falls back to PayType.ALL_PAY rather than to an
        // empty value.
        return hasLockerQrCode() ? PayType.newInstance(mLockerPayment.getMQrType()) : PayType.ALL_PAY;
    }

    @Override
    public PayType getLockerPayType() {
        // Built from the order's own paymentType string, whether or not the locker Payment has a
        // bank or a QR code.
        return PayType.newInstance(mPaymentType);
    }

    @Override
    public String getLockerQrCodeName() {
        return hasLockerQrCode() ? mLockerPayment.getName() : "";
    }

    @Override
    public String getLockerQrCodeResId() {
        return hasLockerQrCode() ? mLockerPayment.getMResId() : "";
    }

    @Override
    public String getPaymentProofId() {
        return mPaymentProofId;
    }

    @Override
    public String getOriginPlatformUid() {
        return mAdderId;
    }

    @Override
    public String getOriginPlatformUserNick() {
        return mAdderNickname;
    }

    @Override
    public String getPlatformUserNick() {
        return mLockerNickname;
    }

    @Override
    public int getAmount() {
        return mLockAmount;
    }

    @Override
    public int getQuantity() {
        return mLockQuantity;
    }

    @Override
    public String getOrderType() {
        return mOrderType;
    }

    @Override
    public String getCoinType() {
        // The coin type is not part of the order JSON; it is the app-wide main coin type held in
        // GlobalVars.
        return GlobalVars.getMainCoinType();
    }

    @Override
    public Double getPrice() {
        return mPrice;
    }

    @Override
    public boolean isPaid() {
        return mIsPaid;
    }

    @Override
    public String getCreateDate() {
        return mCreateDate;
    }

    @Override
    public String getLockDate() {
        // getOrderHandshakeStatus in this class returns an empty string, so the first test always
        // passes here. The start-to-pay date is used when CheckUtil accepts it as a valid date,
        // and the create date is used otherwise.
        return (!getOrderHandshakeStatus().equals("no_use") && CheckUtil.isValidDate(mStartToPayDate)) ? mStartToPayDate : mCreateDate;
    }

    /**
     * An empty bank id means the adder has no bank account on this order, and the bank getters
     * then return an empty string.
     */
    private boolean hasOriginBank() {
        return !mAdderPayment.getMBid().equals("");
    }

    /**
     * The same test for QR codes, made on the adder Payment's QR-code id.
     */
    private boolean hasOriginQrCodes() {
        return !mAdderPayment.getMQrCodeId().equals("");
    }

    /**
     * Locker-side counterparts of the two checks above; mLockerPayment must be non-null.
     */
    private boolean hasLockerBank() {
        return !mLockerPayment.getMBid().equals("");
    }

    private boolean hasLockerQrCode() {
        return !mLockerPayment.getMQrCodeId().equals("");
    }

    @Override
    public String getKey() {
        // The order id doubles as the primary key, so two LockOrder objects with the same id give
        // the same key.
        return getOrderId();
    }

    @Override public Bank getLockerBank() {return null;}
    @Override public Payment getLockerPayment() {return null;}
    @Override public List<Bank> getOriginBanks() {return null;}
    @Override public List<QRCode> getOriginQRCodes() {return null;}
    @Override public Payment getAdderPayment() {return null;}

    @Override
    public String getPayReference() {
        return mPaymentProofId;
    }

    @Override
    public String getOrderUserLevel() {
        return mLockerLevel;
    }

    @Override
    public boolean isExtended() {
        return mIsExtended;
    }

    @Override
    public String getRegionName() {
        return region;
    }

    @Override
    public boolean isPaymentProofComplete() {
        // Complete means a non-empty proof id; the paymentProof key must be present, or isEmpty
        // throws on null.
        return !mPaymentProofId.isEmpty();
    }

    @Override
    public String getPriceDiff() {
        return mPriceDiff;
    }

    /**
     * Both Ecny wallet getters read the Payment directly, with no has* check, and return whatever
     * it holds.
     */
    @Override
    public String getEcnyAdderWalletID() {
        return mAdderPayment.getEcnyWalletID();
    }

    @Override
    public String getEcnyLockerWalletID() {
        return mLockerPayment.getEcnyWalletID();
    }

    @Override
    public String getDelayTo() {return ""; }

    @Override
    public String getOrderHandshakeStatus() { return ""; }

    @Override
    public boolean isNeedHandshake() {return false;}

    @Override
    public boolean isRealName() {return false;}

    @Override
    public Boolean isCanDelete() {return false;}

    @Override
    public boolean isSplit() {return false;}

    @Override
    public Boolean isStop() {return false;}

    @Override
    public String getPlatformUid() {return "";}
}
