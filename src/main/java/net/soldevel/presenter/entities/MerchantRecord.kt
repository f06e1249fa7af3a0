/*
 * Gson-mapped response holding the merchantRecords JSON array as Record objects.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class MerchantRecord(
        @SerializedName("merchantRecords")
        val mMerchantRecords: List<Record>
): ExtraResponse()
