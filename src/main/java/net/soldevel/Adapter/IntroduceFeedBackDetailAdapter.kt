/*
 * Shows feedback detail rows, each with a nickname, a deposit quantity and a feedback quantity.
 * The rows are read through the nested IntroduceFeedBackInfoInfo interface, so callers adapt their
 * own data to its three getters. The adapter only copies those strings into the
 * cell_introduce_feeback_detail views.
 */
package net.soldevel.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.soldevel.R

/**
 * The list's element type is the nested interface, so any class implementing it can be listed
 * here.
 */
class IntroduceFeedBackDetailAdapter(data: List<IntroduceFeedBackInfoInfo>) :
    BaseRecyclerViewAdapter<IntroduceFeedBackDetailAdapter.IntroduceFeedBackInfoInfo, IntroduceFeedBackDetailAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cell_introduce_feeback_detail, viewGroup,
                false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<IntroduceFeedBackInfoInfo>(itemView) {
        private val mNickNameTextView: TextView = itemView
            .findViewById<TextView>(R.id.nickname_text_view)
        private val mTotalQuantityTextView: TextView = itemView
            .findViewById<TextView>(R.id.total_text_view)
        private val mFeedBackTextView: TextView = itemView
            .findViewById<TextView>(R.id.feedback_text_view)

        override fun onBindViewHolder(data: IntroduceFeedBackInfoInfo) {
            // The values are shown exactly as returned, with no formatting; a null from a getter
            // leaves the TextView empty.
            mNickNameTextView.text = data.getNickName()
            mTotalQuantityTextView.text = data.getDepositQuantity()
            mFeedBackTextView.text = data.getIntroduceBackQuantity()
        }

    }

    /**
     * Row contract for this adapter. All three getters may return null, and each bind reads every
     * getter again.
     */
    interface IntroduceFeedBackInfoInfo {
        fun getNickName(): String?

        fun getDepositQuantity(): String?

        fun getIntroduceBackQuantity(): String?
    }
}
