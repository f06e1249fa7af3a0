/*
 * Gson model mapping JSON nick to name and type to type; also Serializable.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WaitFunction(@field:SerializedName("nick") val name: String, @field:SerializedName("type") val type: String) : ExtraResponse(), Serializable
