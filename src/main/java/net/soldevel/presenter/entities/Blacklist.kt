/*
 * Gson-mapped response whose nameList field becomes a list of HistoryTrader entries.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class Blacklist(
        @SerializedName("nameList") val names: List<HistoryTrader>
) : ExtraResponse()
