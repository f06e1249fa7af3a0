/*
 * Holds the payee's account, nickname, uid and creation date, each mapped to a JSON key by
 * @SerializedName. The setters return the object itself, so a value can be built in one chained
 * expression. newInstance logs the raw text and parses it with GsonUtil.
 */
package net.soldevel.Fragment

import com.google.gson.annotations.SerializedName

import net.soldevel.Utils.GsonUtil
import net.soldevel.Utils.Logger

class PayeeData {

    @SerializedName("account")
    private var account: String? = null
    @SerializedName("nickName")
    private var nickName: String? = null
    @SerializedName("uid")
    private var uid: String? = null
    @SerializedName("createDate")
    private var createDate: String? = null

    /**
     * Although it is called on an instance, this method returns whatever GsonUtil.fromJson
     * produces from content; it does not change the receiver's own fields.
     */
    fun newInstance(content: String?): PayeeData? {
        Logger.api(content)
        return GsonUtil.fromJson(PayeeData::class.java, content)
    }

    fun getAccount(): String? {
        return account
    }

    fun getNickName(): String? {
        return nickName
    }

    fun getUid(): String? {
        return uid
    }

    fun getCreateDate(): String? {
        return createDate
    }

    fun setAccount(account: String?): PayeeData {
        this.account = account
        return this
    }

    fun setNickName(nickName: String?): PayeeData {
        this.nickName = nickName
        return this
    }

    fun setUid(uid: String?): PayeeData {
        this.uid = uid
        return this
    }

    fun setCreateDate(createDate: String?): PayeeData {
        this.createDate = createDate
        return this
    }
}
