/*
 * Carries the verification "code" field, empty by default, as a Serializable response.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SecurityQuestionsVerification(
    @SerializedName("code") val mCode: String = ""
) : ExtraResponse(), Serializable
