/*
 * Serializable holder of one date string from the "date" key.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DateList(@SerializedName("date")
                    val date: String) : Serializable
