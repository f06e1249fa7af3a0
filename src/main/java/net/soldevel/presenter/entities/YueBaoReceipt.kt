/*
 * Holds one receipt parsed from JSON and presents it through the adapter's DepositRecordInfo
 * interface. The date and the amount are reformatted on each read, and the entry is classified by
 * its case string.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.YueBaoDepositRecordAdapter

data class YueBaoReceipt(
        @SerializedName("id")
        val id: String,
        @SerializedName("quantity")
        val quantity: String,
        @SerializedName("case")
        val case: String,
        @SerializedName("createDate")
        val createDate: String
) : YueBaoDepositRecordAdapter.DepositRecordInfo, Serializable {
    override val date: String
        get() {
            return DateFormatterUtil.getFormatterDate(createDate, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
        }
    override val actionType: String
        get() = case
    override val totalQuantity: String
        get() = EditUtil.decimalFormat(quantity, WalletUtil.WalletType.Main)

    /**
     * Only the exact strings transOut and transIn match, so any other case value makes both flags
     * false.
     */
    override val isTransOut: Boolean get() {
        return case == "transOut"
    }

    override val isTramsIn: Boolean get() {
        return case == "transIn"
    }
}
