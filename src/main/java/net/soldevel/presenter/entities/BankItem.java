/*
 * Bank id and name pair, filled by its constructor or by Gson from bank_id and bank_name, shown in
 * a SelectDialog with the bank name as its title and every entry enabled.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import net.soldevel.Dialog.SelectDialog;

public class BankItem extends SelectDialog.SelectDialogItem {

    @SerializedName("bank_id")
    private String mBankId;

    @SerializedName("bank_name")
    private String mBankName;

    public BankItem(String pBankId, String pBankName) {
        mBankId = pBankId;
        mBankName = pBankName;
    }

    public String getBankId() {
        return mBankId;
    }

    public String getBankName() {
        return mBankName;
    }

    @Override
    public String getSelectDialogItemTitle() {
        return mBankName;
    }

    @Override
    public Boolean isSelectDialogItemEnable() {
        return true;
    }
}
