/*
 * Lets the user edit a set of order-search filters and sends the edited set back through
 * ExchangeFragment.setResultOk. The filters are pay types, a wait-time option, a member-level
 * range, regions, chosen favourites and a min/max amount, all held in a serializable FilterInfo
 * read from the intent. onCreate builds one SelectDialog item list per filter and flags the items
 * that match the incoming FilterInfo. Each dialog callback writes its choice back into that
 * FilterInfo. Two chained requests load the favourites and then the history traders, and both run
 * again after a favourite is added or deleted. The nested item classes wrap domain values for
 * SelectDialog, and companion factories build both the activity's lists and FilterInfo's defaults
 * from one shared MemberLevelManager.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.function.Function
import java.util.stream.Collectors

import net.soldevel.Adapter.HistoryTradersAdapter
import net.soldevel.BaseActivityKotlin
import net.soldevel.Dialog.SelectDialog
import net.soldevel.Fragment.ExchangeFragment
import net.soldevel.Type.APItype
import net.soldevel.Type.PayType
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RegionManager
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.manager.MemberLevelManager
import net.soldevel.gplayer_a.R
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.FilterMemberLevel
import net.soldevel.presenter.entities.HistoryTrader
import net.soldevel.presenter.entities.HistoryTraders
import net.soldevel.presenter.entities.MyFavourite
import net.soldevel.presenter.entities.MyFavourites
import net.soldevel.presenter.entities.RegionItem
import net.soldevel.presenter.entities.WaitFunction

/**
 * Single screen whose state is the working FilterInfo plus the dialog item lists. Every item list
 * keeps its isSelected flags between dialog openings because the same list object is passed to
 * SelectDialog each time.
 */
class FilterActivity : BaseActivityKotlin() {
    //parameters
    private val mTitleTextView:TextView by bindView(R.id.titleTextView)
    private val mBackView:View by bindView(R.id.backTextView)

    private val mPayTypeTextView: TextView by bindView(R.id.pay_type_text_view)
    private val mDeleteMyFavoriteTextView: TextView by bindView(R.id.delete_my_favorite_text_view)
    private val mMyFavouritesTextView: TextView by bindView(R.id.my_favourites_text_view)
    private val mMinimalEditText: EditText by bindView(R.id.minimal_edit_text)
    private val mMinimalErrorTextView: TextView by bindView(R.id.minimal_error_text_view)
    private val mMaximumEditText: EditText by bindView(R.id.maximum_edit_text)
    private val mMaximumErrorTextView: TextView by bindView(R.id.maximum_error_text_view)
    private val mSearchView: View by bindView(R.id.search_button)
    private val mHistoryTradersRecyclerView:RecyclerView by bindView(R.id.history_traders_recycler_view)
    private val mAddMyFavouriteTextView:View by bindView(R.id.add_my_favourite_text_view)

    private val mWaitTimeTypeTextView: TextView by bindView(R.id.wait_time_type_text_view)
    private val mLowestMemberLevelTextView: TextView by bindView(R.id.lowest_member_level_text_view)
    private val mLowestMemberLevelErrorTextView: TextView by bindView(R.id.lowest_member_level_error_text_view)
    private val mHighestMemberLevelTextView: TextView by bindView(R.id.highest_member_level_text_view)
    private val mHighestMemberLevelErrorTextView: TextView by bindView(R.id.highest_member_level_error_text_view)
    private val mRegionTextView: TextView by bindView(R.id.region_text_view)

    /**
     * Created on first access, which is the adapter assignment in initMember, so the click
     * listener and both later data loads share this one instance.
     */
    private val mHistoryTradersAdapter by lazy(HistoryTradersAdapterInitializer)
    /**
     * Working filter read from the intent extra. Every dialog callback mutates it, and
     * searchOnClick returns it once validation passes.
     */
    private lateinit var mFilterInfo: FilterInfo
    private lateinit var mMyFavourites: MyFavourites
    private lateinit var mHistoryTraders: HistoryTraders
    private lateinit var mDialogItemPayTypes:List<PayTypeFilterDialogItem>
    /**
     * Two lists are built from the same favourites response, so selecting favourites for the
     * filter and marking favourites for deletion keep separate isSelected flags.
     */
    private lateinit var mDialogItemMyFavourites:List<MyFavouritesFilterDialogItem>
    private lateinit var mDialogItemDeleteMyFavourites:List<MyFavouritesFilterDialogItem>
    private lateinit var mDialogItemLowestMemberLevel:List<MemberLevelFilterDialogItem>
    private lateinit var mDialogItemHighestMemberLevel:List<MemberLevelFilterDialogItem>
    private lateinit var mDialogItemWaitTimeType:List<WaitTimeTypeFilterDialogItem>
    private lateinit var mDialogItemRegion:List<RegionFilterDialogItem>
    /**
     * History traders sorted by nickname; replaced wholesale on every historyTraders response.
     */
    private lateinit var mHistoryTraderFilterInfo:List<HistoryTrader>
    private lateinit var mOrderType:String

    /**
     * Uids of history traders the user has tapped. This list, not the adapter's isSelect flag,
     * decides whether a tap selects or unselects. It is joined for addMyFavourite and cleared only
     * after a valid add response.
     */
    private var addMyFavouriteUidList: MutableList<String> = mutableListOf()

    /**
     * Names the step that just finished; callAPi maps it to the next request.
     */
    private enum class ApiStatus {
        BEGIN, GET_MY_FAVOURITE_DONE, ADD_MY_FAVOURITE_DONE, DELETE_MY_FAVOURITE_DONE
    }

