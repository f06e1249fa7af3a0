/*
 * Decides whether the real-name screen may be opened, using the status and next-upload date held
 * in GlobalVars. It is allowed when no status is stored, or when the status is NotApproved and the
 * next allowed upload date is the default value or already past.
 */
package net.soldevel.Utils

import android.text.TextUtils

import java.util.Date

class RealNameUtil {
    companion object {
        @JvmStatic
        fun canGoRealNameActivity(): Boolean {
            return isEmptyRealName() || (isRealNameStatusEqualNotApproved() && canUploadRealName())
        }

        private fun isRealNameStatusEqualNotApproved(): Boolean {
            return GlobalVars.getRealNameStatus() == REAL_NAME_STATUS
        }

        private fun isEmptyRealName(): Boolean {
            return TextUtils.isEmpty(GlobalVars.getRealNameStatus())
        }

        @JvmStatic
        fun canUploadRealName(): Boolean {
            return if (!isDefaultDate()) {
                // A negative difference means the stored date is before now, so a date equal to
                // now does not yet allow upload. getDate must parse the stored string, or !!
                // throws.
                DateFormatterUtil.getDate(GlobalVars.getNextAllowRealNameUploadDate())!!.time - Date().time < 0
            } else {
                true
            }
        }

        private fun isDefaultDate(): Boolean {
            return DateFormatterUtil.isDefaultDate(GlobalVars.getNextAllowRealNameUploadDate())
        }

        private const val REAL_NAME_STATUS = "NotApproved"
    }
}
