/*
 * Shows a paged list of exchange orders for one of two order types, "sell" or "buy", narrowed by
 * pay-type checkboxes or by a filter-screen result. Each reload resets paging and clears the list,
 * then runs a chain: transactionAmountSetting fetches the amount setting for the opposite type,
 * and its success calls callApi, which starts orderQuery, whose reply loadRecyclerViewData appends
 * to the adapter. The scroll listener's loadMoreItems raises the page number and calls orderQuery
 * again until isLastPage is set. The two tab buttons are disabled while the chain runs and
 * re-enabled when it replies, and onStart picks a tab so that the click starts the first load.
 */
package net.soldevel.Fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Adapter.ExchangeListAdapter;
import net.soldevel.CustomViews.CheckableImageView;
import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.Listener.PaginationScrollListener;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.SimpleCallback;
import net.soldevel.presenter.activities.ExchangeBuyActivity;
import net.soldevel.presenter.activities.FilterActivity;
import net.soldevel.presenter.activities.ReceiveTypeActivity;
import net.soldevel.presenter.activities.UserAuthenticationMenuActivity;
import net.soldevel.presenter.activities.UserInfoActivity;
import net.soldevel.presenter.entities.ExchangeItem;
import net.soldevel.presenter.entities.Order;
import net.soldevel.presenter.entities.OrderQueryFilter;
import net.soldevel.presenter.entities.QueryRate;
import net.soldevel.presenter.entities.SystemInfo;
import net.soldevel.presenter.entities.TransactionAmountSetting;

