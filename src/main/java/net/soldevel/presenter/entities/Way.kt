/*
 * Gson model mapping source to wayName and urls to a mutable Url.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class Way(@field:SerializedName("source") var wayName: String,
               @field:SerializedName("urls") var urls: Url)
