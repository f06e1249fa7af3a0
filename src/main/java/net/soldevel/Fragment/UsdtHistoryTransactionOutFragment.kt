/*
 * Lists transactions of type UsdtTransactionType.OUT and opens UsdtTransactionOutDetailActivity
 * for a tapped row.
 */
package net.soldevel.Fragment

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Type.UsdtTransactionType
import net.soldevel.presenter.Transaction
import net.soldevel.presenter.activities.UsdtTransactionOutDetailActivity

class UsdtHistoryTransactionOutFragment: UsdtHistoryTransactionFragment() {

    override fun getUsdtTransactionType(): UsdtTransactionType {
        return UsdtTransactionType.OUT
    }

    override fun getAdapterItemOnClickListener(): BaseRecyclerViewAdapter.OnClickListener? {
        return object: BaseRecyclerViewAdapter.OnClickListener{
            override fun onClick(position: Int) {
                // Passes the tapped row and the chain selected at the time of the tap. The cast
                // throws if the row is not a Transaction.
                startActivity(UsdtTransactionOutDetailActivity.newInstance(mActivity, mUsdtHistoryAdapter.getData()[position] as Transaction, chainType))
            }
        }
    }
}
