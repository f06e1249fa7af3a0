/*
 * Lists transactions of type UsdtTransactionType.IN and opens UsdtTransactionInDetailActivity for
 * a tapped row.
 */
package net.soldevel.Fragment

import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Type.UsdtTransactionType
import net.soldevel.presenter.Transaction
import net.soldevel.presenter.activities.UsdtTransactionInDetailActivity

class UsdtHistoryTransactionInFragment: UsdtHistoryTransactionFragment() {

    override fun getUsdtTransactionType(): UsdtTransactionType {
        return UsdtTransactionType.IN
    }

    override fun getAdapterItemOnClickListener(): BaseRecyclerViewAdapter.OnClickListener? {
        return object: BaseRecyclerViewAdapter.OnClickListener{
            override fun onClick(position: Int) {
                // Passes the tapped row and the chain selected at the time of the tap. The cast
                // throws if the row is not a Transaction.
                startActivity(UsdtTransactionInDetailActivity.newInstance(mActivity, mUsdtHistoryAdapter.getData()[position] as Transaction, chainType))
            }
        }
    }
}
