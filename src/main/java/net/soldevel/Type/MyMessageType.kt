/*
 * Defines the two message tabs, each with a code, a title string resource and the tab's position
 * index.
 */
package net.soldevel.Type

import androidx.annotation.StringRes
import net.soldevel.R

enum class MyMessageType(val code:String, @StringRes val tabTitle:Int, val index: Int) {
    SYSTEM("system", R.string.announcement_message, 0),
    PERSONAL("pm", R.string.my_message, 1),
}
