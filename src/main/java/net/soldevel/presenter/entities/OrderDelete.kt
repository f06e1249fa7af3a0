/*
 * Carries the boolean that Gson maps from the JSON key affected.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class OrderDelete(
    @SerializedName("affected")
    val affected: Boolean
) : ExtraResponse()
