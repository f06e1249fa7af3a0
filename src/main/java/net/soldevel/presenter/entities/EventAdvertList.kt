/*
 * Carries Gson-decoded advert and popup lists, offering null-or-empty checks, a wrapped advert
 * list and lookup of a popup's resource ID by position.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class EventAdvertList(@SerializedName("eventAdverts") val mEventAdverts: List<EventAdvert>,
                           @SerializedName("eventPopup") val mEventPopup: List<EventAdvert>) : ExtraResponse() {

    val isEventAdvertsNullOrEmpty: Boolean
        get() = mEventAdverts == null || mEventAdverts.isEmpty()

    // Wraps the list with its last item in front and its first item at the end
    val limitEventAdverts: List<EventAdvert>
        get() {
            if (isEventAdvertsNullOrEmpty) {
                return mEventAdverts
            }

            // For adverts [A, B, C] the result is [C, A, B, C, A], two items longer than the
            // source.
            val temp = ArrayList<EventAdvert>()
            temp.add(mEventAdverts.last())
            temp.addAll(mEventAdverts)
            temp.add(mEventAdverts.first())
            return temp
        }

    val isEventPopUpNullOrEmpty: Boolean
        get() = mEventPopup == null || mEventPopup.isEmpty()

    /**
     * Copies each popup's resource ID in order, so index 0 yields the first popup's ID; an index
     * outside the popups throws.
     */
    fun getEventPopupResId(index: Int): String? {
        val list = ArrayList<String>()
        for (i in mEventPopup.indices) {
            list.add(i, mEventPopup[i].mResourceUploadID)
        }
        return list[index]
    }
}
