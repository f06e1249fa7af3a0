/*
 * Maps status codes to enum constants, each holding display text read from a string resource.
 * getInstance is the lookup, and any unmatched code falls back to NULL.
 */
package net.soldevel.presenter

import net.soldevel.R
import net.soldevel.Utils.ResourceUtil

enum class StatusType(private val statusCode: String, statusTextRes: Int) {

    NULL("", R.string.dash),
    WAIT("wait", R.string.wait_for_review),
    PROCESSING("processing", R.string.processing),
    REJECT("reject", R.string.review_rejected),
    FAILED("failed", R.string.review_rejected),
    FINISH("finish", R.string.finish_status);

    /**
     * Resolved once per constant when the enum class first loads, so ResourceUtil must already be
     * usable then.
     */
    val statusText: String = ResourceUtil.getString(statusTextRes)

    companion object {
        // Scans values() in order; an empty code also yields NULL, whose code is "".
        fun getInstance(statusCode: String): StatusType {
            StatusType.values().forEach { StatusType ->
                if (StatusType.statusCode == statusCode) {
                    return StatusType
                }
            }
            return StatusType.NULL
        }
    }
}
