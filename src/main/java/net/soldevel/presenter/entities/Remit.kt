/*
 * Holds one QR-code payment record that Gson reads, and presents it to QrCodePaymentRecordAdapter.
 * The trade_type value, through isPayType, decides both the label and whether the shown amount
 * includes the fee. Quantity and fee arrive as strings, are parsed to Double, formatted, and
 * followed by the Main wallet's display name.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Adapter.QrCodePaymentRecordAdapter
import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.WalletUtil

data class Remit(
        @SerializedName("id")
        val id: String,
        @SerializedName("trade_type")
        val tradeType: String,
        @SerializedName("trader_id")
        val traderId: String,
        @SerializedName("trader_nickname")
        val traderNickname: String,
        @SerializedName("quantity")
        val quantity: String,
        @SerializedName("fee")
        val fee: String,
        @SerializedName("create_date")
        val createDate: String
) : QrCodePaymentRecordAdapter.QrCodePaymentRecordInfo, Serializable {
    /**
     * Yields the first character of the trader nickname, or the empty string when the nickname is
     * empty, so substring never goes out of range.
     */
    override val nickFirstChar: String get() = if (traderNickname.isNotEmpty()) traderNickname.substring(0, 1) else traderNickname

    override val nickname: String get() {
        return traderNickname
    }

    override val formatCreateTime: String get() {
        return DateFormatterUtil.getFormatterDate(createDate, DateFormatterUtil.Formatter.DATE_SLASH)
    }

    override val type: String get() {
        return ResourceUtil.getString(
                if (isPayType) R.string.QR_P else R.string.QR_C
        )
    }

    /**
     * For a pay record the fee is added: quantity "10" and fee "0.5" give "10.5" before
     * formatting. Otherwise quantity is used unchanged.
     */
    override val amount: String get() {
        val amount = if (isPayType) {
            (quantity.toDouble() + fee.toDouble()).toString()
        } else quantity
        return "${EditUtil.qrCodePaymentQuantityFormat(amount)} ${WalletUtil.WalletType.Main.displayName}"
    }

    override val formatQuantity: String get() {
        return "${EditUtil.qrCodePaymentQuantityFormat(quantity.toDouble().toString())} ${WalletUtil.WalletType.Main.displayName}"
    }

    override val formatFee: String get() {
        return "${EditUtil.qrCodePaymentQuantityFormat(fee.toDouble().toString())} ${WalletUtil.WalletType.Main.displayName}"
    }

    override val status: String get() {
        return ResourceUtil.getString(
                R.string.finish_status
        )
    }

    /**
     * Only the exact lowercase value "pay" counts as paying.
     */
    override val isPayType: Boolean get() = tradeType == "pay"
}
