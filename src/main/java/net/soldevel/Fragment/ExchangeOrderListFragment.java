/*
 * Shows the user's exchange orders in two tabs. The in-process tab is built from one sync
 * response. The completed tab is fetched page by page. In both tabs, one of three filter buttons
 * narrows the list, and the button labels change with the tab. orderSync stores an OrderSync, and
 * orderList appends pages to a per-filter cache; both end in loadRecyclerViewData, which rebuilds
 * the adapter rows, the empty state, the refresh spinner and the unread dot over the selected
 * filter. The completed tab keeps a PageManager and an order list for each of its three filters,
 * picked through mSelectedStatusComplete, and a date range chosen in the date bar narrows its
 * request. Item clicks open detail screens or send delete, stop and handshake requests; successful
 * deletes, stops and cancel handshakes, matching broadcasts while resumed and RESULT_OK from
 * screens opened for a result each trigger a fresh sync.
 */
package net.soldevel.Fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.soldevel.Adapter.OrderListAdapter;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Helper.PageManager;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Type.OrderConfig;
import net.soldevel.Type.OrderStatus;
import net.soldevel.Type.SelectedStatus;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.MarkUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.manager.WaitTimeDialogManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.SimpleCallback;
import net.soldevel.presenter.activities.CancelOrderActivity;
import net.soldevel.presenter.activities.FinishOrderActivity;
import net.soldevel.presenter.activities.LockOrderInfoActivity;
import net.soldevel.presenter.activities.UnlockOrderActivity;
import net.soldevel.presenter.entities.ExchangeOrderListAdapterItem;
import net.soldevel.presenter.entities.LockOrder;
import net.soldevel.presenter.entities.Order;
import net.soldevel.presenter.entities.OrderCancel;
import net.soldevel.presenter.entities.OrderList;
import net.soldevel.presenter.entities.OrderSync;
import net.soldevel.presenter.interfaces.BaseOrder;

/**
 * Arguments are optional: without them the in-process tab opens and changeButtonView makes no
 * filter switch. The scroll listener, the filter clicks and the refresh all read the page state of
 * the filter named by mSelectedStatusComplete, even while the in-process tab is shown.
 */
