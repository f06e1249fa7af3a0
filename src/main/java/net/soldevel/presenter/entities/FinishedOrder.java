/*
 * Holds a finished order as Gson maps it from JSON and as Java serialization can write it, with
 * one user who added the order and one who locked it. The platform getters report the locker and
 * the origin getters report the adder. The bank and QR getters read the two Payment objects and
 * ignore their index or payType argument. getAmount and getQuantity choose between the plain and
 * the lock figures depending on whether mLockerId is empty. A missing payment proof is turned into
 * an empty string, and isPaymentProofComplete is based on that string.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.soldevel.Type.PayType;
import net.soldevel.presenter.interfaces.BaseOrder;
import net.soldevel.presenter.interfaces.PrimaryKey;

public class FinishedOrder extends BaseOrder implements Serializable,PrimaryKey {

    @SerializedName("adderId")
    private String mAdderId;
    /**
     * Starts as an empty string so that getAmount and getQuantity can test isEmpty. Empty means no
     * locker is recorded.
     */
    @SerializedName("lockerId")
    private String mLockerId = "";
    @SerializedName("adderPayment")
    private Payment mAdderPayment;
    @SerializedName("lockerPayment")
    private Payment mLockerPayment;
    @SerializedName("serialNumber")
    private String mSerialNumber;
    @SerializedName("orderId")
    private String mOrderId;
    /**
     * These are boxed Integers. getAmount and getQuantity read them only when a locker id is
     * present.
     */
    @SerializedName("lockAmount")
    private Integer mLockAmount;
    @SerializedName("lockQuantity")
    private Integer mLockQuantity;
    @SerializedName("amount")
    private int mAmount;
    @SerializedName("quantity")
    private int mQuantity;
    @SerializedName("fee")
    private Integer mFee;
    @SerializedName("createDate")
    private String mCreateDate;
    @SerializedName("addDate")
    private String mAddDate;
    @SerializedName("deadlineDate")
    private String mDeadlineDate;
    @SerializedName("lockDate")
    private String mLockDate;
    @SerializedName("paymentProof")
    private String mPaymentProof;
    @SerializedName("startToPayDate")
    private String mStartToPayDate;
    @SerializedName("paidDate")
    private String mPaidDate;
    @SerializedName("adderNickname")
    private String mAdderNickname;
    @SerializedName("lockerNickname")
    private String mLockerNickname;
    @SerializedName("orderType")
    private String mOrderType;
    @SerializedName("paymentType")
    private String mPaymentType;
    @SerializedName("adderRole")
    private String mAdderRole;
    @SerializedName("isPaid")
    private Boolean mIsPaid;
    @SerializedName("isExtended")
    private Boolean mIsExtended;
    @SerializedName("price")
    private Double mPrice;
    @SerializedName("banks")
    private List<Bank> mBanks;
    @SerializedName("qrcodes")
    private List<QRCode> mQRCodes;
    @SerializedName("priceDiff")
    private String mPriceDiff;
    @SerializedName("region")
    private String region;

    /**
     * In this type the platform user is the locker.
     */
    @Override
    public String getPlatformUserNick() {
        return mLockerNickname;
    }

    @Override
    public String getPlatformUid() {
        return mLockerId;
    }

    /**
     * In this type the origin user is the adder.
     */
    @Override
    public String getOriginPlatformUid() {
        return mAdderId;
    }

    @Override
    public String getOriginPlatformUserNick() {
        return mAdderNickname;
    }

    @Override
    public String getCreateDate() {
        return mCreateDate;
    }

    @Override
    public String getLockDate() {
        return mLockDate;
    }

    @Override
    public String getOrderType() {
        return mOrderType;
    }

    /**
     * The coin type is the constant "G" and comes from no JSON field.
     */
    @Override
    public String getCoinType() {
        return "G";
    }

    @Override
    public String getOrderId() {
        return mOrderId;
    }

    @Override
    public String getOrderSerial() {
        return mSerialNumber;
    }

    /**
     * The index is ignored, so every index returns the name of the single adder payment. That same
     * name also serves as the origin QR code name.
     */
    @Override
    public String getOriginBankName(int index) {
        return mAdderPayment.getName();
    }

    @Override
    public String getOriginBankBranch(int index) {
        return mAdderPayment.getMBranch();
    }

    /**
     * Goes through getAdderPayment, which returns the same mAdderPayment field that the
     * neighbouring getters read directly.
     */
    @Override
    public String getOriginBankAccount(int index) {
        return getAdderPayment().getMAccount();
    }

    @Override
    public String getOriginBankUsername(int index) {
        return getAdderPayment().getMUsername();
    }

    @Override
    public String getOriginQrCodeName(PayType payType) {
        return mAdderPayment.getName();
    }

    @Override
    public String getOriginQrCodeResId(PayType payType) {
        return mAdderPayment.getMResId();
    }

    /**
     * The locker bank getters and QR getters all read mLockerPayment, so the bank name and the QR
     * name are the same value.
     */
    @Override
    public String getLockerBankName() {
        return mLockerPayment.getName();
    }

    @Override
    public String getLockerBankBranch() {
        return mLockerPayment.getMBranch();
    }

    @Override
    public String getLockerBankAccount() {
        return getLockerPayment().getMAccount();
    }

    @Override
    public String getLockerBankUsername() {
        return getLockerPayment().getMUsername();
    }

    /**
     * There is no QR code type here. The pay type comes from getLockerPayType.
     */
    @Override
    public PayType getLockerQrCodeType() {
        return null;
    }

    /**
     * Builds the PayType from the paymentType string through PayType.newInstance.
     */
    @Override
    public PayType getLockerPayType() {
        return PayType.newInstance(mPaymentType);
    }

    @Override
    public String getLockerQrCodeName() {
        return mLockerPayment.getName();
    }

    @Override
    public String getLockerQrCodeResId() {
        return mLockerPayment.getMResId();
    }

    /**
     * Turns a null proof into an empty string, so callers and isPaymentProofComplete never see
     * null.
     */
    @Override
    public String getPaymentProofId() {
        return mPaymentProof == null ? "" : mPaymentProof;
    }

    @Override
    public String getPayReference() {
        return null;
    }


    @Override
    public List<Bank> getOriginBanks() {
        return mBanks;
    }

    @Override
    public List<QRCode> getOriginQRCodes() {
        return mQRCodes;
    }


    @Override
    public boolean isPaid() {
        return mIsPaid;
    }


    @Override
    public boolean isRealName() {
        return false;
    }


    @Override
    public boolean isNeedHandshake() {
        return false;
    }


    /**
     * Without a locker it returns the full amount; with one it returns the locked part. For
     * example, lockerId "" and amount 500 gives 500, while lockerId "u1" and lockAmount 200 gives
     * 200.
     */
    @Override
    public int getAmount() {
        return mLockerId.isEmpty()?mAmount:mLockAmount;
    }

    /**
     * Returns null, not mOrderId.
     */
    @Override
    public String getKey() {
        return null;
    }

    /**
     * Uses the same locker test as getAmount, choosing between quantity and lockQuantity.
     */
    @Override
    public int getQuantity() {
        return mLockerId.isEmpty()?mQuantity:mLockQuantity;
    }

    @Override
    public Double getPrice() {
        return mPrice;
    }

    @Override
    public String getOrderHandshakeStatus() {
        return null;
    }

    @Override
    public Bank getLockerBank() {
        return null;
    }

    @Override
    public String getOrderDeadlineDate() {
        return mDeadlineDate;
    }

    @Override
    public String getDelayTo() {
        return null;
    }

    @Override
    public String getOrderUserLevel() {
        return null;
    }

    @Override
    public boolean isExtended() {
        return mIsExtended;
    }

    @Override
    public String getRegionName() {
        return region;
    }

    /**
     * This is false when paymentProof is null or empty, because getPaymentProofId maps null to an
     * empty string first.
     */
    @Override
    public boolean isPaymentProofComplete() {
        return !getPaymentProofId().isEmpty();
    }

    @Override
    public String getPriceDiff() {
        return mPriceDiff;
    }


    /**
     * Each wallet id comes from its own Payment object: the adder's from mAdderPayment and the
     * locker's from mLockerPayment.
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
    public Boolean isCanDelete() {
        return false;
    }

    @Override
    public Boolean isStop() {
        return false;
    }

    /**
     * Returns the stored object itself, which is the same one the bank and QR getters above read.
     */
    @Override
    public Payment getAdderPayment() {
        return mAdderPayment;
    }

    @Override
    public Payment getLockerPayment() {
        return mLockerPayment;
    }

    @Override
    public boolean isSplit() {
        return false;
    }

    @Override
    public boolean isWaitingOrder() {
        return false;
    }


}
