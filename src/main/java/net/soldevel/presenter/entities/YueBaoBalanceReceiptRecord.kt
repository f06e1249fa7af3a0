/*
 * Wraps a list of receipts and gives the last receipt's id, or an empty string when the list is
 * null or empty.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class YueBaoBalanceReceiptRecord(
        @SerializedName("receipts")
        val receipts: List<YueBaoReceipt>
) : ExtraResponse() {
    val lastId
        get() = if (receipts.isNullOrEmpty()) {
            ""
        } else {
            receipts.last().id
        }
}
