/*
 * Carries the Gson-decoded news ticker list, with a check that treats a null list and an empty
 * list alike.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class EventNewsTicker(@SerializedName("eventNewsTicker") val mEventNewsTickers: List<NewsTicker>) : ExtraResponse() {

    val isEventNewsTickersNullOrEmpty: Boolean
        get() = mEventNewsTickers == null || mEventNewsTickers.isEmpty()
}
