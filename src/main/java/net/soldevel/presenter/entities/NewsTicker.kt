/*
 * Holds one ticker text, which Gson maps from the JSON key content.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NewsTicker(
    @SerializedName("content")
    val content: String
) : Serializable
