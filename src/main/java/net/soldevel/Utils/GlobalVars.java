/*
 * Holds the signed-in member's session and profile state in static fields that any screen can
 * read, so no instance is ever created. The state is filled in two steps: setMemberLogin stores
 * the account, access token, nick and uid from the login response. setMemberInfo then copies the
 * full profile, wallets, banks, QR codes and permission flags from member info. initMember clears
 * much of it again. The query helpers derive answers from this state, such as whether a bank card
 * or approved QR code exists, whether real-name verification is still required, or whether payment
 * setup is invalid.
 */
package net.soldevel.Utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.LoginActivity;
import net.soldevel.R;
import net.soldevel.Type.PayType;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.BankList;
import net.soldevel.presenter.entities.KycInfo;
import net.soldevel.presenter.entities.MemberInfo;
import net.soldevel.presenter.entities.MemberLogin;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.SystemInfo;
import net.soldevel.presenter.entities.WalletItem;

public class GlobalVars {
    public static final int ORDER_MIN_LIMIT = 10;
    public static final int ORDER_MAX_LIMIT = 50000;
    public static final int ORDER_TIMES_LIMIT = 10;

    /**
     * Written directly by setMemberLogin and initMember; an empty string is the value initMember
     * restores when no member is signed in.
     */
    public static String access_token = "";

    public static String account = "";

    public static String memberCountryCode = "";
    public static String memberMail = "";
    public static String memberMobile = "";
    /**
     * Written by both setMemberLogin and setMemberInfo, so whichever of the two runs last decides
     * the nick that getMemberNick and getFirstNick see.
     */
    private static String memberNick = "";
    public static String memberUid = "";

    public static boolean sIsLife;                      // 是否完成活體偵測
    public static String ip = "";

    /**
     * initMember writes this same literal back, so a change to the default must be made in both
     * places to stay consistent.
     */
    public static String qrCodePublicKey = "QR_CODE_KEY_PLACEHOLDER_32_CHARS";           // qr public key

    public static final int REQUEST_IMAGE_CAPTURE = 203;


    // 用戶銀行底下
    private static String mRegisterBankUserName;                  // 銀行戶名
    private static String mRegisterBankID;                        // 銀行戶名的ID 統一編號
    private static String mRegisterBankBranch;                    // 用戶銀行分行
    private static String mRegisterBankAccountNo;                 // 用戶銀行帳號
    private static boolean mIsNewRegistered;                      // 紀錄是否為新註冊
    private static boolean mMerchantRecordSwitchStatus;           // 商家交易記錄開關狀態
    private static boolean mIsShowPrivateMerchantRecord;          // 是否顯示商家交易記錄
    private static String mTransactionOutUpperBound;              // 交易轉出上限
    private static String mRemitPerQuantityLowerBound;            // qr code 拆單下限
    private static String mRemitPerQuantityUpperBound;            // qr code 拆單上限
    private static boolean mIsCanTransactionOut;                  // 是否具有轉出資格
    private static boolean mIsCanQrCodeRemit;                     // 是否可以開啟QrCode拆單功能
    private static boolean mQrCodeRemitSwitchType;                // QrCode 可調拆單預設開關
    private static boolean mIsGuest;                              // 是否為試用會員
    private static boolean mIsSetSecurityQA;                      // 是否有設置密保問題與答案
    private static boolean mCanAddOrder;                          // 是否可以新增訂單
    private static boolean mCanLockOrder;                         // 是否可以訂單鎖定
    private static boolean mLoginOTPSwitchStatus;                 // 用戶登入時是否需要輸入 OTP
    /**
     * Starts as an empty list and initMember replaces it with a new empty one, but setMyWallet
     * stores whatever it is given, which is why getMainCoinRate still checks it for null.
     */
    private static List<WalletItem> myWallet = new ArrayList<>();
    /**
     * Starts as an empty BankList and initMember resets it the same way; setBankList accepts any
     * reference, so hasBank checks both the holder and its inner list for null.
     */
    private static BankList myBank = new BankList();
    private static String sMainCoinType = ""; // 現金幣類型
    private static boolean sPlatformBinding;
    private static boolean sPlatformBindingOnce;
    private static boolean sIsLogin;
    private static SystemInfo sSystemInfo;
    /**
     * Stays null until setQRCodes runs; most readers go through getQRCodes, which substitutes an
     * empty list, while hasExpiredQrcode reads this field and checks for null itself.
     */
    private static List<QRCode> sQRCodes;
    private static Bitmap sAvatarBitmap;
    private static String sAvatarId;
    private static String tempBase64Image;

