/*
 * Serializable Gson receipt that supplies a formatted time, quantity and type to
 * IntroduceRebateMoneyAdapter through its IntroduceRebateMoneyInfo interface.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Adapter.IntroduceRebateMoneyAdapter
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil

data class Receipt(
    @SerializedName("id")
    val id: String,
    @SerializedName("createDate")
    val createDate: String,
    @SerializedName("quantity")
    val quantity: String
) : IntroduceRebateMoneyAdapter.IntroduceRebateMoneyInfo, Serializable {

    /**
     * Recomputed on every read from createDate, using the slash date-time format.
     */
    override val formatCreateTime: String get() {
        return DateFormatterUtil.getFormatterDate(createDate, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
    }
    override val formatQuantity: String get() {
        // Formats quantity for the Main wallet type and appends that type's display name after a
        // space.
        return EditUtil.decimalFormat(quantity, WalletUtil.WalletType.Main) + " " + WalletUtil.WalletType.Main.displayName
    }

    // 固定回傳空字串
    override val type: String get() {
        return ""
    }
}
