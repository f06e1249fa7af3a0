/*
 * Gson-mapped response listing Coupon records under the "data" key.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class CouponHistory(@SerializedName("data") val data: List<Coupon>) : ExtraResponse()
