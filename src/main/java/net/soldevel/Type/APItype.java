/*
 * Names each server call the app can make; a constant's @ApiRequest annotation, when present,
 * carries its settings: the response class to parse into (given as post or get), the DomainUrl
 * host, the CryptoAlgorithm for the body, the BodyMediaType, and whether the response is parsed at
 * all. Attributes left out fall back to the annotation's defaults, and constants with no
 * annotation declare none of these settings here. Constants that share a class, such as the three
 * bank edits or the two authentication calls, parse into the same type.
 */
package net.soldevel.Type;

import net.soldevel.UserCheck;
import net.soldevel.Utils.PostAPI.ApiRequest;
import net.soldevel.Utils.PostAPI.BodyMediaType;
import net.soldevel.Utils.PostAPI.CryptoAlgorithm;
import net.soldevel.Utils.PostAPI.DomainUrl;
import net.soldevel.presenter.TransactionList;
import net.soldevel.presenter.UsdtTransactionOutTrial;
import net.soldevel.presenter.WalletAddress;
import net.soldevel.presenter.entities.AvatarUploadToken;
import net.soldevel.presenter.entities.BankItemList;
import net.soldevel.presenter.entities.BankList;
import net.soldevel.presenter.entities.Blacklist;
import net.soldevel.presenter.entities.ClaimReward;
import net.soldevel.presenter.entities.ConfirmBeforeDeposit;
import net.soldevel.presenter.entities.CouponAdvertList;
import net.soldevel.presenter.entities.CouponExchange;
import net.soldevel.presenter.entities.CouponHistory;
import net.soldevel.presenter.entities.CouponTrial;
import net.soldevel.presenter.entities.Coupons;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.Domain;
import net.soldevel.presenter.entities.EventAdvertList;
import net.soldevel.presenter.entities.EventNewsTicker;
import net.soldevel.presenter.entities.FeedbackQuestionCategories;
import net.soldevel.presenter.entities.FileUpload;
import net.soldevel.presenter.entities.FinishedOrder;
import net.soldevel.presenter.entities.HistoryTraders;
import net.soldevel.presenter.entities.IntroducerRebatesInfo;
import net.soldevel.presenter.entities.IntroducerRebatesReceipt;
import net.soldevel.presenter.entities.IntroducerRebatesReport;
import net.soldevel.presenter.entities.IntroducerRebatesReportDetail;
import net.soldevel.presenter.entities.KycInfo;
import net.soldevel.presenter.entities.MemberInfo;
import net.soldevel.presenter.entities.MemberLevel;
import net.soldevel.presenter.entities.MemberLogin;
import net.soldevel.presenter.entities.MemberRegister;
import net.soldevel.presenter.entities.MerchantRecord;
import net.soldevel.presenter.entities.MessageReadContent;
import net.soldevel.presenter.entities.MessageReadList;
import net.soldevel.presenter.entities.MyFavourites;
import net.soldevel.presenter.entities.NoviceTeachingList;
import net.soldevel.presenter.entities.OrderAdd;
import net.soldevel.presenter.entities.OrderCancel;
import net.soldevel.presenter.entities.OrderDelete;
import net.soldevel.presenter.entities.OrderDetail;
import net.soldevel.presenter.entities.OrderExtend;
import net.soldevel.presenter.entities.OrderList;
import net.soldevel.presenter.entities.OrderLock;
import net.soldevel.presenter.entities.OrderQueryFilter;
import net.soldevel.presenter.entities.OrderSync;
import net.soldevel.presenter.entities.OrderTrial;
import net.soldevel.presenter.entities.PhotoPreview;
import net.soldevel.presenter.entities.PhotoUpload;
import net.soldevel.presenter.entities.ProxyToken;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.QrCodeRemit;
import net.soldevel.presenter.entities.QrCodeRemitScan;
import net.soldevel.presenter.entities.QrCodeRemitTrial;
import net.soldevel.presenter.entities.QueryRate;
import net.soldevel.presenter.entities.ReadStatus;
import net.soldevel.presenter.entities.RealNameAuthentication;
import net.soldevel.presenter.entities.ReturnKey;
import net.soldevel.presenter.entities.SafeQuestionList;
import net.soldevel.presenter.entities.SecurityQuestionsVerification;
import net.soldevel.presenter.entities.ServiceFlag;
import net.soldevel.presenter.entities.SystemInfo;
import net.soldevel.presenter.entities.TransactionAmountSetting;
import net.soldevel.presenter.entities.UsdtExchangeHistory;
import net.soldevel.presenter.entities.UsdtExchangeRate;
import net.soldevel.presenter.entities.UsdtExchangeTrial;
import net.soldevel.presenter.entities.UserSafeQuestionList;
import net.soldevel.presenter.entities.Version;
import net.soldevel.presenter.entities.VideoUpload;
import net.soldevel.presenter.entities.YueBaoBalanceInfo;
import net.soldevel.presenter.entities.YueBaoBalanceReceiptRecord;

