/*
 * Response carrying the exchange id read from the "exid" key.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class CouponTrial(@SerializedName("exid") val exchangeId: String) : ExtraResponse()
