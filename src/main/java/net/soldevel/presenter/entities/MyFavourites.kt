/*
 * Gson-mapped response that maps the "nameList" key to a list of favourites.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class MyFavourites(
        @SerializedName("nameList")
        val names: List<MyFavourite>
) : ExtraResponse()