public enum APItype {
    /**
     * Bare annotation, so every attribute takes its default value and no response class is named.
     */
    @ApiRequest
    base,
    /**
     * Login reply parsed into MemberLogin; host and crypto are left at their defaults.
     */
    @ApiRequest(post = MemberLogin.class)
    memberLogin,
    /**
     * Shares MemberRegister with memberGuestRegister below, so both registrations parse the same
     * reply shape.
     */
    @ApiRequest(post = MemberRegister.class)
    memberRegist,
    /**
     * Like every constant without an annotation, this one declares no response class, host or
     * crypto setting of its own.
     */
    mobileVerify,
    emailVerify,
    forgetByEmail,
    forgetByMobile,
    resetByEmail,
    resetByMobile,
    endresettrans,
    brtsemail,
    brtsmobile,
    /**
     * Names its reply class through get rather than post; banklistsub next to it has no
     * annotation.
     */
    @ApiRequest(get = BankItemList.class)
    banklist,
    banklistsub,
    /**
     * bankadd, bankdel and bankmod all parse into BankList.
     */
    @ApiRequest(post = BankList.class)
    bankadd,
    @ApiRequest(post = BankList.class)
    bankdel,
    @ApiRequest(post = BankList.class)
    bankmod,
    kycupload1,
    kycupload2,
    kycupload3,
    @ApiRequest(post = OrderAdd.class)
    orderadd,
    @ApiRequest(post = OrderQueryFilter.class)
    orderqueryFilter,
    @ApiRequest(post = OrderLock.class)
    orderlock,
    @ApiRequest(post = FinishedOrder.class)
    ordersetreached,
    ordersetpaid,
    orderhandshakeack,
    @ApiRequest(post = OrderDetail.class)
    orderdetail,
    @ApiRequest(post = OrderSync.class)
    ordersync,
    @ApiRequest(post = OrderDelete.class)
    orderDelete,
    @ApiRequest(post = OrderCancel.class)
    orderCancel,
    orderStop,
    @ApiRequest(post = QueryRate.class)
    queryrate,
    settranspass,
    resendEmail,
    resendMobile,
    @ApiRequest(post = MemberInfo.class)
    memberInfo,
    tokenIn,
    pay,
    exchange,
    /**
     * Sent to the official website host with CryptoAlgorithm.NONE, unlike the calls left on the
     * default host and crypto.
     */
    @ApiRequest(domain = DomainUrl.OFFICIAL_WEBSITE, cryptoAlgorithm = CryptoAlgorithm.NONE, post = Version.class)
    version,
    uploadQRCode,
    @ApiRequest(post = QRCode.class)
    downloadQRCode,
    deleteQRCode,
    @ApiRequest(post = KycInfo.class)
    kycInfo,
    @ApiRequest(post = OrderList.class)
    orderList,
    @ApiRequest(post = OrderExtend.class)
    orderExtend,
    @ApiRequest(post = CustomerService.class)
    customerService,
    changepass,
    memberVerifyNotify,
    memberVerifySubmit,
    @ApiRequest(post = TransactionAmountSetting.class)
    transactionAmountSetting,
    @ApiRequest(post = OrderTrial.class)
    orderTrial,
    qrCodeLogin,
    qrCodeDeposit,
    qrCodeBind,
    /**
     * Google Analytics host, no encryption, and isParseResponse set to false with no reply class;
     * it is the only constant that turns response parsing off.
     */
    @ApiRequest(domain = DomainUrl.GOOGLE_ANALYTICS, cryptoAlgorithm = CryptoAlgorithm.NONE, isParseResponse = false)
    googleAnalyticsFirstExecute,
    @ApiRequest(get = SafeQuestionList.class)
    securityQuestion,
    @ApiRequest(post = UserSafeQuestionList.class)
    userSecurityQuestions,
    /**
     * The reply class UserCheck lives in the root package, not presenter.entities.
     */
    @ApiRequest(post = UserCheck.class)
    usercheck,
    @ApiRequest(post = SecurityQuestionsVerification.class)
    securityQuestionsVerification,
    setForgetLoginPassword,
    setForgetTransactionPassword,
    checkAccountAndNickname,
    @ApiRequest(get = SystemInfo.class)
    systemInfo,
    /**
     * photoUpload, videoUpload, photoPreview and questionCategories all go to the customer service
     * host without encryption.
     */
    @ApiRequest(domain = DomainUrl.CUSTOMER_SERVICE, cryptoAlgorithm = CryptoAlgorithm.NONE, post = PhotoUpload.class)
    photoUpload,
    @ApiRequest(domain = DomainUrl.CUSTOMER_SERVICE, cryptoAlgorithm = CryptoAlgorithm.NONE, post = VideoUpload.class)
    videoUpload,
    @ApiRequest(domain = DomainUrl.CUSTOMER_SERVICE, cryptoAlgorithm = CryptoAlgorithm.NONE, get = PhotoPreview.class)
    photoPreview,
    /**
     * The token call stays on the default host, while avatarUpload below goes to the AVATAR host
     * unencrypted.
     */
    @ApiRequest(post = AvatarUploadToken.class)
    avatarUploadToken,
    @ApiRequest(domain = DomainUrl.AVATAR, cryptoAlgorithm = CryptoAlgorithm.NONE, post = FileUpload.class)
    avatarUpload,
    setResourceUploadId,
    @ApiRequest(post = ConfirmBeforeDeposit.class)
    confirmBeforeDeposit,
    /**
     * One of the two constants, with domain, that send a JSON body to the flag server without
     * encryption.
     */
    @ApiRequest(domain = DomainUrl.FLAG_SERVER, bodyMediaType = BodyMediaType.JSON, cryptoAlgorithm = CryptoAlgorithm.NONE, post = ServiceFlag.class)
    serviceFlag,
    /**
     * proxyToken and returnKey, both on the proxy host, are the only constants naming an algorithm
     * other than NONE: AES here, RSA for returnKey.
     */
    @ApiRequest(domain = DomainUrl.PROXY, cryptoAlgorithm = CryptoAlgorithm.AES, post = ProxyToken.class)
    proxyToken,
    @ApiRequest(domain = DomainUrl.PROXY, cryptoAlgorithm = CryptoAlgorithm.RSA, post = ReturnKey.class)
    returnKey,
    uploadResourceIdBinding,
    @ApiRequest(get = EventAdvertList.class)
    eventAdvert,
    @ApiRequest(get = CouponAdvertList.class)
    couponAdvert,
    @ApiRequest(post = MessageReadList.class)
    messageReadList,
    @ApiRequest(post = MessageReadContent.class)
    messageReadContent,
    messageSetRead,
    @ApiRequest(post = ClaimReward.class)
    claimReward,
    @ApiRequest(post = ReadStatus.class)
    messageReadStatus,
    /**
     * Log host, no encryption, and no reply class.
     */
    @ApiRequest(domain = DomainUrl.LOG, cryptoAlgorithm = CryptoAlgorithm.NONE)
    uploadLog,
    /**
     * WalletAddress, UsdtTransactionOutTrial and TransactionList come from the presenter package
     * itself rather than presenter.entities.
     */
    @ApiRequest(post = WalletAddress.class)
    usdtWalletAddress,
    usdtTransactionOut,
    @ApiRequest(post = UsdtTransactionOutTrial.class)
    usdtTransactionOutTrial,
    usdtExchange,
    @ApiRequest(post = UsdtExchangeTrial.class)
    usdtExchangeTrial,
    @ApiRequest(post = UsdtExchangeRate.class)
    usdtExchangeRate,
    @ApiRequest(post = TransactionList.class)
    usdtTransactionList,
    @ApiRequest(post = UsdtExchangeHistory.class)
    usdtExchangeHistory,
    @ApiRequest(get = Coupons.class)
    coupons,
    @ApiRequest(post = CouponTrial.class)
    couponTrial,
    @ApiRequest(post = CouponExchange.class)
    couponExchange,
    @ApiRequest(post = CouponHistory.class)
    couponHistory,
    sendMailVerification,
    setMail,
    sendMobileVerification,
    setMobile,
    paymentProofIdBinding,
    /**
     * Key server host, no encryption, and no reply class.
     */
    @ApiRequest(domain = DomainUrl.KEY_SERVER, cryptoAlgorithm = CryptoAlgorithm.NONE)
    testKeyServer,
    sendMobileOtp,
    verifyMobileOtp,
    transactionPasswordVerify,
    checkPaymentProgress,
    /**
     * Same flag-server JSON setup as serviceFlag, parsing into Domain.
     */
    @ApiRequest(domain = DomainUrl.FLAG_SERVER, bodyMediaType = BodyMediaType.JSON, cryptoAlgorithm = CryptoAlgorithm.NONE, post = Domain.class)
    domain,
    /**
     * realNameAuthentication and liveAuthentication share the RealNameAuthentication reply class.
     */
    @ApiRequest(post = RealNameAuthentication.class)
    realNameAuthentication,
    @ApiRequest(post = RealNameAuthentication.class)
    liveAuthentication,
    @ApiRequest(get = MemberLevel.class)
    memberLevel,
    @ApiRequest(get = NoviceTeachingList.class)
    noviceTeachingList,
    /**
     * Customer service host without encryption, with the reply class given through get.
     */
    @ApiRequest(domain = DomainUrl.CUSTOMER_SERVICE, cryptoAlgorithm = CryptoAlgorithm.NONE, get = FeedbackQuestionCategories.class)
    questionCategories,
    addFeedback,
    @ApiRequest(post = MerchantRecord.class)
    merchantRecord,
    setMerchantRecordSwitch,
    satisfactionSurvey,
    setLoginOTPSwitch,
    @ApiRequest(post = QrCodeRemit.class)
    qrCodePaymentRemit,
    @ApiRequest(post = QrCodeRemitScan.class)
    qrCodePaymentRemitScan,
    @ApiRequest(post = QrCodeRemitTrial.class)
    qrCodeRemitTrial,
    qrCodeRemitTrans,
    @ApiRequest(post = HistoryTraders.class)
    historyTraders,
    @ApiRequest(post = MyFavourites.class)
    myFavourite,
    addMyFavourite,
    deleteMyFavourite,
    /**
     * Guest registration reuses MemberRegister; memberGuestUpgrade after it has no annotation.
     */
    @ApiRequest(post = MemberRegister.class)
    memberGuestRegister,
    memberGuestUpgrade,
    setSecurityQuestions,
    @ApiRequest(post = Blacklist.class)
    blacklist,
    addBlacklist,
    deleteBlacklist,
    @ApiRequest(post = IntroducerRebatesInfo.class)
    introducerRebatesInfo,
    introducerRebatesClaim,
    @ApiRequest(post = IntroducerRebatesReceipt.class)
    introducerRebatesReceipt,
    @ApiRequest(post = IntroducerRebatesReport.class)
    introducerRebatesReport,
    @ApiRequest(post = IntroducerRebatesReportDetail.class)
    introducerRebatesReportDetail,

    /**
     * balanceInfo and yuebaobalanceReceipt parse into the YueBao classes; the two transfer calls
     * after them have no annotation.
     */
    @ApiRequest(post = YueBaoBalanceInfo.class)
    balanceInfo,
    @ApiRequest(post = YueBaoBalanceReceiptRecord.class)
    yuebaobalanceReceipt,
    yuebaobalanceTransIn,
    yuebaobalanceTransOut,
    /**
     * Last constant, with the reply class given through get; the trailing comma is legal in an
     * enum with no body.
     */
    @ApiRequest(get = EventNewsTicker.class)
    eventNewsTicker,
}
