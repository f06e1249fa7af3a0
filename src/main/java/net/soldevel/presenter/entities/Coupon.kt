/*
 * Gson-mapped coupon record that is Serializable and appears as a row of the coupon history list
 * through the HistoryInfo overrides. These overrides build display text: the exdate value as a
 * slash date-time, the exchange label followed by the coupon name, and the denomination formatted
 * as an integer with a G suffix and the coin label.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.presenter.activities.CouponHistoryActivity

data class Coupon(
        @SerializedName("cpname") val name: String,
        @SerializedName("sn") val serialNo: String,
        @SerializedName("cpw") val password: String,
        @SerializedName("amount") val denomination: String,
        @SerializedName("exdate") val date: String,
        @SerializedName("ctype") val serialNoType: String,
        @SerializedName("endAt") val expiredTime: String,
        @SerializedName("exid") val exId: String
) : Serializable, CouponHistoryActivity.HistoryInfo() {
    
    override fun getCreateTime(): String =
        DateFormatterUtil.getFormatterDate(date, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
    
    /**
     * %s%s joins the label and the name with no separator between them.
     */
    override fun getType(): String =
        String.format("%s%s", ResourceUtil.getString(R.string.exchange), name)
    
    override fun getAmount(): String =
        EditUtil.integerFormat(denomination) + "G " + ResourceUtil.getString(R.string.coin)
}
