/*
 * Maps a reward status code from a string to how the status is shown: text, background colour,
 * whether it can be tapped and the view visibility.
 */
package net.soldevel.Type

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import net.soldevel.R

enum class RewardStatus(val code: String,
                        @StringRes val text: Int,
                        @ColorRes val backgroundColor: Int,
                        val enable: Boolean,
                        val visibility: Int){

    RECEIVED("-1", R.string.received_gift, R.color.main_transparency, false, View.VISIBLE),
    /**
     * This constant is also the fallback that getInstance returns for any code it does not
     * recognise.
     */
    NONE("0", R.string.empty, R.color.transparent, false, View.GONE),
    UNRECEIVED("1", R.string.receive_gift, R.color.main, true, View.VISIBLE),
    OVERDUE("2", R.string.transfer_in, R.color.main_transparency, false, View.VISIBLE);

    companion object{

        @JvmStatic
        fun getInstance(targetCode: String) : RewardStatus{
            // Linear scan over every constant with exact string comparison; a code matching none
            // of them yields NONE, which is hidden with View.GONE and disabled.
            for (status in RewardStatus.values()){
                if(status.code == targetCode){
                    return status
                }
            }
            return RewardStatus.NONE
        }
    }
}
