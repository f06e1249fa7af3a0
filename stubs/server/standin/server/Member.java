package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One member as the app's calls have built it up. Other areas keep their own state keyed by uid. */
public final class Member {
    public final String uid;
    public String account;
    public String password;
    public String transpass = "";
    public String nick;
    /** "normal", or "guest" until /member/guest/upgrade. */
    public String role;
    public String countryCode = "";
    public String mobile = "";
    public String email = "";
    public String introducer = "";
    public String pmid = "";
    public String deviceID = "";
    /** Secret of the checksums: the access_token of the latest login ("" before any login). */
    public String token = "";
    public final LocalDate registered = LocalDate.now();
    /** Security questions: question id → answer, in the order set. */
    public final Map<String, String> questions = new LinkedHashMap<>();
    public String avatarId = "";
    public String realName = "";
    public String idCardNumber = "";
    public String idCardBirthDate = "";
    public final Map<String, String> realNameResources = new LinkedHashMap<>();
    /** "" (never sent), "Review" (sent, waiting for a reviewer), "Approved", "NotApproved". */
    public String realNameStatus = "";
    public final boolean[] kycSet = new boolean[3];
    public final boolean[] kycVerified = new boolean[3];
    public final String[] kycData = new String[3];
    public boolean loginOTPSwitch;
    /** Logged in with the login OTP switch on, and the differentDeviceVerify code not yet given. */
    public boolean loginPending;
    public int failedLogins;
    /** Uids this member has banned (blacklist). */
    public final Set<String> banned = new LinkedHashSet<>();
    /** Bank cards, payment QR codes and wallets as MemberInfo carries them (written by the server areas). */
    public final JsonArray banks = new JsonArray();
    public final JsonArray qrCodes = new JsonArray();
    public final JsonArray wallets = new JsonArray();
    /** Per-member values of MemberInfo.data that other areas change (e.g. merchantRecordSwitchForAPP). */
    public final JsonObject settings = new JsonObject();
    /** Records kept by the server areas (USDT transfers, remits, coupons, YueBao receipts…), by kind. */
    public final Map<String, JsonArray> records = new LinkedHashMap<>();
    /** Running amounts kept by the server areas (YueBao balance, rebates to claim…), by name. */
    public final Map<String, java.math.BigDecimal> amounts = new LinkedHashMap<>();
    /** Uids this member marked as favourite traders. */
    public final Set<String> favourites = new LinkedHashSet<>();

    public Member(String uid, String account, String password, String nick, String role) {
        this.uid = uid;
        this.account = account;
        this.password = password;
        this.nick = nick;
        this.role = role;
        // Each member's own referral code (MemberInfo's usdtUID), which introducers are matched on.
        settings.addProperty("usdtUID", State.randomHex(4).toUpperCase());
        for (JsonElement coin : State.get().data.getAsJsonArray("coinTypes")) {
            JsonObject wallet = new JsonObject();
            wallet.addProperty("coinType", coin.getAsString());
            for (String key : new String[]{"balance", "available", "frozen", "guarantee", "noCharged", "charged", "fee"}) {
                wallet.addProperty(key, 0);
            }
            wallets.add(wallet);
        }
    }

    public boolean isGuest() {
        return "guest".equals(role);
    }

    /** mobileTip of MemberLogin / UserCheck / UserSafeQuestionList: the mobile's last three digits. */
    public String mobileTip() {
        return mobile.length() <= 3 ? mobile : mobile.substring(mobile.length() - 3);
    }

    /** The MemberInfo response: wallets, qrCodes and mainCoinType beside errorCode, the rest in "data". */
    public JsonObject info() {
        State state = State.get();
        JsonObject reply = Router.Reply.ok();
        reply.add("wallets", wallets.deepCopy());
        reply.add("qrCodes", qrCodes.deepCopy());
        reply.add("mainCoinType", state.data.get("mainCoinType"));
        JsonObject d = state.data.getAsJsonObject("memberDefaults").deepCopy();
        d.add("banks", banks.deepCopy());
        d.addProperty("countryCode", countryCode);
        d.addProperty("email", email);
        d.addProperty("has_transpass", !transpass.isEmpty());
        d.addProperty("mobile", mobile);
        d.addProperty("nick", nick);
        d.addProperty("resource_upload_id", avatarId);
        d.addProperty("realNameStatus", realNameStatus);
        d.addProperty("realName", realName);
        d.addProperty("registerDate", registered.toString());
        d.addProperty("registerMonthPass", (int) ChronoUnit.MONTHS.between(registered, LocalDate.now()));
        d.addProperty("loginOTPSwitch", loginOTPSwitch);
        d.addProperty("vipLevel", isGuest() ? "guest" : d.get("vipLevel").getAsString());
        d.addProperty("setSecurityQA", !questions.isEmpty());
        d.addProperty("account", account);
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            d.add(e.getKey(), e.getValue().deepCopy());
        }
        reply.add("data", d);
        return reply;
    }

    /** The six kyc_* keys of KycInfo (also part of MemberLogin). */
    public void addKyc(JsonObject reply) {
        for (int i = 0; i < 3; i++) {
            reply.addProperty("kyc_stage" + (i + 1) + "_isset", kycSet[i]);
            reply.addProperty("kyc_stage" + (i + 1) + "_verified", kycVerified[i]);
        }
    }
}
