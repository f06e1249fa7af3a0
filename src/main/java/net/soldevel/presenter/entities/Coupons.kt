/*
 * Response listing CouponOption entries; Gson matches the field name, data.
 */
package net.soldevel.presenter.entities

data class Coupons(val data: List<CouponOption>) : ExtraResponse()
