/*
 * Gson maps a user check response into this ExtraResponse subtype. The JSON key existSecurityQA
 * fills the existSecurity property.
 */
package net.soldevel

import com.google.gson.annotations.SerializedName

import net.soldevel.presenter.entities.ExtraResponse

data class UserCheck(
    @SerializedName("account")
    val account: String,
    @SerializedName("nick")
    val nick: String,
    @SerializedName("mobileTip")
    val mobileTip: String,
    @SerializedName("existSecurityQA")
    val existSecurity: Boolean
) : ExtraResponse() {

}