    private static Integer sUpperTradeAmount = 0;
    private static boolean sRealNameAuthentication; // 是否完成實名認証
    private static boolean mIsRealNameBypass;        // 是否不需實名 直接進入交易
    private static String realNameStatus = "";
    private static String realName = "";
    private static String registerDate = "";
    private static Integer registerMonthPass = 0;
    private static String mVipLevelShowAPP; // 用戶登入時顯示 VIP 制度
    private static boolean mIsVipLevelShowAPP; // 用戶登入時顯示 VIP 制度
    private static String nextAllowRealNameUploadDate = "";
    private static Integer lockRealNameUploadMinutes = 0; // 上次上傳後，禁止再上傳的分鐘數
    /**
     * initMember does not reset this, nor loginAuthType, loginAccount or memberUid, so they keep
     * their last values after a reset until a new login overwrites them.
     */
    private static LoginActivity.LoginMethod loginMethod = LoginActivity.LoginMethod.ACCOUNT;    // 用戶登入的方式 (未登入狀態時預設為 account 登入)
    private static String loginAuthType = "0";         // 用戶登入的類型
    private static String loginAccount = "";         // 用戶登入的account
    private static KycInfo sKycInfo;
    private static String mUsdtUID;

    /**
     * Resets the session fields to their signed-out defaults. The permission and limit flags are
     * left as they were, including the order, remit, transaction-out, real-name and VIP flags, and
     * setMemberInfo is what refreshes them. Collections are replaced with new empty objects rather
     * than cleared, so a list a caller obtained earlier keeps its old contents.
     */
    public static void initMember() {
        sIsLogin = false;
        sIsLife = false;
        mIsNewRegistered = false;
        account = "";
        memberCountryCode = "";
        memberMobile = "";
        memberMail = "";
        access_token = "";
        memberNick = "";
        myWallet = new ArrayList<>();
        myBank = new BankList();
        sMainCoinType = "";
        sQRCodes = null;
        sSystemInfo = null;
        sAvatarBitmap = null;
        sAvatarId = null;
        sKycInfo = null;
        tempBase64Image = null;
        sUpperTradeAmount = 0;
        ip = "";
        qrCodePublicKey = "QR_CODE_KEY_PLACEHOLDER_32_CHARS";
        mRegisterBankUserName = "";
        mRegisterBankID = "";
        mRegisterBankBranch = "";
        mRegisterBankAccountNo = "";
        realName = "";
        mIsGuest = false;
        mUsdtUID = "";
    }

    public static void setBankList(BankList bankList) {
        // Stores the reference as given, including null; hasBank then reports no bank.
        myBank = bankList;
    }

    public static boolean hasBank() {
        // Each check guards the next one, so a null holder, a null inner list or an empty list all
        // count as having no bank.
        return myBank != null && myBank.getBanks() != null && myBank.getBanks().size() > 0;
    }

    public static boolean hasQrCode() {
        return getQRCodes() != null && getQRCodes().size() > 0;
    }

    public static boolean hasApprovedQrCode() {
        // Scans via getQRCodes, so a null stored list behaves like an empty one and yields false;
        // it returns on the first approved entry.
        for (QRCode qrCode : getQRCodes()) {
            if (qrCode.getStatusType() == QRCode.StatusType.APPROVED) {
                return true;
            }
        }
        return false;
    }

    public static List<QRCode> getApprovedQrCodes() {
        // A new list is built on every call, so adding to or removing from the result does not
        // change the stored QR codes.
        List<QRCode> qrCodeList = new ArrayList<>();
        for (QRCode qrCode : getQRCodes()) {
            if (qrCode.getStatusType() == QRCode.StatusType.APPROVED) {
                qrCodeList.add(qrCode);
            }
        }
        return qrCodeList;
    }

