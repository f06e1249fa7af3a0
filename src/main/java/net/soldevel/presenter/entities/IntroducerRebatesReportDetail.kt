/*
 * Gson-mapped response wrapping a list of rebate report detail records.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class IntroducerRebatesReportDetail(
        @SerializedName("records")
        val records: List<RecordDetail>
): ExtraResponse()
