/*
 * Shows a two-tab screen of past trading partners and blacklisted users, where the user ticks rows
 * and then confirms adding them to or removing them from the blacklist. onCreate wires the views
 * and loads the list for the current tab through callApi(BEGIN). Row taps toggle a uid in that
 * tab's selection list and set the row's isSelect flag. The action button opens a confirmation
 * dialog, and confirming runs the add or delete request, whose success clears the selection and
 * chains a reload of the same tab. Switching tabs clears both selections, restyles the tabs and
 * reloads the list.
 */
package net.soldevel.presenter.activities

import android.content.DialogInterface
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_blacklist.*

import net.soldevel.Adapter.BlacklistSettingAdapter
import net.soldevel.BaseActivityKotlin
import net.soldevel.Dialog.DefaultDialog
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.PostAPI
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.Blacklist
import net.soldevel.presenter.entities.HistoryTrader
import net.soldevel.presenter.entities.HistoryTraders

class BlacklistSettingActivity : BaseActivityKotlin() {

    /**
     * Created lazily with an empty list, and the one instance serves both tabs; each list load
     * clears its rows and refills them from the server response.
     */
    private val mBlacklistSettingAdapter by lazy {
        BlacklistSettingAdapter(ArrayList<HistoryTrader>())
    }
    /**
     * Assigned only inside historyTraders' success callback and read only there, so it is never
     * read before it is set.
     */
    private lateinit var mHistoryTraders: HistoryTraders
    /**
     * Assigned and read only inside blacklist's success callback.
     */
    private lateinit var mBlacklist: Blacklist
    /**
     * Uids ticked on the PAST tab, kept in tap order; getPastObjectUid joins them into the
     * addBlacklist request.
     */
    private var pastObjectUidList: MutableList<String> = mutableListOf()
    /**
     * Uids ticked on the BLACKLIST tab, joined by getBlacklistUid for the deleteBlacklist request.
     */
    private var blacklistUidList: MutableList<String> = mutableListOf()
    /**
     * Starts on PAST, so the first BEGIN load in onCreate fetches past trading partners.
     */
    private var mSwitchType = SwitchType.PAST


    private enum class SwitchType {
        PAST,
        BLACKLIST
    }

