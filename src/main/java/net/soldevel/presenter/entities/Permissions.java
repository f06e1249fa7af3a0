/*
 * Serializable holder of three PermissionsStatus entries, for login, wallet transactions and order
 * transactions.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Permissions implements Serializable {

    @SerializedName("login")
    private PermissionsStatus mLogin;

    @SerializedName("walletTransaction")
    private PermissionsStatus mWalletTransaction;

    @SerializedName("orderTransaction")
    private PermissionsStatus mOrderTransaction;

    /**
     * Each isXDisable getter forwards the entry's boxed flag. It needs the entry present and may
     * return null when 'disable' was absent.
     */
    public Boolean isLoginDisable() {
        return mLogin.isDisable();
    }

    public Boolean isWalletTransactionDisable() {
        return mWalletTransaction.isDisable();
    }

    public Boolean isOrderTransactionDisable() {
        return mOrderTransaction.isDisable();
    }

}
