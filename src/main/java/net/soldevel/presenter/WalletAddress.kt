/*
 * Response model holding one address string, filled by Gson.
 */
package net.soldevel.presenter

import com.google.gson.annotations.SerializedName

import net.soldevel.presenter.entities.ExtraResponse

data class WalletAddress(@SerializedName("address") val address: String) : ExtraResponse()