    /**
     * Order matters: initView reads mDialogItemPayTypes and setView reads mFilterInfo, and both
     * are filled in initMember. The network chain starts only after the views are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        initMember()
        initView()
        setView()
        callAPi(ApiStatus.BEGIN)
    }

    private fun initMember(){
        // Falls back to an empty string when the caller passed no order type.
        mOrderType = intent.getStringExtra(KEY_ORDER_TYPE)?:""
        // The cast fails if the extra is missing or of another type; newIntent always puts it.
        mFilterInfo = intent.getSerializableExtra(KEY_FILTER_INFO) as FilterInfo

        // Each dialog list is rebuilt fresh, then the items equal to the incoming filter's choices
        // are flagged, so a reopened dialog shows the previous selection.
        mDialogItemPayTypes = createAllPayTypeDialogItems()
        setPayTypesDialogItemsSelected(mFilterInfo.mPayTypeFilterDialogItemList)
        mDialogItemWaitTimeType = createWaitTimeTypeFilterDialogItem()
        setWaitTimeTypeDialogItemsSelected(mFilterInfo.mWaitTimeTypeFilterDialogItem)
        mDialogItemLowestMemberLevel = createLowestMemberLevelFilterDialogItem()
        setLowestMemberLevelDialogItemsSelected(mFilterInfo.mLowestMemberLevelFilterDialogItem)
        mDialogItemHighestMemberLevel = createHighestMemberLevelFilterDialogItem()
        setHighestMemberLevelDialogItemsSelected(mFilterInfo.mHighestMemberLevelFilterDialogItem)

        mHistoryTradersRecyclerView.adapter = mHistoryTradersAdapter
        // it is the tapped adapter position. Example: tapping a trader whose uid is not yet in the
        // list adds it and sets isSelect true; tapping the same row again removes it and sets
        // isSelect false.
        mHistoryTradersAdapter.setOnClickListener {
            if(addMyFavouriteUidList.contains(mHistoryTradersAdapter.data[it].uid)){
                mHistoryTradersAdapter.data[it].isSelect = false
                addMyFavouriteUidList.remove(mHistoryTradersAdapter.data[it].uid)
            }else{
                mHistoryTradersAdapter.data[it].isSelect = true
                addMyFavouriteUidList.add(mHistoryTradersAdapter.data[it].uid)
            }
            // Redraws every row so the changed isSelect flag becomes visible.
            mHistoryTradersAdapter.notifyDataSetChanged()
        }

        mWaitTimeTypeTextView.text = mFilterInfo.getWaitTimeName()
        mLowestMemberLevelTextView.text = mFilterInfo.getLowestMemberLevel()
        mHighestMemberLevelTextView.text = mFilterInfo.getHighestMemberLevel()

        // Region items are built last; setView reads mFilterInfo.getRegionName, not this list.
        mDialogItemRegion = createRegionFilterDialogItem()
        setRegionDialogItemsSelected(mFilterInfo.mRegionFilterDialogItem)
    }

    private fun initView(){
        mBackView.setOnClickListener { finish() }
        mSearchView.setOnClickListener { searchOnClick() }
        // Does nothing until at least one trader is tapped. Before the add request, the favourite
        // filter is reset to the single not_selected placeholder, and myFavourite later re-flags
        // items from that reset list.
        mAddMyFavouriteTextView.setOnClickListener {
            if(addMyFavouriteUidList.isEmpty()) return@setOnClickListener
            mFilterInfo.mMyFavouriteDialogItemList = createDefaultMyFavouriteFilterDialogItem()
            addMyFavourite()
        }
        // With exactly one enabled pay type, no listener is attached at all, so payTypeOnClick can
        // never run.
        if (mDialogItemPayTypes.size == 1) {
            //因为只有一种支付类型，所以无法点击
            mPayTypeTextView.isClickable = false
            mPayTypeTextView.setBackgroundColor(ResourceUtil.getColor(R.color.edit_text_disable_background_body))
        } else {
            mPayTypeTextView.setOnClickListener { payTypeOnClick() }
        }
        mWaitTimeTypeTextView.setOnClickListener { waitTimeTypeOnClick() }
        mMyFavouritesTextView.setOnClickListener { myFavouritesOnClick() }
        mDeleteMyFavoriteTextView.setOnClickListener { deleteMyFavouriteOnClick() }
        mLowestMemberLevelTextView.setOnClickListener { lowestMemberLevelOnClick() }
        mHighestMemberLevelTextView.setOnClickListener { highestMemberLevelOnClick() }
        mRegionTextView.setOnClickListener { regionOnClick() }
    }

    private fun setView(){
        // Error views start blank; isErrorInput and isErrorMemberLevel fill them only when search
        // is pressed.
        mTitleTextView.text = getTitleText()
        mMinimalEditText.setText(mFilterInfo.mMinimal)
        mMinimalErrorTextView.text = ""
        mMaximumEditText.setText(mFilterInfo.mMaximum)
        mMaximumErrorTextView.text = ""
        mPayTypeTextView.text = mFilterInfo.getPayTypeName()
        mRegionTextView.text = mFilterInfo.getRegionName()
    }

    /**
     * Example: ["u1", "u2"] becomes "u1,u2"; an empty list gives an empty string, but the add
     * button returns before calling this in that case.
     */
    private fun getAddMyFavouriteUid(): String {
        return addMyFavouriteUidList.joinToString(",")
    }

