/*
 * Returns the current time as whole Unix seconds in decimal text, truncating milliseconds.
 */
package net.soldevel.Utils

import java.util.Calendar

class TimeUtil {
    companion object {
        @JvmStatic
        fun getApiTime(): String {
            val time = Calendar.getInstance()
            return (time.timeInMillis/1000L).toString()
        }
    }
}
