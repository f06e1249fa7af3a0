/*
 * Shows one report row per IntroduceRebateMoneyReportInfo, with its date, people total, quantity
 * total and rebate amount. Each row also has a detail button that opens
 * IntroduceFeedBackDetailActivity for that row's date. All values are preformatted nullable
 * strings copied straight into the views.
 */
package net.soldevel.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import net.soldevel.IntroduceFeedBackDetailActivity
import net.soldevel.R

class IntroduceRebateMoneyReportAdapter(data: List<IntroduceRebateMoneyReportInfo>) :
    BaseRecyclerViewAdapter<IntroduceRebateMoneyReportAdapter.IntroduceRebateMoneyReportInfo, IntroduceRebateMoneyReportAdapter.ViewHolder>(data) {
    override fun onCreateViewHolderHook(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cell_introduce_rebate_money_report, viewGroup,
                false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View) : BaseViewHolder<IntroduceRebateMoneyReportInfo>(itemView) {
        private val mDateTextView: TextView = itemView
            .findViewById<TextView>(R.id.date_text_view)
        private val mTotalPeopleTextView: TextView = itemView
            .findViewById<TextView>(R.id.total_people_text_view)
        private val mTotalQuantityTextView: TextView = itemView
            .findViewById<TextView>(R.id.total_quantity_text_view)
        private val mRebateMoneyTextView: TextView = itemView
            .findViewById<TextView>(R.id.rebate_money_text_view)
        private val mFeedBackDetailButton: Button = itemView
            .findViewById<Button>(R.id.detail_button)

        /**
         * Every bind overwrites all four texts and the click listener, so nothing from a
         * previously bound item survives recycling.
         */
        override fun onBindViewHolder(data: IntroduceRebateMoneyReportInfo) {
            mDateTextView.text = data.formatDate
            mTotalPeopleTextView.text = data.totalPeople
            mTotalQuantityTextView.text = data.totalQuantity
            mRebateMoneyTextView.text = data.rebateMoney
            // A new listener is set on each bind, and the lambda captures the current data. A
            // recycled row therefore opens the detail for the item it now shows, not an earlier
            // one.
            mFeedBackDetailButton
                .setOnClickListener {
                    val intent = Intent(itemView.context,
                        IntroduceFeedBackDetailActivity::class.java)
                    // The detail activity has to read the extra under this exact "date" key. The
                    // value is formatDate, the same string shown in the date column, and it may be
                    // null.
                    intent.putExtra(
                        "date", data.formatDate)
                    // The activity is started from the row's own context, so no extra context
                    // needs to be passed into the adapter.
                    itemView.context.startActivity(intent)
                }
        }

    }

    /**
     * Report row contract; each property is read twice per bind only for formatDate, once for the
     * text and once inside the click listener at tap time.
     */
    interface IntroduceRebateMoneyReportInfo {
        val formatDate: String?

        val totalPeople: String?

        val totalQuantity: String?

        val rebateMoney: String?
    }
}