    /**
     * Every refresh is two chained requests: favourites first, then history traders once
     * GET_MY_FAVOURITE_DONE comes back. Starting, adding and deleting all run the same pair.
     */
    private fun callAPi(apiStatus:ApiStatus){
        when(apiStatus){
            ApiStatus.BEGIN, ApiStatus.ADD_MY_FAVOURITE_DONE, ApiStatus.DELETE_MY_FAVOURITE_DONE -> myFavourite()
            ApiStatus.GET_MY_FAVOURITE_DONE -> historyTraders()
        }
    }

    /**
     * Shows a progress dialog, then on a valid response empties the tapped-uid list and reloads
     * favourites and traders. The traders reload replaces the adapter rows, so their isSelect
     * flags come from the new response.
     */
    private fun addMyFavourite() {
        showProgressDialog()
        PostAPI.getInstance().addMyFavourite(getAddMyFavouriteUid(), object : ApiCallback(mActivity, APItype.historyTraders) {
                override fun onValidResponse(response:Any?) {
                    addMyFavouriteUidList.clear()
                    callAPi(ApiStatus.ADD_MY_FAVOURITE_DONE)
                }
            })
    }

    /**
     * favorites is the comma-joined uid string from FilterInfo.getDeleteMyFavouriteCode. After a
     * valid response, the same reload chain as adding runs.
     */
    private fun deleteMyFavourite(favorites:String) {
        showProgressDialog()
        PostAPI.getInstance().deleteMyFavourite(favorites, object : ApiCallback(mActivity, APItype.historyTraders) {
                override fun onValidResponse(response:Any?) {
                    callAPi(ApiStatus.DELETE_MY_FAVOURITE_DONE)
                }
            })
    }

    /**
     * Both favourite lists stay uninitialised until this first succeeds, which is why the two
     * favourite click handlers check isInitialized before opening a dialog.
     */
    private fun myFavourite(){
        showProgressDialog()
        PostAPI.getInstance().myFavourite(object : ApiCallback(mActivity, APItype.myFavourite) {
                override fun onValidResponse(response:Any?) {
                    mMyFavourites = response as MyFavourites
                    mDialogItemMyFavourites = createMyFavouritesDialogItems(mMyFavourites)
                    mDialogItemDeleteMyFavourites = createMyFavouritesDialogItems(mMyFavourites)
                    // Only the filter list is re-flagged from mFilterInfo; the delete list always
                    // starts with nothing marked.
                    setMyFavouritesDialogItemsSelected(mFilterInfo.mMyFavouriteDialogItemList)
                    // The label comes from mFilterInfo, not from the response, so it keeps showing
                    // the filter's current choices or the placeholder name.
                    mMyFavouritesTextView.text = mFilterInfo.getMyFavouriteName()
                    callAPi(ApiStatus.GET_MY_FAVOURITE_DONE)
                }
            })
    }

    private fun historyTraders() {
        PostAPI.getInstance().historyTraders("false", object : ApiCallback(mActivity, APItype.historyTraders) {
                override fun onValidResponse(response:Any?) {
                    mHistoryTraders = response as HistoryTraders

                    // Sorted by nickname and copied, so the adapter gets a list separate from the
                    // response's names.
                    mHistoryTraderFilterInfo = mHistoryTraders.names.sortedBy { it.nickname }.toMutableList()
                    // Clearing before adding keeps rows from an earlier load from piling up when
                    // the chain runs again after an add or delete.
                    mHistoryTradersAdapter.clearData()
                    mHistoryTradersAdapter.addData(mHistoryTraderFilterInfo)
                    mHistoryTradersRecyclerView.adapter = mHistoryTradersAdapter
                }
            })
    }

    private fun getTitleText():String{
        // Reads the extra again rather than mOrderType. An order type of "buy" shows the
        // search_I_want_sell title, and any other value, missing included, shows
        // search_I_want_buy.
        return if ("buy" == intent.getStringExtra(KEY_ORDER_TYPE)) {
            ResourceUtil.getString(R.string.search_I_want_sell)
        } else {
            ResourceUtil.getString(R.string.search_I_want_buy)
        }
    }

    private fun payTypeOnClick(){
        // Multi-select with a select-all option and no upper limit. The returned items replace the
        // filter's pay-type list, and the label is recomputed from it.
        SelectDialog.show(SelectDialog.Builder<PayTypeFilterDialogItem>(mActivity)
            .setSelectAllMode(true)
            .setTitleRes(R.string.choose_pay)
            .setItems(mDialogItemPayTypes)
            .setMaxSelectLimitMode(false)
            .setOnClickListenerForMulti { items ->
                mFilterInfo.mPayTypeFilterDialogItemList = items
                mPayTypeTextView.text = mFilterInfo.getPayTypeName()
        })
    }

    private fun waitTimeTypeOnClick(){
        // Single choice among the three fixed wait-time items; the chosen item replaces the
        // filter's wait-time item.
        SelectDialog.show(SelectDialog.Builder<WaitTimeTypeFilterDialogItem>(mActivity)
            .setTitleRes(R.string.wait_function)
            .setItems(mDialogItemWaitTimeType)
            .setOnClickListener { item ->
                mFilterInfo.mWaitTimeTypeFilterDialogItem = item
                mWaitTimeTypeTextView.text = mFilterInfo.getWaitTimeName()
            })
    }