public class ExchangeOrderListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String STATUS_PROCESSING = "status_processing";
    public static final String STATUS_COMPLETE = "status_complete";
    private static final String KEY_SELECTED_OP_STATUS = "key_selected_op_status";
    private static final String KEY_IS_NEED_TO_AUTO_CHANGE = "key_is_need_to_auto_change";
    /**
     * Seconds added to the parsed end date, so the end bound lies 86399 seconds after it; a parsed
     * end of 1000 seconds is sent as 87399.
     */
    private static long ONE_DAYS_TIMESTAMP = 86399;
    /**
     * Minimum number of listed rows before the scroll listener asks for another page; with 4 rows
     * listed, no further page is requested.
     */
    private static int PAGE_SIZE = 5;
    private View mAllMarkView;
    private View mNotPayMarkView;
    private View mPaidMarkView;
    /**
     * One PageManager per completed-tab filter, holding loading, last-page, cursor and search
     * state; initPageMember replaces them all, which drops that state.
     */
    private Map<SelectedStatus, PageManager> mPageManage;
    private String mSelectedOption;
    private RecyclerView recyclerView;
    private OrderListAdapter mOrderListAdapter;
    private TextView noDataTextView;
    private ImageView noDataView;
    private Button inprocess_button;
    /**
     * Both tab filters are kept side by side: each filter button sets one value for each tab, so
     * switching tabs keeps the same button position selected.
     */
    private SelectedStatus mSelectedStatusProcess = SelectedStatus.UNLOCK_LOCK;
    private SelectedStatus mSelectedStatusComplete = SelectedStatus.CANCEL_FINISH;
    /**
     * Rows the adapter shows; null until the first sync or page has been turned into rows, which
     * reloadOrderListAdapter treats as an empty list.
     */
    private List<ExchangeOrderListAdapterItem> mAdapterData;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Last sync response; the in-process rows are rebuilt from it without a new request whenever
     * the filter or tab changes.
     */
    private OrderSync mOderSync;
    /**
     * Mark set read once in initMember and given to the adapter at creation; later updates read
     * MarkUtil again.
     */
    private Set<String> mOrderMark;
    private ConstraintLayout mCustomDateBgView;
    private TextView mCustomStartTextView;
    private TextView mCustomEndTextView;
    private DatePickerDialog.OnDateSetListener mStartDatePickerDialog;
    private DatePickerDialog.OnDateSetListener mEndDatePickerDialog;
    /**
     * Hold the last picked start and end dates so the picker reopens on them; the search itself
     * parses the text fields, not these calendars.
     */
    private Calendar mStartDateCalendar = Calendar.getInstance();
    private Calendar mEndDateCalendar = Calendar.getInstance();
    /**
     * Set to thirty days before the moment the view is created; this is the earliest date either
     * picker allows.
     */
    private final Calendar mMinCalendar = Calendar.getInstance();
    private TextView mCustomDateHintTextView;
    private Button mSearchButton;
    private Boolean isNeedAutoChangeButton = true;
    private TextView all_button;
    private TextView not_pay_button;
    private Button comp_button;
    private TextView paid_button;
    /**
     * Cached completed orders per filter, appended to page by page in orderList and emptied by
     * initPageMember.
     */
    private Map<SelectedStatus, List<OrderList.OrderListItem>> mOrders;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Builds the arguments this fragment reads: the tab to open, STATUS_PROCESSING or
     * STATUS_COMPLETE, and whether the first sync should pick a filter on its own.
     */
    public static Bundle newBundle(String selectedOpStatus, Boolean isNeedToAutoChange) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SELECTED_OP_STATUS, selectedOpStatus);
        bundle.putBoolean(KEY_IS_NEED_TO_AUTO_CHANGE, isNeedToAutoChange);
        return bundle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exchange_order_list, container, false);
        // initMember must run before setView, whose posted tab click reads mSelectedOption.
        initMember();
        findView(rootView);
        setView();
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        // Initial styling marks the all filter as selected and hides the date bar; the posted tab
        // click from setView restyles the tab buttons afterwards.
        all_button.setText(R.string.my_order);
        all_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_enable_background));
        all_button.setTextColor(Color.WHITE);

        not_pay_button.setText(R.string.not_pay);


        paid_button.setText(R.string.paid);

        mCustomDateBgView.setVisibility(View.GONE);
        mCustomDateHintTextView.setText("");

        // The adapter starts with the current row list and the mark set from initMember; later
        // data reaches it through update in reloadOrderListAdapter.
        mOrderListAdapter = new OrderListAdapter(mActivity, mAdapterData, mOrderMark);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mOrderListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Paging applies only to the completed tab, and never while a request is running
                // or after the last page was seen.
                if (STATUS_COMPLETE.equals(mSelectedOption) && !isLoading() && !isLastPage()) {
                    // Loads when the last visible row reaches the end and at least PAGE_SIZE rows
                    // are listed; with 5 rows, first visible at 2 and 3 visible, 2 + 3 >= 5 sends
                    // a request, while a list of 4 rows never does.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0
                            && totalItemCount >= PAGE_SIZE) {
                        loadMoreItems();
                    }
                }
            }

            private void loadMoreItems() {
                orderList();
            }

            private boolean isLastPage() {
                return getPageManage().isLastPage();
            }

            private boolean isLoading() {
                return getPageManage().isLoading();
            }
        });

        // Listeners are attached before the first sync, because its response may click filter
        // buttons in changeButtonView.
        setAllEvent();
        showProgressDialog();
        orderSync();

    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);

        switch (mSelectedOption) {
            case STATUS_PROCESSING:
                orderSync();
                break;
            case STATUS_COMPLETE:
                // A completed-tab refresh discards every filter's cached pages and the date range,
                // then fetches the first page of the current filter.
                initPageMember();
                resetCustomDateData();
                orderList();
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code EXCHANGE_ORDER_LIST_FRAGMENT is handled. A canceled result leaves the
        // list as it is.
        switch (requestCode) {
            case RequestCodeUtil.EXCHANGE_ORDER_LIST_FRAGMENT:
                if (resultCode == Activity.RESULT_OK) {
                    showProgressDialog();
                    orderSync();
                }
                break;
        }
    }

    private void initMember() {
        // Falls back to the in-process tab when no tab argument is given.
        mSelectedOption = getArguments() != null && getArguments().containsKey(KEY_SELECTED_OP_STATUS)
                ? getArguments().getString(KEY_SELECTED_OP_STATUS)
                : STATUS_PROCESSING;

        mOrderMark = MarkUtil.getMark();
        initPageMember();
        // Moves the minimum date thirty days back from now.
        mMinCalendar.add(Calendar.DATE, -30);
    }

    /**
     * Only the three completed-tab filters get entries, and these are the only values
     * mSelectedStatusComplete is ever set to, so getPageManage and getOrderList always find an
     * entry.
     */
    private void initPageMember() {
        mPageManage = new HashMap<>();
        mPageManage.put(SelectedStatus.CANCEL_FINISH, new PageManager());
        mPageManage.put(SelectedStatus.CANCEL, new PageManager());
        mPageManage.put(SelectedStatus.FINISH, new PageManager());

        mOrders = new HashMap<>();
        mOrders.put(SelectedStatus.CANCEL_FINISH, new ArrayList<>());
        mOrders.put(SelectedStatus.CANCEL, new ArrayList<>());
        mOrders.put(SelectedStatus.FINISH, new ArrayList<>());
    }

    private void findView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        inprocess_button = rootView.findViewById(R.id.inprocess_button);
        comp_button = rootView.findViewById(R.id.comp_button);

        // Each filter button is an included layout with the same inner ids, so the text view and
        // the dot are looked up inside each container.
        all_button = rootView.findViewById(R.id.fragment_exchange_order_list_all_button).findViewById(R.id.exchange_order_list_filter_button_button);
        not_pay_button = rootView.findViewById(R.id.fragment_exchange_order_list_not_pay_button).findViewById(R.id.exchange_order_list_filter_button_button);
        paid_button = rootView.findViewById(R.id.fragment_exchange_order_list_paid_button).findViewById(R.id.exchange_order_list_filter_button_button);

        mAllMarkView = rootView.findViewById(R.id.fragment_exchange_order_list_all_button).findViewById(R.id.exchange_order_list_filter_button_mark);
        mNotPayMarkView = rootView.findViewById(R.id.fragment_exchange_order_list_not_pay_button).findViewById(R.id.exchange_order_list_filter_button_mark);
        mPaidMarkView = rootView.findViewById(R.id.fragment_exchange_order_list_paid_button).findViewById(R.id.exchange_order_list_filter_button_mark);


        noDataView = rootView.findViewById(R.id.noDataView);
        noDataTextView = rootView.findViewById(R.id.noDataTextView);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_container);

        mCustomDateBgView = rootView.findViewById(R.id.custom_date_bg_view);
        mCustomStartTextView = rootView.findViewById(R.id.custom_start_date);
        mCustomEndTextView = rootView.findViewById(R.id.custom_end_date);
        mCustomDateHintTextView = rootView.findViewById(R.id.custom_date_hint_text_view);

        mSearchButton = rootView.findViewById(R.id.search_button);
    }

    private void setView() {
        // Selects the starting tab by clicking its button, which runs the styling and loading set
        // up in setAllEvent; the click is posted, so it runs later on the main thread instead of
        // during view creation.
        comp_button.post(() -> {
            if (STATUS_PROCESSING.equals(mSelectedOption)) {
                inprocess_button.performClick();
            } else if (STATUS_COMPLETE.equals(mSelectedOption)) {
                comp_button.performClick();
            }
        });

        mStartDatePickerDialog = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Stores the choice and shows it as year/month/day; Calendar months are
                // zero-based, so month 0 is written as 1. getSearchStartDate later parses this
                // text.
                mStartDateCalendar.set(Calendar.YEAR, year);
                mStartDateCalendar.set(Calendar.MONTH, month);
                mStartDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mCustomStartTextView.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
            }
        };
        mEndDatePickerDialog = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mEndDateCalendar.set(Calendar.YEAR, year);
                mEndDateCalendar.set(Calendar.MONTH, month);
                mEndDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mCustomEndTextView.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
            }
        };
    }

    private void setAllEvent() {
        // Filter clicks are ignored while the current filter's page request is running.
        all_button.setOnClickListener(view -> {
            if (getPageManage().isLoading()) {
                return;
            }
            // These two calls act on the filter being left, because the selected statuses are only
            // changed below.
            getPageManage().setLastPage(false);
            resetCustomDateData();
            // The all button maps to UNLOCK_LOCK in the in-process tab and CANCEL_FINISH in the
            // completed tab.
            mSelectedStatusProcess = SelectedStatus.UNLOCK_LOCK;
            mSelectedStatusComplete = SelectedStatus.CANCEL_FINISH;
            all_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_enable_background));
            all_button.setTextColor(Color.WHITE);
            not_pay_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_disable_background));
            not_pay_button.setTextColor(Color.GRAY);
            paid_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_disable_background));
            paid_button.setTextColor(Color.GRAY);

            loadRecyclerViewData();
        });
        not_pay_button.setOnClickListener(view -> {
            if (getPageManage().isLoading()) {
                return;
            }
            getPageManage().setLastPage(false);
            resetCustomDateData();
            // The middle button maps to UNPAID in the in-process tab and CANCEL in the completed
            // tab; the right button below maps to PAID and FINISH.
            mSelectedStatusProcess = SelectedStatus.UNPAID;
            mSelectedStatusComplete = SelectedStatus.CANCEL;
            not_pay_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_enable_background));
            not_pay_button.setTextColor(Color.WHITE);
            all_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_disable_background));
            all_button.setTextColor(Color.GRAY);
            paid_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_disable_background));
            paid_button.setTextColor(Color.GRAY);

            loadRecyclerViewData();
        });
        paid_button.setOnClickListener(view -> {
            if (getPageManage().isLoading()) {
                return;
            }
            getPageManage().setLastPage(false);
            resetCustomDateData();
            mSelectedStatusProcess = SelectedStatus.PAID;
            mSelectedStatusComplete = SelectedStatus.FINISH;
            paid_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_enable_background));
            paid_button.setTextColor(Color.WHITE);
            all_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_disable_background));
            all_button.setTextColor(Color.GRAY);
            not_pay_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.option_disable_background));
            not_pay_button.setTextColor(Color.GRAY);

            loadRecyclerViewData();
        });

        // Unlike the completed tab, this does not clear the date range, it only hides the date
        // bar; the rows are rebuilt from the stored sync without a new request.
        inprocess_button.setOnClickListener(view -> {
            getPageManage().setLastPage(false);
            mSelectedOption = STATUS_PROCESSING;
            not_pay_button.setText(R.string.not_pay);
            paid_button.setText(R.string.paid);
            all_button.setText(R.string.my_order);
            mCustomDateBgView.setVisibility(View.GONE);

            inprocess_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_left_enable_background));
            inprocess_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_selected));
            comp_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_right_disable_background));
            comp_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_unselected));

            loadRecyclerViewData();

        });
        // Switching to the completed tab clears the date range and relabels the filters;
        // loadRecyclerViewData requests the first page only if this filter has none cached.
        comp_button.setOnClickListener(view -> {
            getPageManage().setLastPage(false);
            resetCustomDateData();
            all_button.setText(R.string.all);
            mSelectedOption = STATUS_COMPLETE;
            not_pay_button.setText(R.string.cancel_status);
            paid_button.setText(R.string.finish_status);
            mCustomDateBgView.setVisibility(View.VISIBLE);

            inprocess_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_left_disable_background));
            inprocess_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_unselected));
            comp_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_right_enable_background));
            comp_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_selected));
            loadRecyclerViewData();
        });

        // A valid range discards all cached pages, stores the bounds on the current filter's
        // PageManager and marks it as searching before requesting the first page of results.
        mSearchButton.setOnClickListener(view -> {
            if (isValidSearchDate()) {
                initPageMember();
                getPageManage().setSearchStartDate(getSearchStartDate());
                getPageManage().setSearchEndDate(getSearchEndDate());
                getPageManage().setSearching(true);
                orderList();
            }
        });




        // Clicking a row first clears its unread mark, then dispatches on the row's order status
        // and on the part of the row that was clicked.
        mOrderListAdapter.setOnItemClickListener((view, position, type) -> {
            BaseOrder baseOrder = mAdapterData.get(position).getBaseOrder();
            OrderList.OrderListItem orderListItem = mAdapterData.get(position).getOrderListItem();

            // Rows without a base order keep their marks.
            if (baseOrder != null) {
                MarkUtil.removeMark(baseOrder.getOrderId());
                updateMark();
            }

            switch (mAdapterData.get(position).getOrderStatus()) {
                case UNLOCK:
                    switch (type) {
                        case NONE: //unlock
                            // Every screen opened for a result here uses request code
                            // EXCHANGE_ORDER_LIST_FRAGMENT. onActivityResult resyncs on RESULT_OK.
                            startActivityForResult(UnlockOrderActivity.newIntent(mActivity,
                                    baseOrder.getOrderId(),
                                    baseOrder.getOrderSerial()), RequestCodeUtil.EXCHANGE_ORDER_LIST_FRAGMENT);
                            break;
                        case ORDER_DELETE:  //cancel
                            orderDelete(baseOrder.getOrderId());
                            break;
                        case ORDER_STOP: //stop
                            // An order that is already stopped gets a message instead of a second
                            // stop request.
                            if(baseOrder.isStop()){
                                DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.already_cease_trans_plz_finish_order));
                            }else{
                                orderStop(baseOrder.getOrderId());
                            }


                            break;
                    }
                    break;
                case LOCK:
                    // A waiting order needs a handshake answer first. For the user's own order,
                    // the dialog offers allow or cancel and opens the info screen only after a
                    // successful allow. For another member's order, the dialog can only cancel.
                    if (baseOrder.isWaitingOrder()) {
                        if (CheckUtil.isSelfMemberUid(baseOrder.getOriginPlatformUid())) {
                            showSelfOrderWaitingDialog(baseOrder, new SimpleCallback() {
                                @Override
                                public void onSuccess() {
                                    startActivity(LockOrderInfoActivity.newIntent(mActivity,
                                            baseOrder.getOrderId(),
                                            baseOrder.getOrderSerial(), FragmentType.exchangeOrderList));
                                }
                            });
                        } else {
                            showOrderWaitingDialog(baseOrder);
                        }
                    } else {
                        // Opened without a request code, so returning from it does not resync
                        // through onActivityResult.
                        startActivity(LockOrderInfoActivity.newIntent(mActivity,
                                baseOrder.getOrderId(),
                                baseOrder.getOrderSerial(), FragmentType.exchangeOrderList));
                    }
                    break;
                case FINISH:
                    // Completed rows take the order id and serial from their OrderList item.
                    startActivityForResult(FinishOrderActivity.newIntent(mActivity,
                            orderListItem.getOrderId(),
                            orderListItem.getOrderSerial()), RequestCodeUtil.EXCHANGE_ORDER_LIST_FRAGMENT);
                    break;
                case CANCEL:
                    startActivityForResult(CancelOrderActivity.newIntent(mActivity, OrderCancel.newInstance(orderListItem)), RequestCodeUtil.EXCHANGE_ORDER_LIST_FRAGMENT);
                    break;
            }
        });

        mCustomStartTextView.setOnClickListener(v -> {
            showDatePicker(v, mStartDatePickerDialog, mStartDateCalendar);
        });
        mCustomEndTextView.setOnClickListener(v -> {
            showDatePicker(v, mEndDatePickerDialog, mEndDateCalendar);
        });


        // Every touch on the list redraws all rows; returning false leaves the touch to the normal
        // scroll and click handling.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mOrderListAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    /**
     * Rebuilds the rows for the selected tab and filter; every sync response and every page
     * response ends here.
     */
    public void loadRecyclerViewData() {
        switch (mSelectedOption) {
            case STATUS_PROCESSING:
                mAdapterData = createProcessingAdapterData();
                break;
            case STATUS_COMPLETE:
                // An empty cursor with no search running means no page is cached for this filter,
                // so the first page is requested and this method runs again from its response.
                if (TextUtils.isEmpty(getPageManage().getDate()) && !getPageManage().isSearching()) { //cache
                    orderList();
                    return;
                }
                mAdapterData = createCompleteAdapterData();
                break;
        }

        reloadOrderListAdapter();
    }

    /**
     * Shows the empty state for a null or empty list, pushes the rows with a freshly read mark
     * set, stops the refresh spinner and clears the searching flag of the current filter.
     */
    private void reloadOrderListAdapter() {
        if (mAdapterData == null || mAdapterData.size() <= 0) {
            noDataView.setVisibility(View.VISIBLE);
            noDataTextView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.INVISIBLE);
            noDataTextView.setVisibility(View.INVISIBLE);
        }
        mOrderListAdapter.update(mAdapterData, MarkUtil.getMark());
        updateMarkView();
        mSwipeRefreshLayout.setRefreshing(false);
        getPageManage().setSearching(false);

    }

    /**
     * Dialog for a waiting order placed by another member; confirm sends a cancel handshake, after
     * which orderHandShakeAck resyncs, so the success callback has nothing left to do.
     */
    private void showOrderWaitingDialog(BaseOrder baseOrder) {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.order_pending)
                .setMessageText(ResourceUtil.getString(R.string.notice_order
                        , EditUtil.integerFormat("" + baseOrder.getQuantity())))
                .setMessageGravity(Gravity.LEFT)
                .setCancelText(R.string.close_window)
                .setConfirmText(R.string.cancel_order)
                .setShowCancelButton()
                .setConfirmOnClickListener((dialog, which) -> {
                    orderHandShakeAck(baseOrder.getOrderId(),
                            baseOrder.getOrderSerial(),
                            WaitTimeDialogManager.HandShakeAckAction.cancel.toString(),
                            new SimpleCallback() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                }));
    }

    /**
     * Dialog for the user's own waiting order: the cancel button answers cancel and leads to a
     * resync, and the confirm button answers allow and then runs simpleCallback, which the caller
     * uses to open the info screen.
     */
    private void showSelfOrderWaitingDialog(BaseOrder baseOrder, SimpleCallback simpleCallback) {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.order_pending)
                .setMessageText(getSelfOrderWaitingDialogMessage(baseOrder))
                .setMessageGravity(Gravity.LEFT)
                .setCancelText(R.string.cancel_order)
                .setConfirmText(R.string.confirm_order_wait)
                .setShowCancelButton()
                .setCancelOnClickListener((dialog, which) -> {
                    orderHandShakeAck(baseOrder.getOrderId(),
                            baseOrder.getOrderSerial(),
                            WaitTimeDialogManager.HandShakeAckAction.cancel.toString(),
                            new SimpleCallback() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                })
                .setConfirmOnClickListener((dialog, which) -> {
                    orderHandShakeAck(baseOrder.getOrderId(),
                            baseOrder.getOrderSerial(),
                            WaitTimeDialogManager.HandShakeAckAction.allow.toString(),
                            new SimpleCallback() {
                                @Override
                                public void onSuccess() {
                                    simpleCallback.onSuccess();
                                }
                            });
                }));
    }

    private String getSelfOrderWaitingDialogMessage(BaseOrder baseOrder) {
        // Uses the buy label only when the order type is exactly "buy"; any other value, null
        // included, gets the sell label.
        String waitOrderString = ResourceUtil.getString("buy".equals(baseOrder.getOrderType())
                ? R.string.buy : R.string.sell);
        return ResourceUtil.getString(R.string.notice_order_type
                , baseOrder.getOrderUserLevel()
                , waitOrderString
                , EditUtil.integerFormat("" + baseOrder.getQuantity()));
    }

    /**
     * Called after a mark is removed and on resume, so both the filter dot and the row marks
     * follow MarkUtil.
     */
    private void updateMark() {
        updateMarkView();
        if (mOrderListAdapter != null) {
            mOrderListAdapter.setMark(MarkUtil.getMark());
        }
    }

    /**
     * All dots are hidden first, then only the selected filter's dot is shown if any listed row
     * with a base order still has a mark; with no row list yet, the dots are left as they are.
     */
    private void updateMarkView() {
        if (mAdapterData == null) {
            return;
        }
        mAllMarkView.setVisibility(View.GONE);
        mNotPayMarkView.setVisibility(View.GONE);
        mPaidMarkView.setVisibility(View.GONE);
        Set<String> mark = MarkUtil.getMark();

        for (ExchangeOrderListAdapterItem exchangeOrderListAdapterItem : mAdapterData) {
            if (exchangeOrderListAdapterItem.getBaseOrder() == null) {
                continue;
            }
            if (MarkUtil.hasMark(exchangeOrderListAdapterItem.getBaseOrder().getOrderId(), mark)) {
                getSelectedMarkView().setVisibility(View.VISIBLE);
                return;
            }
        }

        getSelectedMarkView().setVisibility(View.GONE);
    }

    /**
     * Maps the selected filter of the current tab to the dot at the same button position, falling
     * back to the all button's dot.
     */
    private View getSelectedMarkView() {
        View markView = mAllMarkView;

        switch (mSelectedOption) {
            case STATUS_PROCESSING:
                switch (mSelectedStatusProcess) {
                    case UNLOCK_LOCK:
                        markView = mAllMarkView;
                        break;
                    case UNPAID:
                        markView = mNotPayMarkView;
                        break;
                    case PAID:
                        markView = mPaidMarkView;
                        break;
                }
                break;
            case STATUS_COMPLETE:
                switch (mSelectedStatusComplete) {
                    case CANCEL_FINISH:
                        markView = mAllMarkView;
                        break;
                    case CANCEL:
                        markView = mNotPayMarkView;
                        break;
                    case FINISH:
                        markView = mPaidMarkView;
                        break;
                }
                break;
        }

        return markView;
    }

    /**
     * Returns null before the first sync. UNLOCK_LOCK skips every lock order and lists only the
     * sync's added orders, while PAID and UNPAID list only lock orders whose paid flag matches, so
     * the all view and the other two never share rows.
     */
    private List<ExchangeOrderListAdapterItem> createProcessingAdapterData() {
        if (mOderSync == null) {
            return null;
        }

        List<ExchangeOrderListAdapterItem> list = new ArrayList<>();
        for (LockOrder lockOrder : mOderSync.getLockOrders()) {
            if (mSelectedStatusProcess == SelectedStatus.PAID) {
                if (!lockOrder.isPaid()) { //isPaid = false，就代表是未付款
                    continue;
                }
            } else if (mSelectedStatusProcess == SelectedStatus.UNPAID) {
                if (lockOrder.isPaid()) {
                    continue;
                }
            } else if (mSelectedStatusProcess == SelectedStatus.UNLOCK_LOCK) {
                continue;
            }
            // The status label is the string resource that OrderConfig selects for this lock
            // order.
            String status = ResourceUtil.getString(OrderConfig.getInstance(lockOrder.getOriginPlatformUid(),
                    true,
                    lockOrder.isPaid(),
                    lockOrder.getOrderType(), false, true).getStatusRes());
            list.add(new ExchangeOrderListAdapterItem(lockOrder, true, status, OrderStatus.LOCK));
        }

        List<Order> addOrders = mOderSync.getAddOrders();


        if (mSelectedStatusProcess == SelectedStatus.UNLOCK_LOCK) {
            for (int i = 0; i < addOrders.size(); i++) {
                // Added orders are flagged UNLOCK and lock orders LOCK, which decides the branch
                // taken when a row is clicked.
                list.add(new ExchangeOrderListAdapterItem(addOrders.get(i), true,
                        ResourceUtil.getString(R.string.my_order), OrderStatus.UNLOCK));
            }
        }

        return list;
    }

    private List<ExchangeOrderListAdapterItem> createCompleteAdapterData() {

        List<ExchangeOrderListAdapterItem> list = new ArrayList<>();

        // Each of the three completed filters converts the current filter's cached list; any other
        // value gives an empty list.
        switch (mSelectedStatusComplete) {
            case CANCEL_FINISH:
            case CANCEL:
            case FINISH:
                list.addAll(createExchangeOrderListAdapterItem());
                break;
        }
        return list;
    }

    /**
     * Wraps each cached order of the current filter in a row; a missing cache gives an empty list.
     */
    private List<ExchangeOrderListAdapterItem> createExchangeOrderListAdapterItem() {
        List<ExchangeOrderListAdapterItem> list = new ArrayList<>();

        if (getOrderList() != null) {
            for (OrderList.OrderListItem orderListItem : getOrderList()) {
                list.add(new ExchangeOrderListAdapterItem(orderListItem));
            }
        }

        return list;
    }

    /**
     * Fetches the in-process data and rebuilds from it; the guide and the one-time filter switch
     * run after the rows exist, because they read mAdapterData and mOderSync.
     */
    public void orderSync() {
        showProgressDialog();

        PostAPI.getInstance().ordersync(new ApiCallback(mActivity, APItype.ordersync) {
            @Override
            public void onValidResponse(Object response) {
                mOderSync = (OrderSync) response;
                loadRecyclerViewData();
                showUnmaskView();
                changeButtonView();
            }
        });
    }

    public void orderList() {
        // With a request running or the last page reached, no request is sent and the list is only
        // rebuilt from cache. This also ends the round trip with loadRecyclerViewData when a
        // filter has no results: an empty first page sets the last-page flag, and the next call
        // stops here.
        if (getPageManage().isLoading() || getPageManage().isLastPage()) {
            mAdapterData = createCompleteAdapterData();
            reloadOrderListAdapter();
            return;
        }

        showProgressDialog();
        getPageManage().setLoading(true);

        // Requests the current completed filter with the stored bounds; the end bound also serves
        // as the paging cursor.
        PostAPI.getInstance().orderList(mSelectedStatusComplete, getPageManage().getSearchStartDate(), getPageManage().getSearchEndDate(), new ApiCallback(mActivity, APItype.orderList) {
            @Override
            public void onValidResponse(Object response) {
                OrderList orderList = (OrderList) response;

                // The response's last index date becomes epoch seconds as text, or empty when the
                // response has none.
                String lastIndexSeconds = TextUtils.isEmpty(orderList.getLastIndexDate())
                        ? "" : "" + DateFormatterUtil.getDate(orderList.getLastIndexDate()).getTime() / 1000;
                // The last page is reached when the page is empty or its cursor equals the
                // previous one. The cursor is then stored both as the date and as the next end
                // bound. For example, a first page ending at 5000 seconds stores "5000", and a
                // later page reporting 5000 again counts as the last one, so its items are not
                // added.
                getPageManage().setLastPage(orderList.getOrderListItems().isEmpty()
                        || lastIndexSeconds.equals(getPageManage().getDate()))
                        .setDate(lastIndexSeconds)
                        .setSearchEndDate(lastIndexSeconds)
                        .setLoading(false);

                if (!getPageManage().isLastPage()) {
                    getOrderList().addAll(orderList.getOrderListItems());
                }

                loadRecyclerViewData();
            }

            @Override
            public void onInvalidResponse() {
                // A failed page leaves the cache unchanged and clears the loading flag, so another
                // request can be sent.
                getPageManage().setLoading(false);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void orderHandShakeAck(String orderId, String orderSerial, String action, SimpleCallback callback) {
        PostAPI.getInstance().orderhandshakeack(orderId, orderSerial, action, new ApiCallback(mActivity, APItype.orderhandshakeack) {

            @Override
            public void onValidResponse(Object response) {
                // Only the "allow" action runs the caller's callback; every other action resyncs
                // instead.
                if (action.equals("allow")) {
                    callback.onSuccess();
                } else {
                    orderSync();
                }
            }
        });
    }

    /**
     * Removes an unlocked order; on success a toast is shown and the list resyncs.
     */
    public void orderDelete(String orderId) {
        showProgressDialog();

        PostAPI.getInstance().orderDelete(orderId, new ApiCallback(mActivity, APItype.orderDelete) {
            @Override
            public void onValidResponse(Object response) {
                DefaultToast.show(R.string.order_delete_complete);
                orderSync();
            }

            @Override
            public void showInvalidResponseDialog(String code, String message, Object invalid) {
                // This override replaces the default error dialog for E20435 only, and any other
                // error code falls back to the default dialog.
                if (ErrorCodeUtil.ErrorCodeInfo.E20435.equals(code)) {
                    DialogUtil.showErrorCode(getContext(), code, ResourceUtil.getString(R.string.error_cancel_lock_order_error));
                } else {
                    super.showInvalidResponseDialog(code, message, invalid);
                }
            }
        });
    }

    /**
     * Stops matching for an order; the resync waits until the user closes the message with its
     * button.
     */
    public void orderStop(String orderId) {
        showProgressDialog();

        PostAPI.getInstance().orderStop(orderId,  new ApiCallback(mActivity, APItype.orderStop) {
            @Override
            public void onValidResponse(Object response) {
                DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.cease_trans_orders_will_not_be_matched), (dialog, which) -> {
                    orderSync();
                });
            }
        });
    }

    private void showUnmaskView() {
        // Shows a two-step guide over the tab buttons unless either stored completion flag is set.
        // When the list is empty, the second step ends the guide and sets the option flag;
        // otherwise it hands over to the adapter's guide for the rows.
        if (SharedPreferencesManager.getInstance().getBoolean("key_exchange_order_list_item_unmask_description_complete")) {
            return;
        }

        if (SharedPreferencesManager.getInstance().getBoolean("key_exchange_order_list_option_unmask_description_complete")) {
            return;
        }

        new PartUnmaskView(mActivity)
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(inprocess_button)
                        .setDescriptionText(ResourceUtil.getString(R.string.inprocess_description))
                        .setButtonText(R.string.next))
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(comp_button)
                        .setBackground(R.drawable.all_img_9_right_png_0)
                        .setDescriptionText(ResourceUtil.getString(R.string.complete_description))
                        .setButtonText(mAdapterData == null || mAdapterData.isEmpty() ? R.string.finish : R.string.next)
                        .setOnClickListener(() -> {
                            if (mAdapterData == null || mAdapterData.isEmpty()) {
                                SharedPreferencesManager.getInstance().putBoolean("key_exchange_order_list_option_unmask_description_complete", true);
                                return;
                            }

                            mOrderListAdapter.showUnmaskView(getRootView());
                        }))
                .addToViewGroup(getRootView());
    }

    private BroadcastReceiver createBroadcastReceiver() {
        // Any of the registered actions triggers a resync. A new receiver is created on each
        // registration and kept in mBroadcastReceiver, which unregisterBroadcast removes.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                orderSync();
            }
        };
        return mBroadcastReceiver;
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("order_finish_broadcast");
        intentFilter.addAction("order_cancel_broadcast");
        intentFilter.addAction("order_lock_broadcast");
        intentFilter.addAction("order_paid_broadcast");
        mActivity.registerReceiver(createBroadcastReceiver(), intentFilter);
    }

    private void unregisterBroadcast() {
        mActivity.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered here and removed in onPause, so broadcasts are handled only
        // while the fragment is resumed; the marks are then reread from MarkUtil.
        registerBroadcast();

        updateMark();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcast();
    }

    private List<OrderList.OrderListItem> getOrderList() {
        // Keyed by the completed-tab filter even while the in-process tab is shown.
        return mOrders.get(mSelectedStatusComplete);
    }

    private PageManager getPageManage() {
        return mPageManage.get(mSelectedStatusComplete);
    }

    private void showDatePicker(View v, DatePickerDialog.OnDateSetListener listener, Calendar calendar) {
        // Moves the calendar up to the minimum before opening, limits the choice to the range from
        // the minimum to now, and makes the negative button clear the field the picker was opened
        // from, which makes the matching search bound empty.
        if (calendar.before(mMinCalendar)) {
            calendar.setTime(mMinCalendar.getTime());
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
                android.app.AlertDialog.THEME_HOLO_DARK,
                listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceUtil.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (v == mCustomStartTextView) {
                    mCustomStartTextView.setText("");
                } else {
                    mCustomEndTextView.setText("");
                }
            }
        });
        datePickerDialog.getDatePicker().setMinDate(mMinCalendar.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        // the dialog itself handles the positive button so the picked date is delivered to the listener
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, ResourceUtil.getString(R.string.finish), datePickerDialog);
        datePickerDialog.show();
    }

    /**
     * Clears the visible range and hint, and the current filter's bounds and searching flag; other
     * filters keep their stored bounds.
     */
    private void resetCustomDateData() {
        mCustomStartTextView.setText("");
        mCustomEndTextView.setText("");
        mCustomDateHintTextView.setText("");
        getPageManage().setSearchStartDate("");
        getPageManage().setSearchEndDate("");
        getPageManage().setSearching(false);
    }

    private void changeButtonView() {
        // Runs once: the flag is cleared in the arguments after the first use. With a lock order,
        // it picks the unpaid or paid filter by isLockOrderUnPaid; otherwise it picks the all
        // filter.
        if (getArguments() == null) {
            return;
        }
        Boolean isNeedChangeButton = getArguments().getBoolean(KEY_IS_NEED_TO_AUTO_CHANGE, false);
        if (isNeedChangeButton) {
            getArguments().putBoolean(KEY_IS_NEED_TO_AUTO_CHANGE, false);
            if (mOderSync.hasLockOrder()) {
                if (mOderSync.isLockOrderUnPaid()) {
                    not_pay_button.performClick();
                } else {
                    paid_button.performClick();
                }
            } else {
                all_button.performClick();
            }
        }

    }

    /**
     * Requires both fields to be filled and the end not to be before the start, compared in
     * seconds. Picking the same day for both passes, because the end has ONE_DAYS_TIMESTAMP added:
     * a start of 1000 and an end of 1000 + 86399 differ by 86399, which is not below zero.
     */
    private Boolean isValidSearchDate() {
        if (getSearchStartDate().equals("") || getSearchEndDate().equals("")
                ||(Integer.parseInt(getSearchEndDate()) - Integer.parseInt(getSearchStartDate())) < 0) {
            mCustomDateHintTextView.setText(ResourceUtil.getString(R.string.wrong_date));
            return false;
        }
        mCustomDateHintTextView.setText("");
        return true;
    }

    private String getSearchStartDate() {
        // Epoch seconds of the date shown in the start field, as text, or empty when the field is
        // empty.
        return !TextUtils.isEmpty(mCustomStartTextView.getText().toString())
                ? "" + DateFormatterUtil.getDate(mCustomStartTextView.getText().toString()).getTime() / 1000 : "";
    }

    private String getSearchEndDate() {
        // Same as the start, but with ONE_DAYS_TIMESTAMP seconds added to the parsed date.
        return !TextUtils.isEmpty(mCustomEndTextView.getText().toString())
                ? "" + (DateFormatterUtil.getDate(mCustomEndTextView.getText().toString()).getTime() / 1000 + ONE_DAYS_TIMESTAMP) : "";
    }
}
