/*
 * Login response parsed by Gson on top of the KycInfo fields it inherits, adding the access token,
 * identity and contact fields, and a nested Extra10720 block.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import net.soldevel.presenter.extra.Extra10720;

public class MemberLogin extends KycInfo {

    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("countrycode")
    private String mCountryCode;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("has_tradepass")
    private boolean mHasTradePassword;

    @SerializedName("uid")
    private String mUid;

    @SerializedName("account")
    private String mAccount;

    @SerializedName("mobile")
    private String mMobile;

    @SerializedName("mobileTip")
    private String mMobileTip;

    @SerializedName("nick")
    private String mNick;

    /**
     * Nested block that the extra helpers below read; it is null when the "extra" key is missing.
     */
    @SerializedName("extra")
    private Extra10720 mExtra;


    public String getAccessToken() {
        return mAccessToken;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getNick() {
        return mNick;
    }

    public String getUid() {
        return mUid;
    }

    public String getAccount() {
        return mAccount;
    }

    public Extra10720 getExtra() {
        return mExtra;
    }

    /**
     * Both extra helpers dereference getExtra(), so they throw NullPointerException when the
     * response had no "extra" key.
     */
    public String getExtraAccount() { return getExtra().getAccount(); }

    public int getExtraPasswordRetryLock() { return getExtra().getPasswordRetryLock(); }

    public String getMobileTip() {
        return mMobileTip;
    }
}
