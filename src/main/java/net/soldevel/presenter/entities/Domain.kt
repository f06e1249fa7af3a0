/*
 * Response mapping the "lines" key to a mutable list of Way.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class Domain(@SerializedName("lines") val ways: MutableList<Way>) : ExtraResponse()
