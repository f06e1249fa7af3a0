/*
 * Describes one payment QR-code account, either as received from the server or built locally from
 * a PayType. The stored qrType string is turned back into a PayType on each getPayType call. The
 * status string is matched against the codes of the nested StatusType. getTarget picks the first
 * code in a list with a given PayType and falls back to a placeholder built from PayType.NULL.
 */
package net.soldevel.presenter.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.soldevel.R;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.ResourceUtil;

public class QRCode extends ExtraResponse implements Serializable {

    @SerializedName("qrCodeID")
    private String mQrCodeID = "";

    @SerializedName("bankNote")
    private String mBankNote;

    @SerializedName("memberID")
    private String mMemberID = "";

    @SerializedName("qrType")
    private String mType = "";

    @SerializedName("name")
    private String mName = "";

    @SerializedName("nameNote")
    private String mNameNote = "";

    @SerializedName("account")
    private String mAccount = "";

    @SerializedName("resID")
    private String mResId = "";

    @SerializedName("uploadDate")
    private String mUploadDate = "";

    @SerializedName("status")
    private String mStatus = "";

    @SerializedName("updateCount")
    private Integer mUpdateCount;

    @SerializedName("callbackURL")
    private String mCallbackURL = "";

    /**
     * Starts true, so an instance built through the constructor reads as expired.
     * ReceiveAccountItem then shows it disabled.
     */
    @SerializedName("expired")
    private Boolean mExpired = true;

    @SerializedName("currentReviewNote")
    private String mCurrentReviewNote = "";

    @SerializedName("eCNYData")
    private EcnyData mEcnyData;

    /**
     * Sets only the type and display name: the PayType's request code and the string resolved from
     * its name resource. Status stays empty, so getStatusType gives NOT_APPROVED.
     */
    public QRCode(PayType payType) {
        mType = payType.getRequestCode();
        mName = ResourceUtil.getString(payType.getName());
    }

    public String getQrCodeID() {
        return mQrCodeID;
    }

    public String getBankNote() {
        return mBankNote;
    }

    public String getMemberID() {
        return mMemberID;
    }

    /**
     * Both eCNY getters read through mEcnyData, which nothing here assigns. They need the server
     * to have sent 'eCNYData'.
     */
    public String getEcnyWalletID() {
        return mEcnyData.getWalletID();
    }

    public String getEcnyNickName() {
        return mEcnyData.getNickName();
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getNameNote() {
        return mNameNote;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getUploadDate() {
        return mUploadDate;
    }

    public Integer getUpdateCount() {
        return mUpdateCount;
    }

    public String getCallbackURL() {
        return mCallbackURL;
    }

    public Boolean getExpired() {
        return mExpired;
    }

    /**
     * The reject reason is the server's 'currentReviewNote' field.
     */
    public String getRejectReason() {
        return mCurrentReviewNote;
    }

    /**
     * Rebuilt from mType on every call rather than cached. isEnableSwitchPayType and getNameRes
     * both go through it.
     */
    public PayType getPayType() {
        return PayType.newInstance(getType());
    }

    public boolean isEnableSwitchPayType() {
        return getPayType().isEnableSwitch();
    }

    public int getNameRes() {
        return getPayType().getName();
    }

    /**
     * Calling equals on the constant's code keeps a null mStatus from throwing. An unknown or
     * empty status matches no constant here, whereas getStatusType maps it to NOT_APPROVED.
     */
    public boolean equalsStatus(StatusType statusType) {
        return statusType.getCode().equals(mStatus);
    }

    public StatusType getStatusType() {
        return StatusType.getInstance(mStatus);
    }

    /**
     * PayTypes are compared by reference with ==, and the first match wins. An empty list or no
     * match yields a fresh PayType.NULL placeholder rather than null.
     */
    public static QRCode getTarget(List<QRCode> qrcodes, PayType payType) {
        for (QRCode qrCode : qrcodes)
            if (qrCode.getPayType() == payType)
                return qrCode;
        return new QRCode(PayType.NULL);
    }

    public enum StatusType {

        APPROVED("Approved", R.string.approved),
        REVIEW("Review", R.string.wait_for_review),
        NOT_APPROVED("NotApproved", R.string.unapproved);

        private String mCode;

        private int mTextRes;

        StatusType(String code, int textRes) {
            mCode = code;
            mTextRes = textRes;
        }

        /**
         * Case-sensitive linear search over the three codes. Anything else, including null or "",
         * falls back to NOT_APPROVED.
         */
        public static StatusType getInstance(String statusCode) {
            for (StatusType statusType : StatusType.values())
                if (statusType.getCode().equals(statusCode))
                    return statusType;
            return NOT_APPROVED;
        }

        public String getCode() {
            return mCode;
        }

        public int getTextRes() {
            return mTextRes;
        }
    }

    /**
     * Includes only type, name and status. Every other field is left out of the text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QRCode{");
        sb.append(", mType='").append(mType).append('\'');
        sb.append(", mName='").append(mName).append('\'');
        sb.append(", mStatus='").append(mStatus).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public QRCode setResId(String resId) {
        mResId = resId;
        return this;
    }

    /**
     * TextUtils.isEmpty covers both null and "", so this never returns null.
     */
    public String getResId() {
        return TextUtils.isEmpty(mResId) ? "" : mResId;
    }

}
