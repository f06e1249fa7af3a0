/*
 * Pairs each USDT transaction direction with its code and a display text taken from resources.
 */
package net.soldevel.Type

import androidx.annotation.StringRes
import net.soldevel.R
import net.soldevel.Utils.ResourceUtil

enum class UsdtTransactionType (val code:String, @StringRes textRes : Int) {

    NULL ("", R.string.empty),

    OUT("trans_out", R.string.trans_out),

    IN("trans_in", R.string.transfer_in);

    val text : String

    /**
     * The text is looked up once, when the enum class is first initialised, so ResourceUtil must
     * work by then and the value never changes afterwards.
     */
    init {
        text = ResourceUtil.getString(textRes)
    }

}
