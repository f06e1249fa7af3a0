/*
 * Lists the merchant's deposit and withdrawal records in a vertical list that can be narrowed by
 * order number and amount. Each onResume clears the list and fetches the records again with the
 * current filter. The filter button opens MerchantRecordFilterActivity for a result. Android
 * delivers a RESULT_OK reply to onActivityResult before onResume, so a newly chosen filter is used
 * by the fetch that follows. A null or empty record list shows an empty-state layout instead of
 * rows.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_deposit_withdrawal_record.*

import net.soldevel.Adapter.RecordContentAdapter
import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.activities.MerchantRecordFilterActivity.FilterInfo
import net.soldevel.presenter.entities.MerchantRecord
import net.soldevel.presenter.entities.Record

class DepositAndWithdrawalRecordActivity: BaseActivityKotlin() {
    /**
     * Declares no members of its own; it only extends the adapter's RecordContentInfo interface.
     */
    abstract class RecordContentInfo: RecordContentAdapter.RecordContentInfo
    /**
     * Starts as a default FilterInfo and is replaced only by a RESULT_OK reply from the filter
     * screen. Its orderNumber and amount go into every request.
     */
    private var mFilterInfo: FilterInfo = FilterInfo()
    /**
     * Created lazily with an empty list; onResume empties it and the API response fills it.
     */
    private val mRecordContentAdapter by lazy {
        RecordContentAdapter(mutableListOf<RecordContentAdapter.RecordContentInfo>())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deposit_withdrawal_record)
        initView()
    }

    /**
     * The list is cleared before each fetch, so returning to this screen replaces the rows instead
     * of adding duplicates.
     */
    override fun onResume() {
        super.onResume()
        mRecordContentAdapter.clearData()
        getMerchantRecord()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed replies keep the previous filter.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            // MERCHANT_FILTER has to match the request code passed in initView. A RESULT_OK reply
            // is expected to carry a FilterInfo under "data".
            RequestCodeUtil.MERCHANT_FILTER -> mFilterInfo = data!!.getSerializableExtra("data") as FilterInfo
        }
    }

    private fun initView() {
        val linearLayoutManager = LinearLayoutManager(mActivity)
        record_recycler_view.layoutManager = linearLayoutManager
        record_recycler_view.adapter = mRecordContentAdapter
        backTextView.setOnClickListener { finish() }
        // The current filter is passed in, so the filter screen starts from the last applied
        // values.
        filter_image_view.setOnClickListener { startActivityForResult(MerchantRecordFilterActivity.newIntent(mActivity, mFilterInfo), RequestCodeUtil.MERCHANT_FILTER) }
    }

    private fun getMerchantRecord() {
        showProgressDialog()
        PostAPI.getInstance().getMerchantRecord(mFilterInfo.orderNumber, mFilterInfo.amount,  object : ApiCallback(mActivity, APItype.merchantRecord) {
            // An invalid response still closes the progress dialog opened in getMerchantRecord.
            override fun onInvalidResponse() {
                super.onInvalidResponse()
                dismissProgressDialog()
            }
            override fun onValidResponse(response: Any) {
                val merchantRecords: List<Record>? = (response as MerchantRecord).mMerchantRecords
                // Both null and empty lists show the empty-state layout; the rows from earlier
                // loads were already cleared in onResume.
                if (merchantRecords.isNullOrEmpty()) {
                    no_data_list_layout.visibility = View.VISIBLE
                } else {
                    no_data_list_layout.visibility = View.GONE
                    // After the null check, merchantRecords is smart-cast to a non-null list of
                    // Record, which the adapter takes as RecordContentInfo items.
                    updateData(merchantRecords)
                }
                dismissProgressDialog()
            }
        })
    }

    private fun updateData(recordContentInfo: List<RecordContentAdapter.RecordContentInfo>) {
        mRecordContentAdapter.addData(recordContentInfo)
    }
}
