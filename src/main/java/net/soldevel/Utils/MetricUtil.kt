/*
 * Reads the pixel width of the display an Activity's window manager reports, by filling a fresh
 * DisplayMetrics from its default display.
 */
package net.soldevel.Utils

import android.app.Activity
import android.util.DisplayMetrics

// 取得輔助類
class MetricUtil {
    companion object {
        // 取得螢幕的寬度（單位:px）
        @JvmStatic
        fun getScreenWidth(activity: Activity): Int {
            // 取得螢幕寬度用的類別
            val metric = DisplayMetrics()
            // 從	Activity中取得窗口管理器
            val windowMgr = activity.windowManager
            // 取得目前	Activity的螢幕參數並設定到	metric中
            windowMgr.defaultDisplay.getMetrics(metric)
            return metric.widthPixels // 取得螢幕寬度
        }
    }
}