    private fun regionOnClick(){
        // Multi-select with a text filter view and a select-all option; the chosen regions replace
        // the filter's region list.
        SelectDialog.show(SelectDialog.Builder<RegionFilterDialogItem>(mActivity)
            .setItems(mDialogItemRegion)
            .setHint(R.string.enter_trading_region)
            .setTitleRes(R.string.search_trading_region)
            .setShowFilterView(true)
            .setSelectAllMode(true)
            .setFilterType("region")
            .setMaxSelectLimitMode(false)
            .setOnClickListenerForMulti { items ->
                mFilterInfo.mRegionFilterDialogItem = items
                mRegionTextView.text = mFilterInfo.getRegionName()
            })
    }

    private fun myFavouritesOnClick(){
        // Returns silently while the first favourites request has not yet answered.
        if (!::mDialogItemMyFavourites.isInitialized) return
        SelectDialog.show(SelectDialog.Builder<MyFavouritesFilterDialogItem>(mActivity)
            .setTitleRes(R.string.my_favourite)
            .setItems(mDialogItemMyFavourites)
            .setMaxSelectLimitMode(false)
            .setSelectedMode(SelectDialog.SelectMode.MULTI)
            .setCustomIconMode(true)
            .setSelectedIcon(R.drawable.all_icon_select_0)
            .setUnSelectedIcon(R.color.transparent)
            .setOnClickListenerForMulti { items ->
                if(mDialogItemMyFavourites.isEmpty()) return@setOnClickListenerForMulti
                if(items.isNullOrEmpty()) return@setOnClickListenerForMulti
                mFilterInfo.mMyFavouriteDialogItemList = items
                mMyFavouritesTextView.text = mFilterInfo.getMyFavouriteName()
            })
    }

    private fun deleteMyFavouriteOnClick(){
        // Same guard as for the favourites dialog, but this dialog deletes on confirm instead of
        // filtering.
        if (!::mDialogItemDeleteMyFavourites.isInitialized) return
        SelectDialog.show(SelectDialog.Builder<MyFavouritesFilterDialogItem>(mActivity)
            .setTitleRes(R.string.delete_favorite)
            .setItems(mDialogItemDeleteMyFavourites)
            .setMaxSelectLimitMode(false)
            .setSelectedMode(SelectDialog.SelectMode.MULTI)
            .setCustomIconMode(true)
            .setSelectedIcon(R.drawable.delete_ok)
            .setUnSelectedIcon(R.drawable.delete_no)
            .setOnClickListenerForMulti { items ->
                if(mDialogItemDeleteMyFavourites.isEmpty()) return@setOnClickListenerForMulti
                if(items.isNullOrEmpty()) return@setOnClickListenerForMulti
                // The favourite filter is reset to the placeholder before deleting, so a deleted
                // uid does not stay in the filter that is handed back.
                mFilterInfo.mMyFavouriteDialogItemList = createDefaultMyFavouriteFilterDialogItem()
                mFilterInfo.mDeleteMyFavouriteDialogItemList = items
                deleteMyFavourite(mFilterInfo.getDeleteMyFavouriteCode())
            })
    }

    /**
     * Single choice, shown lowest level first in the member-level map's order; range consistency
     * is only checked at search time.
     */
    private fun lowestMemberLevelOnClick(){
        SelectDialog.show(SelectDialog.Builder<MemberLevelFilterDialogItem>(mActivity)
            .setTitleRes(R.string.select_membership_level)
            .setItems(mDialogItemLowestMemberLevel)
            .setMaxSelectLimitMode(false)
            .setSelectedMode(SelectDialog.SelectMode.SINGLE)
            .setCustomIconMode(true)
            .setSelectedIcon(R.drawable.order_btn_select_1)
            .setUnSelectedIcon(R.drawable.order_btn_select_0)
            .setOnClickListener { item ->
                mFilterInfo.mLowestMemberLevelFilterDialogItem = item
                mLowestMemberLevelTextView.text = mFilterInfo.getLowestMemberLevel()
            })
    }

    /**
     * Same levels as the lowest dialog but in reversed map order; the chosen item replaces the
     * filter's upper bound.
     */
    private fun highestMemberLevelOnClick(){
        SelectDialog.show(SelectDialog.Builder<MemberLevelFilterDialogItem>(mActivity)
            .setTitleRes(R.string.select_membership_level)
            .setItems(mDialogItemHighestMemberLevel)
            .setMaxSelectLimitMode(false)
            .setSelectedMode(SelectDialog.SelectMode.SINGLE)
            .setCustomIconMode(true)
            .setSelectedIcon(R.drawable.order_btn_select_1)
            .setUnSelectedIcon(R.drawable.order_btn_select_0)
            .setOnClickListener { item ->
                mFilterInfo.mHighestMemberLevelFilterDialogItem = item
                mHighestMemberLevelTextView.text = mFilterInfo.getHighestMemberLevel()
            })
    }

    /**
     * Writes min and max into the filter only when every check passes, so a failed search leaves
     * mFilterInfo's amounts unchanged.
     */
    private fun searchOnClick(){
        val minimal = mMinimalEditText.text.toString()
        val maximum = mMaximumEditText.text.toString()

        // || stops at the first true result: when the member levels are in error, the amount
        // checks are skipped and their error views keep whatever they showed before.
        if (isErrorMemberLevel() || isErrorInput(minimal, maximum)) return

        mFilterInfo.mMinimal = minimal
        mFilterInfo.mMaximum = maximum

        setResult(mFilterInfo)
    }

    /**
     * Both fields are checked before combining so that each error view is refreshed, even when the
     * first field already failed.
     */
    private fun isErrorInput(minimal:String, maximum:String):Boolean{
        val isErrorMinimal = isErrorInput(minimal, mMinimalErrorTextView)
        val isErrorMaximum = isErrorInput(maximum, mMaximumErrorTextView)
        return isErrorMinimal || isErrorMaximum
    }