    /**
     * BEGIN loads the current tab's list, ADD_BLACKLIST and DELETE_BLACKLIST send a change, and
     * each _DONE state reloads the affected list after that change succeeds.
     */
    private enum class ApiStatus {
        BEGIN,
        ADD_BLACKLIST,
        ADD_BLACKLIST_DONE,
        DELETE_BLACKLIST,
        DELETE_BLACKLIST_DONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blacklist)
        initMember()
        initView()
        // Runs after initMember so the adapter is already attached when the first response fills
        // it.
        callApi(ApiStatus.BEGIN)
    }

    private fun initMember() {
        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.adapter = mBlacklistSettingAdapter
        mBlacklistSettingAdapter.setOnClickListener { position ->
            adapterOnClick(position)
        }
    }

    private fun initView() {
        backTextView.setOnClickListener {
            finish()
        }
        addDeleteButton.setOnClickListener {
            addDeleteButtonOnClick()
        }
        pastObjectsButton.setOnClickListener {
            tabButtonOnClick(SwitchType.PAST)
        }
        blacklistButton.setOnClickListener {
            tabButtonOnClick(SwitchType.BLACKLIST)
        }
    }

    /**
     * Despite its name, it restyles the two tab buttons: the tab matching mSwitchType gets the
     * enabled background and selected text colour, and the other gets the disabled ones.
     */
    private fun setBuyAndSaleButtonUi() {
        when (mSwitchType) {
            SwitchType.PAST -> {
                pastObjectsButton.background = ContextCompat.getDrawable(mActivity, R.drawable.tab_left_enable_background)
                pastObjectsButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_selected))

                blacklistButton.background = ContextCompat.getDrawable(mActivity, R.drawable.tab_right_disable_background)
                blacklistButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_unselected))
            }
            SwitchType.BLACKLIST -> {
                pastObjectsButton.background = ContextCompat.getDrawable(mActivity, R.drawable.tab_left_disable_background)
                pastObjectsButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_unselected))

                blacklistButton.background = ContextCompat.getDrawable(mActivity, R.drawable.tab_right_enable_background)
                blacklistButton.setTextColor(ContextCompat.getColor(mActivity, R.color.text_selected))
            }
        }
    }


    /**
     * The toggle changes a row's isSelect, and notifyDataSetChanged redraws every row so the
     * change is visible.
     */
    private fun adapterOnClick(position: Int) {
        when (mSwitchType) {
            SwitchType.PAST -> {
                pastStatusOnClick(position)
            }
            SwitchType.BLACKLIST -> {
                blacklistStatusOnClick(position)
            }
        }
        mBlacklistSettingAdapter.notifyDataSetChanged()
    }

    /**
     * Toggles by membership. Tapping a row with uid "7" once adds "7" and sets isSelect true, and
     * tapping it again removes it and clears the flag. Rows must be HistoryTrader or the cast
     * throws.
     */
    private fun pastStatusOnClick(position: Int) {
        if (pastObjectUidList.contains((mBlacklistSettingAdapter.data[position] as HistoryTrader).uid)) {
            (mBlacklistSettingAdapter.data[position] as HistoryTrader).isSelect = false
            pastObjectUidList.remove((mBlacklistSettingAdapter.data[position] as HistoryTrader).uid)
        } else {
            (mBlacklistSettingAdapter.data[position] as HistoryTrader).isSelect = true
            pastObjectUidList.add((mBlacklistSettingAdapter.data[position] as HistoryTrader).uid)
        }
    }

    /**
     * Same toggle as on the PAST tab but on blacklistUidList; blacklist rows are also cast to
     * HistoryTrader.
     */
    private fun blacklistStatusOnClick(position: Int) {
        if (blacklistUidList.contains((mBlacklistSettingAdapter.data[position] as HistoryTrader).uid)) {
            (mBlacklistSettingAdapter.data[position] as HistoryTrader).isSelect = false
            blacklistUidList.remove((mBlacklistSettingAdapter.data[position] as HistoryTrader).uid)
        } else {
            (mBlacklistSettingAdapter.data[position] as HistoryTrader).isSelect = true
            blacklistUidList.add((mBlacklistSettingAdapter.data[position] as HistoryTrader).uid)
        }
    }

    /**
     * Does nothing while the current tab has no selection. Otherwise the request runs only from
     * the dialog's confirm button, and cancelling leaves the selection in place.
     */
    private fun addDeleteButtonOnClick() {
        when (mSwitchType) {
            SwitchType.PAST -> {
                if (pastObjectUidList.isEmpty()) return
                DefaultDialog.show(
                    DefaultDialog.Builder(mActivity)
                        .setTitleText(R.string.want_to_blacklist_this_user)
                        .setMessageText(R.string.Blacklist_not_able_to_trade)
                        .setShowCancelButton()
                        .setConfirmOnClickListener(DialogInterface.OnClickListener { _, _ ->
                            callApi(ApiStatus.ADD_BLACKLIST)
                        })
                )
            }
            SwitchType.BLACKLIST -> {
                if (blacklistUidList.isEmpty()) return
                DefaultDialog.show(
                    DefaultDialog.Builder(mActivity)
                        .setMessageText(R.string.remove_the_user_from_the_blacklist)
                        .setShowCancelButton()
                        .setConfirmOnClickListener(DialogInterface.OnClickListener { _, _ ->
                            callApi(ApiStatus.DELETE_BLACKLIST)
                        })
                )
            }
        }
    }

    /**
     * Both selections are cleared so uids ticked on one tab are never sent from the other.
     * mSwitchType is set before the three calls below because each of them reads it.
     */
    private fun tabButtonOnClick(type: SwitchType) {
        if (!pastObjectUidList.isEmpty()) {
            pastObjectUidList.clear()
        }
        if (!blacklistUidList.isEmpty()) {
            blacklistUidList.clear()
        }
        mSwitchType = type
        setAddDeleteButtonText()
        setBuyAndSaleButtonUi()
        callApi(ApiStatus.BEGIN)
    }

    private fun setAddDeleteButtonText() {
        addDeleteButton.setText(
            when (mSwitchType) {
                SwitchType.PAST -> {
                    R.string.add_to_blacklist
                }
                SwitchType.BLACKLIST -> {
                    R.string.remove_blacklist
                }
            }
        )
    }

    /**
     * Comma-joins the uids, e.g. ["12","34"] gives "12,34". Callers reach this only after
     * addDeleteButtonOnClick's empty check.
     */
    private fun getPastObjectUid(): String {
        return pastObjectUidList.joinToString(",")
    }

    private fun getBlacklistUid(): String {
        return blacklistUidList.joinToString(",")
    }

    /**
     * BEGIN shows the progress dialog here, and addBlacklist and deleteBlacklist show it
     * themselves. The _DONE states show nothing new and rely on the dialog those requests left
     * open.
     */
    private fun callApi(apiStatus: ApiStatus) {
        when (apiStatus) {
            ApiStatus.BEGIN -> {
                showProgressDialog()
                when (mSwitchType) {
                    SwitchType.PAST -> {
                        historyTraders()
                    }
                    SwitchType.BLACKLIST -> {
                        blacklist()
                    }
                }
            }
            ApiStatus.ADD_BLACKLIST -> {
                addBlacklist()
            }
            // Reloads the PAST tab, the tab the add was made from.
            ApiStatus.ADD_BLACKLIST_DONE -> {
                historyTraders()
            }
            ApiStatus.DELETE_BLACKLIST -> {
                deleteBlacklist()
            }
            // Reloads the BLACKLIST tab after removal.
            ApiStatus.DELETE_BLACKLIST_DONE -> {
                blacklist()
            }

        }

    }

    private fun historyTraders() {

        // Casts the response to HistoryTraders and replaces the adapter rows with its names. The
        // adapter is set on recyclerView again, and notifyDataSetChanged then redraws it.
        PostAPI.getInstance().historyTraders("true", object : ApiCallback(mActivity, APItype.historyTraders) {
            override fun onValidResponse(response: Any?) {
                mHistoryTraders = response as HistoryTraders
                mBlacklistSettingAdapter.clearData()
                mBlacklistSettingAdapter.addData(mHistoryTraders.names)
                recyclerView.adapter = mBlacklistSettingAdapter
                mBlacklistSettingAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun blacklist() {

        // Same refill as historyTraders but from a Blacklist response.
        PostAPI.getInstance().blacklist(object : ApiCallback(mActivity, APItype.blacklist) {
            override fun onValidResponse(response: Any?) {
                mBlacklist = response as Blacklist
                mBlacklistSettingAdapter.clearData()
                mBlacklistSettingAdapter.addData(mBlacklist.names)
                recyclerView.adapter = mBlacklistSettingAdapter
                mBlacklistSettingAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun addBlacklist() {
        showProgressDialog()
        PostAPI.getInstance().addBlacklist(getPastObjectUid(), object : ApiCallback(mActivity, APItype.addBlacklist) {
            override fun onValidResponse(response: Any?) {
                // The selection is cleared before the reload so the added uids cannot be sent a
                // second time.
                pastObjectUidList.clear()
                callApi(ApiStatus.ADD_BLACKLIST_DONE)
            }

            // the follow-up list request keeps the progress dialog open
            override fun isDismissProgressDialog(): Boolean {
                return false
            }
        })
    }

    private fun deleteBlacklist() {
        showProgressDialog()
        PostAPI.getInstance().deleteBlacklist(getBlacklistUid(), object : ApiCallback(mActivity, APItype.deleteBlacklist) {
            override fun onValidResponse(response: Any?) {
                // The selection is cleared before the reload so the removed uids cannot be sent a
                // second time.
                blacklistUidList.clear()
                callApi(ApiStatus.DELETE_BLACKLIST_DONE)
            }

            // the follow-up list request keeps the progress dialog open
            override fun isDismissProgressDialog(): Boolean {
                return false
            }
        })
    }
}
