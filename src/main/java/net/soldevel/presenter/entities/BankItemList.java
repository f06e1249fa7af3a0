/*
 * Response whose banks array Gson parses into BankItem entries, beside the inherited error fields.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BankItemList extends ExtraResponse {
    @SerializedName("banks")
    private List<BankItem> mBanks;

    public List<BankItem> getBanks() {
        return mBanks;
    }
}