public class ExchangeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set by a cast of the host in onCreateView and used as the layout manager's context.
     */
    private MainActivity mMainActivity;
    private View mFilterView;
    private View mActionBarRightView;
    private View view;
    private RecyclerView recyclerView;
    private Button buy_button;
    private Button sale_button;
    private ImageView noDataView;
    private TextView noDataTextView;
    private ExchangeListAdapter mAdapter;
    private QueryRate mQueryRate;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CheckableImageView mBankCheckImageView;
    private CheckableImageView mWechatCheckImageView;
    private CheckableImageView mAlipayCheckImageView;
    private CheckableImageView mUnionpayAppCheckImageView;
    private CheckableImageView mECNYCheckImageView;

    /**
     * Intent extra key under which setResultOk stores the filter and onActivityResult reads it
     * back.
     */
    private static final String KEY_FILTER = "key_filter";
    /**
     * Argument key read by initMember to choose the starting order type.
     */
    private static final String KEY_ORDER_TYPE = "key_order_type";

    private static final int PAGE_START = 1;
    /**
     * Steps of the load chain passed to callApi: BEGIN starts the amount-setting request and
     * TRANSACTION_AMOUNT_SETTING_DONE starts the order query.
     */
    private enum ApiStatus {
        BEGIN,
        QUERY_RATE_DONE,
        TRANSACTION_AMOUNT_SETTING_DONE
    }
    private SystemInfo mSystemInfo;
    private TransactionAmountSetting mTransactionAmountSetting;

    private LinearLayoutManager mLayoutManager;

    /**
     * Sent to the server and used to keep only matching orders; the buy button sets it to "sell"
     * and the sale button sets it to "buy".
     */
    private String orderType = "sell";
    /**
     * Paging state read by the scroll listener: isLastPage stops further loads, and isLoading
     * blocks a second load while one is running.
     */
    private boolean isLastPage = false;
    private boolean isLoading = false;
    /**
     * Page number (starting at 1) sent with each order query; reloadList resets it and
     * loadMoreItems advances it.
     */
    private int mCurrentPage = PAGE_START;
    /**
     * Computed from the record count of each reply in loadRecyclerViewData.
     */
    private int mTotalPage = 0;
    private int mPageSize = 10;

    /**
     * Filter sent with each order query; it is replaced by a new empty one on a tab switch, in
     * onStop and before a pay-type search.
     */
    private FilterActivity.FilterInfo mFilterInfo;

    /**
     * Sets an OK result on the given activity carrying filterInfo under KEY_FILTER, in the form
     * onActivityResult reads for the EXCHANGE_FILTER request.
     */
    public static void setResultOk(Activity activity, FilterActivity.FilterInfo filterInfo) {
        Intent result = new Intent().putExtra(KEY_FILTER, filterInfo);
        activity.setResult(Activity.RESULT_OK, result);
    }

    /**
     * Builds the arguments holding the initial order type, which initMember reads when the view is
     * created.
     */
    public static Bundle newBundle(String orderType) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ORDER_TYPE, orderType);

        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_exchange, container, false);
        // Assumes the host is a MainActivity; any other host makes this cast throw.
        mMainActivity = (MainActivity) getActivity();

        // The order matters: initMember creates the adapter, layout manager and filter, findView
        // binds the widgets, and the steps after it attach listeners and set up the list using
        // both.
        initMember();
        findView();
        setAllEvent();
        initView();
        setView();
        return view;
    }

    private void initMember() {
        // Without this argument the default "sell" is kept.
        if (null != getArguments() && getArguments().containsKey(KEY_ORDER_TYPE)) {
            orderType = getArguments().getString(KEY_ORDER_TYPE);
        }
        mLayoutManager = new LinearLayoutManager(mMainActivity);
        mAdapter = new ExchangeListAdapter(mActivity, new ArrayList<>());
        mFilterInfo = new FilterActivity.FilterInfo();
    }

    private void initView() {
        // Builds a new filter from only the checked pay types, which drops any other criteria from
        // an earlier filter-screen result, then reloads; with nothing checked it shows an error
        // and keeps the old filter and list.
        mFilterView.setOnClickListener(v -> {
            List<PayType> payTypes = getFilterPayType();
            if (payTypes.isEmpty()) {
                DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.check_the_payment));
                return;
            }
            mFilterInfo = new FilterActivity.FilterInfo();
            mFilterInfo.setPayTypeDialogItems(payTypes);
            reloadList();
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        mBankCheckImageView.useDefaultCheckBackground();
        mWechatCheckImageView.useDefaultCheckBackground();
        mAlipayCheckImageView.useDefaultCheckBackground();
        mUnionpayAppCheckImageView.useDefaultCheckBackground();
        mECNYCheckImageView.useDefaultCheckBackground();
    }

    private void setView() {
        // Checkbox states mirror mFilterInfo; the WeChat, Alipay, UnionPay app and ECNY boxes are
        // enabled only when their PayType allows switching, and the bank box's enabled state is
        // not touched here.
        mBankCheckImageView.setChecked(mFilterInfo.hasPay(PayType.BANK));
        mWechatCheckImageView.setChecked(mFilterInfo.hasPay(PayType.WECHAT));
        mWechatCheckImageView.setEnabled(PayType.WECHAT.isEnableSwitch());
        mAlipayCheckImageView.setChecked(mFilterInfo.hasPay(PayType.ALIPAY));
        mAlipayCheckImageView.setEnabled(PayType.ALIPAY.isEnableSwitch());
        mUnionpayAppCheckImageView.setChecked(mFilterInfo.hasPay(PayType.UNIONPAYAPP));
        mUnionpayAppCheckImageView.setEnabled(PayType.UNIONPAYAPP.isEnableSwitch());
        mECNYCheckImageView.setChecked(mFilterInfo.hasPay(PayType.ECNY));
        mECNYCheckImageView.setEnabled(PayType.ECNY.isEnableSwitch());
    }

    private List<PayType> getFilterPayType() {
        // Collected in the fixed order bank, Alipay, WeChat, UnionPay app, ECNY; an empty list
        // means nothing is checked.
        List<PayType> codes = new ArrayList<>();

        if (mBankCheckImageView.isChecked()) {
            codes.add(PayType.BANK);
        }
        if (mAlipayCheckImageView.isChecked()) {
            codes.add(PayType.ALIPAY);
        }
        if (mWechatCheckImageView.isChecked()) {
            codes.add(PayType.WECHAT);
        }
        if (mUnionpayAppCheckImageView.isChecked()) {
            codes.add(PayType.UNIONPAYAPP);
        }
        if (mECNYCheckImageView.isChecked()) {
            codes.add(PayType.ECNY);
        }
        return codes;
    }

    private void findView() {
        mActionBarRightView = view.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        recyclerView = view.findViewById(net.soldevel.gplayer_a.R.id.recyclerView);
        buy_button = view.findViewById(R.id.buy_button);
        sale_button = view.findViewById(R.id.sale_button);
        noDataView = view.findViewById(net.soldevel.gplayer_a.R.id.noDataView);
        noDataTextView = view.findViewById(net.soldevel.gplayer_a.R.id.noDataTextView);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mBankCheckImageView = view.findViewById(R.id.fragment_exchange_bank_check_image_view);
        mWechatCheckImageView = view.findViewById(R.id.fragment_exchange_wechat_check_image_view);
        mAlipayCheckImageView = view.findViewById(R.id.fragment_exchange_alipay_check_image_view);
        mUnionpayAppCheckImageView = view.findViewById(R.id.fragment_exchange_unionpayapp_check_image_view);
        mECNYCheckImageView = view.findViewById(R.id.fragment_exchange_ecny_check_image_view);
        mFilterView = view.findViewById(R.id.fragment_exchange_search_view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the boxes and shows the progress dialog before the tab click below starts the
        // first load.
        setView();
        showProgressDialog();
        // A fully set-up user keeps the current type: for "buy" the sale button is clicked, which
        // keeps "buy"; otherwise the buy button is clicked, which sets "sell" once the real-name
        // dialog succeeds. Any other user gets the sale button, and so "buy".
        if (!GlobalVars.isGuest()
                && !GlobalVars.isNeedToSetRealName()
                && GlobalVars.isPlatformBindingOnce()) {
            if ("buy".equals(orderType)) {
                sale_button.performClick();
            } else {
                buy_button.performClick();
            }
        } else {
            sale_button.performClick();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because the filter is dropped here, a query after the next start runs without it unless
        // a new filter-screen result replaces it.
        mFilterInfo = new FilterActivity.FilterInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or failed result leaves the current filter untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RequestCodeUtil.EXCHANGE_FILTER:
                // Only stores the filter for the next reload; this handler does not reload by
                // itself.
                mFilterInfo = (FilterActivity.FilterInfo) data.getSerializableExtra(KEY_FILTER);
        }
    }

    private void setAllEvent() {
        // The listener reads the isLastPage and isLoading fields through the overrides below.
        recyclerView.addOnScrollListener(new PaginationScrollListener(mLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // Stays true until the page request replies, so scrolling does not start another
                // page while one is loading.
                isLoading = true;
                //Increment page index to load the next one
                mCurrentPage ++;
                orderQuery();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        buy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (merchant binding, valid payment, guest status), and the tab
                // switches only in the success callback of the real-name dialog.
                if (!GlobalVars.isPlatformBindingOnce()) {
                    DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.not_bound_any_merchant));
                } else if (GlobalVars.isInValidPayment()) {
                    DialogUtil.showGuestRestrictionDialog(mActivity, R.string.set_payment_first, ReceiveTypeActivity.class, createGoWalletOnClickListener());
                } else if (GlobalVars.isGuest()) {
                    DialogUtil.showGuestRestrictionDialog(mActivity, R.string.not_been_open, UserInfoActivity.class, null);
                } else {
                    DialogUtil.showUnSetRealNameDialog(mActivity, new SimpleCallback() {
                        @Override
                        public void onSuccess() {
                            // Disabled until the load chain replies, so the tabs cannot be
                            // switched in the middle of a request.
                            setTopButtonEnabled(false);
                            // Leaving the "buy" type drops the old filter; clicking the tab that
                            // is already active keeps it.
                            if ("buy".equals(orderType)) {
                                mFilterInfo = new FilterActivity.FilterInfo();
                            }
                            orderType = "sell";
                            buy_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_left_enable_background));
                            buy_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_selected));
                            sale_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_right_disable_background));
                            sale_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_unselected));
                            reloadList();
                        }
                    });
                }
            }
        });
        sale_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTopButtonEnabled(false);
                // Leaving the "sell" type drops the old filter; clicking while already on "buy"
                // keeps it.
                if ("sell".equals(orderType)) {
                    mFilterInfo = new FilterActivity.FilterInfo();
                }
                orderType = "buy";
                buy_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_left_disable_background));
                buy_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_unselected));
                sale_button.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.tab_right_enable_background));
                sale_button.setTextColor(ContextCompat.getColor(mActivity, R.color.text_selected));
                reloadList();
            }
        });
        mAdapter.setOnItemClickListener((v, position) -> {
            // Stops with a guidance dialog when KYC or payment setup is missing.
            if (noRequiredSet()) {
                return;
            }

            // Orders posted by the current member cannot be traded.
            if (CheckUtil.isSelfMemberUid(mAdapter.getItem(position).getPlatformUid())) {
                DialogUtil.showInfo(mActivity, R.string.unable_trade_own_order);
                return;
            }

            // For the "buy" type, the amount setting loaded in the chain must report a lock before
            // an order can open.
            if ("buy".equals(orderType) && !mTransactionAmountSetting.isLock()) {
                DialogUtil.showErrorMessage(mActivity, R.string.not_merchant_consumption);
                return;
            }
            // Passes the chosen item, the stored rate and the current order type to the trade
            // screen.
            startActivity(ExchangeBuyActivity.newInstance(mActivity, mAdapter.getItem(position), mQueryRate, orderType));
        });
        mActionBarRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter screen with the current filter and type; its result comes back
                // in onActivityResult under EXCHANGE_FILTER.
                startActivityForResultSingleTop(FilterActivity.newIntent(mActivity, mFilterInfo, orderType), RequestCodeUtil.EXCHANGE_FILTER);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // Keeps the spinner shown; the failure handlers and the order-query success handler turn
        // it off.
        mSwipeRefreshLayout.setRefreshing(true);
        reloadList();
    }

    private void setTopButtonEnabled(boolean enabled) {
        buy_button.setEnabled(enabled);
        sale_button.setEnabled(enabled);
    }

    private void reloadList() {
        // Paging restarts at page 1 and the list is emptied, so the first reply fills an empty
        // list instead of appending.
        mCurrentPage = PAGE_START;
        isLastPage = false;
        if (mAdapter != null)
            mAdapter.clear();
        setView();
        showProgressDialog();
        callApi(ApiStatus.BEGIN);
    }

    public void loadRecyclerViewData(OrderQueryFilter orderQueryFilter) {
        List<ExchangeItem> exchangeItems = new ArrayList<>();
        // Total pages is the record count divided by the page size, rounded up: 23 records give
        // (23 - 3) / 10 + 1 = 3 pages, 20 give 2, and 0 give 0.
        int recordCounts = orderQueryFilter.getRecordCounts();
        if (recordCounts % mPageSize > 0) {
            mTotalPage = (recordCounts - recordCounts % mPageSize) / mPageSize + 1;
        } else {
            mTotalPage = recordCounts / mPageSize;
        }

        // Only orders whose type matches the current tab are shown. The no-data view depends on
        // how many items the list holds after this page is added.
        for (Order order : orderQueryFilter.getOrders()) {
            if (order.getOrderType().equals(orderType)) {
                exchangeItems.add(new ExchangeItem(order, false));
            }
        }

        mAdapter.addAll(exchangeItems, mQueryRate);
        if (mAdapter.getItemCount() > 0) {
            noDataView.setVisibility(View.INVISIBLE);
            noDataTextView.setVisibility(View.INVISIBLE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            noDataTextView.setVisibility(View.VISIBLE);
        }

        // Page 1 with 0 records gives 1 >= 0, so an empty result also counts as the last page.
        if (mCurrentPage >= mTotalPage) {
            //指定等於總頁數等於最後一頁
            isLastPage = true;
        }
        // Cleared after every successful page so the scroll listener may ask for the next one.
        isLoading = false;
    }

    private boolean noRequiredSet() {
        // Checks run in order and only the first missing step is reported: KYC submitted, KYC
        // verified, then a valid payment method.
        if (!CheckUtil.isSetKYC()){
            DialogUtil.showGoWhere(mActivity, R.string.complete_authentication_first, UserAuthenticationMenuActivity.class, null);
            return true;
        }
        if (!CheckUtil.isVerifiedKYC()){
            DialogUtil.showInfo(mActivity, R.string.identity_verification);
            return true;
        }
        if (GlobalVars.isInValidPayment()){
            DialogUtil.showWhere(mActivity, R.string.set_payment_first, ReceiveTypeActivity.class);
            return true;
        }
        return false;
    }

    private DialogInterface.OnClickListener createGoWalletOnClickListener() {
        // Opens the payment setup screen with the IS_NEED_TO_GO_BACK_TO_WALLET extra set to true.
        return (dialog, which) -> mActivity.startActivity(new Intent(mActivity, ReceiveTypeActivity.class)
                .putExtra("IS_NEED_TO_GO_BACK_TO_WALLET", true));
    }

    /**
     * Advances the load chain by one step; any other status does nothing.
     */
    private void callApi(ApiStatus status) {
        switch (status) {
            case BEGIN:
                transactionAmountSetting();
                break;
            case TRANSACTION_AMOUNT_SETTING_DONE:
                orderQuery();
                break;
            default:
                break;
        }
    }

    private void orderQuery() {
        // Page number and size are sent as strings; the filter fields come from mFilterInfo as it
        // is at call time.
        PostAPI.getInstance()
                .orderqueryFilter(orderType,
                        "" + mCurrentPage,
                        "" + mPageSize,
                        mFilterInfo.getPayTypeFilterCode(),
                        mFilterInfo.getMyFavouriteCode(),
                        mFilterInfo.getWaitTimeType(),
                        mFilterInfo.getMemberLevelFilterCode(),
                        mFilterInfo.getMMinimal(),
                        mFilterInfo.getMMaximum(),
                        mFilterInfo.getRegionFilterCode(),
                        new ApiCallback(mActivity, APItype.orderqueryFilter) {
                            @Override
                            public void onValidResponse(Object obj) {
                                // Appends the page, ends the swipe spinner, may show the one-time
                                // guide, and unlocks the tabs.
                                loadRecyclerViewData((OrderQueryFilter) obj);
                                mSwipeRefreshLayout.setRefreshing(false);
                                showUnmaskView();
                                setTopButtonEnabled(true);
                            }

                            @Override
                            public void onInvalidResponse() {
                                // A failed next-page load rolls the page number back, never below
                                // 1, and clears isLoading so scrolling can retry; a failed first
                                // page leaves paging as reloadList set it.
                                if (isLoading) {
                                    mCurrentPage = Math.max(PAGE_START, mCurrentPage - 1);
                                    isLoading = false;
                                }
                                mSwipeRefreshLayout.setRefreshing(false);
                                setTopButtonEnabled(true);
                            }
                        });
    }

    private void transactionAmountSetting() {
        PostAPI.getInstance()
                .transactionAmountSetting("sell".equals(orderType) ? "buy" : "sell",
                        new ApiCallback(mActivity, APItype.transactionAmountSetting) {
                            @Override
                            public void onValidResponse(Object obj) {
                                mTransactionAmountSetting = (TransactionAmountSetting) obj;
                                // The upper bound is also stored in GlobalVars.
                                GlobalVars.setUpperTradeAmount(mTransactionAmountSetting.getQuantityUpperBound());
                                callApi(ApiStatus.TRANSACTION_AMOUNT_SETTING_DONE);
                            }

                            @Override
                            public boolean isDismissProgressDialog() {
                                return false;
                            }

                            @Override
                            public void onInvalidResponse() {
                                // On failure the chain stops here: no order query runs, and the
                                // tabs and the spinner are released.
                                setTopButtonEnabled(true);
                                mSwipeRefreshLayout.setRefreshing(false);
                                super.onInvalidResponse();
                            }
                        });
    }

  private void showUnmaskView() {
      // The guide shows on each successful load until this flag is set, and this file sets it only
      // when the list is empty.
      if (SharedPreferencesManager.getInstance().getBoolean("key_exchange_list_unmask_description_complete")) {
          return;
      }
      // With an empty list the overlay offers a finish button that marks the guide complete;
      // otherwise its next button hands over to the adapter's own guide on the root view.
      new PartUnmaskView(mActivity)
              .addUnmaskView(new PartUnmaskView.UnmaskInfo(buy_button, sale_button)
                      .setDescriptionText(ResourceUtil.getString(R.string.exchange_buy_sell_description, GlobalVars.getMainCoinType()))
                      .setButtonText(mAdapter.getItemCount() == 0 ? R.string.finish : R.string.next)
                      .setOnClickListener(new PartUnmaskView.OnClickListener() {
                          @Override
                          public void onClick() {
                              if (mAdapter.getItemCount() == 0) {
                                  SharedPreferencesManager.getInstance().putBoolean("key_exchange_list_unmask_description_complete", true);
                              } else {
                                  mAdapter.showUnmaskView(getRootView());
                              }
                          }
                      })).addToViewGroup(getRootView());
  }

}
