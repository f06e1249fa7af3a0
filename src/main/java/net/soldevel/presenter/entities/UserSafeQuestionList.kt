/*
 * Gson response model holding a list of UserSafeQuestion entries plus the mobileTip and account
 * strings.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * The list defaults to empty, but mMobile and mAccount have no defaults.
 */
data class UserSafeQuestionList(@field:SerializedName("securityQuestions") val mUserSafeQuestion: List<UserSafeQuestion> = ArrayList(),
                                @field:SerializedName("mobileTip") val mMobile: String,
                                @field:SerializedName("account") val mAccount: String)
    : ExtraResponse()
