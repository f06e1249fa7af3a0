/*
 * Gson unwraps a JSON object nested under "extra", and the two getters read its start and end
 * values through that inner object.
 */
package net.soldevel.presenter.extra

import com.google.gson.annotations.SerializedName

data class Extra20438(
        @SerializedName("extra")
        val extra: Extra
) {

    fun getStartTime() = extra.startTime

    fun getEndTime() = extra.endTime

    /**
     * The JSON keys "start" and "end" arrive here as strings that are not parsed.
     */
    data class Extra(
            @SerializedName("start")
            val startTime: String,
            @SerializedName("end")
            val endTime: String
    )
}
