/*
 * Gson-mapped coupon category that is Serializable and supplies
 * CouponMallActivity.CouponCategoryInfo with its display name and an icon Bitmap decoded from the
 * base64 field.
 */
package net.soldevel.presenter.entities

import android.graphics.Bitmap

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Utils.ConvertUtil
import net.soldevel.presenter.activities.CouponMallActivity

data class CouponCategory(@SerializedName("name") val mName: String,
                          @SerializedName("icon") val mIcon: String,
                          @SerializedName("base64_string") val mBase64String: String,
                          @SerializedName("id") val mId: Int,
                          @SerializedName("sort_number") val mSortNumber: String,
                          @SerializedName("create_time") val mCreateTime: String): CouponMallActivity.CouponCategoryInfo(), Serializable {
    /**
     * Passes only the text between the first and second comma to ConvertUtil.toBitmap; a string
     * with no comma makes index 1 throw IndexOutOfBoundsException.
     */
    override fun getIcon(): Bitmap =
        ConvertUtil.toBitmap(mBase64String.split(",")[1])

    override fun getCategoryName(): String =
        mName
}
