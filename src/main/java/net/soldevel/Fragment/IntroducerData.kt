/*
 * Holds a uid, an introducer ID and a creation date, mapped by Gson to the same-named JSON keys.
 * Each set method returns the same instance, so values can be chained while building one object.
 */
package net.soldevel.Fragment

import com.google.gson.annotations.SerializedName

import net.soldevel.Utils.GsonUtil
import net.soldevel.Utils.Logger

class IntroducerData {
    @SerializedName("uid")
    var uid: String? = null
        private set

    @SerializedName("introducerID")
    var introducerID: String? = null
        private set

    @SerializedName("createDate")
    var createDate: String? = null
        private set

    /**
     * The raw content is logged and parsed into a new object; the receiver is neither changed nor
     * returned.
     */
    fun newInstance(content: String?): IntroducerData {
        Logger.api(content)
        return GsonUtil.fromJson(IntroducerData::class.java, content)
    }

    fun setUid(uid: String?): IntroducerData {
        this.uid = uid
        return this
    }

    fun setIntroducerID(introducerID: String?): IntroducerData {
        this.introducerID = introducerID
        return this
    }

    fun setCreateDate(createDate: String?): IntroducerData {
        this.createDate = createDate
        return this
    }
}
