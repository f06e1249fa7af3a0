/*
 * Maps a rate response whose 'price' object holds integer buy and sell rates, a coin type, an id
 * and two date strings. The outer getters forward to that nested Price, so the 'price' key must be
 * present before any of them is called.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryRate extends ExtraResponse implements Serializable {

    @SerializedName("price")
    public Price mPrice;

    public int getBuyRate() {
        return getPrice().getBuy();
    }

    public String getCoinType() {
        return getPrice().getCoinType();
    }

    public String getId() {
        return getPrice().getId();
    }

    public int getSellRate() {
        return getPrice().getSell();
    }

    private Price getPrice() {
        return mPrice;
    }

    /**
     * Inner, non-static class that, like its outer class, implements Serializable. The apply and
     * create dates are kept as the raw strings sent and have no outer getter.
     */
    public class Price implements Serializable {

        @SerializedName("id")
        public String mId;

        @SerializedName("buy")
        public int mBuy;

        @SerializedName("sell")
        public int mSell;

        @SerializedName("apply_date")
        public String mApplyDate;

        @SerializedName("create_date")
        public String mCreateDate;

        @SerializedName("cointype")
        public String mCoinType;

        public String getApplyDate() {
            return mApplyDate;
        }

        public int getBuy() {
            return mBuy;
        }

        public String getCoinType() {
            return mCoinType;
        }

        public String getCreateDate() {
            return mCreateDate;
        }

        public String getId() {
            return mId;
        }

        public int getSell() {
            return mSell;
        }
    }

}
