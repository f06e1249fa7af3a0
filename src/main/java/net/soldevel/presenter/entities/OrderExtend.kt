/*
 * Wraps the LockOrder object that Gson reads from the JSON key order.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class OrderExtend(
    @SerializedName("order")
    val mOrder: LockOrder
) : ExtraResponse()
