/*
 * Serializable bank account record filled by Gson, with getters and a setter for the bank number
 * that returns this for chaining. getName replaces the stored name with a localized supplier label
 * for any account whose branch equals COIN_SUPPLIER_TYPE.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.soldevel.R;
import net.soldevel.Utils.ResourceUtil;

public class Bank implements Serializable {
    /**
     * Branch value that marks a supplier account; isSupplier calls equals on this constant, so a
     * null branch simply gives false.
     */
    public static final String COIN_SUPPLIER_TYPE = "auto";
    @SerializedName("account")
    private String mAccount;

    @SerializedName("bankno")
    private String mBankNo;

    @SerializedName("bid")
    private String mBid;

    @SerializedName("branch")
    private String mBranch;

    /**
     * Boxed Boolean, so getDeprecation returns null when the JSON has no deprecation key.
     */
    @SerializedName("deprecation")
    private Boolean mDeprecation;

    @SerializedName("name")
    private String mName;

    @SerializedName("username")
    private String mUsername;

    public String getAccount() {
        return mAccount;
    }

    public String getBankNo() {
        return mBankNo;
    }

    public String getBid() {
        return mBid;
    }

    public String getBranch() {
        return mBranch;
    }

    public String getName() {
        return isSupplier() ? ResourceUtil.getString(R.string.bank_supplier) : mName;
    }

    public String getUsername() {
        return mUsername;
    }

    public Boolean getDeprecation() {
        return mDeprecation;
    }

    public Bank setBankNo(String pBankNo) {
        mBankNo = pBankNo;
        return this;
    }

    public boolean isSupplier() {
        return COIN_SUPPLIER_TYPE.equals(getBranch());
    }
}
