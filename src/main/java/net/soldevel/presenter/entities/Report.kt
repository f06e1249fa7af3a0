/*
 * Holds one rebate report row that Gson reads, and supplies display strings to
 * IntroduceRebateMoneyReportAdapter. The date passes through as received, the introducee count
 * becomes text, and both quantity strings are formatted under the Main wallet type.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Adapter.IntroduceRebateMoneyReportAdapter
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil

data class Report(
        @SerializedName("id")
        val id: String,
        @SerializedName("date")
        val date: String,
        @SerializedName("depositIntroduceeCount")
        val depositIntroduceeCount: Int,
        @SerializedName("depositIntroduceeQuantity")
        val depositIntroduceeQuantity: String,
        @SerializedName("backQuantity")
        val backQuantity: String
) : IntroduceRebateMoneyReportAdapter.IntroduceRebateMoneyReportInfo, Serializable {
    override val formatDate: String get() {
        return date
    }

    /**
     * Converts the Int count to plain decimal text with no grouping or padding.
     */
    override val totalPeople: String get() {
        return depositIntroduceeCount.toString()
    }

    /**
     * Formatting runs on every read, and the stored string is never changed.
     */
    override val totalQuantity: String get() {
        return EditUtil.decimalFormat(depositIntroduceeQuantity, WalletUtil.WalletType.Main)
    }

    override val rebateMoney: String get() {
        return EditUtil.decimalFormat(backQuantity, WalletUtil.WalletType.Main)
    }
}
