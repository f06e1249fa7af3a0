/*
 * Maps a trial-calculation response whose amounts arrive as doubles and are exposed as ints
 * truncated by casting. getAmount picks between the server quantity and a caller-set custom
 * amount, depending on whether the quantity matches the wanted value. The three extra getters
 * forward to the nested extra object, so the 'extra' key must be present before they are called.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import net.soldevel.presenter.extra.Extra20707;

public class OrderTrial extends EmptyResponse {

    @SerializedName("trialId")
    public String mTrialId;

    @SerializedName("want")
    public int mWanted;

    @SerializedName("charged")
    public double mCharged;

    @SerializedName("noCharged")
    public double mNoCharged;

    @SerializedName("fee")
    public double mFee;

    @SerializedName("quantity")
    public double mQuantity;

    @SerializedName("extra")
    private Extra20707 mExtra;

    /**
     * Has no SerializedName, so it is not tied to the server keys above. setCustomAmount is the
     * shown way to set it, and it defaults to 0.
     */
    public int mCustomAmount;

    public String getTrialId() {
        return mTrialId;
    }

    public int getWanted() {
        return mWanted;
    }

    /**
     * The cast truncates toward zero, so 12.9 becomes 12. The same applies to the other three
     * amount getters.
     */
    public int getCharged() {
        return (int) mCharged;
    }

    public int getNoCharged() {
        return (int) mNoCharged;
    }

    public int getFee() {
        return (int) mFee;
    }

    public int getQuantity() {
        return (int) mQuantity;
    }

    /**
     * Compares against the truncated quantity: want 100 with quantity 100.4 counts as equal (100
     * == 100), while quantity 98.7 gives 98 and counts as a fee case.
     */
    private boolean isHandlingFee() {
        return mWanted != getQuantity();
    }

    public OrderTrial setCustomAmount(int customAmount) {
        mCustomAmount = customAmount;
        return this;
    }

    /**
     * With want 100 and quantity 98.7 this returns 98. With want 100 and quantity 100 it returns
     * the custom amount, which is 0 unless setCustomAmount ran first.
     */
    public int getAmount() {
        return isHandlingFee() ? getQuantity() : mCustomAmount;
    }

    private Extra20707 getExtra() {
        return mExtra;
    }

    public String getExtraNoCharge() {
        return getExtra().getNoCharge();
    }

    public String getExtraCoinType() {
        return getExtra().getCoinType();
    }

    public String getQuantityLowerBound() {
        return getExtra().getQuantityLowerBound();
    }

}