    /**
     * The first matching rule wins: empty, below ORDER_MIN_LIMIT, not a multiple of the system
     * increment base, above ORDER_MAX_LIMIT, then min greater than max. toFloat throws on text
     * that is not a number, and nothing here catches that.
     */
    private fun isErrorInput(target: String, errorTextView: TextView):Boolean{
        var error = ""
        when {
            TextUtils.isEmpty(target) -> error = ResourceUtil.getString(R.string.input_transaction_quantity)
            target.toFloat() < GlobalVars.ORDER_MIN_LIMIT -> error = ResourceUtil.getString(R.string.cannot_be_less_than, GlobalVars.ORDER_MIN_LIMIT)
            // Example with an assumed increment base of 100: "250" gives 250 % 100 = 50, which is
            // not 0, so number_needs_times is shown; "300" gives 0 and passes this rule.
            target.toFloat() % GlobalVars.getSystemInfo().orderQueryConditionsIncrementBase != 0f -> error = ResourceUtil.getString(R.string.number_needs_times, GlobalVars.getSystemInfo().orderQueryConditionsIncrementBase)
            target.toFloat() > GlobalVars.ORDER_MAX_LIMIT -> error = ResourceUtil.getString(R.string.cannot_be_greater_than, EditUtil.integerFormat(GlobalVars.ORDER_MAX_LIMIT))
            // Reads both edit texts again, so each field can fail only because of the other.
            // Example: min "500" with max "300" flags min with cannot_be_greater and max with
            // max_lessthan_mini.
            isMinimalBiggerThanMaximum() -> error = if(errorTextView == mMinimalErrorTextView) {
                ResourceUtil.getString(R.string.cannot_be_greater)
            }else{
                ResourceUtil.getString(R.string.max_lessthan_mini)
            }
        }

        // A passing field gets an empty string here, which clears any earlier message.
        errorTextView.text = error
        val isError = !TextUtils.isEmpty(error)
        return isError
    }

    /**
     * An empty field counts as "0". Example: min "" and max "300" compare 0 > 300, which is false.
     */
    private fun isMinimalBiggerThanMaximum():Boolean{
        var minimal = mMinimalEditText.text.toString()
        minimal = if (!TextUtils.isEmpty(minimal)) minimal else "0"
        var maximum = mMaximumEditText.text.toString()
        maximum = if (!TextUtils.isEmpty(maximum)) maximum else "0"
        return minimal.toFloat() > maximum.toFloat()
    }

    /**
     * Compares the member-level map keys of the two chosen names, so a lowest choice whose key is
     * above the highest choice's key is an error. Both error views are cleared first, so an
     * earlier message disappears once the range is fixed.
     */
    private fun isErrorMemberLevel():Boolean{
        val lowestMemberLevel = mMemberLevelManager.getMemberLevelMapKey(mFilterInfo.getLowestMemberLevel())
        val goldenMemberLevel = mMemberLevelManager.getMemberLevelMapKey(mFilterInfo.getHighestMemberLevel())
        val isError = lowestMemberLevel > goldenMemberLevel

        mLowestMemberLevelErrorTextView.text = ""
        mHighestMemberLevelErrorTextView.text = ""

        if (isError) {
            mLowestMemberLevelErrorTextView.text = ResourceUtil.getString(R.string.level_cannot_be_higher)
            mHighestMemberLevelErrorTextView.text = ResourceUtil.getString(R.string.level_cannot_be_lower)
        }

        return isError
    }

    /**
     * Hands the filter to ExchangeFragment.setResultOk and then closes the screen.
     */
    private fun setResult(filterInfo: FilterInfo) {
        ExchangeFragment.setResultOk(mActivity, filterInfo)
        finish()
    }

    /**
     * Wraps every favourite in a new item, ordered by nickname.
     */
    private fun createMyFavouritesDialogItems(myFavourites:MyFavourites):List<MyFavouritesFilterDialogItem>{
        var myFavouritesFilterInfo = mutableListOf<MyFavouritesFilterDialogItem>()
        myFavourites.names.sortedBy { it.nickname }.toMutableList().forEach { myFavouritesFilterInfo.add(MyFavouritesFilterDialogItem(it)) }
        return myFavouritesFilterInfo
    }

    /**
     * Flags each offered pay type that appears in targetItemList, compared by reference. The inner
     * break stops at the first match. Flags are only ever set here, never cleared.
     */
    private fun setPayTypesDialogItemsSelected(targetItemList: List<PayTypeFilterDialogItem>) {
        mDialogItemPayTypes.forEach {
            for (item in targetItemList) {
                if (it.mPayType === item.mPayType) {
                    it.isSelected = true
                    break
                }
            }
        }
    }

    /**
     * Same matching as pay types, comparing RegionItem references; a region missing from
     * getNotAllRegion can never be flagged.
     */
    private fun setRegionDialogItemsSelected(targetItemList: List<RegionFilterDialogItem>) {
        mDialogItemRegion.forEach {
            for (item in targetItemList) {
                if (it.mRegion === item.mRegion) {
                    it.isSelected = true
                    break
                }
            }
        }
    }

    /**
     * Matches on the WaitFunction name string and flags at most one item, returning at the first
     * match.
     */
    private fun setWaitTimeTypeDialogItemsSelected(targetItem: WaitTimeTypeFilterDialogItem) {
        mDialogItemWaitTimeType.forEach {
            if (it.mWaitTimeType.name == targetItem.mWaitTimeType.name) {
                it.isSelected = true
                return
            }
        }
    }

