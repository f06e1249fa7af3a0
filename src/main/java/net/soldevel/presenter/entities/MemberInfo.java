/*
 * Wraps a member profile response, which Gson fills with a nested Data object plus top-level
 * wallet and QR-code lists and a main coin type. Most public getters simply forward to getData(),
 * so they all need the "data" key to have been present. The QR-code helpers go through
 * getQrCodes(), which substitutes an empty list when the "qrCodes" key is missing. The Boolean
 * getters on the outer class box Data's primitive flags or compute from Data, so none of them
 * returns null once Data exists.
 */
package net.soldevel.presenter.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.soldevel.Type.PayType;

public class MemberInfo extends ExtraResponse implements Serializable {

    @SerializedName("data")
    private Data mData;

    /**
     * Left null when the key is absent, and getWallets returns it as it is, so callers may receive
     * null.
     */
    @SerializedName("wallets")
    private List<WalletItem> mWallets = null;

    /**
     * Null when absent; it is read only through getQrCodes, which replaces null with an empty
     * list.
     */
    @SerializedName("qrCodes")
    private List<QRCode> mQrCodes = null;

    @SerializedName("mainCoinType")
    private String mMainCoinType;

    public Data getData() {
        return mData;
    }

    public String getMainCoinType() {
        return mMainCoinType;
    }

    public List<WalletItem> getWallets() {
        return mWallets;
    }

    private List<QRCode> getQrCodes() {
        // Returns the stored list itself when present, or a new empty list when the key was
        // missing, so the loops below need no null check.
        return (mQrCodes == null) ? new ArrayList<QRCode>() : mQrCodes;
    }

    public String getQrCodeResID(PayType payType) {
        // Linear scan that returns the resource id of the first QR code whose pay type matches.
        // With several codes of one type, later entries are never reached; no match gives an empty
        // string.
        for (QRCode qrCode : getQrCodes()) {
            if (qrCode.getPayType() == payType)
                return qrCode.getResId();
        }
        return "";
    }

    public Boolean isQrCodeResIDValuable(PayType payType) {
        // Decides on the first matching entry only. If the first QR code of that type has an empty
        // resource id, the result is false even when a later one of the same type has an id; no
        // match also gives false.
        for (QRCode qrCode : getQrCodes()) {
            if (qrCode.getPayType() == payType)
                return !qrCode.getResId().isEmpty();
        }
        return false;
    }

    /**
     * From here on each getter dereferences getData(), so a response without a "data" key makes
     * them throw NullPointerException.
     */
    public String getCountryCode() {
        return getData().getCountryCode();
    }

    public String getMobile() {
        return getData().getMobile();
    }

    public String getEmail() {
        return getData().getEmail();
    }

    public String getNick() {
        return getData().getNick();
    }

    /**
     * Returns Data's bank list as stored, which is null when the "banks" key is absent.
     */
    public List<Bank> getBanks() {
        return getData().getBanks();
    }

    public String getAvatarId() {
        return getData().getAvatarId();
    }

    public boolean isPlatformBinding() {
        return getData().isPlatformBinding();
    }

    public boolean isPlatformBindingOnce() {
        return getData().isPlatformBindingOnce();
    }

    public boolean isSetRealName() {
        return getData().isSetRealName();
    }

    public String getRealNameStatus() {
        return getData().getRealNameStatus();
    }

    public String getRealName() {
        return getData().getRealName();
    }

    public String getVipLevelShowAPP() { return getData().getVipLevelShowAPP(); }

    /**
     * TextUtils.isEmpty treats null and "" alike, so this is true only for a non-null, non-empty
     * label.
     */
    public Boolean isVipLevelShowAPP() { return !TextUtils.isEmpty(getData().getVipLevelShowAPP()); }

    /**
     * Returns the raw registerDate string.
     */
    public String getRegisterInfo() { return getData().getRegisterInfo(); }

    /**
     * Integer values pass through boxed, so these getters can return null when the key is missing,
     * unlike the boolean flags, which default to false.
     */
    public Integer getRegisterMonthPass() { return getData().getRegisterMonthPass(); }

    public Integer getUpperTradeAmount() { return getData().getUpperTradeAmount(); }

    public String getNextAllowRealNameUploadDate() { return getData().getNextAllowRealNameUploadDate(); }

