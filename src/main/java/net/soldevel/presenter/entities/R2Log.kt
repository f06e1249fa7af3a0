/*
 * Mutable Gson record whose fields all default to empty strings or a new Ping, so it can be
 * created empty and filled in later.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

class R2Log(

    @SerializedName("errorReason")
    var errorReason: String = "",

    @SerializedName("ping")
    var ping: Ping = Ping(),

    @SerializedName("testConnectKeyServer")
    var testConnectKeyServer: String = "",

    @SerializedName("keyServerStatusCode")
    var keyServerStatusCode: String = "",

    @SerializedName("japanLicenseStatusCode")
    var japanLicenseStatusCode: String = ""

)
