/*
 * Response holding a list of Bank records that setBanks replaces and returns this for chaining.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BankList extends ExtraResponse {
    @SerializedName("banks")
    private List<Bank> mBanks;

    /**
     * Gson calls this no-argument constructor, so a response without a banks key keeps an empty
     * list.
     */
    public BankList() {
        mBanks = new ArrayList<>();
    }

    public List<Bank> getBanks() {
        return mBanks;
    }

    public BankList setBanks(List<Bank> pBanks) {
        mBanks = pBanks;
        return this;
    }
}
