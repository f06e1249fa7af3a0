/*
 * Response giving a shop name, amount and coin type, all held as strings, beside the error code
 * and message inherited from ExtraResponse.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class ConfirmBeforeDeposit extends ExtraResponse {
    @SerializedName("shopName")
    private String mShopName;

    @SerializedName("amount")
    private String mAmount;

    @SerializedName("coinType")
    private String mCoinType;

    public String getShopName() {
        return mShopName;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getCoinType() {
        return mCoinType;
    }
}