    /**
     * Matches favourites by uid, so an item built from a fresh response still matches the filter's
     * older item with the same uid.
     */
    private fun setMyFavouritesDialogItemsSelected(targetItemList: List<MyFavouritesFilterDialogItem>) {
        mDialogItemMyFavourites.forEach {
            for (item in targetItemList) {
                if (it.mMyFavourite.uid == item.mMyFavourite.uid) {
                    it.isSelected = true
                    break
                }
            }
        }
    }

    /**
     * Matches on mLevel and flags at most one item.
     */
    private fun setLowestMemberLevelDialogItemsSelected(targetItem: MemberLevelFilterDialogItem) {
        mDialogItemLowestMemberLevel.forEach {
            if (it.mFilterMemberLevel.mLevel == targetItem.mFilterMemberLevel.mLevel) {
                it.isSelected = true
                return
            }
        }
    }

    /**
     * Same matching as the lowest list, applied to the reversed list.
     */
    private fun setHighestMemberLevelDialogItemsSelected(targetItem: MemberLevelFilterDialogItem) {
        mDialogItemHighestMemberLevel.forEach {
            if (it.mFilterMemberLevel.mLevel == targetItem.mFilterMemberLevel.mLevel) {
                it.isSelected = true
                return
            }
        }
    }

    //PayType
    class PayTypeFilterDialogItem(payType: PayType) : SelectDialog.SelectDialogItem(), java.io.Serializable {
        /**
         * Wraps one PayType; Serializable so it can travel inside FilterInfo in an intent extra.
         * The title is looked up from the pay type's string resource, and every item is enabled.
         */
        var mPayType: PayType

        init {
            mPayType = payType
        }

        override fun getSelectDialogItemTitle(): String
            = ResourceUtil.getString(mPayType.getName())

        override fun isSelectDialogItemEnable(): Boolean
            = true
    }

    //Region
    class RegionFilterDialogItem(region: RegionItem) : SelectDialog.SelectDialogItem(), java.io.Serializable {
        /**
         * Wraps one RegionItem; the title is looked up from the region's string resource.
         */
        var mRegion: RegionItem

        init {
            mRegion = region
        }

        override fun getSelectDialogItemTitle(): String {
                return ResourceUtil.getString(mRegion.getName())
            }

        /**
         * Not an override; exposes the region key, the same value getRegionFilterCode joins.
         */
        fun getSelectDialogItemKey(): String {
            return mRegion.getKey()
        }

        override fun isSelectDialogItemEnable(): Boolean
            = true
    }

    //WaitTimeType
    class WaitTimeTypeFilterDialogItem(waitTimeType: WaitFunction) : SelectDialog.SelectDialogItem(), java.io.Serializable {
        /**
         * Wraps a WaitFunction whose name is already a resolved string, so the title needs no
         * resource lookup.
         */
        var mWaitTimeType: WaitFunction

        init {
            mWaitTimeType = waitTimeType
        }

        override fun getSelectDialogItemTitle(): String
            = mWaitTimeType.name

        override fun isSelectDialogItemEnable(): Boolean
            = true
    }

    //MyFavourite
    class MyFavouritesFilterDialogItem(myFavourite: MyFavourite) : SelectDialog.SelectDialogItem(), java.io.Serializable {
        /**
         * Wraps one favourite; shown by nickname and matched elsewhere by uid.
         */
        var mMyFavourite: MyFavourite

        init {
            mMyFavourite = myFavourite
        }

        override fun getSelectDialogItemTitle(): String
            = mMyFavourite.nickname

        override fun isSelectDialogItemEnable(): Boolean
            = true
    }

    //MemberLevel
    class MemberLevelFilterDialogItem(filterMemberLevel: FilterMemberLevel) : SelectDialog.SelectDialogItem(), java.io.Serializable {
        /**
         * Wraps one FilterMemberLevel; shown by mName, and mName is also what the member-level
         * manager looks keys up by.
         */
        var mFilterMemberLevel: FilterMemberLevel

        init {
            mFilterMemberLevel = filterMemberLevel
        }

        override fun getSelectDialogItemTitle(): String
            = mFilterMemberLevel.mName

        override fun isSelectDialogItemEnable(): Boolean
            = true
    }

    //Filter
    open class FilterInfo : java.io.Serializable {
        /**
         * All current filter choices, with defaults set in the constructor. The get...Name methods
         * produce labels and the get...Code methods produce comma-joined request values.
         */
        var mPayTypeFilterDialogItemList: List<PayTypeFilterDialogItem>
        var mWaitTimeTypeFilterDialogItem: WaitTimeTypeFilterDialogItem
        var mMyFavouriteDialogItemList: List<MyFavouritesFilterDialogItem>
        var mDeleteMyFavouriteDialogItemList: List<MyFavouritesFilterDialogItem>
        var mLowestMemberLevelFilterDialogItem: MemberLevelFilterDialogItem
        var mHighestMemberLevelFilterDialogItem: MemberLevelFilterDialogItem
        var mRegionFilterDialogItem: List<RegionFilterDialogItem>
        var mMinimal: String
        var mMaximum: String
        var mRegion: String
        private var memberLevelNumber = 0
        /**
         * Count of enabled pay types taken when this object is built; getPayTypeName compares the
         * selection size against it to decide whether to show "all".
         */
        private val mMaxDialogItemSize: Int

