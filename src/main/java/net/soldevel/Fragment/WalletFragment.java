/*
 * Runs the wallet home screen: it shows balances that can be masked, an auto-scrolling advert
 * carousel, a news marquee, badges and shortcut buttons, and it handles results from QR scans.
 * Data is loaded by a chain of server calls driven by callApi. Each finished request calls callApi
 * with the next ApiStatus, so the calls run one after another and never in parallel. onResume
 * starts either the full chain (BEGIN) or the shorter refresh chain (RESUME_BEGIN), and order
 * broadcasts, the refresh button and a finished deposit also restart the refresh chain. Fields
 * filled by one step (mHasLockOrder, mPopupEventImageResID) are read by later steps of the same
 * chain.
 */
package net.soldevel.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Adapter.AdvertViewPagerAdapter;
import net.soldevel.AutoPlayHandler;
import net.soldevel.CustomViews.AvatarTextView;
import net.soldevel.CustomViews.CustomViewPager;
import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.Dialog.AdDialog;
import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.FixedSpeedScroller;
import net.soldevel.Helper.CustomerServiceManager;
import net.soldevel.Helper.EventAdvertManager;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.DrawableUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.QrCodeInfoUtil;
import net.soldevel.Utils.RealNameUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UserUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.Utils.manager.CountdownTimeManager;
import net.soldevel.Utils.manager.LogServerManager;
import net.soldevel.YueBaoBalanceSwitchActivity;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.Callback.SimpleCallback;
import net.soldevel.presenter.activities.CouponMallActivity;
import net.soldevel.presenter.activities.IntroducerSwitchActivity;
import net.soldevel.presenter.activities.MyMessageActivity;
import net.soldevel.presenter.activities.ReceiveTypeActivity;
import net.soldevel.presenter.activities.SatisfactionSurveyActivity;
import net.soldevel.presenter.activities.ScanTransactionPasswordActivity;
import net.soldevel.presenter.activities.SettingActivity;
import net.soldevel.presenter.activities.SettingRealnameActivity;
import net.soldevel.presenter.activities.UserInfoActivity;
import net.soldevel.presenter.entities.ConfirmBeforeDeposit;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.EventAdvertList;
import net.soldevel.presenter.entities.EventNewsTicker;
import net.soldevel.presenter.entities.MilliSecondFormatter;
import net.soldevel.presenter.entities.NewsTicker;
import net.soldevel.presenter.entities.OrderSync;
import net.soldevel.presenter.entities.ReadStatus;

public class WalletFragment extends BaseFragment {

    /**
     * Mask text that setAmountView writes in place of every amount while privacy mode is on.
     */
    private static final String HIDE_MODE_TEXT = "****";
    /**
     * Argument key set by newBundle; onResume reads it once to choose the full load chain, then
     * clears the arguments.
     */
    private static final String KEY_CHECK_ORDER = "key_check_order";
    /**
     * Request code for the QR scanner started from mScanQrView, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN_QR_CODE = 1002;
    /**
     * Drives the advert pager's automatic paging; created lazily in autoPlayPager and stopped and
     * restarted by the pager's touch listener.
     */
    private AutoPlayHandler mHandler;
    private View mBuyView;
    private View mSellView;
    private View mScanQrView;
    private View mPaymentView;
    private AvatarTextView mMugShotTextView;
    private TextView mTotalAssetTextView;
    private TabLayout mAdvertTabLayout;
    private CustomViewPager mAdvertViewPager;
    private View mCustomerServiceView;
    private View mIntroducerView;
    private View mMyMessageBadgeView;
    private TextView mCustomerServiceCountdownTimeTextView;
    private View mSettingBadgeView;
    private View mRefreshTextView;
    private View mMessageView;
    private View mSettingView;
    private TextView mMarqueeTextView;
    private TextView mDebugLoginTextView;
    /**
     * Last joined marquee text built by getNewsTickerContentStr.
     */
    private String newsTickers;
    /**
     * Ticker contents for the current marquee request; textMarquee replaces it with a new list
     * before each request, so entries from an earlier refresh are not joined again.
     */
    private List<String> newsTickerContentStrList;
    private TextView mRateTextView;
    private AdvertViewPagerAdapter mAdvertViewPagerAdapter;
    /**
     * Set from the order-sync response and read by memberInfo to choose between the lock-order
     * dialog and the other start-up prompts, and whether to show the guide overlay.
     */
    private boolean mHasLockOrder;
    private View mCouponView;
    private AdDialog mAdDialog;
    /**
     * Popup image id taken from the first popup event in the advert response; memberInfo shows the
     * ad dialog only when this is non-null.
     */
    private String mPopupEventImageResID;
    /**
     * Created on the first onResume and reused afterwards; it is registered in every onResume and
     * unregistered in every onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    private ConstraintLayout mVipStatusBackgroundView;
    private TextView mVipStatusTextView;

    private TextView mVisibleBalanceTextView;
    private TextView mInTransactionBalanceTextView;
    private TextView mAbnormalBalanceTextView;
    private View mKYCView;
    private View mBalanceBackground;
    private View mSettingImageView;
    private View mSettingTextView;
    private TextView mGuestMemberTextView;
    private View mKYCBadgeView;
    /**
     * Current masked or unmasked state of the amounts; onResume resets it to the stored privacy
     * preference, and a tap on the total asset flips it.
     */
    private boolean mTempPrivacy;
    /**
     * Whether tapping the total asset may toggle masking; it is read from the same preference key
     * as mTempPrivacy.
     */
    private boolean mEnablePrivacySetting;
    private View mBalanceImageView;