    public Integer getLockRealNameUploadMinutes() { return getData().getLockRealNameUploadMinutes(); }

    public Boolean getMerchantRecordSwitchStatus() { return getData().getMerchantRecordSwitchStatus(); }

    public Boolean getLoginOTPSwitchStatus() { return getData().getLoginOTPSwitchStatus(); }

    public Boolean isCanTransactionOut() { return getData().isCanTransactionOut(); }

    /**
     * The bound stays a string as received and is not parsed here; the same holds for the remit
     * bounds below.
     */
    public String getTransactionOutUpperBound() { return getData().getTransactionOutUpperBound(); }

    public Boolean isShowPrivateMerchantRecord() { return getData().isShowPrivateMerchantRecord(); }

    public Boolean isRealNameBypass() { return getData().isRealNameBypass(); }

    public Boolean isCanQrCodeRemit() { return getData().isCanQrCodeRemit(); }

    public Boolean getQrCodeRemitSwitchType() { return getData().getQrCodeRemitSwitchType(); }

    public String getRemitPerQuantityLowerBound() { return getData().getRemitPerQuantityLowerBound(); }

    public String getRemitPerQuantityUpperBound() { return getData().getRemitPerQuantityUpperBound(); }

    /**
     * Guest status is derived, not stored: Data compares vipLevel with "guest".
     */
    public Boolean isGuest() {
        return getData().isGuest();
    }

    public Boolean isSetSecurityQA() {
        return getData().isSetSecurityQA();
    }

    /**
     * canAdd and canLock default to false when missing, so an absent permission reads as not
     * allowed.
     */
    public Boolean canAddOrder() {
        return getData().canAddOrder();
    }

    public Boolean canLockOrder() {
        return getData().canLockOrder();
    }

    public String getUsdtUID() {
        return getData().getUsdtUID();
    }

    public List<QRCode> getEnableSwitchQrCodes() {
        // Builds a new list on each call, keeping input order, of the QR codes whose
        // isEnableSwitchPayType is true; the stored list is not modified.
        List<QRCode> enableSwitchQrCodes = new ArrayList<>();
        for (QRCode qrCode : getQrCodes()) {
            if (qrCode.isEnableSwitchPayType()) {
                enableSwitchQrCodes.add(qrCode);
            }
        }
        return enableSwitchQrCodes;
    }

    /**
     * Non-static inner class holding the "data" object. Gson fills its fields by reflection;
     * absent boolean keys stay false, while absent strings, numbers and objects stay null.
     */
    private class Data implements Serializable {

        @SerializedName("banks")
        private List<Bank> mBanks = null;

        @SerializedName("countryCode")
        private String mCountryCode;

        @SerializedName("email")
        private String mEmail;

        @SerializedName("has_transpass")
        private boolean mHasTransPassword;

        @SerializedName("mobile")
        private String mMobile;

        @SerializedName("nick")
        private String mNick;

        @SerializedName("resource_upload_id")
        private String mAvatarId;

        @SerializedName("realNameStatus")
        private String mRealNameStatus;

        @SerializedName("realName")
        private String mRealName;

        @SerializedName("platformBinding")
        private boolean mPlatformBinding;

        @SerializedName("platformBindingOnce")
        private boolean sPlatformBindingOnce;

        @SerializedName("upperTradeAmount")
        private Integer mUpperTradeAmount;

        @SerializedName("registerDate")
        private String mRegisterDate;

        @SerializedName("registerMonthPass")
        private Integer mRegisterMonthPass;

        @SerializedName("vipLevelShowAPP")
        private String mVipLevelShowAPP;

        @SerializedName("nextAllowRealNameUploadDate")
        private String mNextAllowRealNameUploadDate;

        @SerializedName("lockRealNameUploadMinutes")
        private Integer mLockRealNameUploadMinutes;

        @SerializedName("merchantRecordSwitchForAPP")
        private boolean mMerchantRecordSwitchStatus;

        @SerializedName("loginOTPSwitch")
        private boolean mLoginOTPSwitchStatus;

        @SerializedName("transactionOutUpperBound")
        private String mTransactionOutUpperBound;

        @SerializedName("canTransactionOut")
        private boolean isCanTransactionOut;