        /**
         * Defaults are all enabled pay types, the first wait-time item (not_selected with type
         * ""), the favourite placeholder for both favourite lists, the first map level as lowest
         * and the last as highest (first of the reversed list), all regions, and empty amounts.
         */
        constructor() {
            mMaxDialogItemSize = PayType.getEnableSwitchPaySize()
            mPayTypeFilterDialogItemList = createAllPayTypeDialogItems()
            mWaitTimeTypeFilterDialogItem = createWaitTimeTypeFilterDialogItem().first()
            mMyFavouriteDialogItemList = createDefaultMyFavouriteFilterDialogItem()
            mDeleteMyFavouriteDialogItemList = createDefaultMyFavouriteFilterDialogItem()
            mLowestMemberLevelFilterDialogItem = createLowestMemberLevelFilterDialogItem().first()
            mHighestMemberLevelFilterDialogItem = createHighestMemberLevelFilterDialogItem().first()
            mRegionFilterDialogItem = createRegionFilterDialogItem()
            mMinimal = ""
            mMaximum = ""
            mRegion = ""
        }

        fun getPayTypeName(): String {
            // Example: with 3 enabled types and all 3 selected, the label is the all string. With
            // 1 of 3 selected, it is that type's name. When only one type exists, the name is
            // shown instead of all.
            return (if (mPayTypeFilterDialogItemList.size == mMaxDialogItemSize && mPayTypeFilterDialogItemList.size != 1) {
                ResourceUtil.getString(R.string.all)
            } else mPayTypeFilterDialogItemList.stream()
                    .map(Function<PayTypeFilterDialogItem, String> { payTypeFilterDialogItem: PayTypeFilterDialogItem -> ResourceUtil.getString(payTypeFilterDialogItem.mPayType.getName()) })
                    .collect(Collectors.joining(",")))!!
        }

        /**
         * Always joins every selected type's filter code, even when all are selected. Example: two
         * types give "codeA,codeB".
         */
        fun getPayTypeFilterCode(): String {
            return mPayTypeFilterDialogItemList.stream()
                    .map(Function<PayTypeFilterDialogItem, String> { payTypeFilterDialogItem: PayTypeFilterDialogItem -> payTypeFilterDialogItem.mPayType.getFilterCode() })
                    .collect(Collectors.joining(",")).toString()
        }

        fun getWaitTimeName(): String {
            return mWaitTimeTypeFilterDialogItem.mWaitTimeType.name
        }

        fun getRegionName(): String {
            // Same rule as getPayTypeName but sized against getNotAllRegion: a full selection of
            // more than one region shows all_regions, otherwise the names are joined with commas.
            return (if (mRegionFilterDialogItem.size == RegionManager.getInstance().getNotAllRegion().size && mRegionFilterDialogItem.size != 1) {
                ResourceUtil.getString(R.string.all_regions)
            } else mRegionFilterDialogItem.stream()
                    .map(Function<RegionFilterDialogItem, String> { regionFilterDialogItem: RegionFilterDialogItem -> ResourceUtil.getString(regionFilterDialogItem.mRegion.getName()) })
                    .collect(Collectors.joining(",")))!!
        }

        fun getRegionFilterCode(): String {
            // A full selection of more than one region sends RegionItem.All's key instead of
            // listing every region key.
            return (if (mRegionFilterDialogItem.size == RegionManager.getInstance().getNotAllRegion().size && mRegionFilterDialogItem.size != 1) {
                RegionItem.All.getKey()
            } else mRegionFilterDialogItem.stream()
                    .map(Function<RegionFilterDialogItem, String> { regionFilterDialogItem: RegionFilterDialogItem -> regionFilterDialogItem.mRegion.getKey() })
                    .collect(Collectors.joining(",")))!!
        }

        /**
         * One of "", "y" or "n", as built in createWaitTimeTypeFilterDialogItem.
         */
        fun getWaitTimeType(): String {
            return mWaitTimeTypeFilterDialogItem.mWaitTimeType.type
        }

        /**
         * With only the placeholder selected, this returns the not_selected string.
         */
        fun getMyFavouriteName(): String {
            return mMyFavouriteDialogItemList.stream()
                    .map(Function<MyFavouritesFilterDialogItem, String> { myFavouritesFilterDialogItem: MyFavouritesFilterDialogItem -> myFavouritesFilterDialogItem.mMyFavourite.nickname })
                    .collect(Collectors.joining(","))
        }

        /**
         * With only the placeholder selected, this returns an empty string, because the
         * placeholder's uid is empty.
         */
        fun getMyFavouriteCode(): String {
            return mMyFavouriteDialogItemList.stream()
                    .map(Function<MyFavouritesFilterDialogItem, String> { myFavouritesFilterDialogItem: MyFavouritesFilterDialogItem -> myFavouritesFilterDialogItem.mMyFavourite.uid })
                    .collect(Collectors.joining(","))
        }

        fun getDeleteMyFavouriteCode(): String {
            return mDeleteMyFavouriteDialogItemList.stream()
                    .map(Function<MyFavouritesFilterDialogItem, String> { myFavouritesFilterDialogItem: MyFavouritesFilterDialogItem -> myFavouritesFilterDialogItem.mMyFavourite.uid })
                    .collect(Collectors.joining(","))
        }

        fun getLowestMemberLevel(): String {
            return mLowestMemberLevelFilterDialogItem.mFilterMemberLevel.mName
        }

        fun getHighestMemberLevel(): String {
            return mHighestMemberLevelFilterDialogItem.mFilterMemberLevel.mName
        }

