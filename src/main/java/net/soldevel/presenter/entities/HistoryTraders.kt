/*
 * Wraps the trader list decoded from the "nameList" JSON key.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class HistoryTraders(@SerializedName("nameList") val names: List<HistoryTrader>) : ExtraResponse()
