/*
 * Holds the quantity and price limits for placing a transaction, parsed by Gson from JSON.
 * Quantity bounds arrive as strings and are turned into ints when read. The price interval is also
 * offered rounded inward to whole numbers.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionAmountSetting extends ExtraResponse implements Serializable {

    @SerializedName("quantityLowerBound")
    private String mQuantityLowerBound;

    @SerializedName("quantityUpperBound")
    private String mQuantityUpperBound;

    @SerializedName("quantityIncrementBase")
    private String mQuantityIncrementBase;

    @SerializedName("canSplit")
    private Boolean mCanSplit;

    @SerializedName("canLock")
    private Boolean mCanLock;

    @SerializedName("canUsePriceDiff")
    private Boolean canUsePriceDiff;

    /**
     * The JSON key multipleLocksOfMember fills this field, which getMaxOrderSplit returns.
     */
    @SerializedName("multipleLocksOfMember")
    private int mMaxOrderSplit;

    @SerializedName("priceIntervalMin")
    private float mPriceIntervalMin;

    @SerializedName("priceIntervalMax")
    private float mPriceIntervalMax;

    @SerializedName("canUseWaitOrder")
    private boolean mCanUseWaitOrder;

    /**
     * An empty string gives 0 and anything else goes to Integer.parseInt, so a non-numeric value
     * throws NumberFormatException and a missing key (null) throws NullPointerException; the same
     * holds for the next two getters.
     */
    public int getQuantityLowerBound() { return mQuantityLowerBound.isEmpty() ? 0 : Integer.parseInt(mQuantityLowerBound); }

    public int getQuantityUpperBound() { return mQuantityUpperBound.isEmpty() ? 0 : Integer.parseInt(mQuantityUpperBound); }

    public int getQuantityIncrementBase() { return mQuantityIncrementBase.isEmpty() ? 0 : Integer.parseInt(mQuantityIncrementBase); }

    /**
     * Unboxes the Boolean, so a key absent from the JSON throws NullPointerException here and in
     * the next two getters.
     */
    public boolean isSplit() { return mCanSplit; }

    public boolean isLock() { return mCanLock; }

    public boolean isUsePriceDiff() { return canUsePriceDiff; }

    public int getMaxOrderSplit() { return mMaxOrderSplit; }

    public boolean canUseWaitOrder() { return mCanUseWaitOrder; }

    public float getPriceIntervalMin() { return mPriceIntervalMin; }

    /**
     * Rounds up, so a minimum of 1.2 gives 2, and getFormatPriceIntervalMax rounds down, so 9.8
     * gives 9; the whole-number range stays inside the raw interval.
     */
    public int getFormatPriceIntervalMin() { return (int) Math.ceil(mPriceIntervalMin); }

    public float getPriceIntervalMax() { return mPriceIntervalMax; }

    public int getFormatPriceIntervalMax() { return (int) Math.floor(mPriceIntervalMax); }

}
