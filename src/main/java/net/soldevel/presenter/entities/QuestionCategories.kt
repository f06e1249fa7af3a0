/*
 * Gson model whose "results" array maps to a list of Category entries.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

open class QuestionCategories (
    @SerializedName("results")
    val questionCategory: List<Category>
)
