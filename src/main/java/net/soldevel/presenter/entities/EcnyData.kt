/*
 * Serializable pair of nickname and wallet id, read from the "nick" and "walletID" keys.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class EcnyData(@SerializedName("nick")
                    val nickName: String,
                    @SerializedName("walletID")
                    val walletID:String) : Serializable
