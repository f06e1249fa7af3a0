/*
 * Fetches one page of USDT transactions for the selected chain, of the type given by
 * getUsdtTransactionType, into the shared list. On success it clears the list if the chain
 * changed, appends the page, and updates the paging date, the last-page flag and the loading flag.
 * On failure it undoes the page step.
 */
package net.soldevel.Fragment

import android.view.View

import net.soldevel.Type.APItype
import net.soldevel.Type.UsdtTransactionType
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.TransactionList

abstract class UsdtHistoryTransactionFragment : UsdtHistoryFragment(){
    abstract fun getUsdtTransactionType(): UsdtTransactionType

    override fun callApi() {
        super.callApi()
        // Each page request sends back the date that the previous response stored.
        PostAPI.getInstance().usdtTransactionList(getApiChainName(), getUsdtTransactionType().code, mPageManager.getDate(), mPageManager.getCurrentPage(),
                object: ApiCallback(mActivity, APItype.usdtTransactionList){
                    override fun onValidResponse(response: Any?) {
                        val transactionList = response as TransactionList
                        transactionList.initTransactionType(getUsdtTransactionType())
                        val usdtHistoryInfo = transactionList.transactions
                        // Must run before updateData. Otherwise the first page of the newly
                        // selected chain would be appended after the old chain's rows.
                        if (isChainTypeDifferent(getApiChainName())){
                            mUsdtHistoryAdapter.clearData()
                        }

                        updateData(usdtHistoryInfo)
                        mPageManager.setDate(transactionList.date)
                        // An empty page marks the end, so isLastPage turns true. For example, if
                        // page 3 returns zero rows, page 3 becomes the last.
                        mPageManager.setLastPage(usdtHistoryInfo.isEmpty())
                        mPageManager.setLoading(false)
                        // The chain is recorded only on success, so after a failed request on a
                        // new chain the old chain's rows are still cleared by the next successful
                        // load.
                        setOldChainType(getApiChainName())
                    }

                    override fun onInvalidResponse() {
                        super.onInvalidResponse()
                        mPageManager.minusCurrentPage()
                        mPageManager.setLoading(false)
                    }
                })
    }
    override fun getOptionViewVisibility(): Int {
        return View.VISIBLE
    }
}