        /**
         * Keeps only the given types that are currently enabled, in enabled order.
         */
        fun setPayTypeDialogItems(payTypes: List<PayType>) {
            mPayTypeFilterDialogItemList = createTargetPayTypeDialogItems(payTypes)
        }

        /**
         * Returns an empty string when the chosen range covers as many codes as there are levels.
         * Otherwise each code in the range is mapped through FilterInfoMemberLevelFilterCode and
         * the results are joined with commas.
         */
        fun getMemberLevelFilterCode(): String {
            return if (mMemberLevelManager.getMemberLevelCount() == mMemberLevelManager.getMemberLevelFilterCodeList(getLowestMemberLevel(), getHighestMemberLevel()).size) {
                ""
            } else mMemberLevelManager.getMemberLevelFilterCodeList(getLowestMemberLevel(), getHighestMemberLevel()).stream()
                    .map(FilterInfoMemberLevelFilterCode)
                    .collect(Collectors.joining(","))
        }

        /**
         * Compares by reference, like the other pay-type matching in this file.
         */
        fun hasPay(payType: PayType): Boolean {
            return mPayTypeFilterDialogItemList.any { payType === it.mPayType }
        }
    }

    companion object {
        const val KEY_ORDER_TYPE = "key_order_type"
        const val KEY_FILTER_INFO = "key_filter_info"
        /**
         * One manager shared by the activity and every FilterInfo; all member-level lists and
         * range checks go through it.
         */
        private var mMemberLevelManager: MemberLevelManager = MemberLevelManager()

        @JvmStatic
        fun newIntent(context: Context, filterInfo: FilterInfo, orderType: String): Intent {
            return Intent()
                    .setClass(context, FilterActivity::class.java)
                    .putExtra(KEY_FILTER_INFO, filterInfo)
                    .putExtra(KEY_ORDER_TYPE, orderType)
        }

        /**
         * One new item per enabled pay type, in the order PayType reports them.
         */
        fun createAllPayTypeDialogItems(): List<PayTypeFilterDialogItem> {
            val items: MutableList<PayTypeFilterDialogItem> = mutableListOf()
            PayType.getEnableSwitchPayType().forEach {
                items.add(PayTypeFilterDialogItem(it))
            }
            return items
        }

        /**
         * Output follows enabled order, not target order. The inner loop has no break, so a type
         * listed twice in targetPayTypes yields two items.
         */
        fun createTargetPayTypeDialogItems(targetPayTypes: List<PayType>): List<PayTypeFilterDialogItem> {
            val items: MutableList<PayTypeFilterDialogItem> = mutableListOf()
            PayType.getEnableSwitchPayType().forEach { payType ->
                run {
                    for (targetPayType in targetPayTypes) {
                        if (targetPayType === payType) {
                            items.add(PayTypeFilterDialogItem(payType))
                        }
                    }
                }
            }
            return items
        }

        fun createRegionFilterDialogItem(): List<RegionFilterDialogItem> {
            val regionFilterDialogItems: MutableList<RegionFilterDialogItem> = mutableListOf()
            // Wraps each region's mRegion, so selection matching compares against those RegionItem
            // references.
            RegionManager.getInstance().getNotAllRegion().forEach { regionItem ->
                regionFilterDialogItems.add(RegionFilterDialogItem(regionItem.mRegion))
            }
            return regionFilterDialogItems
        }

        /**
         * The order is fixed and meaningful: FilterInfo's constructor and its default choice take
         * the first item, the not_selected one.
         */
        fun createWaitTimeTypeFilterDialogItem(): List<WaitTimeTypeFilterDialogItem> {
            val items: MutableList<WaitTimeTypeFilterDialogItem> = mutableListOf()
            var waitFunction = WaitFunction(ResourceUtil.getString(R.string.not_selected), "")
            items.add(WaitTimeTypeFilterDialogItem(waitFunction))
            waitFunction = WaitFunction(ResourceUtil.getString(R.string.enable), "y")
            items.add(WaitTimeTypeFilterDialogItem(waitFunction))
            waitFunction = WaitFunction(ResourceUtil.getString(R.string.disable), "n")
            items.add(WaitTimeTypeFilterDialogItem(waitFunction))
            return items
        }

        fun createLowestMemberLevelFilterDialogItem(): List<MemberLevelFilterDialogItem> {
            val itemList: MutableList<MemberLevelFilterDialogItem> = mutableListOf()
            // The list holds the map's values themselves rather than new wrappers, in the map's
            // iteration order.
            mMemberLevelManager.getMemberLevelMap().values.forEach { item -> itemList.add(item) }
            return itemList
        }

        fun createHighestMemberLevelFilterDialogItem(): List<MemberLevelFilterDialogItem> {
            val itemList: MutableList<MemberLevelFilterDialogItem> = mutableListOf()
            // Same values as the lowest list in reverse, so first() here is the map's last value.
            mMemberLevelManager.getMemberLevelMap().values.reversed().forEach { item -> itemList.add(item) }
            return itemList
        }

        /**
         * A single placeholder favourite whose nickname is the not_selected string. Its uid is
         * empty, so getMyFavouriteCode returns an empty string while it is the only choice.
         */
        fun createDefaultMyFavouriteFilterDialogItem(): List<MyFavouritesFilterDialogItem>{
            val items:MutableList<MyFavouritesFilterDialogItem> = mutableListOf()
            val defaultMyFavourite = MyFavourite("", ResourceUtil.getString(R.string.not_selected))
            items.add(MyFavouritesFilterDialogItem(defaultMyFavourite))
            return items
        }
    }
}