    /**
     * Builds arguments for this fragment; passing true makes the next onResume run the full BEGIN
     * chain, including order sync and QR handling, instead of the refresh chain.
     */
    public static Bundle newBundle(boolean isCheckOrder) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_CHECK_ORDER, isCheckOrder);
        return bundle;
    }

    /**
     * findView must run before initView because initView attaches listeners to the fields that
     * findView fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        findView(view);
        initView();
        LogServerManager.uploadLogFile();
        return view;
    }

    /**
     * Only a successful scan is handled; any other result code returns at once. A valid QR URI is
     * saved through QrCodeInfoUtil before apiQrCodeUri, because apiQrCodeUri and the deposit and
     * bind calls read the type and parameter back from that saved info.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SCAN_QR_CODE:
                if (QrCodeInfoUtil.isValidQrCodeUri(data)) {
                    QrCodeInfoUtil.saveUri(data);
                    apiQrCodeUri();
                } else {
                    DialogUtil.showErrorMessage(mActivity, R.string.unable_distinguish_other_qr);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check-order flag is consumed once: clearing the arguments makes later resumes of the
        // same instance fall back to RESUME_BEGIN.
        if (getArguments() != null && getArguments().getBoolean(KEY_CHECK_ORDER)) {
            getArguments().clear();
            callApi(ApiStatus.BEGIN);
        } else {
            callApi(ApiStatus.RESUME_BEGIN);
        }
        // Registered here and unregistered in onPause, so order broadcasts trigger a refresh only
        // while the fragment is resumed.
        registerReceiverBroadcast();
        // Both privacy flags are reloaded on every resume, so a mask toggled by tapping is undone
        // the next time the fragment resumes.
        mTempPrivacy = SharedPreferencesManager.getInstance().getBoolean("key_privacy_model");
        mEnablePrivacySetting = SharedPreferencesManager.getInstance().getBoolean("key_privacy_model");

        // The countdown callback is set again on each resume, and setView then redraws from
        // GlobalVars before the server calls return.
        setCustomerServiceCountdownTimeCallback();
        setView();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiverBroadcast();
    }

    /**
     * Resolves every view reference from the inflated layout; the fields stay null until this has
     * run.
     */
    private void findView(View view) {
        mDebugLoginTextView = view.findViewById(R.id.debug_login_text_view);
        mRefreshTextView = view.findViewById(R.id.fragment_wallet_refresh_text_view);
        mMyMessageBadgeView = view.findViewById(R.id.my_message_badge_view);
        mSettingBadgeView = view.findViewById(R.id.my_setting_badge_view);
        mCustomerServiceView = view.findViewById(R.id.fragment_wallet_customer_service_image_view);
        mIntroducerView = view.findViewById(R.id.introducer_image_view);
        mScanQrView = view.findViewById(R.id.fragment_wallet_scan_qr_image_view);
        mMessageView = view.findViewById(R.id.message_background);
        mPaymentView = view.findViewById(R.id.payment_background);
        mBuyView = view.findViewById(R.id.fragment_wallet_buy);
        mSellView = view.findViewById(R.id.fragment_wallet_sell);
        mSettingView = view.findViewById(R.id.setting_background);
        mMugShotTextView = view.findViewById(R.id.fragment_wallet_mug_shot_image_view);
        mTotalAssetTextView = view.findViewById(R.id.total_asset_text);
        mAdvertViewPager = view.findViewById(R.id.fragment_wallet_advert);
        mRateTextView = view.findViewById(R.id.rate_text_view);
        mCustomerServiceCountdownTimeTextView = view.findViewById(R.id.fragment_wallet_customer_service_countdown_time_text_view);
        mAdvertTabLayout = view.findViewById(R.id.fragment_wallet_advert_dot);
        mVipStatusBackgroundView = view.findViewById(R.id.member_level_background_view);
        mVipStatusTextView = view.findViewById(R.id.fragment_wallet_member_level_text_view);
        mVisibleBalanceTextView = view.findViewById(R.id.visible_balance_text_view);
        mInTransactionBalanceTextView = view.findViewById(R.id.in_transaction_balance_text_view);
        mAbnormalBalanceTextView = view.findViewById(R.id.abnormal_balance_text_view);
        mBalanceBackground = view.findViewById(R.id.balance_background);
        mSettingImageView = view.findViewById(R.id.setting_image_view);
        mSettingTextView = view.findViewById(R.id.setting_text_view);
        mGuestMemberTextView = view.findViewById(R.id.guest_member_text_view);
        mKYCView = view.findViewById(R.id.KYC_background);
        mKYCBadgeView = view.findViewById(R.id.KYC_badge_view);
        mCouponView = view.findViewById(R.id.shopping_mall_image_view);
        mBalanceImageView = view.findViewById(R.id.balances_image_view);
        mMarqueeTextView = view.findViewById(R.id.marquee_text);
    }

    /**
     * Starts automatic paging and installs a scroller with a 2000 ms duration, so each page change
     * animates more slowly than the default swipe.
     */
    private void autoPlayPager() {
        if (mHandler == null) {
            mHandler = new AutoPlayHandler(mAdvertViewPager);
        }
        mHandler.startAutoPlay();
        FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
        scroller.setDuration(2000);
        scroller.actToViewPager(mAdvertViewPager);
    }

    /**
     * Sets backgrounds and listeners once per created view. The advert adapter, tabs and text
     * values are filled later by setView and the API chain.
     */
    private void initView() {
        autoPlayPager();
        mRefreshTextView.setBackground(DrawableUtil.createRound(new DrawableUtil.Builder()
                .setBorderColor(R.color.white)
                .setRoundRadiusDp(4)));
        // The refresh button starts the short refresh chain, not the full BEGIN chain.
        mRefreshTextView.setOnClickListener(v -> callApi(ApiStatus.RESUME_BEGIN));
        mGuestMemberTextView.setBackground(DrawableUtil.createRound(new DrawableUtil.Builder()
                .setRoundRadiusDp(10)
                .setBackgroundColor(R.color.guest_member_color)
        ));
        // Only scroll-state changes are used, to wrap the carousel; selection and scroll offsets
        // are ignored.
        mAdvertViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            // The carousel treats the first and last adapter positions as wrap pages. Once
            // scrolling settles, position 0 jumps without animation to the last real page and the
            // last position jumps to page 1. For example, with a count of 5 (positions 0 to 4),
            // settling on 0 moves to 3 and settling on 4 moves to 1.
            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the idle scroll state, so the jump happens only after the swipe
                // animation has finished.
                if (state == 0) {
                    int current = mAdvertViewPager.getCurrentItem();
                    int lastReal = mAdvertViewPagerAdapter.getCount() - 1;
                    if (current == 0) {
                        mAdvertViewPager.setCurrentItem(lastReal - 1, false);
                    } else if (current == lastReal) {
                        mAdvertViewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
        // Returns false in every case so the pager still receives the touch and can be swiped by
        // hand.
        mAdvertViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up events stop auto-play and then fall through to the restart
                // below, so each touch restarts the timer. Other actions return early and leave
                // auto-play as it was.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler.stopAutoPlay();
                        mHandler.stopAutoPlay();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mHandler.stopAutoPlay();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        return false;
                }
                mHandler.startAutoPlay();
                return false;
            }
        });
        // Shows the nickname initial until setView or loadAvatar sets an avatar bitmap.
        mMugShotTextView.setText(GlobalVars.getFirstNick());
        mCustomerServiceView.setOnClickListener(v -> CustomerServiceManager.getInstance()
                .startActivity(mActivity, PostAPI.AnonymousMode.DISABLE));
        mIntroducerView.setOnClickListener(v -> {
            startActivity(new Intent(mActivity, IntroducerSwitchActivity.class));
        });
        // The scan result comes back through onActivityResult with REQUEST_CODE_SCAN_QR_CODE.
        mScanQrView.setOnClickListener(v -> startActivityForResult(ScanTransactionPasswordActivity.newIntent(mActivity),
                REQUEST_CODE_SCAN_QR_CODE));
        mMessageView.setOnClickListener(v -> startActivity(new Intent(mActivity, MyMessageActivity.class)));
        // Checks run in a fixed order and only the first failing one shows its dialog: merchant
        // binding, then payment setup, then guest status. Only when all pass does the real-name
        // dialog run, and its success callback opens the exchange screen with the "sell" argument.
        mBuyView.setOnClickListener(v -> {
            if (!GlobalVars.isPlatformBindingOnce()) {
                DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.not_bound_any_merchant));
            } else if (GlobalVars.isInValidPayment()) {
                DialogUtil.showGuestRestrictionDialog(mActivity, R.string.set_payment_first, ReceiveTypeActivity.class, null);
            } else if (GlobalVars.isGuest()) {
                DialogUtil.showGuestRestrictionDialog(mActivity, R.string.not_been_open, UserInfoActivity.class, null);
            } else {
                DialogUtil.showUnSetRealNameDialog(mActivity, new SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        showFragment(FragmentType.exchange, ExchangeFragment.newBundle("sell"));
                    }
                });
            }
        });
        // The sell shortcut opens the exchange screen with the "buy" argument straight away,
        // without the checks the buy shortcut makes.
        mSellView.setOnClickListener(v -> showFragment(FragmentType.exchange, ExchangeFragment.newBundle("buy")));
        mSettingView.setOnClickListener(v -> startActivity(new Intent(mActivity, SettingActivity.class)));
        // Tapping the total asset toggles masking, but only when privacy mode is enabled in
        // preferences.
        mTotalAssetTextView.setOnClickListener(v -> enablePrivacySetting());
        mDebugLoginTextView.setOnClickListener(v -> setDebugLoginTextView());
        mPaymentView.setOnClickListener(v -> startActivity(new Intent(mActivity, ReceiveTypeActivity.class)));
        // Opens the real-name screen when RealNameUtil allows it, otherwise the user info screen;
        // setView uses the same check for the KYC badge.
        mKYCView.setOnClickListener(v -> {
            if (RealNameUtil.canGoRealNameActivity()) {
                startActivity(new Intent(mActivity, SettingRealnameActivity.class));
            } else {
                startActivity(new Intent(mActivity, UserInfoActivity.class));
            }
        });
        mCouponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, CouponMallActivity.class));
            }
        });
        mBalanceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, YueBaoBalanceSwitchActivity.class));
            }
        });
    }

    private void setDebugLoginTextView() {
    }

    /**
     * Flips only the in-memory mask state; the preference is not written, so the toggle lasts
     * until the next onResume.
     */
    private void enablePrivacySetting() {
        if (mEnablePrivacySetting) {
            mTempPrivacy = !mTempPrivacy;
            setAmountView();
        }
    }

    /**
     * Redraws everything that comes from GlobalVars and WalletUtil; it runs on resume and again
     * after each member-info response, so new server data appears without reopening the screen.
     */
    private void setView() {
        setDebugLoginTextView();
        setAmountView();
        mMarqueeTextView.setSelected(true);
        mRateTextView.setText(ResourceUtil.getString(R.string.main_coin_rate_cny,
                GlobalVars.getMainCoinType(), GlobalVars.getMainCoinRate()));
        mCustomerServiceCountdownTimeTextView.setVisibility(CustomerServiceManager.getInstance().isInitCompleted() ?
                View.VISIBLE : View.GONE);
        mMugShotTextView.setAvatar(GlobalVars.getAvatarBitmap());
        // Linking the tabs and then removing all tabs clears any dots from an earlier adapter;
        // eventAdvert later hides the wrap-page tabs.
        mAdvertTabLayout.setupWithViewPager(mAdvertViewPager, false);
        mAdvertTabLayout.removeAllTabs();
        mVipStatusTextView.setText(GlobalVars.getVipLevelShowAPP());
        mVipStatusBackgroundView.setVisibility(GlobalVars.isVipLevelShowAPP() ? View.VISIBLE : View.INVISIBLE);
        mGuestMemberTextView.setVisibility(GlobalVars.isGuest() ? View.VISIBLE : View.INVISIBLE);
        // The KYC badge follows the same RealNameUtil check that decides where the KYC button
        // leads.
        if (RealNameUtil.canGoRealNameActivity()) {
            mKYCBadgeView.setVisibility(View.VISIBLE);
        } else {
            mKYCBadgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Countdown ticks show the remaining time as zero-padded minutes and seconds, stopping hides
     * the label, and completion shows an info dialog whose button opens the satisfaction survey
     * for that customer service session.
     */
    private void setCustomerServiceCountdownTimeCallback() {
        CustomerServiceManager.getInstance().setCountdownTimeCallback(new CountdownTimeManager.CountdownTimeCallback(this) {
            @Override
            public void onUpdateToUi(MilliSecondFormatter milliSecondFormatter) {
                mCustomerServiceCountdownTimeTextView.setVisibility(View.VISIBLE);
                mCustomerServiceCountdownTimeTextView.setText(milliSecondFormatter.getMinuteZeroPadding() + ":" + milliSecondFormatter.getSecondZeroPadding());
            }

            @Override
            public void onStopToUi() {
                mCustomerServiceCountdownTimeTextView.setVisibility(View.GONE);
            }

            @Override
            public void onCompletionToUi(CustomerService customerService) {
                DialogUtil.showInfo(mActivity, R.string.you_left_conversation, (dialog, which) -> goToSatisfactionSurveyActivity(customerService));
            }
        });
    }

    /**
     * The masked branch still decides whether the abnormal line is visible from the real frozen
     * amount. Otherwise the in-transaction figure is guarantee plus frozen: for example, a
     * guarantee of 10 and a frozen amount of 5 show 15 in transaction, and the abnormal line shows
     * 5.
     */
    private void setAmountView() {
        if (mTempPrivacy) {
            mTotalAssetTextView.setText(HIDE_MODE_TEXT);
            mVisibleBalanceTextView.setText(HIDE_MODE_TEXT);
            mInTransactionBalanceTextView.setText(HIDE_MODE_TEXT);
            mAbnormalBalanceTextView.setVisibility(WalletUtil.getMainFrozen() > 0 ? View.VISIBLE : View.GONE);
            mAbnormalBalanceTextView.setText(ResourceUtil.getString(R.string.exception, HIDE_MODE_TEXT));
        } else {
            mTotalAssetTextView.setText(EditUtil.decimalFormat(WalletUtil.getMainBalance(), WalletUtil.WalletType.Main));
            mVisibleBalanceTextView.setText(EditUtil.decimalFormat(WalletUtil.getMainCoin(), WalletUtil.WalletType.Main));
            mInTransactionBalanceTextView.setText(EditUtil.decimalFormat(WalletUtil.getMainGuarantee() + WalletUtil.getMainFrozen(), WalletUtil.WalletType.Main));
            mAbnormalBalanceTextView.setVisibility(WalletUtil.getMainFrozen() > 0 ? View.VISIBLE : View.GONE);
            mAbnormalBalanceTextView.setText(ResourceUtil.getString(R.string.exception, EditUtil.decimalFormat(WalletUtil.getMainFrozen(), WalletUtil.WalletType.Main)));
        }
    }

    /**
     * One-time guide overlay with four steps: settings, balance area, buy and sell buttons, then
     * customer service. The done flag is written before the overlay is built, so it is never shown
     * again even if the user leaves part way through.
     */
    private void showUnmaskView() {
        if (SharedPreferencesManager.getInstance().getBoolean("key_wallet_unmask_create_complete")) {
            return;
        }
        SharedPreferencesManager.getInstance().putBoolean("key_wallet_unmask_create_complete", true);
        new PartUnmaskView(mActivity)
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(getRootView().findViewById(R.id.setting_image_view))
                        .setBackground(R.drawable.all_img_9_right_png_0)
                        .setRightBoundaryDistanceMinLimit(0)
                        .setDescriptionText(ResourceUtil.getString(R.string.set_account_information_description))
                        .setButtonText(R.string.next))
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(mBalanceBackground)
                        .setDescriptionText(ResourceUtil.getString(R.string.balance_description))
                        .setButtonText(R.string.next))
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(mBuyView, mSellView)
                        .setDescriptionText(ResourceUtil.getString(R.string.wallet_buy_sell_description, GlobalVars.getMainCoinType()))
                        .setButtonText(R.string.next))
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(mCustomerServiceView)
                        .setBackground(R.drawable.all_img_9_right_png_0)
                        .setDescriptionText(ResourceUtil.getString(R.string.contact_customer_service, GlobalVars.getMainCoinType()))
                        .setButtonText(R.string.finish))
                .addToViewGroup(getRootView());
    }

    /**
     * Confirming writes the flag that lets later refreshes show the guide overlay, then opens the
     * order list filtered to processing orders.
     */
    private void showLockOrderDialog() {
        DialogUtil.showInfo(mActivity, R.string.order_not_completed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesManager.getInstance().putBoolean("key_wallet_lock_order_dialog_complete", true);
                showFragment(FragmentType.exchangeOrderList, ExchangeOrderListFragment.newBundle("status_processing",true));
            }
        });
    }

    /**
     * Skipped when the stored timestamp falls on the current day; otherwise a new dialog with the
     * popup image is shown.
     */
    private void showAdDialog() {
        if (isToday()) {
            return;
        }
        mAdDialog = new AdDialog(mActivity);
        mAdDialog.setImageResId(mPopupEventImageResID).show();
    }


    /**
     * Reads the stored millisecond timestamp and lets DateUtils.isToday decide whether it falls on
     * the current day.
     */
    private boolean isToday() {

        long lastDate = SharedPreferencesManager.getInstance().getLong("KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP");
        return DateUtils.isToday(lastDate);
    }

    /**
     * Fetches member info, stores it through UserUtil, redraws the screen and broadcasts
     * "usdt_balance". It then continues according to the stage that called it: the full chain
     * shows start-up prompts and moves on to MEMBER_INFO_DONE, a QR bind opens the exchange
     * screen, and a refresh moves on to RESUME_MEMBER_INFO_DONE.
     */
    private void memberInfo(ApiStatus apiStatus) {
        showProgressDialog();
        PostAPI.getInstance().memberInfo(new ApiCallback(mActivity, APItype.memberInfo) {
            @Override
            public boolean isDismissProgressDialog() {
                return false;
            }

            @Override
            public void onValidResponse(Object response) {
                UserUtil.memberInfoValidResponse(response);
                setView();
                mActivity.sendBroadcast(new Intent().setAction("usdt_balance"));
                mSettingBadgeView.setVisibility(GlobalVars.hasUnbindUserInfo() ? View.VISIBLE : View.GONE);
                if (apiStatus == ApiStatus.ORDER_SYNC_DONE) {
                    // Without a locked order at most one prompt is shown, checked in order: new
                    // registration asks for real-name verification, a non-guest with unbound info
                    // gets the email tip, then a deprecated bank, then an expired payment QR code.
                    if (!mHasLockOrder) {
                        if (GlobalVars.isNewRegistered()) {
                            DialogUtil.showRealNameInfo(mActivity, R.string.complete_verification, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalVars.setIsNewRegistered(false);
                                    startActivity(new Intent(mActivity, SettingRealnameActivity.class));
                                }
                            });
                        } else if (!GlobalVars.isGuest() && GlobalVars.hasUnbindUserInfo()) {
                            DialogUtil.showInfo(mActivity, R.string.email_not_bound_tips);
                        } else if (GlobalVars.hasDeprecationBank()) {
                            DialogUtil.showInfo(mActivity, R.string.three_bank_no_support);
                        } else if (GlobalVars.hasExpiredQrcode()) {
                            DialogUtil.showInfo(mActivity, R.string.third_party_payment_expired);
                        }
                    } else {
                        showLockOrderDialog();
                    }
                    // The guide overlay is held back while a locked order exists, so the
                    // lock-order dialog is shown alone.
                    if (!mHasLockOrder) {
                        showUnmaskView();
                    }
                    // mPopupEventImageResID was filled by eventAdvert earlier in the same full
                    // chain.
                    if (mPopupEventImageResID != null) {
                        showAdDialog();
                    }
                    callApi(ApiStatus.MEMBER_INFO_DONE);
                } else if (apiStatus == ApiStatus.QR_CODE_BIND_SUCCESS) {
                    showFragment(FragmentType.exchange);
                } else {
                    // On refresh, a locked order shows the guide only after the lock-order dialog
                    // has been confirmed once; without a locked order the guide is offered every
                    // time and showUnmaskView's own flag limits it to one showing.
                    if (mHasLockOrder) {
                        if (SharedPreferencesManager.getInstance().getBoolean("key_wallet_lock_order_dialog_complete")) {
                            showUnmaskView();
                        }
                    } else {
                        showUnmaskView();
                    }
                    callApi(ApiStatus.RESUME_MEMBER_INFO_DONE);
                }
            }
        });
    }

    /**
     * Every path ends in LOAD_AVATAR_DONE, even with no avatar id or a failed download, so the
     * chain always continues to the marquee.
     */
    private void loadAvatar() {
        String resId = GlobalVars.getAvatarId();
        if (TextUtils.isEmpty(resId)) {
            callApi(ApiStatus.LOAD_AVATAR_DONE);
        } else if (GlobalVars.getAvatarBitmap() != null) {
            mMugShotTextView.setAvatar(ImageUtil.getResourceSystemFile(resId));
            callApi(ApiStatus.LOAD_AVATAR_DONE);
        } else {
            // On download the bitmap is cached in GlobalVars first, so setView and later calls
            // find it, and the view update is posted to the UI thread.
            ImageUtil.getResourceManagerSystem(resId, new GenericCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap response) {
                    GlobalVars.setAvatarBitmap(response);
                    mActivity.runOnUiThread(() -> mMugShotTextView.setAvatar(GlobalVars.getAvatarBitmap()));
                    callApi(ApiStatus.LOAD_AVATAR_DONE);
                }

                @Override
                public void onFailure() {
                    callApi(ApiStatus.LOAD_AVATAR_DONE);
                }
            });
        }
    }

    /**
     * Returns "" when the response has no tickers; otherwise it appends every ticker's content to
     * the current list and joins them with four spaces. For example, contents "A" and "B" give "A
     * B".
     */
    private String getNewsTickerContentStr(EventNewsTicker eventNewsTicker) {
        if (eventNewsTicker.isEventNewsTickersNullOrEmpty()) {
            return "";
        }
        for (NewsTicker m : eventNewsTicker.getMEventNewsTickers()) {
            newsTickerContentStrList.add(m.getContent());
        }
        newsTickers = TextUtils.join("    ", newsTickerContentStrList);
        return newsTickers;
    }

    /**
     * Replaces the marquee text and hides the view when the text is empty. The chain goes on only
     * for LOAD_AVATAR_DONE and RESUME_MEMBER_INFO_DONE; any other stage stops here.
     */
    private void textMarquee(ApiStatus apiStatus) {
        newsTickerContentStrList = new ArrayList<>();
        PostAPI.getInstance().showMarquee(new ApiCallback(mActivity, APItype.eventNewsTicker, PostAPI.HttpMethod.GET) {
            @Override
            public void onValidResponse(Object response) {
                EventNewsTicker eventNewsTicker = (EventNewsTicker) response;
                mMarqueeTextView.setText(getNewsTickerContentStr(eventNewsTicker));
                mMarqueeTextView.setVisibility(mMarqueeTextView.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
                switch (apiStatus) {
                    case LOAD_AVATAR_DONE:
                        callApi(ApiStatus.NEWS_TICKER_DONE);
                        break;
                    case RESUME_MEMBER_INFO_DONE:
                        callApi(ApiStatus.RESUME_NEWS_TICKER_DONE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Loads adverts and popup events, rebuilds the carousel adapter and starts image loading. The
     * chain then continues to LOAD_IMAGE_DONE when called with BEGIN, and to
     * RESUME_EVENT_ADVERT_DONE otherwise.
     */
    private void eventAdvert(ApiStatus apiStatus) {
        PostAPI.getInstance().eventAdvert(new ApiCallback(mActivity, APItype.eventAdvert, PostAPI.HttpMethod.GET) {
            @Override
            public boolean isDismissProgressDialog() {
                return false;
            }

            @Override
            public void onValidResponse(Object response) {
                EventAdvertList eventAdvertList = (EventAdvertList) response;
                // Only the first popup event is used. When the response has none, the id from an
                // earlier response is kept.
                if (!eventAdvertList.isEventPopUpNullOrEmpty()) {
                    mPopupEventImageResID = eventAdvertList.getEventPopupResId(0);
                }
                // Clears old pages before a new adapter is set, or before the adapter is removed
                // when there are no adverts.
                mAdvertViewPager.removeAllViews();
                if (!eventAdvertList.isEventAdvertsNullOrEmpty()) {
                    mAdvertViewPagerAdapter =
                            EventAdvertManager.createAdvertViewPagerAdapter(mActivity, eventAdvertList.getLimitEventAdverts());
                    mAdvertViewPager.setAdapter(mAdvertViewPagerAdapter);
                    // Starts on position 1, the first real page, because positions 0 and count-1
                    // are the wrap pages handled by the scroll listener.
                    mAdvertViewPager.setCurrentItem(1);
                    // Manual swiping is enabled only when more than three limited adverts are
                    // returned.
                    mAdvertViewPager.setPagingEnabled(eventAdvertList.getLimitEventAdverts().size() > 3);
                    // Images arrive after the adapter has been created; each loaded bitmap is
                    // placed into its adapter position on the UI thread.
                    EventAdvertManager.setUpdateListener((bitmap, position) -> {
                        mActivity.runOnUiThread(() -> mAdvertViewPagerAdapter.setData(bitmap, position));
                        return null;
                    });
                    EventAdvertManager.loadImage(eventAdvertList.getLimitEventAdverts());
                } else {
                    mAdvertViewPager.setAdapter(null);
                }
                // Hides the dots for the wrap pages so the indicator shows only real pages.
                updateTabsDataVisibility();
                if (!eventAdvertList.isEventPopUpNullOrEmpty()) {
                    EventAdvertManager.loadImage(eventAdvertList.getMEventPopup());
                }
                if (apiStatus == ApiStatus.BEGIN) {
                    callApi(ApiStatus.LOAD_IMAGE_DONE);
                } else {
                    callApi(ApiStatus.RESUME_EVENT_ADVERT_DONE);
                }
            }
        });
    }

    /**
     * Goes through every tab in the indicator and hides those at the wrap positions that
     * shouldHideTab reports.
     */
    private void updateTabsDataVisibility() {
        for (int position = 0; position < mAdvertTabLayout.getTabCount(); position++) {
            mAdvertTabLayout.getTabAt(position).view.setVisibility(shouldHideTab(position) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Position 0 and the last adapter position are the wrap pages. With a count of 5, tabs 0 and 4
     * are hidden and tabs 1 to 3 are shown.
     */
    private boolean shouldHideTab(int position) {
        return position == 0 || position == mAdvertViewPagerAdapter.getCount() - 1;
    }

    /**
     * Branches on the type of the saved QR info. NULL and payment codes finish the chain at once
     * and keep the saved URI, introducer codes drop the URI first, and deposit and bind codes
     * start their own requests.
     */
    private void apiQrCodeUri() {
        showProgressDialog();
        switch (QrCodeInfoUtil.QrCodeInfoType.getType()) {
            case NULL:
            case QRCODEPAYMENT:
                callApi(ApiStatus.QR_CODE_URI_DONE);
                break;
            case INTRODUCERQRCODE:
                QrCodeInfoUtil.removeUri();
                callApi(ApiStatus.QR_CODE_URI_DONE);
                break;
            case DEPOSIT:
                confirmBeforeDeposit();
                break;
            case BIND:
                qrCodeBind();
                break;
        }
    }

    /**
     * Asks the server to confirm the deposit and shows the amount in a dialog. Cancelling or an
     * invalid response removes the saved URI, while confirming shows progress and calls
     * qrCodeDeposit, which still needs the URI's parameter.
     */
    private void confirmBeforeDeposit() {
        PostAPI.getInstance().confirmBeforeDeposit(QrCodeInfoUtil.QrCodeInfoType.getType().getParameter(),
                new ApiCallback(mActivity, APItype.confirmBeforeDeposit) {
                    @Override
                    public void onValidResponse(Object response) {
                        ConfirmBeforeDeposit confirmBeforeDeposit = (ConfirmBeforeDeposit) response;
                        DefaultDialog.Builder builder = new DefaultDialog.Builder(mActivity)
                                .setTitleText(R.string.info_dialog_title)
                                .setMessageText(getConfirmBeforeDepositMessage(confirmBeforeDeposit))
                                .setShowCancelButton()
                                .setCancelOnClickListener((dialog, which) -> QrCodeInfoUtil.removeUri())
                                .setConfirmOnClickListener((dialog, which) -> {
                                    showProgressDialog();
                                    qrCodeDeposit();
                                });
                        DefaultDialog.show(builder);
                    }

                    @Override
                    public void onInvalidResponse() {
                        super.onInvalidResponse();
                        QrCodeInfoUtil.removeUri();
                    }
                });
    }

    /**
     * The coin type picks the message: "G" uses the main-coin text with the main coin type, "USDT"
     * uses the USDT text, and any other type gives a null message.
     */
    private String getConfirmBeforeDepositMessage(ConfirmBeforeDeposit confirmBeforeDeposit) {
        String message;
        switch (confirmBeforeDeposit.getCoinType()) {
            case "G":
                message = ResourceUtil.getString(R.string.confirm_before_deposit,
                        EditUtil.decimalFormat(confirmBeforeDeposit.getAmount(), WalletUtil.WalletType.Main),
                        GlobalVars.getMainCoinType());
                break;
            case "USDT":
                message = ResourceUtil.getString(R.string.payment_confirm_usdt,
                        EditUtil.decimalFormat(confirmBeforeDeposit.getAmount(), WalletUtil.WalletType.Main));
                break;
            default:
                message = null;
                break;
        }
        return message;
    }

    /**
     * A successful deposit shows a success dialog whose button starts the refresh chain.
     */
    private void qrCodeDeposit() {
        PostAPI.getInstance().qrCodeDeposit(QrCodeInfoUtil.QrCodeInfoType.getType().getParameter(),
                new ApiCallback(mActivity, APItype.qrCodeDeposit) {
                    @Override
                    public void onValidResponse(Object response) {
                        DialogUtil.showInfo(mActivity, R.string.deposit_success, (dialog, which) -> callApi(ApiStatus.RESUME_BEGIN));
                    }

                    // When this hook receives error code E10433, the flow goes to
                    // QR_CODE_BIND_SUCCESS, so member info is reloaded and the exchange screen
                    // opens; other codes do nothing more here.
                    @Override
                    public void showInvalidResponseDialogOnClickListener(String errorCode) {
                        if (ErrorCodeUtil.ErrorCodeInfo.E10433.getCode().equals(errorCode)) {
                            callApi(ApiStatus.QR_CODE_BIND_SUCCESS);
                        }
                    }
                });
        // The stored QR info is removed right after the request is sent, without waiting for the
        // response; the parameter has already been read for the request.
        SharedPreferencesManager.getInstance().remove("key_qr_code_info");
    }

    /**
     * A successful bind shows a dialog whose button goes to QR_CODE_BIND_SUCCESS, which reloads
     * member info and then opens the exchange screen.
     */
    private void qrCodeBind() {
        PostAPI.getInstance().qrCodeBind(QrCodeInfoUtil.QrCodeInfoType.getType().getParameter(),
                new ApiCallback(mActivity, APItype.qrCodeBind) {
                    @Override
                    public void onValidResponse(Object response) {
                        DialogUtil.showInfo(mActivity, R.string.wallet_successs, (dialog, which) -> callApi(ApiStatus.QR_CODE_BIND_SUCCESS));
                    }
                });
        SharedPreferencesManager.getInstance().remove("key_qr_code_info");
    }

    /**
     * Sets the unread badge and then either continues the full chain (from MEMBER_INFO_DONE) or,
     * for the refresh chain, ends it by dismissing the progress dialog.
     */
    private void myMessageReadStatus(ApiStatus apiStatus) {
        PostAPI.getInstance().messageReadStatus(new ApiCallback(mActivity, APItype.messageReadStatus) {
            @Override
            public boolean isDismissProgressDialog() {
                return false;
            }

            @Override
            public void onValidResponse(Object response) {
                // The badge flashes while unread messages exist; clearing the animation stops an
                // earlier infinite flash when none are left.
                mMyMessageBadgeView.setVisibility(((ReadStatus) response).hasUnread() ? View.VISIBLE : View.GONE);
                if (((ReadStatus) response).hasUnread()) {
                    mMyMessageBadgeView.startAnimation(getFlashAnimation());
                } else {
                    mMyMessageBadgeView.clearAnimation();
                }
                if (apiStatus == ApiStatus.MEMBER_INFO_DONE) {
                    callApi(ApiStatus.MY_MESSAGE_READ_STATUS_DONE);
                } else {
                    CustomProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fades from fully transparent to opaque and back without end, so the badge pulses until
     * clearAnimation is called.
     */
    private Animation getFlashAnimation() {
        Animation animation = new AlphaAnimation(0f, 1.0f);
        animation.setDuration(500); // 闪烁时长
        animation.setStartOffset(20); // 闪烁间隔时长
        animation.setRepeatMode(Animation.REVERSE); // 重复闪烁
        animation.setRepeatCount(Animation.INFINITE); // 无限闪烁
        return animation;
    }

    private void registerReceiverBroadcast() {
        // The receiver instance is created once so the same object can be unregistered in onPause.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null) {
                        return;
                    }
                    switch (intent.getAction()) {
                        case "order_paid_broadcast":
                        case "order_finish_broadcast":
                            callApi(ApiStatus.RESUME_BEGIN);
                            break;
                    }
                }
            };
        }
        // Both order actions restart the refresh chain, so paid or finished orders update the
        // balances while the screen is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("order_paid_broadcast");
        filter.addAction("order_finish_broadcast");
        mActivity.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Only unregisters when a receiver was created; registerReceiverBroadcast creates it on the
     * first onResume, which comes before any onPause.
     */
    private void unregisterReceiverBroadcast() {
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void goToSatisfactionSurveyActivity(CustomerService customerService) {
        startActivity(SatisfactionSurveyActivity.newIntent(mActivity, customerService));
    }

    /**
     * Maps each finished stage to the next request. The full chain runs BEGIN, adverts, order
     * sync, member info, read status, avatar, marquee, then QR handling, which ends at
     * QR_CODE_URI_DONE with the progress dialog dismissed. Each stage appears in only one of the
     * two switches, so one call starts at most one step.
     */
    private void callApi(ApiStatus apiStatus) {
        switch (apiStatus) {
            case BEGIN:
                eventAdvert(apiStatus);
                break;
            case LOAD_AVATAR_DONE:
                textMarquee(apiStatus);
                break;
            case NEWS_TICKER_DONE:
                apiQrCodeUri();
                break;
            case QR_CODE_URI_DONE:
                CustomProgressDialog.dismiss();
                break;
            case LOAD_IMAGE_DONE:
                orderSync();
                break;
            case ORDER_SYNC_DONE:
                memberInfo(apiStatus);
                break;
            case MEMBER_INFO_DONE:
                myMessageReadStatus(apiStatus);
                break;
            case MY_MESSAGE_READ_STATUS_DONE:
                loadAvatar();
                break;
            // Reached after a QR bind succeeds, or after deposit error E10433; memberInfo then
            // opens the exchange screen instead of continuing a chain.
            case QR_CODE_BIND_SUCCESS:
                memberInfo(apiStatus);
                break;
        }
        // Resume flow: member info, news ticker, event advert, then message read status
        switch (apiStatus) {
            case RESUME_BEGIN:
                memberInfo(apiStatus);
                break;
            case RESUME_MEMBER_INFO_DONE:
                textMarquee(apiStatus);
                break;
            case RESUME_NEWS_TICKER_DONE:
                eventAdvert(apiStatus);
                break;
            case RESUME_EVENT_ADVERT_DONE:
                myMessageReadStatus(apiStatus);
                break;
        }
    }

    /**
     * The progress dialog shown here stays open through the following member-info step; the
     * locked-order flag must be set before ORDER_SYNC_DONE because memberInfo reads it.
     */
    private void orderSync() {
        showProgressDialog();
        PostAPI.getInstance().ordersync(new ApiCallback(mActivity, APItype.ordersync) {
            @Override
            public void onValidResponse(Object response) {
                OrderSync orderSync = (OrderSync) response;
                mHasLockOrder = orderSync.hasLockOrder();
                callApi(ApiStatus.ORDER_SYNC_DONE);
            }
        });
    }

    /**
     * Stages of the load chains: each constant names the step just finished, and callApi turns it
     * into the next request. Constants starting with RESUME belong to the shorter refresh chain.
     */
    private enum ApiStatus {
        BEGIN,
        LOAD_IMAGE_DONE,
        MEMBER_INFO_DONE,
        MY_MESSAGE_READ_STATUS_DONE,
        LOAD_AVATAR_DONE,
        EVENT_ADVERT_DONE,
        QR_CODE_URI_DONE,
        QR_CODE_BIND_SUCCESS,
        ORDER_SYNC_DONE,
        NEWS_TICKER_DONE,
        RESUME_BEGIN,
        RESUME_MEMBER_INFO_DONE,
        RESUME_EVENT_ADVERT_DONE,
        RESUME_NEWS_TICKER_DONE,
    }
}
