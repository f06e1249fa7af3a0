/*
 * Describes one coin wallet's balances as parsed by Gson, and serves as an entry in a SelectDialog
 * list. Only the coin type and available amount can be set through the constructor, and only those
 * two survive the copy helpers. The list copy builds fresh items so the caller gets objects
 * independent of the source list.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.soldevel.Dialog.SelectDialog;
import net.soldevel.R;
import net.soldevel.Utils.ResourceUtil;

public class WalletItem extends SelectDialog.SelectDialogItem implements Serializable {

    @SerializedName("coinType")
    public String mCoinType;

    @SerializedName("balance")
    private double mBalance;

    @SerializedName("available")
    public double mAvailable;

    @SerializedName("frozen")
    private double mFrozen;

    @SerializedName("guarantee")
    private double mGuarantee;

    @SerializedName("noCharged")
    private double mNoCharge;

    @SerializedName("charged")
    private double mCharged;

    @SerializedName("fee")
    private double mFee;

    /**
     * Only these two fields are set; balance, frozen, guarantee, noCharged, charged and fee stay
     * 0.0.
     */
    public WalletItem(String coinType, double available){
        this.mCoinType = coinType;
        this.mAvailable = available;
    }

    public String getCoinType() { return mCoinType; }

    public double getBalance() { return mBalance; }

    public double getAvailable() { return mAvailable; }

    public double getFrozen() { return mFrozen; }

    public double getGuarantee() { return mGuarantee; }

    public double getNoCharge() { return mNoCharge; }

    public double getCharged() { return mCharged; }

    public double getFee() { return mFee; }

    @Override
    public String getSelectDialogItemTitle() { return mCoinType + ResourceUtil.getString(R.string.coin); }

    @Override
    public Boolean isSelectDialogItemEnable() { return true; }

    /**
     * Copies just the coin type and available amount; every other balance field of the copy is
     * 0.0.
     */
    private static WalletItem deepCopy(WalletItem item){
        return new WalletItem(item.mCoinType, item.mAvailable);
    }

    /**
     * A null source gives an empty list; a null element inside the list throws
     * NullPointerException in the single-item copy.
     */
    public static List<WalletItem> deepCopy(List<WalletItem> source){
        List<WalletItem> targetList = new ArrayList<>();
        if(source == null) return targetList;
        for (WalletItem item : source){
            targetList.add(deepCopy(item));
        }
        return targetList;
    }
}
