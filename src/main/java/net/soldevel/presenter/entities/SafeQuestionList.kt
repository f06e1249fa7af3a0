/*
 * Carries the safe questions read from the JSON "questions" array.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class SafeQuestionList(
    @SerializedName("questions") val mQuestions: List<SafeQuestion> = mutableListOf()
) : ExtraResponse()
