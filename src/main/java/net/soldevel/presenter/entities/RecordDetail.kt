/*
 * Holds one introducee row that Gson reads from the nickname, introduceBackQuantity and
 * depositQuantity keys, and supplies it to IntroduceFeedBackDetailAdapter. The nickname is
 * returned as is, while both quantities are formatted first.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Adapter.IntroduceFeedBackDetailAdapter
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil

data class RecordDetail(
        @SerializedName("nickname")
        private val nickName: String,
        @SerializedName("introduceBackQuantity")
        private val introduceBackQuantity: String,
        @SerializedName("depositQuantity")
        private val depositQuantity: String
) : IntroduceFeedBackDetailAdapter.IntroduceFeedBackInfoInfo, Serializable {
    override fun getNickName(): String {
        return nickName
    }

    /**
     * Quantities stay as the received strings and are formatted again on each call, using the Main
     * wallet type's rules.
     */
    override fun getDepositQuantity(): String {
        return EditUtil.decimalFormat(depositQuantity, WalletUtil.WalletType.Main)
    }

    override fun getIntroduceBackQuantity(): String {
        return EditUtil.decimalFormat(introduceBackQuantity, WalletUtil.WalletType.Main)
    }
}
