/*
 * Shows one type of the user's messages as a paged list, loading more pages from the server as the
 * user scrolls. The type code arrives in the fragment arguments and is sent with each request,
 * along with the page number that the PageManager tracks. Each page that comes back is appended to
 * the adapter, and the hosting activity is told whether the list is empty. When the user returns
 * from a message's content screen with RESULT_OK, the adapter and page state are reset and loading
 * starts again from the first page.
 */
package net.soldevel.Fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.JvmStatic

import net.soldevel.R
import net.soldevel.Adapter.BaseRecyclerViewAdapter
import net.soldevel.Adapter.MyMessageAdapter
import net.soldevel.Helper.PageManager
import net.soldevel.Listener.PaginationScrollListener
import net.soldevel.Type.APItype
import net.soldevel.Type.MyMessageType
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.activities.MyMessageActivity
import net.soldevel.presenter.activities.MyMessageContentActivity
import net.soldevel.presenter.entities.MessageReadList
import net.soldevel.presenter.entities.MyMessage

/**
 * Bundle key that newInstance writes the type code under and messageType reads back.
 */
private const val MESSAGE_TYPE: String = "MESSAGE_TYPE"

/**
 * A simple [Fragment] subclass.
 * Use the [MyMessageListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MyMessageListFragment : BaseFragment() {

    /**
     * Read on first use, after the arguments are set; when there are no arguments or no value, an
     * empty string is sent as the type.
     */
    private val messageType: String by lazy {
        arguments?.getString(MESSAGE_TYPE) ?: ""
    }

    /**
     * Starts empty; addData appends each fetched page and clearData empties it before a reload.
     */
    private val myMessageAdapter: MyMessageAdapter by lazy {
        MyMessageAdapter(ArrayList<MyMessage>())
    }

    /**
     * A var, so a reload can replace it with a fresh PageManager, which resets the page number and
     * the loading and last-page flags together.
     */
    private var mPageManager = PageManager()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_my_message_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initMember uses requireView(), so it has to run here, once the view exists, and before
        // callApi delivers rows to the adapter.
        initMember()
        callApi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with REFRESH_MY_MESSAGE triggers a reload; any other result leaves the
        // list as it is.
        when(resultCode) {
            RESULT_OK -> {
                when(requestCode) {
                    // returned from the message content screen
                    RequestCodeUtil.REFRESH_MY_MESSAGE -> {
                        showProgressDialog()
                        // The adapter is cleared and the page state reset before callApi, so the
                        // fetched page replaces the old rows instead of being appended after them.
                        myMessageAdapter.clearData()
                        mPageManager = PageManager()
                        callApi()
                    }
                }
            }
        }
    }

    private fun initMember() {
        myMessageAdapter.setOnClickListener(object : BaseRecyclerViewAdapter.OnClickListener {
            override fun onClick(position: Int) {
                // Marks the row as read locally before opening it, so the list shows it as read at
                // once; notifyDataSetChanged redraws every row.
                myMessageAdapter.data[position].apply { readStatus = true }
                myMessageAdapter.notifyDataSetChanged()
                // The request code ties the content screen's result back to the reload branch in
                // onActivityResult.
                startActivityForResult(MyMessageContentActivity.newInstance(mActivity!!, myMessageAdapter.data[position]), RequestCodeUtil.REFRESH_MY_MESSAGE)
            }
        })
        val layoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.list_recycler_view)!!.setLayoutManager(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.list_recycler_view)!!.adapter = myMessageAdapter
        // The scroll listener is given the same layout manager that the RecyclerView uses.
        requireView().findViewById<RecyclerView>(R.id.list_recycler_view)!!.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                // isLoading is set before the request is made and stays true until a callback
                // clears it, so isLoading() reports a load in progress in the meantime.
                mPageManager.isLoading = true
                mPageManager.addCurrentPage()
                callApi()
            }

            override fun isLastPage(): Boolean {
                return mPageManager.isLastPage
            }

            override fun isLoading(): Boolean {
                return mPageManager.isLoading
            }
        })
    }

    private fun callApi() {
        PostAPI.getInstance().messageReadList(
            messageType,
            mPageManager.currentPage,
            object: ApiCallback(mActivity, APItype.messageReadList) {
                override fun onValidResponse(response: Any?) {
                    mPageManager.isLoading = false
                    // Paging ends only when messages is null; a non-null empty list leaves
                    // isLastPage false. For example, if page 3 returns null, isLastPage becomes
                    // true and nothing is appended.
                    mPageManager.isLastPage = (response as MessageReadList).messages == null
                    (response).messages?.let { myMessageAdapter.addData(it) }
                    (activity as? MyMessageActivity)?.setRefreshing(false)
                    (activity as? MyMessageActivity)?.checkMyMessageData(isMyMessageDataEmpty())
                }

                override fun onInvalidResponse() {
                    // Clearing the flag on failure lets a later scroll ask for the same page again.
                    mPageManager.minusCurrentPage()
                    mPageManager.isLoading = false
                    (activity as? MyMessageActivity)?.setRefreshing(false)
                }
            }
        )
    }

    /**
     * True when the adapter's data is null or has no rows.
     */
    private fun isMyMessageDataEmpty(): Boolean {
        return !(myMessageAdapter.data != null && myMessageAdapter.data.size > 0)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param myMessageType 訊息種類.
         * @return A new instance of fragment MyMessageListFragment.
         */
        @JvmStatic
        fun newInstance(myMessageType: MyMessageType) =
                MyMessageListFragment().apply {
                    // Only the type's code is stored, under MESSAGE_TYPE, for messageType to read.
                    arguments = Bundle().apply {
                        putString(MESSAGE_TYPE, myMessageType.code)
                    }
                }
    }
}
