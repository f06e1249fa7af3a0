/*
 * Gson-parsed pair of limits keyed "sell" and "buy"; each getter returns null when its key is
 * absent.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MaxNumberOfOrderLocks implements Serializable {

    @SerializedName("sell")
    private Integer mSell;

    @SerializedName("buy")
    private Integer mBuy;

    public Integer getSell() {
        return mSell;
    }

    public Integer getBuy() {
        return mBuy;
    }
}
