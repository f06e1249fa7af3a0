/*
 * Unwraps the categories nested under the "datas" object so callers read the category list
 * directly.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class FeedbackQuestionCategories(@SerializedName("datas") val mQuestionCategories: QuestionCategories) : ExtraResponse() {

    val questionCategories: List<Category>
        get() = mQuestionCategories.questionCategory
}
