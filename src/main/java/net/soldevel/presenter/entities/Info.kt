/*
 * Maps JSON "amounts" to denomination and "quantity" to amount, alongside a count.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

class Info(@SerializedName("amounts") val denomination: Int,
                @SerializedName("quantity") val amount: Int, @SerializedName("count") val count: Int)
