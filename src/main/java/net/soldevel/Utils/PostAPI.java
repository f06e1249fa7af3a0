/*
 * Builds and sends the app's HTTP requests through OkHttp. Each public endpoint method fills a
 * RequestInfo with a path, an ApiCallback and usually a form map that ends in a SHA-256 checksum,
 * then passes it to callApi or api. callApi runs CryptoUtil registration first when the endpoint's
 * ApiRequest annotation names an algorithm and the enable_crypto resource is on; api then picks
 * the domain, builds the headers and the body (encrypted, then optionally gzipped) and enqueues
 * the call so the ApiCallback receives the result. Per-endpoint settings come from the ApiRequest
 * annotation looked up through the callback's APItype, and session values such as
 * GlobalVars.account, memberUid and access_token are read at the moment each request is built.
 * Retries reuse the same RequestInfo after bumping one of its counters.
 */
package net.soldevel.Utils;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.soldevel.BaseActivity;
import net.soldevel.Helper.CustomerServiceFactory;
import net.soldevel.MainApplication;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FileUploadType;
import net.soldevel.Type.PayType;
import net.soldevel.Type.SelectedStatus;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.AccessToken;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.ExtraResponse;
import net.soldevel.presenter.interfaces.CryptoUtil;
import net.soldevel.presenter.interfaces.ErrorCode;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class PostAPI {
    /**
     * One instance is created when the class loads. It keeps no per-request fields, so every
     * caller shares it and everything request-specific lives in RequestInfo.
     */
    private static final PostAPI postAPI = new PostAPI();
    /**
     * Limit in seconds for writes and reads in api(). OkHttp applies it to each I/O operation, not
     * to the whole call. The connect limit there is a separate literal of 10 seconds.
     */
    private static final int TIMEOUT = 30;
    /**
     * Sent as the "device" field by some endpoints, while most others write the same text inline.
     * Where a method uses this constant for the field but the literal in the checksum
     * (sendMobileOtp, for one), changing only this value makes field and hash disagree.
     */
    private static final String DEVICE_NAME = "Android";
    /**
     * Placed both in front of the bearer value and inside the encrypted token payload built in
     * fileUpload and videoUpload.
     */
    private static final String SERVICE_ID = "TestID";
    /**
     * Body key that getSecureBody masks before a body is logged.
     */
    private static final String KEY_TRANSPASS = "transpass";
    /**
     * Body key that getSecureBody masks. Some endpoints send a transaction password under this
     * key, so it is masked as well.
     */
    private static final String KEY_PASSWORD = "password";
    /**
     * Replacement text for masked values in getBodyLog and in the log line that memberRegister
     * writes.
     */
    private static final String SECURE_TEXT = "*****";

    /**
     * Private so that getInstance is the only way to reach the class.
     */
    private PostAPI(){
    }
    public static PostAPI getInstance(){return postAPI;}

    /**
     * Re-sends an existing request after incrementing its API retry counter. The same RequestInfo,
     * body map and callback are reused, so checksums and timestamps computed when the request was
     * first built are sent again unchanged. Going through callApi means registration runs again if
     * encryption applies.
     */
    public void retryApi(RequestInfo requestInfo) {
        requestInfo.addRetryApiCount();
        callApi(requestInfo);
    }

    /**
     * Same as retryApi, but increments the crypto-registration counter. After one such call
     * isRetryCryptoRegister returns false, so callers that check it allow only one registration
     * retry.
     */
    public void retryCryptoRegister(RequestInfo requestInfo) {
        requestInfo.addRetryCryptoRegisterCount();
        callApi(requestInfo);
    }

    public void callApi(RequestInfo requestInfo) {
        // Encryption is in effect only when the endpoint's annotation names an algorithm other
        // than NONE and the enable_crypto boolean resource is true. In that case CryptoUtil
        // registration must finish before the request is built. Otherwise api runs immediately on
        // the calling thread.
        if (requestInfo.getApiRequest().cryptoAlgorithm() != CryptoAlgorithm.NONE && ResourceUtil.getBoolean(R.bool.enable_crypto)) {
            CryptoUtil.getInstance().registering(requestInfo.getApiCallback().getActivity(), new CryptoUtil.Callback() {
                @Override
                public void onSuccess() {
                    // The request is built and sent only from the success callback, so nothing
                    // leaves the device until registration reports success.
                    api(requestInfo);
                }

                @Override
                public void onFail(String errorMessage) {
                    // On registration failure the ApiCallback is not notified. An error dialog
                    // that leads to the login page appears only when the callback targets the UI
                    // thread; other callers get no failure signal from this path.
                    if (requestInfo.getApiCallback().isToUiThread()) {
                        DialogUtil.showErrorMessage(
                                requestInfo.getApiCallback().getContext(),
                                errorMessage,
                                OnClickListenerUtil.goToLoginPage(requestInfo.getApiCallback().getContext()));
                    }
                }
            });
        } else {
            api(requestInfo);
        }
    }

    /**
     * Builds and enqueues the HTTP call with no registration step in front. Endpoints that call
     * this directly skip CryptoUtil.registering even when their annotation names an algorithm.
     */
    private void api(RequestInfo requestInfo) {
        ApiRequest apiRequest = requestInfo.getApiRequest();
        // The null test comes first so that getDomain, which reads the annotation again, is never
        // reached with a null annotation. An empty domain comes from DomainUrl.getUrl when the
        // domain index has moved past the configured lists. Both cases report the same "ApiRequest
        // is null" message through the callback.
        if (apiRequest == null || TextUtils.isEmpty(requestInfo.getDomain())) {
            apiFailure(requestInfo.getApiCallback(), "ApiRequest is null");
            return;
        }

        // The client builder is supplied by CryptoUtil for the endpoint's algorithm, so any client
        // configuration tied to that algorithm lives there. A null builder is reported through the
        // callback as an IOException, and no request is built.
        OkHttpClient.Builder builder = CryptoUtil.getInstance().getHttpClientBuilder(apiRequest.cryptoAlgorithm());
        if (builder == null) {
            apiFailure(requestInfo.getApiCallback(), "OkHttpClient.Builder is null");
            return;
        }
        Request request = getRequest(requestInfo);
        // Connect waits at most 10 seconds; each write and each read waits at most TIMEOUT
        // seconds. When a limit is hit, OkHttp reports it to the callback's onFailure.
        OkHttpClient okHttpClient = builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        // The call is created from the request built above. getRequest runs the whole body
        // pipeline (encryption, gzip) before this point.
        Call call = okHttpClient.newCall(request);
        // enqueue runs the call on OkHttp's dispatcher threads and delivers the outcome to the
        // ApiCallback, which is passed as OkHttp's Callback. Results never come back synchronously
        // to the caller of this method.
        call.enqueue(requestInfo.getApiCallback());
    }

    /**
     * Reports a local setup error through the same onFailure path that network errors use, but
     * with a null Call. onFailure implementations must handle a null call. If the callback itself
     * is null, the error is dropped silently.
     */
    private void apiFailure(ApiCallback apiCallback, String errorMessage) {
        if (apiCallback != null) {
            apiCallback.onFailure(null, new IOException(errorMessage));
        }
    }

    private Request getRequest(RequestInfo requestInfo) {
        // Every request gets three fixed headers: CryptoUtil's current API token as
        // ProxyAuthorization (for encrypted and plain endpoints alike), a form content type, and
        // the user's language code.
        Request.Builder builder = new Request.Builder()
                .url(requestInfo.getCryptoUrl())
                .addHeader("ProxyAuthorization", CryptoUtil.getInstance().getApiToken())
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept-Language", LanguageUtil.getUserLanguageCode());
        // The HTTP method comes from the ApiCallback, not from RequestInfo. A GET sends no body,
        // so any body map or multipart part on the request is ignored. Only POST runs the crypto
        // and gzip body pipeline through getFinalBody.
        switch (requestInfo.getHttpMethod()) {
            case GET:
                builder.get();
                break;
            case POST:
                builder.post(requestInfo.getFinalBody());
                break;
        }

        // Extra headers are appended with addHeader after the fixed ones. A name repeated here,
        // Content-Type for example, yields two header values rather than replacing the first.
        if (requestInfo.getHeaders() != null) {
            for (String key : requestInfo.getHeaders().keySet()) {
                builder.addHeader(key, requestInfo.getHeaders().get(key));
            }
        }

        return builder.build();
    }

    /**
     * Removes underscores and lowercases the resource language. A value such as "zh_TW" becomes
     * "zhtw", which endpoints send as the langid field.
     */
    public static String getLanguageId() {
        return ResourceUtil.getLanguage().replace("_", "").toLowerCase();
    }

    /**
     * Sends a request with no path and no body directly through api, so the URL is just the domain
     * chosen by the callback's APItype, and no registration runs first.
     */
    public void TestKeyServer(ApiCallback apiCallback) {
        api(new RequestInfo()
                .setApiCallback(apiCallback)
        );
    }

    public void domain(ApiCallback apiCallback) {
        // The timestamp is read once so that the timestamp field and the checksum input are the
        // same value. Two separate reads could differ and make the hash not match the field.
        String timestamp = TimeUtil.getApiTime();
        callApi(new RequestInfo()
                .setApi("/api/getDomain")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    // This type literal must stay identical to the first part of the checksum
                    // input below.
                    put("type", "gb");
                    put("timestamp", timestamp);
                    // The checksum is the SHA-256 hex of the type literal, the timestamp and a
                    // fixed salt, joined without separators. serviceFlag uses the same layout with
                    // its own type literal.
                    put("checksum", BaseActivity.sha256Hex("gb" + timestamp + "CHECKSUM_SALT_PLACEHOLDER"));
                }})
        );
    }

    /**
     * Goes straight to api, skipping registration. setAbleRetryCryptoRegister(false) keeps
     * isRetryCryptoRegister false for this request, so a failure here is never answered by another
     * registration round.
     */
    public void proxyToken(ApiCallback apiCallback) {
        api(new RequestInfo()
                .setApi("/@GetProxyToken!")
                .setApiCallback(apiCallback)
                .setAbleRetryCryptoRegister(false)
        );
    }

    /**
     * Posts two key strings under "key" and "key2" with the same direct, no-retry setup as
     * proxyToken.
     */
    public void returnKey(String rsaKey2, String aesKey1, ApiCallback apiCallback) {
        api(new RequestInfo()
                .setApi("/@returnKey!")
                .setApiCallback(apiCallback)
                .setAbleRetryCryptoRegister(false)
                .setBody(new HashMap<String, String>() {{
                    put("key", rsaKey2);
                    put("key2", aesKey1);
                }})
        );
    }

    /**
     * Login sends the raw password with no checksum. Because it sits under the "password" key,
     * getBodyLog masks it. The device ID, operator name and network mode are read when the map is
     * built.
     */
    public void memberLogin(String mobile, String password, String pmid, String authType, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/login")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("account", mobile);
                    put("password", password);
                    put("device", DEVICE_NAME);
                    put("authType", authType);
                    put("pmid", pmid);
                    put("langid", getLanguageId());
                    // The time zone is the default Calendar's zone ID, an IANA name such as
                    // "Europe/London".
                    put("timeZone", Calendar.getInstance().getTimeZone().getID());
                    //device info
                    put("deviceID", UserUtil.getDeviceId());
                    put("isp", NetworkUtil.getNetworkOperatorName());
                    put("networkType", NetworkUtil.getNetWorkMode());
                }})
        );
    }

    public void memberRegister(String referrer, String account, String password, String transpass, String nick, String pmid, ApiCallback apiCallback) {
        // The log line joins the key text, the account, the key text again with SECURE_TEXT in
        // place of the password, then the mobile. The password argument itself never reaches this
        // line.
        Logger.api(KEY_PASSWORD + account +
                KEY_PASSWORD + SECURE_TEXT + "mobile" +
                EditUtil.removeFirstZero(GlobalVars.getMemberMobile()));

        callApi(new RequestInfo()
                .setApi("/member/register")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("introducer", referrer);
                    put("account", account);
                    put("langid", getLanguageId());
                    // The id field is always sent empty.
                    put("id", "");
                    // Both the login and transaction passwords use the key constants, so
                    // getSecureBody masks them in logs.
                    put(KEY_PASSWORD, password);
                    put(KEY_TRANSPASS, transpass);
                    put("nick", nick);
                    put("role", "normal");
                    put("pmid", pmid);
                    put("countryCode", GlobalVars.getMemberCountryCode());
                    // The mobile comes from global state with removeFirstZero applied, not from
                    // the arguments. It is the same transform used in the log line above.
                    put("mobile", EditUtil.removeFirstZero(GlobalVars.getMemberMobile()));
                    //device info
                    put("deviceID", UserUtil.getDeviceId());
                    put("device", DEVICE_NAME);
                    put("timeZone", Calendar.getInstance().getTimeZone().getID());
                }})
        );
    }

    /**
     * The account appears both in the path and in the checksum. The checksum is SHA-256 hex of
     * account + "Android" + access token, so it changes whenever the session token changes.
     */
    public void memberInfo(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/info/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("checksum",BaseActivity.sha256Hex(GlobalVars.account + "Android" + GlobalVars.access_token));
                    put("device", "Android");
                }})
        );
    }

    /**
     * The caller supplies the checksum and it is sent as is, so the caller decides which fields it
     * covers. walletID and account form the path in that order.
     */
    public void exchange(String account, String walletID, String checksum, String source, String dest, String amount, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/wallet/exchange/" + walletID + "/" + account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("checksum", checksum);
                    put("source", source);
                    put("dest", dest);
                    // amount is already a String, so this call resolves to String.valueOf(Object).
                    // A null amount becomes the text "null" here, while null values in other
                    // fields become empty in toFormBodyString.
                    put("amount", String.valueOf(amount));
                    put("device", "Android");
                }})
        );
    }

    /**
     * Both passwords travel as oldpass and newpass, which are not among the keys getSecureBody
     * masks. The checksum comes from the caller.
     */
    public void settranspass(String oldTranspass, String newTranspass, String checksum, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/settranspass/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("oldpass", oldTranspass);
                    put("newpass", newTranspass);
                    put("checksum", checksum);
                    put("device", "Android");
                }})
        );
    }

    /**
     * No body is set, so mBody stays null and toFormBodyString produces an empty form body.
     */
    public void banklist(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/bank/list/")
                .setApiCallback(apiCallback)
        );
    }

    /**
     * Adds a bank record for the current account.
     */
    public void bankadd(String username, String bankID, String subBranch, String bankAccount, String transpass, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/bankadd/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    // The checksum input is the raw concatenation of account, the four bank
                    // fields, the transaction password and the token, passed through
                    // getNoBlankText as a whole. Each field below is passed through it separately
                    // before sending.
                    put("checksum", BaseActivity.sha256Hex(EditUtil.getNoBlankText(GlobalVars.account+ username + bankID + subBranch + bankAccount + transpass + GlobalVars.access_token)));
                    put("username", EditUtil.getNoBlankText(username));
                    put("bank_id", EditUtil.getNoBlankText(bankID));
                    put("bank_branch", EditUtil.getNoBlankText(subBranch));
                    put("bank_account", EditUtil.getNoBlankText(bankAccount));
                    // The transaction password goes under the "password" key here, so
                    // getSecureBody masks it in logs even though it is the transpass argument.
                    put(KEY_PASSWORD, EditUtil.getNoBlankText(transpass));
                    put("device", "Android");
                }})
        );
    }


    /**
     * The caller builds the checksum. The bank record id is sent as "bid", and the transaction
     * password goes under the masked "password" key.
     */
    public void bankdel(String checksum, String bankid, String transpass, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/bankdel/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("checksum", checksum);
                    put("bid", bankid);
                    put(KEY_PASSWORD, transpass);
                    put("device", "Android");
                }})
        );
    }

    /**
     * Same shape as bankadd. The record id is the first field and comes right after the account in
     * the checksum concatenation.
     */
    public void bankmod(String bankid, String username, String bankID, String subBranch, String bankAccount, String transpass, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/bankmod/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("bid", EditUtil.getNoBlankText(bankid));
                    put("checksum", BaseActivity.sha256Hex(EditUtil.getNoBlankText(GlobalVars.account+ bankid + username + bankID + subBranch + bankAccount + transpass + GlobalVars.access_token)));
                    put("username", EditUtil.getNoBlankText(username));
                    put("bank_id", EditUtil.getNoBlankText(bankID));
                    put("bank_branch", EditUtil.getNoBlankText(subBranch));
                    put("bank_account", EditUtil.getNoBlankText(bankAccount));
                    put(KEY_PASSWORD, EditUtil.getNoBlankText(transpass));
                    put("device", "Android");
                }})
        );
    }

    /**
     * Creates an order for the current member.
     */
    public void orderadd(String orderType, String qrCodes, String paymentQrCodes, String quantity, String gas, String orderTrialID, String totalLockableQuantity, String transpass, String isManualMatch, String automaticOrderMatching, String merchantCodes, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderadd")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("ordertype", orderType);
                    put("banks", qrCodes);
                    put("epays", paymentQrCodes);
                    put("quantity", quantity);
                    // The gas argument is sent under the "amount" key.
                    put("amount", gas);
                    put("device", "Android");
                    put("trialid", orderTrialID);
                    put("minLockQuantity", totalLockableQuantity);//單次鎖單最小數量
                    put("transpass", transpass);
                    put("needHandshake", isManualMatch); // 手動交易歸屬
                    put("autoLock", automaticOrderMatching); // 是否啟用自動接單功能
                    put("region", merchantCodes); // 地區
                    // The checksum covers uid, order type, both code lists, quantity, gas, the
                    // device literal, the trial id and the token, in that order. minLockQuantity,
                    // transpass, needHandshake, autoLock and region are sent but not hashed.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderType + qrCodes + paymentQrCodes + quantity + gas + "Android" + orderTrialID + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Paged, filtered order query.
     */
    public void orderqueryFilter(String strOrderType, String page, String strPageSize, String strAppTypes, String strTrades, String manualTransactionAttribution, String userLevels, String merchantAMinQ, String merchantAMaxQ, String merchantResults, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderquery-with-filter")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderType", strOrderType);
                    put("pageNo", page);
                    put("pageSize", strPageSize);
                    put("tradeTypes", strAppTypes);
                    put("tradeWithUids", strTrades);
                    put("needHandshake", manualTransactionAttribution);
                    put("userLevels", userLevels);
                    put("regions", merchantResults);
                    put("quantityBegin",merchantAMinQ);
                    put("quantityEnd",merchantAMaxQ);
                    put("device", "Android");
                    // This checksum leaves out uid and regions and starts with the order type. The
                    // quantity bounds enter it in begin-then-end order.
                    put("checksum", BaseActivity.sha256Hex(strOrderType + page + strPageSize + strAppTypes + strTrades+ manualTransactionAttribution + userLevels + merchantAMinQ + merchantAMaxQ + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Locks an order for the current member.
     */
    public void orderlock(String oid, String orderType, String orderTrialID, String adderUserBankID, String adderUserPayQrcode, String lockerUserBankID, String lockerUserPayQrcode, String quantity, String transpass, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderlock")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderID", oid);
                    put("orderType", orderType);
                    put("trialID", orderTrialID);
                    put("adderBank", adderUserBankID);
                    put("adderQrcode", adderUserPayQrcode);
                    put("lockerBankID", lockerUserBankID);
                    put("lockerQrcodeID", lockerUserPayQrcode);
                    put("quantity", quantity);
                    put("device", "Android");
                    put("transpass", transpass);
                    // The hashed fields follow the put order above, with the device literal before
                    // the token. transpass is sent but not part of the hash.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + oid + orderType + orderTrialID + adderUserBankID + adderUserPayQrcode + lockerUserBankID + lockerUserPayQrcode + quantity + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * ordersetpaid, ordersetreached and orderdetail share the checksum layout uid + order id +
     * serial number + "Android" + token and differ only in their paths.
     */
    public void ordersetpaid(String orderid, String serialNo, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/ordersetpaid")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderid);
                    put("serialNo", serialNo);
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderid + serialNo + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void orderhandshakeack(String orderid, String serialNo, String action, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderhandshakeack")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderid);
                    put("serialNo", serialNo);
                    put("action", action);
                    put("device", "Android");
                    // The action is inserted between the serial number and the device literal,
                    // which is the only difference from the ordersetpaid layout.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderid + serialNo + action + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Same body and checksum layout as ordersetpaid, sent to a different path.
     */
    public void ordersetreached(String orderid, String serialNo, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/ordersetreached")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderid);
                    put("serialNo", serialNo);
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderid + serialNo + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Same body and checksum layout as ordersetpaid, sent to a different path.
     */
    public void orderdetail(String orderid, String serialNo, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderdetail")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderid);
                    put("serialNo", serialNo);
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderid + serialNo + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void ordersync(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/ordersync")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    // Only uid enters the hash besides the device literal and token, since no
                    // other field is sent.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                    put("device", "Android");
                }})
        );
    }

    /**
     * The path carries the account and then the service id. The caller-built checksum is forwarded
     * untouched.
     */
    public void kycupload1(String serviceID, String account, String idno, String name, String checksum, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/kyc/kycupload1/" + account + "/" + serviceID)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("device", "Android");
                    put("idno", idno);
                    put("name", name);
                    put("checksum", checksum);
                }})
        );
    }

    /**
     * Same pattern as kycupload1; the photo string is sent whole in the form body.
     */
    public void kycupload2(String serviceID, String account, String idphoto, String checksum, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/kyc/kycupload2/" + account + "/" + serviceID)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("device", "Android");
                    put("idphoto", idphoto);
                    put("checksum", checksum);
                }})
        );
    }

    /**
     * Same pattern, but the first path segment is the uid argument instead of an account.
     */
    public void kycupload3(String serviceID, String uid, String pidphoto, String checksum, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/kyc/kycupload3/" + uid + "/" + serviceID)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("device", "Android");
                    put("pidphoto", pidphoto);
                    put("checksum", checksum);
                }})
        );
    }

    public void orderDelete(String orderid, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderdelete")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderid);
                    put("device", "Android");
                    // The delete checksum covers uid, order id, the device literal and the token.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void orderCancel(String orderid, String serialNo, String reason, String stopAutoLock, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/ordercancel")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderid);
                    put("serialNo", serialNo);
                    put("reason", reason);
                    put("stopAutoLock", stopAutoLock);
                    put("device", "Android");
                    // reason and stopAutoLock are sent but left out of the checksum, so they can
                    // change without recomputing it.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderid + serialNo + "Android" + GlobalVars.access_token));
                }})
        );
    }

    //版本更新
    public void version(ApiCallback apiCallback) {
        // Version check that sends a custom header and a query parameter instead of a body.
        callApi(new RequestInfo()
                .setApi("/version.php")
                .setApiCallback(apiCallback)
                .setHeaders(new HashMap<String, String>() {{
                    // This map replaces RequestInfo's default empty header map, and getRequest
                    // appends it after the fixed headers.
                    put("User-Agent", "Android");
                }})

                .setQueryParameters(new HashMap<String, String>() {{
                    // fn goes into the URL query through getApiQueryParameter, whatever the HTTP
                    // method.
                    put("fn", ResourceUtil.getString(R.string.parameter_version_app_name));
                }})
        );
    }

    public void uploadLog(byte[] fileBytes, ApiCallback apiCallback) {
        // The timestamp is captured once so the form part and the checksum input match.
        String timestamp = DateUtil.getTenDate();
        // The multipart body takes effect only when the endpoint's annotation says NONE. For
        // encrypted algorithms, getCryptoBody encrypts the null body map instead and these parts
        // are not sent.
        callApi(new RequestInfo()
                .setApi("/upload")
                .setApiCallback(apiCallback)
                .setMultipartRequestBody(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("timestamp", timestamp)
                        .addFormDataPart("file", "123.text", RequestBody.create(MediaType.parse("text/plain"), fileBytes))
                        .addFormDataPart("checksum", BaseActivity.sha256Hex(timestamp + "LOG_UPLOAD_SALT_PLACEHOLDER"))
                        .build())
        );
    }

    /**
     * Uploads a payment code image for the current account.
     */
    public void uploadQRCode(String payType, String name, String qrCodeImgBase64, String transactionPassword, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/upelecp/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("qrtype", payType);
                    put("name", name);
                    put("transpass", transactionPassword);
                    put("device", "Android");
                    // The device literal sits between the pay type and the name here. The whole
                    // base64 image is part of the hash input, so hashing cost grows with the image
                    // size.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + payType + "Android" + name + transactionPassword + qrCodeImgBase64 + GlobalVars.access_token));
                    put("photo", qrCodeImgBase64);
                }})
        );
    }

    public void downloadQRCode(PayType payType, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/downelecp/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    // getRequestCode is called again for the checksum and must return the same
                    // text both times for the hash to match.
                    put("qrtype", payType.getRequestCode());
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + payType.getRequestCode() + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Mobile and country code appear in the path in that order, but the checksum puts the country
     * code first.
     */
    public void kycInfo(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/kyc/info/" + GlobalVars.getMemberMobile() + "/" + GlobalVars.getMemberCountryCode())
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.getMemberCountryCode() + GlobalVars.getMemberMobile() + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void orderList(SelectedStatus status, String searchDateStart, String searchDateEnd, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/query-receipt")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The status object supplies the type code for both the field and the
                    // checksum.
                    put("type", status.getOrderListTypeCode());
                    put("searchDateStart", searchDateStart);
                    put("searchDateEnd", searchDateEnd);
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + status.getOrderListTypeCode() + searchDateStart + searchDateEnd + GlobalVars.access_token));
                }})
        );
    }

    public void orderExtend(String oid, String serialNo, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/orderextend")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("orderid", oid);
                    put("serialNo", serialNo);
                    // Same uid + order id + serial + "Android" + token layout as the other order
                    // calls.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + oid + serialNo + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void customerService(AnonymousMode anonymousMode, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/csservice/callcs")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    // Anonymous mode blanks the uid field, but the checksum below still hashes
                    // GlobalVars.memberUid.
                    put("uid", anonymousMode == AnonymousMode.ENABLE ? "" : GlobalVars.memberUid);
                    put("device", "Android");
                    put("orderid", "");
                    put("isAnonymous", anonymousMode.getCode());
                    put("osVersion", Build.VERSION.RELEASE);
                    // The app version text appears in both this field and the checksum, so the two
                    // must be changed together.
                    put("appVersion", "3.11.0");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + Build.VERSION.RELEASE + "3.11.0" + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void changeLoginPassword(String oldPassword, String newPassword, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/changepass/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("op", oldPassword);
                    put("np", newPassword);
                    put("device", "Android");
                    // Only the new password enters the checksum. The old password is sent as "op"
                    // without being hashed, and neither key is masked in logs.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + newPassword + GlobalVars.access_token));
                }})
        );
    }

    public void transactionAmountSetting(String orderType, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/trans-amount-settings")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("type", orderType);
                    put("device", "Android");
                    // The order type is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderType + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void orderTrial(String giveInput, OrderTrialType type, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/order/ordertrial")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    // The input amount is sent under the key "want" and hashed right after uid.
                    put("want", giveInput);
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + giveInput + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void qrCodeDeposit(String data, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/members/deposit-id-verify")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("depositID", data);
                    // The verification code is the uppercase SHA-256 hex of the scanned data
                    // followed by the access token. Neither uid nor a device literal is part of
                    // it.
                    put("verificationCode", BaseActivity.sha256Hex(data + GlobalVars.access_token).toUpperCase());
                }})
        );
    }

    public void qrCodeBind(String data, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/members/bind-account-id-verify")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("bindAccountID", data);
                    // Same verification code layout as qrCodeDeposit, applied to the bind id.
                    put("verificationCode", BaseActivity.sha256Hex(data + GlobalVars.access_token).toUpperCase());
                }})
        );
    }

    /**
     * Analytics event that fills a fixed set of fields.
     */
    public void googleAnalyticsFirstExecute(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/collect")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("v", "1");
                    put("tid", ResourceUtil.getString(R.string.ga_tid));
                    put("ds", "app");
                    // A new 32-character random client id is generated on every call, so repeated
                    // calls report different client ids.
                    put("cid", RandomUtil.englishNumber(32));
                    put("uip", NetworkUtil.getIPAddress(true));
                    put("ua", "android/" + "3.11.0");
                    // The locale string comes from the application context's current
                    // configuration.
                    put("ul", MainApplication.getAppContext().getResources().getConfiguration().locale.toString());
                    put("t", "event");
                    put("an", "gpa");
                    put("ec", "App下載");
                    put("ea", "首次執行");
                }})
        );
    }

    /**
     * No body is set, so an empty form body is sent.
     */
    public void securityQuestion(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/securityquestion/list")
                .setApiCallback(apiCallback)
        );
    }

    public void userSecurityQuestions(String authType, String account, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/security-questions/get")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("authType", authType);
                    put("account", account);
                    put("device", "Android");
                    // This check runs before the user is signed in, so the checksum is just
                    // account + "Android" with no token.
                    put("checksum", BaseActivity.sha256Hex(account + "Android"));
                }})
        );
    }

    public void securityQuestionsVerification(String ans1, String ans2, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/security-questions/verify")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("seqAns1", ans1);
                    put("seqAns2", ans2);
                    put("device", "Android");
                    // The answers are hashed after the global account, without a token.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + ans1 + ans2 + "Android"));
                }})
        );
    }

    public void setForgetLoginPassword(String password, String checkCode, String verificationIdentity, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/forget-password/set-password/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("password", password);
                    put("passwordConfirm", password);
                    put("code", checkCode);
                    put("verifyType", verificationIdentity);
                    put("device", "Android");
                    // The password is sent twice and hashed twice, followed by the code and the
                    // device literal, with no token.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + password + password + checkCode + "Android"));
                }})
        );
    }

    public void setForgetTransactionPassword(String password, String checkCode, String verificationIdentity, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/forgettranspass/" + GlobalVars.account)
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("password", password);
                    put("passwordConfirm", password);
                    put("code", checkCode);
                    put("verifyType", verificationIdentity);
                    put("device", "Android");
                    // Unlike the login-password reset, this checksum includes the access token,
                    // and its order is account, code, then password.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + checkCode + password + GlobalVars.access_token));
                }})
        );
    }

    public void checkAccountAndNickname(String mobile, String nickname, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/check-duplicate/account-and-nickname")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("account", mobile);
                    put("nickname", nickname);
                    put("device", "Android");
                    // A duplicate check made without a session, so the checksum is mobile +
                    // nickname + "Android".
                    put("checksum", BaseActivity.sha256Hex(mobile + nickname + "Android"));
                }})
        );
    }

    public void checkAccountNickName(String authType, String account, String nickname, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/check-exist/account-and-nickname")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("authType", authType);
                    put("account", account);
                    put("nickname", nickname);
                    put("device", "Android");
                    // authType leads this hash, followed by account, nickname and the device
                    // literal.
                    put("checksum", BaseActivity.sha256Hex(authType + account + nickname + "Android"));
                }})
        );
    }

    /**
     * No body is set.
     */
    public void systemInfo(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/api/systeminfo")
                .setApiCallback(apiCallback)
        );
    }

    /**
     * No checksum is sent. The sender id and room id come from the CustomerService object, and the
     * image travels as base64 in the form body.
     */
    public void photoUpload(CustomerService cs, String fileBase64, String imageExtension, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/photo/upload")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>(){{
                    put("sender", "cust");
                    put("sender_id", cs.getEuid());
                    put("type", imageExtension);
                    put("room_id", cs.getRoomId());
                    put("data", fileBase64);
                }})
        );
    }

    /**
     * All inputs go into the URL query string, so they are sent even when the callback selects
     * GET.
     */
    public void photoPreview(CustomerServiceFactory.CustomerTypeImage customerTypeImage, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/photo/preview")
                .setApiCallback(apiCallback)
                .setQueryParameters(new HashMap<String, String>(){{
                    put("sender", customerTypeImage.getSender());
                    put("sender_id", customerTypeImage.getSenderId());
                    put("room_id", customerTypeImage.getRoomId());
                    put("filename", customerTypeImage.getBody());
                }})
        );
    }

    /**
     * Uploads an image for the given name and id number.
     */
    public void fileUpload(byte[] idImageByteArray, String name, String idNumber, FileUploadType type, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/api/file-upload")
                .setApiCallback(apiCallback)
                .setHeaders(new HashMap<String, String>(){{
                    // The bearer value is rebuilt on every call: SERVICE_ID, a dot, then the
                    // AES-CBC encryption of the JSON AccessToken holding SERVICE_ID and the
                    // current time in epoch seconds. The first argument is the first 16 characters
                    // of the key string and the second is the full string, both as default-charset
                    // bytes. The (int) cast keeps seconds exact up to 2,147,483,647; for example,
                    // 1,700,000,000,000 ms becomes 1,700,000,000.
                    put("Authorization", "Bearer " + SERVICE_ID + "." +
                            AesUtil.encryptAesString("AES_KEY_PLACEHOLDER_32_CHARS_XXX".substring(0, 16).getBytes(), "AES_KEY_PLACEHOLDER_32_CHARS_XXX".getBytes(),
                                    GsonUtil.toJson(new AccessToken(SERVICE_ID, (int) (Calendar.getInstance().getTimeInMillis() / 1000))).getBytes(),AesUtil.AesTransformation.CBC));
                }})
                .setMultipartRequestBody(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", name)
                        .addFormDataPart("token", idNumber)
                        .addFormDataPart("file", "123.jpg", RequestBody.create(MediaType.parse("image/jpg"), idImageByteArray))
                        .addFormDataPart("type", type.getCode())
                        .build())
        );
    }

    /**
     * Uploads a video as a multipart form with the same style of bearer header as fileUpload.
     */
    public void videoUpload(byte[] videoByteArray, CustomerService customerService, String fileType, String mediaType, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/video/upload")
                .setApiCallback(apiCallback)
                .setHeaders(new HashMap<String, String>(){{
                    // Same token construction as in fileUpload, computed fresh for this request.
                    put("Authorization", "Bearer " + SERVICE_ID + "." + AesUtil.encryptAesString(
                            "AES_KEY_PLACEHOLDER_32_CHARS_XXX".substring(0, 16).getBytes(), "AES_KEY_PLACEHOLDER_32_CHARS_XXX".getBytes(),
                                    GsonUtil.toJson(new AccessToken(SERVICE_ID, (int) (Calendar.getInstance().getTimeInMillis() / 1000))).getBytes(),AesUtil.AesTransformation.CBC));
                }})
                .setMultipartRequestBody(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("sender", "cust")
                        .addFormDataPart("sender_id", customerService.getEuid())
                        .addFormDataPart("type", fileType)
                        .addFormDataPart("room_id", customerService.getRoomId())
                        .addFormDataPart("file", "123." + fileType, RequestBody.create(MediaType.parse(mediaType), videoByteArray))
                        .build())
        );
    }

    public void avatarUploadToken(ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/upload-avatar-token")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // uid + "Android" + token is the common minimal checksum layout, shared with
                    // ordersync, memberGuestUpgrade and others.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void setResourceUploadId(String passbookId, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/members/set-resource-upload-id")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("resourceUploadID", passbookId);
                    put("device", "Android");
                    // The account, not the uid, leads this checksum, followed by the upload id.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + passbookId + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void confirmBeforeDeposit(String uuid, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/members/confirm-before-deposit")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("depositID", uuid);
                    put("device", "Android");
                    // The deposit id is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + uuid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Fetches the service flag with the same timestamp-and-salt checksum as domain().
     */
    public void serviceFlag(ApiCallback apiCallback) {
        String timestamp = TimeUtil.getApiTime();
        callApi(new RequestInfo()
                .setApi("/api/getServiceFlag")
                .setApiCallback(apiCallback)
                .setCheckServerFlag(false)
                .setBody(new HashMap<String, String>() {{
                    put("type", "app");
                    put("timestamp", timestamp);
                    // Same layout as the domain() checksum. The type literal here must match the
                    // "type" field above.
                    put("checksum", BaseActivity.sha256Hex("app" + timestamp + "CHECKSUM_SALT_PLACEHOLDER"));
                }})
        );
    }

    /**
     * Sent directly through api, so no registration runs first.
     */
    public void uploadResourceIdBinding(String accountID, String transPass, String qrPayTypeID, String qrCodeID, String bankID, String walletID, String walletNameID, String realName, String passbookId, ApiCallback apiCallback) {
        api(new RequestInfo()
                .setApi("/member/third-party-payment/upload")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("name", accountID);
                    put("transpass", transPass);
                    put("qrType", qrPayTypeID);
                    put("resourceUploadID", passbookId);
                    put("device", "Android");
                    put("bankNote", bankID);
                    put("qrCodeID", qrCodeID);
                    put("eCnyWalletID", walletID);
                    put("eCnyWalletResID", walletNameID);
                    put("eCnyRealnameResID", realName);
                    // The checksum covers account, transaction password, QR type, upload id, the
                    // device literal and the token. The name, bank note, code id and wallet fields
                    // are sent but not hashed.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + transPass + qrPayTypeID + passbookId + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void thirdPartyPaymentDelete(String transPass, String qrPayTypeID, String qrCodeID, ApiCallback apiCallback) {
        // Sent directly through api. The code id key is spelled "qrcodeID" here and "qrCodeID" in
        // the upload call; each must be kept exactly as the server expects.
        api(new RequestInfo()
                .setApi("/member/third-party-payment/delete")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("transpass", transPass);
                    put("qrType", qrPayTypeID);
                    put("device", "Android");
                    put("qrcodeID", qrCodeID);
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + transPass + qrPayTypeID + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * No body, sent directly through api.
     */
    public void eventAdvert(ApiCallback apiCallback) {
        api(new RequestInfo()
                .setApi("/event/advert/show")
                .setApiCallback(apiCallback)
        );
    }

    /**
     * No body, sent directly through api.
     */
    public void couponAdvert(ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/coupon/homepage/show")
                .setApiCallback(callback)
        );
    }



    public void messageReadList(String messageType, String page, ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/messages/read/list")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("messageType", messageType);
                    put("orderCase", "1");
                    put("page", page);
                    put("pageSize", "10");
                    put("device", "Android");
                    // The fixed orderCase "1" and page size "10" appear literally in both the
                    // fields and the hash, so changing one place without the other breaks the
                    // match.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + messageType + "1" + page + "10" + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void messageReadContent(String messageID, ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/messages/read/content")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("messageID", messageID);
                    put("device", "Android");
                    // The message id is hashed between the account and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + messageID + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void messageSetRead(String messageID, ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/messages/set/read")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("messageID", messageID);
                    put("status", "true");
                    put("device", "Android");
                    // The status literal is hashed after the device literal, which is the reverse
                    // of the put order.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + messageID + "Android" + "true" + GlobalVars.access_token));
                }})
        );
    }

    public void messageReadStatus(ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/messages/member/read-status")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("device", "Android");
                    // The account-based form of the minimal checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtWalletAddress(String token, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/wallets/get-wallet-address")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("chain", token);
                    put("coinType", "USDT");
                    put("device", "Android");
                    // The coin type literal is both a field and part of the hash, after the chain.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + token + "USDT" + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtTransactionOut(String orderID, String password, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/tokens/usdt/transaction-out")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("trialID", orderID);
                    put("transpass", password);
                    put("device", "Android");
                    // The trial id is sent as trialID and hashed. The transaction password is sent
                    // but not hashed.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderID + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtTransactionOutTrial(String quantity, String token, String address, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/tokens/usdt/transaction-out-trial")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("amount", quantity);
                    put("chain", token);
                    put("transAddress", address);
                    put("device", "Android");
                    // Hashes quantity, chain and address in that order between uid and the device
                    // literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + quantity + token + address + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtExchange(String orderID, String password, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/tokens/usdt/exchange")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("trialID", orderID);
                    put("transpass", password);
                    put("device", "Android");
                    // Same layout as usdtTransactionOut: the trial id is hashed and the
                    // transaction password is not.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderID + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtExchangeTrial(String source, String from, String to, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/tokens/usdt/exchange-trial")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("amount", source);
                    put("fromCoinType", from);
                    put("toCoinType", to);
                    put("device", "Android");
                    // The amount is hashed first, then the source and target coin types.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + source + from + to + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtExchangeRate(String from, String to, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/token/exchange_rate/query")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("fromCoinType", from);
                    put("toCoinType", to);
                    put("device", "Android");
                    // The coin pair is hashed in from-then-to order.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + from + to + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtTransactionList(String chain, String type, String date, String currentPage, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/tokens/usdt/transaction-list")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("chain", chain);
                    put("transType", type);
                    put("date", date);
                    put("page", currentPage);
                    put("pageSize", "10");
                    put("device", "Android");
                    // The fixed page size "10" is hashed right after the page number and must
                    // match the field.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + chain + type + date + currentPage + "10" + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void usdtExchangeHistory(String date, String currentPage, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/api/v1/tokens/usdt/exchange-history")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("date", date);
                    put("page", currentPage);
                    put("pageSize", "10");
                    put("device", "Android");
                    // The date, page and fixed page size are hashed in that order.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + date + currentPage + "10" + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void claimReward(String rewardString, String messageID, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/claimreward")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("rewardString", rewardString);
                    put("messageID", messageID);
                    put("device", "Android");
                    // rewardString is sent but not hashed; only the message id joins the account
                    // in the checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + messageID + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void coupons(String categoryId, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/coupon/getcoupons")
                .setApiCallback(callback)
                .setQueryParameters(new HashMap<String, String>() {{
                    // The category goes in the query string, with no body and no checksum.
                    put("categoryId", categoryId);
                }})
        );
    }

    public void couponTrial(String rewardKey, String value, String quantity, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/coupon/takecoupon")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>(){{
                    put("uid", GlobalVars.memberUid);
                    put("cpname", rewardKey);
                    put("amount", value);
                    put("count", quantity);
                    put("device", "Android");
                    // The hash follows the field order: key name, value, count.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + rewardKey + value + quantity + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void couponExchange(String exchangeId, String transactionPassword, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/coupon/trans")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("exchangeID", exchangeId);
                    put("transpass", transactionPassword);
                    put("device", "Android");
                    // The exchange id is hashed; the transaction password is not.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + exchangeId + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void couponHistory(String currentPage, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/coupon/getstore")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    // The page argument is sent under the key "exid", and the page size "10"
                    // follows it in the hash.
                    put("exid", currentPage);
                    put("pagesize", "10");
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + currentPage + "10" + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void sendMailVerification(String mail, String transpass, boolean sendToken, ApiCallback callback) {
        // When sendToken is true the access token is left out of the checksum; otherwise it ends
        // the hash input.
        String timestamp = sendToken ? "" : GlobalVars.access_token;
        callApi(new RequestInfo()
                .setApi("/member/mail-change/create-verification")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    // Concatenating with a string turns the boolean into "true" or "false".
                    put("newRegister", "" + sendToken);
                    put("account", GlobalVars.account);
                    put("password", transpass);
                    put("email", mail);
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + mail + "Android" + timestamp));
                }})
        );
    }

    public void setMail(String transpass, String verificationCode, String mail, boolean verity, ApiCallback callback) {
        // Same token choice as sendMailVerification, driven by verity.
        String timestamp = verity ? "" : GlobalVars.access_token;
        callApi(new RequestInfo()
                .setApi("/member/mail-change/verify")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("newRegister", "" + verity);
                    put("account", GlobalVars.account);
                    put("password", transpass);
                    put("email", mail);
                    put("code", verificationCode);
                    put("device", "Android");
                    // The code is hashed between the email and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + mail + verificationCode + "Android" + timestamp));
                }})
        );
    }

    /**
     * Here sendToken only sets newRegister. The checksum always ends with the access token.
     */
    public void sendMobileVerification(String countryCode, String mobile, String transpass, boolean sendToken, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/mobile-change/create-verification")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("newRegister", "" + sendToken);
                    put("account", GlobalVars.account);
                    put("password", transpass);
                    put("countryCode", countryCode);
                    put("mobile", EditUtil.removeFirstZero(mobile));
                    put("device", "Android");
                    // removeFirstZero is applied identically to the field and the hash input, so
                    // both carry the same trimmed mobile.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + countryCode + EditUtil.removeFirstZero(mobile) + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void setMobile(String transpass, String verificationCode, String countryCode, String mobile, boolean verity, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/mobile-change/verify")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("newRegister", "" + verity);
                    put("account", GlobalVars.account);
                    put("password", transpass);
                    put("countryCode", countryCode);
                    put("mobile", EditUtil.removeFirstZero(mobile));
                    put("code", verificationCode);
                    put("device", "Android");
                    // The verification code is hashed after the trimmed mobile.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + countryCode + EditUtil.removeFirstZero(mobile) + verificationCode + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void paymentProofIdBinding(String orderId, String serialNo, String paymentProofId, ApiCallback callback) {
        // Sent directly through api, without registration.
        api(new RequestInfo()
                .setApi("/order/ordersetpaymentproof")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderid", orderId);
                    put("serialNo", serialNo);
                    put("paymentProof", paymentProofId);
                    put("device", "Android");
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderId + serialNo + paymentProofId + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void sendMobileOtp(String apply, ApiCallback callback){
        api(new RequestInfo()
                .setApi("/utils/otp/mobile/send")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("apply", apply);
                    put("device", DEVICE_NAME);
                    put("deviceID", UserUtil.getDeviceId());
                    // This checksum ends with the device ID instead of the token. getDeviceId is
                    // called twice, so it must return the same value both times.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + apply + "Android" + UserUtil.getDeviceId()));
                }})
        );
    }

    public void verifyMobileOtp(String apply, String verifyCode, ApiCallback callback){
        api(new RequestInfo()
                .setApi("/utils/otp/mobile/verify")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("apply", apply);
                    put("code", verifyCode);
                    put("device", DEVICE_NAME);
                    // Neither the token nor the device ID enters this hash.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + apply + verifyCode + "Android"));
                }})
        );
    }

    public void transactionPasswordVerify(String transpass, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/transpass/verify")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("transpass", transpass);
                    put("device", "Android");
                    // The transaction password itself is part of this hash input.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + transpass + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void checkPaymentProgress(String name, String qrType, String qrCodeID, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/third-party-payment/upload-check")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    put("name", name);
                    put("qrType", qrType);
                    put("device", "Android");
                    put("qrCodeID", qrCodeID);
                    // name and qrCodeID are sent but not hashed.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + qrType + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void realNameAuthentication(String password, String realName, String idCardNumber, String idCardBirthDate,
                                       String idCardFrontRes, String idCardBackRes, String idCardInHandRes, String eSandToken, ApiCallback callback) {

        // Sent directly through api.
        api(new RequestInfo()
                .setApi("/member/real-name-authentication/upload-auth")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("password", password);
                    put("realName", realName);
                    put("idCardNumber", idCardNumber);
                    put("idCardBirthDate", idCardBirthDate);
                    put("idCardFrontRes", idCardFrontRes);
                    put("idCardBackRes", idCardBackRes);
                    put("idCardInHandRes", idCardInHandRes);
                    put("eSandToken", eSandToken);
                    put("device", "Android");
                    // The password and eSandToken are sent but left out of the checksum. The
                    // resource ids are hashed in front, back, in-hand order.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + realName + idCardNumber + idCardBirthDate + idCardFrontRes + idCardBackRes + idCardInHandRes + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void liveAuthentication(String key, ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/member/real-name-authentication/esand/init")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("initMsg", key);
                    put("device", "Android");
                    // The init message is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + key + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * No body is set.
     */
    public void userLevelTask(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/user-level-task")
                .setApiCallback(callback)
        );
    }

    /**
     * No body is set.
     */
    public void getNoviceTeachingList(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/settings/tutorial/list")
                .setApiCallback(callback)
        );
    }

    /**
     * No body, sent directly through api.
     */
    public void feedBackQuestionCategories(ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/query_appbk_question_categories")
                .setApiCallback(callback)
        );
    }

    public void addFeedBackQuestions(String category, String categoryOption, String content, ApiCallback callback) {
        api(new RequestInfo()
                .setApi("/csservice/app-feedback/add")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("category", category);
                    put("category_option", categoryOption);
                    put("content", content);
                    put("device", DEVICE_NAME);
                    put("merchant_id", "gp");
                    // The merchant literal "gp" and DEVICE_NAME appear in both the fields and the
                    // hash.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + category + categoryOption + content + DEVICE_NAME + "gp" + GlobalVars.access_token));
                }})
        );
    }

    public void getMerchantRecord(String orderId, String merchantQuantity, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/merchant/record")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("searchOrder", orderId);
                    put("searchAmount", merchantQuantity);
                    put("device", "Android");
                    // The order id and then the quantity are hashed.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + orderId + merchantQuantity + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void setMerchantRecordSwitch(String status, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/member/merchant/record/switch/app")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("switch", status);
                    put("device", "Android");
                    // The switch value is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + status + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void satisfactionSurvey(String room, String rank, String history, ApiCallback apiCallback) {
        callApi(new RequestInfo()
                .setApi("/csservice/chatroom/rate-satisfaction")
                .setApiCallback(apiCallback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("room_id", room);
                    put("score", rank);
                    put("comment", history);
                    put("device", DEVICE_NAME);
                    put("merchant_id", "gp");
                    // Same layout as the feedback call, with room, score and comment.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + room + rank + history + DEVICE_NAME + "gp" + GlobalVars.access_token));
                }})
        );
    }

    public void setLoginOTPSwitchStatus(String status, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/login/otp/switch")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("switch", status);
                    put("device", "Android");
                    // Same switch layout as setMerchantRecordSwitch, sent to a different path.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + status + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void qrCodePaymentRemit(String remittancePaymentReceivePassword, String remittancePaymentReceivePasswordPage, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/remit/list-finish")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("date", remittancePaymentReceivePassword);
                    put("page", remittancePaymentReceivePasswordPage);
                    put("pageSize", "10");
                    // The device literal comes before the date and page here. Page size "10" is
                    // fixed in both the field and the hash.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + remittancePaymentReceivePassword + remittancePaymentReceivePasswordPage + "10" + GlobalVars.access_token));
                }})
        );
    }

    public void qrCodePaymentRemitScan(String remittancePaymentReceivePassword, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/remit/scan")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("payerUID", GlobalVars.memberUid);
                    put("payerDevice", "Android");
                    put("receiverUID", remittancePaymentReceivePassword);
                    // The payer uid and device literal come first, then the receiver id from the
                    // argument.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + remittancePaymentReceivePassword + GlobalVars.access_token));
                }})
        );
    }

    public void qrCodeRemitTrial(String remittancePaymentReceiveQuantity, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/remit/trial")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("quantity", remittancePaymentReceiveQuantity);
                    // The quantity is hashed after the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + remittancePaymentReceiveQuantity + GlobalVars.access_token));
                }})
        );
    }

    public void qrCodeRemitTrans(String remittancePaymentReceivePassword, String remittancePaymentReceiveQuantity, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/remit/trans")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("payerUID", GlobalVars.memberUid);
                    put("payerDevice", "Android");
                    put("receiverUID", remittancePaymentReceivePassword);
                    put("quantity", remittancePaymentReceiveQuantity);
                    // Same prefix as the scan call, with the quantity appended.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + remittancePaymentReceivePassword + remittancePaymentReceiveQuantity + GlobalVars.access_token));
                }})
        );
    }

    public void historyTraders(String orderListType, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/get-history")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The isBanned value is sent but not part of the checksum.
                    put("isBanned", orderListType);
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void myFavourite(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/get-favorite")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The minimal uid-based checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void addMyFavourite(String uid, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/add-favorite")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("favorites", uid);
                    // The uid to add is hashed after the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + uid + GlobalVars.access_token));
                }})
        );
    }

    public void deleteMyFavourite(String uid, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/delete-favorite")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("favorites", uid);
                    // Same layout as addMyFavourite.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + uid + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Guest registration sends no checksum. The referrer goes under "pmid", and the raw password
     * and transaction password are masked only in logs.
     */
    public void memberGuestRegister(String mobile, String password, String nickname, String transPass, String referrer, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/guest/register")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", mobile);
                    put("password", password);
                    put("nick", nickname);
                    put("transpass", transPass);
                    put("pmid", referrer);
                    put("device", DEVICE_NAME);
                    put("timeZone", Calendar.getInstance().getTimeZone().getID());

                    put("deviceID", UserUtil.getDeviceId());
                }})
        );
    }

    public void memberGuestUpgrade(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/guest/upgrade")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The minimal uid-based checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void setSecurityQuestions(String question1, String ans1, String question2, String ans2, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/security-questions/set")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("account", GlobalVars.account);
                    // The password field is always sent empty and is not hashed.
                    put("password", "");
                    put("seqID1", question1);
                    put("seqAns1", ans1);
                    put("seqID2", question2);
                    put("seqAns2", ans2);
                    put("device", "Android");
                    // Question ids and answers are hashed in pairs, before the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.account + question1 + ans1 + question2 + ans2 + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void blacklist(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/get-banned")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The minimal uid-based checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void addBlacklist(String uid, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/add-banned")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("banneds", uid);
                    // The banned uid is hashed after the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + uid + GlobalVars.access_token));
                }})
        );
    }

    public void deleteBlacklist(String uid, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/trade-with/delete-banned")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    put("banneds", uid);
                    // Same layout as addBlacklist.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + uid + GlobalVars.access_token));
                }})
        );
    }

    public void introducerRebatesInfo(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/introducer/rebates/info")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The minimal uid-based checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void introducerRebatesClaim(String gasDeposit, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/introducer/rebates/claim")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("quantity", gasDeposit);
                    put("device", "Android");
                    // The quantity is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + gasDeposit + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void introducerRebatesReceipt(String searchIDStart, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/introducer/rebates/receipt")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("pageSize", "10");
                    put("searchIDStart", searchIDStart);
                    put("device", "Android");
                    // Page size "10" is hashed before the start id, not after it.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "10" + searchIDStart + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void introducerRebatesReport(String searchIDStart, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/introducer/rebates/report")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("pageSize", "10");
                    put("searchIDStart", searchIDStart);
                    put("device", "Android");
                    // Same layout as the receipt call.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "10" + searchIDStart + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void yueBaoBalanceInfo(ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/yuebao/info")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("device", "Android");
                    // The minimal uid-based checksum.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void yueBaoBalanceTransIn(String amount, String transpass, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/yuebao/trans/in")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("transpass", transpass);
                    put("quantity", amount);
                    put("device", "Android");
                    // The transaction password is hashed before the amount.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + transpass + amount + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void yueBaoBalanceTransOut(String amount, String transpass, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/yuebao/trans/out")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("transpass", transpass);
                    put("quantity", amount);
                    put("device", "Android");
                    // Same layout as the transfer-in call.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + transpass + amount + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void yueBaoBalanceRecordReport(String searchIDStart, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/yuebao/receipt")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("pageSize", "10");
                    put("searchIDStart", searchIDStart);
                    put("device", "Android");
                    // Page size before start id, as in the rebate lists.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + "10" + searchIDStart + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void showMarquee(ApiCallback callback) {
        // No body, sent directly through api.
        api(new RequestInfo()
                .setApi("/event/news-ticker/show")
                .setApiCallback(callback)
        );
    }

    public void introduceRebatesReportDetail(String date, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/member/introducer/rebates/report/detail")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("date", date);
                    put("device", "Android");
                    // The date is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + date + "Android" + GlobalVars.access_token));
                }})
        );
    }

    public void orderStop(String oid, ApiCallback callback) {
        callApi(new RequestInfo()
                .setApi("/order/user/stop")
                .setApiCallback(callback)
                .setBody(new HashMap<String, String>() {{
                    put("uid", GlobalVars.memberUid);
                    put("orderID", oid);
                    put("device", "Android");
                    // The order id is hashed between uid and the device literal.
                    put("checksum", BaseActivity.sha256Hex(GlobalVars.memberUid + oid + "Android" + GlobalVars.access_token));
                }})
        );
    }

    /**
     * Mutable settings for one request. Endpoint methods fill it fluently and getRequest reads it.
     * It stays linked to its ApiCallback through setApiCallback, which is how the callback reaches
     * the same instance for retries. Most getters recompute from the callback's APItype each time
     * they are called.
     */
    public static class RequestInfo {
        private String mApi;
        private ApiCallback mApiCallback;
        private Map<String, String> mQueryParameters;
        private Map<String, String> mHeaders;
        private Map<String, String> mBody;
        /**
         * Holds the last body produced by getCryptoBody. It starts as an empty form body and is
         * overwritten each time the body is built.
         */
        private RequestBody mRequestBody;
        /**
         * Set only by upload endpoints, and used only when the algorithm is NONE.
         */
        private RequestBody mMultipartRequestBody;
        /**
         * Switched on only by useGzip. There is no way to switch it off again.
         */
        private boolean mIsGzip;
        private boolean mIsCheckServerFlag;
        private boolean mIsAbleRetryCryptoRegister;
        /**
         * Index into the DomainUrl lists. It starts at 0 and only grows through addDomainIndex.
         */
        private int mDomainIndex;
        private int mRetryApiCount;
        private int mRetryCryptoRegisterCount;

        {
            // This instance initializer runs before any fluent setter, so these defaults are in
            // place when the setters replace them. mBody and the multipart body stay null unless
            // set.
            mQueryParameters = new HashMap<>();
            mHeaders = new HashMap<>();
            mRequestBody = new FormBody.Builder().build();
            mIsGzip = false;
            mIsCheckServerFlag = true;
            mIsAbleRetryCryptoRegister = true;
            mDomainIndex = 0;
            mRetryApiCount = 0;
            mRetryCryptoRegisterCount = 0;
        }

        /**
         * Stores the path, which may also be null; getApi handles that case.
         */
        public RequestInfo setApi(String api) {
            mApi = api;
            return this;
        }

        /**
         * Replaces the default empty map rather than merging into it.
         */
        public RequestInfo setQueryParameters(Map<String, String> queryParameters) {
            mQueryParameters = queryParameters;
            return this;
        }

        /**
         * Replaces the whole header map, including any Content-Encoding entry that useGzip added
         * earlier.
         */
        public RequestInfo setHeaders(Map<String, String> headers) {
            mHeaders = headers;
            return this;
        }

        /**
         * Keeps a reference to the caller's map; getSecureBody copies it before masking.
         */
        public RequestInfo setBody(Map<String, String> body) {
            mBody = body;
            return this;
        }

        public RequestInfo setMultipartRequestBody(RequestBody multipartRequestBody) {
            mMultipartRequestBody = multipartRequestBody;
            return this;
        }

        /**
         * Calls straight back into the callback, so a null argument throws NullPointerException.
         * It must be set before any getter that consults the callback: getHttpMethod,
         * getApiRequest, getDomain and the body builders.
         */
        public RequestInfo setApiCallback(ApiCallback apiCallback) {
            mApiCallback = apiCallback;
            mApiCallback.setRequestInfo(this);
            return this;
        }

        /**
         * Moves to the next configured URL. Once the index is past both lists, getDomain returns
         * "" and api reports a failure.
         */
        public void addDomainIndex() {
            mDomainIndex++;
        }

        public int getDomainIndex() {
            return mDomainIndex;
        }

        public void addRetryApiCount() {
            mRetryApiCount++;
        }

        public void addRetryCryptoRegisterCount() {
            mRetryCryptoRegisterCount++;
        }

        public boolean isRetryApi() {
            // the count never goes below zero, so API retries are disabled
            return getRetryApiCount() < 0;
        }

        /**
         * True only while no crypto-registration retry has happened (count 0) and the request
         * allows one. After retryCryptoRegister the count is 1 and this returns false.
         */
        public boolean isRetryCryptoRegister() {
            return getRetryCryptoRegisterCount() < 1 && isAbleRetryCryptoRegister();
        }

        private int getRetryApiCount() {
            return mRetryApiCount;
        }

        public int getRetryCryptoRegisterCount() {
            return mRetryCryptoRegisterCount;
        }

        public String getApi() {
            // A null or empty path becomes "", so Uri parsing in getApiQueryParameter always gets
            // a non-null string.
            return TextUtils.isEmpty(mApi) ? "" : mApi;
        }

        /**
         * The API type, and everything derived from the annotation, belongs to the callback rather
         * than to this object.
         */
        public APItype getAPItype() {
            return getApiCallback().getAPItype();
        }

        /**
         * The method also comes from the callback, and getRequest switches on it.
         */
        public HttpMethod getHttpMethod() {
            return getApiCallback().getHttpMethod();
        }

        public Map<String, String> getQueryParameters() {
            return mQueryParameters;
        }

        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        public Map<String, String> getBody() {
            return mBody;
        }

        /**
         * Serializes the body map as JSON through ConvertUtil, or as form text for FORM and any
         * other media type. A null map is passed through to either serializer.
         */
        public String getBodyString() {
            Map<String, String> bodyMap = getBody();
            switch (getApiRequest().bodyMediaType()) {
                case JSON:
                    return ConvertUtil.toJson(bodyMap);
                case FORM:
                default:
                    return toFormBodyString(bodyMap);
            }
        }

        private RequestBody getMultipartRequestBody() {
            return mMultipartRequestBody;
        }

        /**
         * Encryption runs first and gzip second, so compression applies to the already-encrypted
         * bytes.
         */
        public RequestBody getFinalBody() {
            return getGzipRequestBody(getCryptoBody());
        }

        /**
         * The annotation is looked up twice here, once per call to getApiRequest.
         */
        public RequestBody getCryptoBody() {
            MediaType mediaType = getApiRequest().bodyMediaType().getCode();
            CryptoAlgorithm algorithm = getApiRequest().cryptoAlgorithm();
            switch (algorithm) {
                case AES:
                case AES2:
                case RSA:
                    // All three algorithms encrypt the serialized body map through CryptoUtil and
                    // ignore any multipart body. The content type stays the annotation's media
                    // type even though the content is encrypted.
                    mRequestBody = RequestBody.create(mediaType,
                            CryptoUtil.getInstance().cryptoBody(algorithm, getBodyString()));
                    break;
                case NONE:
                default:
                    // With NONE, a multipart body wins when one is set; otherwise the plain body
                    // string is sent. The two are never combined.
                    if (getMultipartRequestBody() == null) {
                        mRequestBody = RequestBody.create(mediaType, getBodyString());
                    } else {
                        mRequestBody = getMultipartRequestBody();
                    }
                    break;
            }
            // The result is also kept in mRequestBody and replaced on every call.
            return mRequestBody;
        }

        /*
         * request.body() (RequestBody) -> gzip -> (RequestBody)
         * */
        public RequestBody getGzipRequestBody(final RequestBody body) {
            // The wrapper compresses while OkHttp writes the body, so nothing is compressed ahead
            // of time.
            if (isGzip()) {
                return new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return body.contentType();
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        // Closing the gzip sink finishes the stream and writes its trailer. Okio's
                        // GzipSink also closes the sink it wraps.
                        BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                        body.writeTo(gzipSink);
                        gzipSink.close();
                    }

                    @Override
                    public long contentLength() {
                        // The compressed size is unknown until the body is written, so -1 tells
                        // OkHttp there is no fixed Content-Length.
                        return -1L;
                    }
                };
            } else {
                return body;
            }
        }

        public ApiCallback getApiCallback() {
            return mApiCallback;
        }

        /**
         * Recomputed on every call through ApiRequestUtil from the callback's API type. It can be
         * null, which api checks.
         */
        public ApiRequest getApiRequest() {
            return ApiRequestUtil.getApiRequest(getAPItype());
        }

        /**
         * cryptoApiQueryParameter returns its input for every algorithm, so this gives the same
         * text as getUrl.
         */
        public String getCryptoUrl() {
            return getDomain() + cryptoApiQueryParameter(getApiQueryParameter());
        }

        public String getUrl() {
            return getDomain() + getApiQueryParameter();
        }

        /**
         * Uses the annotation's DomainUrl, the current index and the algorithm; proxy substitution
         * happens inside getUrl.
         */
        public String getDomain() {
            return getApiRequest().domain().getUrl(getDomainIndex(), getApiRequest().cryptoAlgorithm());
        }

        /**
         * Produces the log form of the body, with the same serialization as getBodyString but with
         * secrets masked.
         */
        public String getBodyLog() {
            Map<String, String> body = getSecureBody();
            switch (getApiRequest().bodyMediaType()) {
                case JSON:
                    return ConvertUtil.toJson(body);
                case FORM:
                default:
                    return toFormBodyString(body);
            }
        }

        private Map<String, String> getSecureBody() {
            // Copies the map so that masking never changes the body that gets sent. A null body
            // stays null.
            Map<String, String> body = getBody() == null ? null : new HashMap<>(getBody());
            if (body != null) {
                // Only the exact keys "password" and "transpass" are replaced. Any other key is
                // logged as it is.
                if (body.containsKey(KEY_PASSWORD)) {
                    body.put(KEY_PASSWORD, SECURE_TEXT);
                }
                if (body.containsKey(KEY_TRANSPASS)) {
                    body.put(KEY_TRANSPASS, SECURE_TEXT);
                }
            }
            return body;
        }

        public boolean isGzip() {
            return mIsGzip;
        }

        private void setGzip() {
            mIsGzip = true;
        }

        /**
         * Replaces the whole header map with one holding only Content-Encoding. Headers set
         * earlier with setHeaders are lost, and a later setHeaders call drops this one, so add
         * further headers to the map from getHeaders instead.
         */
        public RequestInfo useGzip() {
            setGzip();
            setHeaders(new HashMap<String, String>() {{
                put("Content-Encoding", "gzip");
            }});
            return this;
        }

        /**
         * Defaults to true. serviceFlag is the only shown endpoint that sets it to false.
         */
        public boolean isCheckServerFlag() {
            return mIsCheckServerFlag;
        }

        public RequestInfo setCheckServerFlag(boolean checkServerFlag) {
            mIsCheckServerFlag = checkServerFlag;
            return this;
        }

        public boolean isAbleRetryCryptoRegister() {
            return mIsAbleRetryCryptoRegister;
        }

        /**
         * Lets a request opt out of the single crypto-registration retry, as proxyToken and
         * returnKey do.
         */
        public RequestInfo setAbleRetryCryptoRegister(boolean ableRetryCryptoRegister) {
            mIsAbleRetryCryptoRegister = ableRetryCryptoRegister;
            return this;
        }

        private String getApiQueryParameter() {
            // appendQueryParameter encodes keys and values. Parameters follow the map's iteration
            // order, which HashMap does not define. For example, the path "/coupon/getcoupons"
            // with categoryId "5" becomes "/coupon/getcoupons?categoryId=5".
            Uri.Builder builder = Uri.parse(getApi()).buildUpon();
            if (getQueryParameters() != null) {
                for (Map.Entry<String, String> entry : getQueryParameters().entrySet()) {
                    builder = builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            return builder.toString();
        }

        private String cryptoApiQueryParameter(String queryParameter) {
            switch (getApiRequest().cryptoAlgorithm()) {
                case AES:
                    break;
            }
            return queryParameter;
        }

        /**
         * Builds key=value pairs joined by '&'. Only the values are URL-encoded as UTF-8, and keys
         * are written as they are. For example, {a: "x y", b: null} gives "a=x+y&b=" in some
         * order.
         */
        public String toFormBodyString(Map<String, String> body) {
            StringBuilder builder = new StringBuilder();
            String s = "";
            try {
                if (body != null) {
                    // Each pair ends with '&'; the trailing one is removed below. A null value is
                    // written as an empty string.
                    for (Map.Entry<String, String> entry : body.entrySet())
                        builder.append(String.format("%s=%s&", entry.getKey(), URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(),"UTF-8")));
                    // The result is assigned only after the loop completes, so a failure partway
                    // through leaves s as the empty string.
                    s = EditUtil.removeEndTargetChar(builder.toString(), "&");
                }
            } catch (Exception e) {
                // On any exception the error is logged and an empty body is returned instead of a
                // partial one.
                Logger.exception(e);
            }
            return s;
        }
    }

    /**
     * Selected by the ApiCallback. GET sends no body at all.
     */
    public enum HttpMethod {
        GET,
        POST
    }

    /**
     * Chooses how getBodyString and getBodyLog serialize the body map, and which content type
     * getCryptoBody attaches.
     */
    public enum BodyMediaType {
        FORM("\"application/x-www-form-urlencoded; charset=utf-8\""),
        JSON("application/json; charset=utf-8");

        private String mType;

        BodyMediaType(String type) {
            mType = type;
        }

        /**
         * The string is parsed again on every call.
         */
        public MediaType getCode() {
            return MediaType.parse(mType);
        }
    }

    /**
     * NONE skips registration, body encryption and proxy routing. AES, AES2 and RSA all go through
     * CryptoUtil.cryptoBody and the client builder, and differ only inside CryptoUtil.
     */
    public enum CryptoAlgorithm {
        // 沒有加解密
        NONE,
        AES,
        AES2,
        RSA
    }

    /**
     * Each constant reads its URL list from DomainUtil once, when the enum is initialized.
     */
    public enum DomainUrl {
        LICENSE_SERVER(DomainUtil.INSTANCE.getUrlLicenseServer()),
        APP_SERVER(DomainUtil.INSTANCE.getUrlAppServer()),
        OFFICIAL_WEBSITE(DomainUtil.INSTANCE.getUrlVersion()),
        GOOGLE_ANALYTICS(DomainUtil.INSTANCE.getUrlGoogleAnalytics()),
        CUSTOMER_SERVICE(DomainUtil.INSTANCE.getUrlCustomerService()),
        AVATAR(DomainUtil.INSTANCE.getUrlAvatar()),
        PROXY(DomainUtil.INSTANCE.getUrlProxy()),
        KEY_SERVER(DomainUtil.INSTANCE.getUrlKeyServer()),
        LOG(DomainUtil.INSTANCE.getUrlLog()),
        FLAG_SERVER(DomainUtil.INSTANCE.getUrlFlagServer()),
        DOWNLOAD(DomainUtil.INSTANCE.getUrlDownload()),
        OFFICIAL(DomainUtil.INSTANCE.getUrlOfficial()),
        ;

        /**
         * Holds the candidate URLs for this server. The domain index selects among them.
         */
        private List<String> mUrls;

        DomainUrl(List<String> urls) {
            mUrls = urls;
        }

        /**
         * Always the first URL of this constant's own list, never the proxy, because NONE disables
         * the proxy branch.
         */
        public String getPureUrl() {
            return getUrl(0, CryptoAlgorithm.NONE);
        }

        // encrypted requests go through the proxy domains when crypto is enabled
        public String getUrl(int index, CryptoAlgorithm cryptoAlgorithm) {
            String url;
            // Example: with a proxy list of one entry and crypto on, index 0 for an AES2 request
            // returns the proxy URL, while index 1 falls through to this constant's own entry 1.
            // If that entry does not exist either, the result is "".
            if (PROXY.mUrls.size() > index && ResourceUtil.getBoolean(R.bool.enable_crypto) && cryptoAlgorithm != CryptoAlgorithm.NONE) {
                url = PROXY.mUrls.get(index);
            } else if (mUrls.size() > index) {
                url = mUrls.get(index);
            } else {
                url = "";
            }
            return url;
        }

        /**
         * Returns the size of this constant's own list; the proxy list is not counted.
         */
        public int getSize() {
            return mUrls.size();
        }
    }

    /**
     * Runtime retention lets the annotation be read by reflection when a request is built. It can
     * be placed on types and fields.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface ApiRequest {
        DomainUrl domain() default DomainUrl.APP_SERVER; // 使用哪個網域

        // The default AES2 means an annotated item that names no algorithm is encrypted, and is
        // registered first when it goes through callApi, whenever enable_crypto is on.
        CryptoAlgorithm cryptoAlgorithm() default CryptoAlgorithm.AES2; // 是否使用加解密

        Class<? extends ErrorCode> get() default ExtraResponse.class; // get error code

        Class<? extends ErrorCode> post() default ExtraResponse.class; // post error code

        BodyMediaType bodyMediaType() default BodyMediaType.FORM; // 使用form-data/json

        boolean isParseResponse() default true; // 是否使用預設的response解析
    }
    /**
     * Maps the mode to the isAnonymous field value: "1" for ENABLE and "0" for DISABLE.
     */
    public enum AnonymousMode {
        ENABLE("1"),
        DISABLE("0");

        private String mAnonymous;

        AnonymousMode(String anonymous) {
            mAnonymous = anonymous;
        }

        /**
         * Private, but reachable from customerService because nested types share access with their
         * enclosing class.
         */
        private String getCode() {
            return mAnonymous;
        }
    }

    /**
     * Holds a base code that getCode may extend with a handshake flag.
     */
    public enum OrderTrialType {
        LOCK("false"),
        ADD("");

        private String mCode;

        OrderTrialType(String code) {
            mCode = code;
        }

        /**
         * LOCK always returns "false". ADD appends the boolean to an empty base, so getCode(true)
         * gives "true" and getCode(false) gives "false".
         */
        public String getCode(boolean needHandShake) {
            String code = mCode;
            switch (this) {
                case ADD:
                    code += needHandShake;
                    break;
            }
            return code;
        }
    }
}
