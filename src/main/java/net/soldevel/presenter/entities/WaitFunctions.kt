/*
 * Gson wrapper mapping the JSON type_list array to WaitFunction entries.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class WaitFunctions(@field:SerializedName("type_list") val typeList: List<WaitFunction>) : ExtraResponse()