        @SerializedName("merchantRecordSwitchForAPPBK")
        private boolean mIsShowPrivateMerchantRecord;

        @SerializedName("realNameBypass")
        private boolean isRealNameBypass;

        @SerializedName("canRemit")
        private boolean isCanQrCodeRemit;

        @SerializedName("remitSwitch")
        private boolean mQrCodeRemitSwitch;

        @SerializedName("remitPerQuantityLowerBound")
        private String mRemitPerQuantityLowerBound;

        @SerializedName("remitPerQuantityUpperBound")
        private String mRemitPerQuantityUpperBound;

        @SerializedName("userLevel")
        private String mUserLevel;

        @SerializedName("vipLevel")
        private String mVipLevel;

        @SerializedName("setSecurityQA")
        private boolean mIsSetSecurityQA;

        @SerializedName("account")
        private String mAccount;

        @SerializedName("multiLocks")
        private Integer mMultiLocks;

        @SerializedName("passwordExpired")
        private boolean isPasswordExpired;

        @SerializedName("maxNumberOfOrderLocks")
        private MaxNumberOfOrderLocks mMaxNumberOfOrderLocks;

        @SerializedName("permissions")
        private Permissions mPermissions;

        @SerializedName("canAdd")
        private boolean            mCanAddOrder;

        @SerializedName("canLock")
        private boolean            mCanLockOrder;

        @SerializedName("canSplit")
        private boolean            mCanSplit;

        @SerializedName("canTrade")
        private boolean            mCanTrade;

        @SerializedName("usdtUID")
        private String             mUsdtUID;

        public List<Bank> getBanks() {
            return mBanks;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

        public String getEmail() {
            return mEmail;
        }

        public boolean isHasTransPassword() {
            return mHasTransPassword;
        }

        public String getMobile() {
            return mMobile;
        }

        public String getNick() {
            return mNick;
        }

        public String getAvatarId() {
            return mAvatarId;
        }

		public String getRealNameStatus() {
      		return mRealNameStatus;
    	}

        public String getRealName() {
            return mRealName;
        }

        public boolean isSetRealName() {
            // "Approved" is the only status counted as set. The comparison is case-sensitive, and
            // it throws if realNameStatus was absent.
            return mRealNameStatus.equals("Approved");
        }

        public boolean isPlatformBinding() {
            return mPlatformBinding;
        }

        public boolean isPlatformBindingOnce() {
            return sPlatformBindingOnce;
        }

        public Integer getUpperTradeAmount() { return mUpperTradeAmount; }

        public String getRegisterInfo() { return mRegisterDate; }

        public Integer getRegisterMonthPass() { return mRegisterMonthPass; }

        public String getVipLevelShowAPP() { return mVipLevelShowAPP; }

        public String getNextAllowRealNameUploadDate() { return mNextAllowRealNameUploadDate; }

        public Integer getLockRealNameUploadMinutes() { return mLockRealNameUploadMinutes; }

        public boolean getMerchantRecordSwitchStatus() { return mMerchantRecordSwitchStatus; }

        public boolean getLoginOTPSwitchStatus() { return mLoginOTPSwitchStatus; }

        public boolean isShowPrivateMerchantRecord() { return mIsShowPrivateMerchantRecord; }

        public boolean isRealNameBypass() { return isRealNameBypass; }

        public boolean isCanTransactionOut() { return isCanTransactionOut; }

        public String getTransactionOutUpperBound() { return mTransactionOutUpperBound; }

        public boolean isCanQrCodeRemit() { return isCanQrCodeRemit; }

        public boolean getQrCodeRemitSwitchType() { return mQrCodeRemitSwitch; }

        public String getRemitPerQuantityLowerBound() { return mRemitPerQuantityLowerBound; }

        public String getRemitPerQuantityUpperBound() { return mRemitPerQuantityUpperBound; }

        public boolean isGuest() {
            // Case-sensitive match on vipLevel; a missing vipLevel key makes this throw rather
            // than return false.
            return mVipLevel.equals("guest");
        }

        public boolean isSetSecurityQA() { return mIsSetSecurityQA; }

        public boolean canAddOrder() { return mCanAddOrder; }

        public boolean canLockOrder() {return mCanLockOrder; }

        public String getUsdtUID() { return mUsdtUID; }
    }
}
