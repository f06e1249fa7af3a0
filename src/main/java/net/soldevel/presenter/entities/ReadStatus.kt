/*
 * Gson model of unread counts by message type, with two lookups that scan result.status in order.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.Type.MyMessageType

/**
 * 讀取訊息已讀狀態
 */
data class ReadStatus (
    @SerializedName("result")
    val result: Result
) : ExtraResponse() {

    // 查詢傳入類別是否有未讀
    fun hasUnread(myMessageType: MyMessageType): Boolean {
        for (status in result.status) {
            // Only the first status whose type equals the given code decides, so later duplicates
            // are ignored: unread 0 followed by 3 gives false.
            if (myMessageType.code == status.type) {
                return status.unread > 0
            }
        }
        return false
    }

    // 查詢是否有任何未讀
    // true: 有未讀
    // false: 無未讀
    fun hasUnread(): Boolean {
        for (status in result.status) {
            if (status.unread > 0) {
                return true
            }
        }
        return false
    }
}
