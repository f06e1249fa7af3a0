/*
 * Gson-mapped list of receipts; lastId reads the id of the final entry.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class IntroducerRebatesReceipt(
        @SerializedName("receipts")
        val receipts: List<Receipt>
) : ExtraResponse() {
    val lastId: String
        get() {
            // An empty or null list gives an empty string, so last() never throws.
            return if (receipts.isNullOrEmpty()) {
                ""
            } else {
                receipts.last().id
            }
        }
}
