/*
 * Holds a trader's uid and nickname from a name list, plus a mutable isSelect flag that defaults
 * to false.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class HistoryTrader(@SerializedName("uid") val uid: String,
                              @SerializedName("nickname") val nickname: String,
                              @SerializedName("isSelect") var isSelect: Boolean = false) : Serializable
