/*
 * Shows the user's member-level tasks in a RecyclerView, loaded from the server through
 * userLevelTask with a GET request. onCreate first wires the list and the back button, then calls
 * the API only while the adapter holds no rows. The mTasks of the response are added to the
 * adapter. The progress dialog opened before the request is closed on both a valid and an invalid
 * response.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.soldevel.Adapter.MemberLevelContentAdapter
import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.MemberLevel

class MemberLevelActivity : BaseActivityKotlin() {
    /**
     * Created lazily with an empty list, so a fresh activity sees size 0 in onCreate and fetches
     * the data.
     */
    private val mMemberLevelContentAdapter by lazy { MemberLevelContentAdapter(ArrayList<MemberLevelContentAdapter.MemberLevelContentInfo>()) }

    abstract class MemberLevelContentInfo : MemberLevelContentAdapter.MemberLevelContentInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_level)

        initView()

        // Rows already present in the adapter skip the request.
        if (mMemberLevelContentAdapter.getData().size == 0)
            callApi()
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(mActivity)
        val memberLevelRecyclerView = findViewById<RecyclerView>(R.id.member_level_recycler_view)
        memberLevelRecyclerView.layoutManager = layoutManager
        // The adapter is attached after the layout manager.
        memberLevelRecyclerView.adapter = mMemberLevelContentAdapter

        val backTextView = findViewById<ImageView>(R.id.member_level_backTextView)
        backTextView.setOnClickListener {
            finish()
        }
    }

    private fun callApi() {
        showProgressDialog()

        PostAPI.getInstance().userLevelTask(object : ApiCallback(mActivity, APItype.memberLevel, PostAPI.HttpMethod.GET) {
            override fun onValidResponse(response: Any?) {
                // mTasks already has the adapter's item type, so it is passed on without mapping.
                val memberLevelContentInfos = (response as MemberLevel).mTasks

                updateData(memberLevelContentInfos)

                dismissProgressDialog()
            }

            override fun onInvalidResponse() {
                // Keeps the base handling of an invalid response, then closes the dialog opened in
                // callApi.
                super.onInvalidResponse()

                dismissProgressDialog()
            }
        })
    }

    private fun updateData(memberLevelContentInfos: List<MemberLevelContentAdapter.MemberLevelContentInfo>) {
        mMemberLevelContentAdapter.addData(memberLevelContentInfos)
    }
}
