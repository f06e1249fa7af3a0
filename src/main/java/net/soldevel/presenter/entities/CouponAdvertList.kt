/*
 * Gson-mapped response holding coupon adverts and categories, plus a derived advert list padded at
 * both ends.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class CouponAdvertList(@SerializedName("couponAdverts") val mCouponAdverts: List<EventAdvert>,
                            @SerializedName("couponCategory") val mCouponCategory: List<CouponCategory>) : ExtraResponse() {
    /**
     * Builds a new list with the last advert first and the first advert last, e.g. [A, B, C] gives
     * [C, A, B, C, A]; an empty list is returned unchanged.
     */
    val limitEventAdverts : List<EventAdvert>
        get() {
            if(mCouponAdverts.isEmpty()) return mCouponAdverts
            val limitAdvertList = arrayListOf<EventAdvert>()
            limitAdvertList.add(mCouponAdverts.last())
            limitAdvertList.addAll(mCouponAdverts)
            limitAdvertList.add(mCouponAdverts.first())

            return limitAdvertList
        }

    val isEventAdvertsNullOrEmpty: Boolean
        get() = mCouponAdverts.isEmpty()

}
