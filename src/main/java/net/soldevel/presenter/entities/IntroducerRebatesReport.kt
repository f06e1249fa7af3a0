/*
 * Gson-mapped list of reports; lastId reads the id of the final report.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class IntroducerRebatesReport(
        @SerializedName("reports")
        val reports: List<Report>
) : ExtraResponse() {
    val lastId: String
        get() {
            // An empty or null list returns an empty string instead of calling last().
            return if (reports.isNullOrEmpty()) {
                ""
            } else {
                reports.last().id
            }
        }
}