    public static boolean hasQrCode(PayType payType) {
        if (hasQrCode()) {
            // Pay types are enum constants compared by identity; the first entry with a matching
            // type ends the scan with true.
            for (QRCode qrCode : getQRCodes()) {
                if (payType == qrCode.getPayType()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static QRCode getQrCode(PayType payType) {
        // Returns the first entry of the given pay type. When there is none it returns a new
        // QRCode(PayType.NULL) rather than null, so callers test the pay type of the result
        // instead of checking for null.
        if (hasQrCode()) {
            for (QRCode qrCode : getQRCodes()) {
                if (payType == qrCode.getPayType()) {
                    return qrCode;
                }
            }
        }
        return new QRCode(PayType.NULL);
    }

    public static QRCode getSelectQrCode(PayType payType, String qrCodeID) {
        if (hasQrCode()) {
            for (QRCode qrCode : getQRCodes()) {
                // Both the ID and the pay type must match. equals is called on the stored code's
                // ID, so a null qrCodeID argument never matches and the PayType.NULL placeholder
                // is returned.
                if (qrCode.getQrCodeID().equals(qrCodeID) && payType == qrCode.getPayType()) {
                    return qrCode;
                }
            }
        }

        return new QRCode(PayType.NULL);
    }

    public static void setKycInfo(KycInfo iKycInfo) {
        sKycInfo = iKycInfo;
    }

    public static KycInfo getKycInfo() {
        return sKycInfo;
    }

    public static List<QRCode> getQRCodes() {
        // When the field is null, a new empty list is returned each time, and anything added to it
        // is lost. replaceQRCode depends on deleteQRCode having stored a real list first.
        return sQRCodes == null ? new ArrayList<>() : sQRCodes;
    }

    public static int getAliPayCount() {
        // Counts entries whose pay type is ALIPAY; with no stored codes the loop does not run and
        // the count is 0.
        int count = 0;
        for (QRCode qrCode : getQRCodes()) {
            if (qrCode.getPayType() == PayType.ALIPAY) {
                count++;
            }
        }
        return count;
    }

    public static int getECNYCount() {
        // Same counting as getAliPayCount, but for the ECNY pay type.
        int count = 0;
        for (QRCode qrCode : getQRCodes()) {
            if (qrCode.getPayType() == PayType.ECNY) {
                count++;
            }
        }
        return count;
    }

    public static void setQRCodes(List<QRCode> iQrCodes) {
        sQRCodes = iQrCodes;
    }

    public static void deleteQRCode(PayType payType) {
        // Builds a filtered copy that drops every entry of the given pay type, then stores it as
        // the new list. A caller holding the previous list reference does not see the removal, and
        // a null stored list becomes an empty one.
        List<QRCode> newQrCodeList = new ArrayList<>();
        for (QRCode qrCode : getQRCodes()) {
            if (payType != qrCode.getPayType()) {
                newQrCodeList.add(qrCode);
            }
        }
        setQRCodes(newQrCodeList);
    }

    public static void replaceQRCode(QRCode qrCode) {
        // The order matters here. deleteQRCode always stores a new list, so getQRCodes then
        // returns that stored list, and the add lands in shared state. Adding first could write
        // into a temporary list when the field was null. At most one code per pay type remains
        // afterwards.
        deleteQRCode(qrCode.getPayType());
        getQRCodes().add(qrCode);
    }

    public static List<Bank> getBanks() {
        // Falls back to the list held by a new, empty BankList when the member has no bank.
        return (hasBank() ? myBank : new BankList()).getBanks();
    }

    public static Bank getBank() {
        // Returns the first bank in list order, or null when hasBank is false.
        return hasBank() ? myBank.getBanks().get(0) : null;
    }

    public static boolean isIsLogin() {
        return sIsLogin;
    }

    public static void setIsLogin(boolean iIsLogin) {
        sIsLogin = iIsLogin;
    }

    public static String getMainCoinRate() {
        // The result is "1" whenever myWallet is non-null and "" only when it is null; the
        // wallet's contents are never read.
        String currentCoin = "1";
        if (myWallet != null) {
            return currentCoin;
        } else {
            return "";
        }
    }

    public static String getMainCoinType() {
        return sMainCoinType;
    }

    public static void setMainCoinType(String coinType) {
        sMainCoinType = coinType;
    }

    public static String getFirstNick() {
        String firstNick = "";

        // A null or empty nick gives "". Otherwise the result is the first UTF-16 unit, e.g. nick
        // "Alice" gives "A".
        if (memberNick != null && memberNick.length() > 0) {
            firstNick = memberNick.substring(0, 1);
        }
        return firstNick;
    }

    public static void setSystemInfo(SystemInfo iSystemInfo) {
        sSystemInfo = iSystemInfo;
    }

    public static SystemInfo getSystemInfo() {
        return sSystemInfo;
    }

    public static Boolean isLivingDetectionEnable() {
        // Dereferences sSystemInfo directly, so setSystemInfo must have stored a non-null value.
        // After initMember the field is null until then, and the same holds for getPayTypeSwitch.
        return sSystemInfo.isLivingDetectionEnable();
    }

    public static List<SystemInfo.PayTypeSwitch> getPayTypeSwitch() {
        return sSystemInfo.getPayTypeSwitch();
    }

    public static void setMyWallet(List<WalletItem> iMyWallet) {
        myWallet = iMyWallet;
    }

    /**
     * Copies the profile response into the static fields. It does not touch account, access_token
     * or memberUid, which come from setMemberLogin. It expects a non-null info and stores the
     * banks, wallet and QR code lists it returns by reference.
     */
    public static void setMemberInfo(MemberInfo info) {
        setMemberCountryCode(info.getCountryCode());
        setMemberMobile(info.getMobile());
        memberMail = info.getEmail();
        memberNick = info.getNick();
        setMainCoinType(info.getMainCoinType());
        setBankList(new BankList().setBanks(info.getBanks()));
        setMyWallet(info.getWallets());
        setQRCodes(info.getEnableSwitchQrCodes());
        setAvatarId(info.getAvatarId());
        setPlatformBinding(info.isPlatformBinding());
        setPlatformBindingOnce(info.isPlatformBindingOnce());
        setUpperTradeAmount(info.getUpperTradeAmount());
        setRealNameStatus(info.getRealNameStatus());
        setRealName(info.getRealName());
        setRegisterDate(info.getRegisterInfo());
        setRegisterMonthPass(info.getRegisterMonthPass());
        setVipLevelShowAPP(info.getVipLevelShowAPP());
        // The VIP notice is enabled only when the server allows it and the member is not a guest;
        // a guest with the flag on stores false.
        setIsVipLevelShowAPP(info.isVipLevelShowAPP() && !info.isGuest());
        setNextAllowRealNameUploadDate(info.getNextAllowRealNameUploadDate());
        setLockRealNameUploadMinutes(info.getLockRealNameUploadMinutes());
        setMerchantRecordSwitchStatus(info.getMerchantRecordSwitchStatus());
        setIsShowPrivateMerchantRecord(info.isShowPrivateMerchantRecord());
        setRealNameAuthentication(info.isSetRealName());
        setIsRealNameBypass(info.isRealNameBypass());
        setLoginOTPSwitchStatus(info.getLoginOTPSwitchStatus());
        setCanTransactionOut(info.isCanTransactionOut());
        setTransactionOutUpperBound(info.getTransactionOutUpperBound());
        setIsCanQrCodeRemit(info.isCanQrCodeRemit());
        setQrCodeRemitSwitchType(info.getQrCodeRemitSwitchType());
        setRemitPerQuantityLowerBound(info.getRemitPerQuantityLowerBound());
        setRemitPerQuantityUpperBound(info.getRemitPerQuantityUpperBound());
        setIsGuest(info.isGuest());
        setIsSetSecurityQA(info.isSetSecurityQA());
        setCanAddOrder(info.canAddOrder());
        setCanLockOrder(info.canLockOrder());
        setUsdtUID(info.getUsdtUID());
    }

    /**
     * Stores the credentials from the login response. loginAccount mirrors account here, so both
     * fields hold the same value right after login.
     */
    public static void setMemberLogin(MemberLogin info) {
        account = info.getAccount();
        access_token = info.getAccessToken();
        memberNick = info.getNick();
        memberUid = info.getUid();
        loginAccount = info.getAccount();
        // Every login resets the auth type to "0", overriding any value set earlier through
        // setLoginAuthType.
        loginAuthType = "0";
        // KYC data is stored only when the enable_kyc boolean resource is true, and the login
        // object itself is kept as the KycInfo. Otherwise sKycInfo keeps its previous value.
        if (ResourceUtil.getBoolean(R.bool.enable_kyc)) {
            setKycInfo(info);
        }
    }

    public static Bitmap getAvatarBitmap() {
        return sAvatarBitmap;
    }

    public static void setAvatarBitmap(Bitmap bitmap) {
        sAvatarBitmap = bitmap;
    }

    public static String getAvatarId() {
        // Turns a null or empty stored ID into "" so callers can compare or concatenate it without
        // a null check.
        return TextUtils.isEmpty(sAvatarId) ? "" : sAvatarId;
    }

    public static void setAvatarId(String avatarId) {
        sAvatarId = avatarId;
    }

    public static List<WalletItem> getMyWallet() {
        return myWallet;
    }

    public static String getMemberNick() {
        return memberNick;
    }

    public static String getTempBase64Image() {
        return tempBase64Image;
    }

    public static void setTempBase64Image(String iTempBase64Image) {
        tempBase64Image = iTempBase64Image;
    }

    /**
     * 確認用戶 mail、mobile、實名與密保問題是否有綁定
     */
    public static Boolean hasUnbindUserInfo() {
        // True as soon as any one item is missing. For example, a member with mail and mobile set
        // but an empty real name yields true, even if the security question is set.
        return TextUtils.isEmpty(memberMail) || TextUtils.isEmpty(getMemberMobile()) || TextUtils.isEmpty(getRealName()) || !mIsSetSecurityQA;
    }

    /**
     * 確認用戶 銀行是否已經為失效
     */
    public static Boolean hasDeprecationBank() {
        Boolean isDeprecation = false;

        // A null bank list counts as "no deprecated bank" and returns false.
        if (myBank.getBanks() == null) {
            return isDeprecation;
        }

        // Stops at the first bank flagged deprecated; the result only says whether at least one
        // exists.
        for (Bank itemBank: myBank.getBanks()) {
            if (itemBank.getDeprecation()==true) {
                isDeprecation = true;
                break;
            }
        }

        return isDeprecation;
    }

    public static Boolean hasExpiredQrcode() {
        Boolean isExpiredQrcode = false;

        // Reads the raw field, so a null list, like an empty one, gives false.
        if (sQRCodes == null) {
            return isExpiredQrcode;
        }

        // Stops at the first expired code; the result only says whether at least one exists.
        for (QRCode qrCode: sQRCodes) {
            if (qrCode.getExpired()==true) {
                isExpiredQrcode = true;
                break;
            }
        }

        return isExpiredQrcode;
    }

    public static String getMemberCountryCode() {
        return memberCountryCode;
    }

    public static void setMemberCountryCode(String iMemberCountryCode) {
        memberCountryCode = iMemberCountryCode;
    }

    public static String getMemberMobile() {
        return memberMobile;
    }

    public static void setMemberMobile(String iMemberMobile) {
        memberMobile = iMemberMobile;
    }

    public static boolean isPlatformBinding() {
        return sPlatformBinding;
    }

    public static void setPlatformBinding(boolean platformBinding) {
        sPlatformBinding = platformBinding;
    }


    public static boolean isPlatformBindingOnce() {
        return sPlatformBindingOnce;
    }

    public static void setPlatformBindingOnce(boolean platformBindingOnce) {
        sPlatformBindingOnce = platformBindingOnce;
    }

    public static Integer getUpperTradeAmount() {
        return Integer.valueOf(sUpperTradeAmount);
    }

    public static void setRealNameStatus(String str) {
        realNameStatus = str;
    }

    public static String getRealNameStatus() {
        return realNameStatus;
    }

    public static void setRealName(String str) {
        realName = str;
    }

    public static String getRealName() {
        return realName;
    }

    public static void setUpperTradeAmount(Integer upperTradeAmount) {
        sUpperTradeAmount = upperTradeAmount;
    }

    public static String getVipLevelShowAPP() {
        return mVipLevelShowAPP;
    }

    public static void setVipLevelShowAPP(String str) {
        mVipLevelShowAPP = str;
    }

    public static Boolean isVipLevelShowAPP() {
        return mIsVipLevelShowAPP;
    }

    public static void setIsVipLevelShowAPP(boolean isShow) {
        mIsVipLevelShowAPP = isShow;
    }

    public static void setRegisterDate(String str) {
        registerDate = str;
    }

    public static String getRegisterDate() {
        return registerDate;
    }

    public static void setRegisterMonthPass(Integer month) {
        registerMonthPass = month;
    }

    public static Integer getRegisterMonthPass() {
        return registerMonthPass;
    }

    public static void setNextAllowRealNameUploadDate(String str) {
        nextAllowRealNameUploadDate = str;
    }

    public static String getNextAllowRealNameUploadDate() {
        return nextAllowRealNameUploadDate;
    }

    public static void setLockRealNameUploadMinutes(Integer minutes) {
        lockRealNameUploadMinutes = minutes;
    }

    public static Integer getLockRealNameUploadMinutes() {
        return lockRealNameUploadMinutes;
    }

    public static void setLoginMethod(LoginActivity.LoginMethod method) {
        loginMethod = method;
    }

    public static LoginActivity.LoginMethod getLoginMethod() {
        return loginMethod;
    }

    public static void setLoginAuthType(String authType) {
        loginAuthType = authType;
    }

    public static String getLoginAuthType() {
        return loginAuthType;
    }

    public static void setLoginAccount(String account) {
        loginAccount = account;
    }

    public static String getLoginAccount() {
        return loginAccount;
    }

    public static boolean isNewRegistered() {
        return mIsNewRegistered;
    }

    public static void setIsNewRegistered(boolean isNewRegistered) {
        mIsNewRegistered = isNewRegistered;
    }

    public static Boolean getMerchantRecordSwitchStatus() {
        return mMerchantRecordSwitchStatus;
    }

    public static void setMerchantRecordSwitchStatus(boolean status) {
        mMerchantRecordSwitchStatus = status;
    }

    public static Boolean isShowPrivateMerchantRecord() {
        return mIsShowPrivateMerchantRecord;
    }

    public static void setIsShowPrivateMerchantRecord(boolean isShow) {
        mIsShowPrivateMerchantRecord = isShow;
    }

    public static void setRealNameAuthentication(Boolean bool) {
        sRealNameAuthentication = bool;
    }
    public static Boolean isRealNameAuthentication() { return sRealNameAuthentication; }

    public static Boolean isCanGoRealNameActivity() {
        // TextUtils.isEmpty covers both null and "", so a member with no status yet, or with
        // status "NotApproved", may open the real-name screen. Any other status string, compared
        // case-sensitively, returns false.
        return TextUtils.isEmpty(getRealNameStatus()) || getRealNameStatus().equals("NotApproved");
    }

    public static Boolean isRealNameBypass() {
        return mIsRealNameBypass;
    }

    public static void setIsRealNameBypass(boolean bool) {
        mIsRealNameBypass = bool;
    }

    /**
     * 確認使用者是否需要完成身分認證
     */
    public static Boolean isNeedToSetRealName() {
        // All three conditions must hold. For example, a non-guest with authentication false but
        // bypass true gets false, so the member is not sent to verification.
        return !isGuest() && !isRealNameAuthentication() && !isRealNameBypass();
    }

    public static Boolean getLoginOTPSwitchStatus() {
        return mLoginOTPSwitchStatus;
    }

    public static void setLoginOTPSwitchStatus(boolean status) {
        mLoginOTPSwitchStatus = status;
    }

    public static Boolean isCanTransactionOut() {
        return mIsCanTransactionOut;
    }

    public static void setCanTransactionOut(Boolean bool) {
        mIsCanTransactionOut = bool;
    }

    public static String getTransactionOutUpperBound() {
        return mTransactionOutUpperBound;
    }

    public static void setTransactionOutUpperBound(String str) {
        mTransactionOutUpperBound = str;
    }

    public static Boolean isCanQrCodeRemit() {
        return mIsCanQrCodeRemit;
    }

    public static void setIsCanQrCodeRemit(boolean isCan) {
        mIsCanQrCodeRemit = isCan;
    }

    public static Boolean getQrCodeRemitSwitchType() {
        return mQrCodeRemitSwitchType;
    }

    public static void setQrCodeRemitSwitchType(Boolean bool) {
        mQrCodeRemitSwitchType = bool;
    }

    public static String getRemitPerQuantityLowerBound() {
        return mRemitPerQuantityLowerBound;
    }

    public static void setRemitPerQuantityLowerBound(String str) {
        mRemitPerQuantityLowerBound = str;
    }

    public static String getRemitPerQuantityUpperBound() {
        return mRemitPerQuantityUpperBound;
    }

    public static void setRemitPerQuantityUpperBound(String str) {
        mRemitPerQuantityUpperBound = str;
    }

    public static String getRegisterBankUserName() {
        return mRegisterBankUserName;
    }

    public static void setRegisterBankUserName(String str) {
        mRegisterBankUserName = str;
    }

    public static String getRegisterBankID() {
        return mRegisterBankID;
    }

    public static void setRegisterBankID(String str) {
        mRegisterBankID = str;
    }

    public static String getRegisterBankBranch() {
        return mRegisterBankBranch;
    }

    public static void setRegisterBankBranch(String str) {
        mRegisterBankBranch = str;
    }

    public static String getRegisterBankAccountNo() {
        return mRegisterBankAccountNo;
    }

    public static void setRegisterBankAccountNo(String str) {
        mRegisterBankAccountNo = str;
    }

    public static Boolean isGuest() {
        return mIsGuest;
    }

    public static void setIsGuest(Boolean isGuest) {
        mIsGuest = isGuest;
    }

    public static Boolean isSetSecurityQA() {
        return mIsSetSecurityQA;
    }

    public static void setIsSetSecurityQA(Boolean bool) {
        mIsSetSecurityQA = bool;
    }

    public static Boolean isGuestNoBankCard() {
        // Combines the guest flag with CheckUtil.isUserHasBank rather than with hasBank in this
        // class.
        return isGuest() && !CheckUtil.isUserHasBank();
    }

    public static Boolean isInValidBankCard() {
        // Equivalent to the negation of CheckUtil.isUserHasBank.
        if (!CheckUtil.isUserHasBank()) {
            return true;
        }
        else {
            return false;
        }
    }


    public static Boolean isInValidQrCode() {
        // getQRCodes never returns null, so size() is safe here even before setQRCodes runs.
        List<QRCode> qrCodes = getQRCodes();
        // Only the first entry is examined. A list whose first code is pending and whose second is
        // approved is still reported invalid, and an empty list is invalid.
        if (qrCodes.size() > 0 && qrCodes.get(0).equalsStatus(QRCode.StatusType.APPROVED)) {
            return false;
        }
        else {
            return true;
        }

    }

    public static Boolean isInValidPayment() {
        // The QR code only counts when the real-name status is past the empty or "NotApproved"
        // state. For example, with status "NotApproved" and no bank, the result is true even with
        // an approved QR code. With any other status, a member with no bank but an approved first
        // QR code gets false.
        if (GlobalVars.isCanGoRealNameActivity()) {
            return (isInValidBankCard());
        }
        else {
            return (isInValidBankCard() && isInValidQrCode());
        }
    }

    public static Boolean canAddOrder() {
        return mCanAddOrder;
    }

    public static void setCanAddOrder(Boolean canAddOrder) {
        mCanAddOrder = canAddOrder;
    }
    public static Boolean canLockOrder() {
        return mCanLockOrder;
    }

    public static void setCanLockOrder(Boolean canLockOrder) {
        mCanLockOrder = canLockOrder;
    }


    public static String getUsdtUID() { return mUsdtUID; }
    public static void setUsdtUID(String usdtUID) { mUsdtUID = usdtUID; }

}
