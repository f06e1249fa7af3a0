/*
 * Lists deposit, withdrawal and interest records in a recycler adapter whose items implement
 * DepositRecordInfo. The base adapter calls onCreateViewHolderHook to inflate each row. Each
 * ViewHolder looks up its three views once, at construction. On bind it chooses a badge label and
 * background from the record's transfer flags, then fills in the amount and the date.
 */
package net.soldevel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Adapter.BaseViewHolder
import net.soldevel.Utils.ResourceUtil

class YueBaoDepositRecordAdapter(data: List<DepositRecordInfo>) : BaseRecyclerViewAdapter<YueBaoDepositRecordAdapter.DepositRecordInfo, YueBaoDepositRecordAdapter.ViewHolder>(data) {
    interface DepositRecordInfo {
        val actionType: String
        val date: String
        val totalQuantity: String
        val isTramsIn: Boolean
        val isTransOut: Boolean
    }

    class ViewHolder(itemView: View) : BaseViewHolder<DepositRecordInfo>(itemView) {
        private val mActionType: Button
        private val mQuantity: TextView
        private val mTime: TextView
        override fun onBindViewHolder(data: DepositRecordInfo?) {
            // Transfer-out wins when both flags are set. A null record, or one with neither flag,
            // falls through to the interest badge.
            if (data != null && data.isTransOut) {
                mActionType.setText(R.string.withdrawal_abbr)
                mActionType.background = ResourceUtil.getDrawable(R.drawable.background_circle_yuebao_withdrawal)
            } else if (data != null && data.isTramsIn) {
                mActionType.setText(R.string.depoist_abbr)
                mActionType.background = ResourceUtil.getDrawable(R.drawable.background_circle_yuebao_deposit)
            } else {
                mActionType.setText(R.string.interest_abbr)
                mActionType.background = ResourceUtil.getDrawable(R.drawable.background_circle_sticker)
            }
            // With a null record both texts are set to null, which a TextView displays as empty.
            mQuantity.text = data?.totalQuantity
            mTime.text = data?.date
        }

        init {
            mActionType = itemView.findViewById(R.id.action_type)
            mQuantity = itemView.findViewById(R.id.quantity_text)
            mTime = itemView.findViewById(R.id.claim_time_text)
        }
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row itself. The view type i is
     * ignored, so every row uses one layout.
     */
    protected override fun onCreateViewHolderHook(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_yuebao_deposit_and_withdrawal_records, viewGroup, false)
        return ViewHolder(view)
    }
}
