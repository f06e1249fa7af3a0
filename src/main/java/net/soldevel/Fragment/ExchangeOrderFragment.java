/*
 * Builds and submits a buy or sell order from one form. The form takes a quantity, a derived or
 * custom amount, payment or receiving accounts, a trading region, split, wait and auto-match
 * options, and a transaction password. After the activity is created, the fragment picks the order
 * type, wires its listeners and requests the transaction amount setting for that type; the
 * response sets which options are allowed and the quantity bounds. Each quantity edit copies the
 * quantity into the amount field and recomputes the allowed custom amount range, and each amount
 * edit rechecks that range and whether splitting is allowed. Sending validates the whole form: a
 * buy goes straight to orderadd, while a sell first runs an order trial and lets the user pick a
 * trial before orderadd.
 */
package net.soldevel.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.DialogItem.OrderTrialSelectDialogItem;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.RegionManager;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.UserUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.Utils.manager.BiometricsManager;
import net.soldevel.Utils.manager.LogServerManager;
import net.soldevel.Utils.manager.PasswordMaskManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.SimpleCallback;
import net.soldevel.presenter.activities.FilterActivity;
import net.soldevel.presenter.activities.LockOrderInfoActivity;
import net.soldevel.presenter.activities.ReceiveTypeActivity;
import net.soldevel.presenter.activities.UserAuthenticationMenuActivity;
import net.soldevel.presenter.activities.UserInfoActivity;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.OrderAdd;
import net.soldevel.presenter.entities.OrderTrial;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.QueryRate;
import net.soldevel.presenter.entities.ReceiveAccountItem;
import net.soldevel.presenter.entities.TransactionAmountSetting;

/**
 * Fragment holding the order form; most fields below are view references filled by findView and
 * option state changed by the click listeners wired in initView.
 */
public class ExchangeOrderFragment extends BaseFragment {
    /**
     * Upper limit on how many accounts the payment or receiving selection dialog lets the user
     * tick at once.
     */
    public static final int DIALOG_MAX_SELECT_LIMIT = 6;

    /**
     * Comma-joined bank IDs of the accounts picked in the selection dialog, rebuilt by
     * setSelectResult; empty when no bank is picked.
     */
    private String mSelectedBID = "";
    /**
     * Comma-joined QR code IDs picked in the selection dialog; an order needs this or mSelectedBID
     * to be non-empty before it can be sent.
     */
    private String mSelectedQRCode = "";
    /**
     * Cached dialog items built on first use by getReceiveAccountItems; resetData sets it to null
     * so the next dialog rebuilds it from GlobalVars.
     */
    private List<ReceiveAccountItem> mSelectDialogItems;

    /**
     * Either "buy" or "sell"; initMember may switch the start value, and it is sent with both API
     * calls and drives the hints, units and checks.
     */
    String mOrderType = "buy";
    // transaction_amount_setting views.
    private View mSplitRootLayout;
    private View mSplitLayout;
    private View mSplitOrderLayout;
    private TextView mSplitOrderTextView;
    private ImageView mSplitDetailIconImageView;
    private View mSplitEnableLayout;
    private View mSplitDisableLayout;
    private TextView mSplitEnableTextView;
    private TextView mSplitDisableTextView;
    private ImageView mSplitEnableCheckImageView;
    private ImageView mSplitDisableCheckImageView;
    private View mWaitTimeLayout;
    private TextView mWaitTimeTextView;
    private ImageView mWaitTimeDetailIconImageView;
    private View mWaitTimeEnableLayout;
    private View mWaitTimeDisableLayout;
    private TextView mWaitTimeEnableTextView;
    private TextView mWaitTimeDisableTextView;
    private ImageView mWaitTimeEnableCheckImageView;
    private ImageView mWaitTimeDisableCheckImageView;
    private View mAutoMatchDisableLayout;
    private ImageView mAutoMatchDetailIconImageView;
    private View mAutoMatchEnableLayout;
    private TextView mAutoMatchEnableTextView;
    private TextView mAutoMatchDisableTextView;
    private ImageView mAutoMatchEnableCheckImageView;
    private ImageView mAutoMatchDisableCheckImageView;

    private EditText order_quantity;
    private TextView mCustomAmountRangeTitleTextView;
    private TextView mCustomAmountRangeErrorTextView;
    private EditText order_amount;
    private TextView mUnitTextView;
    private ImageView mDescriptionIconImageView;
    private Button buy_button;
    private Button sale_button;
    private Button send_button;
    private View pay_type_btn;
    private View choose_location_btn;
    private TextView choose_location_text;
    private TextView pay_type_text;
    private TextView mErrorQuantityTextView;
    private TextView mPaymentHintTextView;
    private TextView mPaymentErrorTextView;
    private TextView mBiometricImageView;
    private ImageView mTransactionPasswordMaskImageView;
    private EditText mTransactionPasswordEditTextView;
    private PasswordMaskManager passwordMaskManager;
    /**
     * Server settings for the current order type; null until the first transactionAmountSetting
     * response, and the send button ignores taps while it is null.
     */
    private TransactionAmountSetting mTransactionAmountSetting;
    /**
     * Not read or written by any method shown in this class.
     */
    private QueryRate mQueryRate;
    private List<FilterActivity.RegionFilterDialogItem> mRegionItems;
    private RegionManager mRegionManager = RegionManager.getInstance();
    /**
     * Region key sent with orderadd; setView resets it to the all-regions key and the region
     * dialog replaces it with the picked item's key.
     */
    private String mRegion;

    /**
     * Only inflates the layout and caches the views; listeners, order type and data are set up
     * later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exchange_order, container, false);
        findView(rootView);
        return rootView;
    }

    /**
     * initMember must run first so that initView colours the right tab and callApi requests the
     * settings for the chosen order type; setView then sets the hints, and its unit text step
     * returns early if the settings have not arrived yet.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initMember();
        initView();
        callApi(ApiStatus.BEGIN);
        setView();
    }

    /**
     * Rechecks prerequisites on every resume, so coming back from the identity or payment screens
     * prompts again if something is still missing; the boolean result is ignored here.
     */
    @Override
    public void onResume() {
        super.onResume();
        noRequiredSet();
    }

    private void findView(View rootView) {
        buy_button = rootView.findViewById(R.id.buy_button);
        sale_button = rootView.findViewById(R.id.sale_button);
        pay_type_btn = rootView.findViewById(R.id.pay_type_btn);
        send_button = rootView.findViewById(net.soldevel.gplayer_a.R.id.send_button);
        order_quantity = rootView.findViewById(R.id.order_quantity);
        mCustomAmountRangeTitleTextView = rootView.findViewById(R.id.custom_amount_range_title_text_view);
        mCustomAmountRangeErrorTextView = rootView.findViewById(net.soldevel.gplayer_a.R.id.custom_amount_range_error_text_view);
        order_amount = rootView.findViewById(R.id.order_amount);
        pay_type_text = rootView.findViewById(R.id.pay_type_text);
        mErrorQuantityTextView = rootView.findViewById(R.id.exchange_order_error_amount_text_view);
        mUnitTextView = rootView.findViewById(R.id.fragment_exchange_order_unit_text_view);
        mDescriptionIconImageView = rootView.findViewById(R.id.description_icon_image_view);
        mTransactionPasswordEditTextView = rootView.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text);
        mTransactionPasswordMaskImageView = rootView.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_mask_image_view);
        mPaymentHintTextView = rootView.findViewById(R.id.payment_hint_text_view);
        mPaymentErrorTextView = rootView.findViewById(R.id.payment_error_text_view);
        mBiometricImageView = rootView.findViewById(R.id.activity_exchange_order_biometric_image_view);

        mSplitLayout = rootView.findViewById(R.id.split_layout);
        mSplitDetailIconImageView = rootView.findViewById(R.id.split_detail_icon_image_view);
        mSplitEnableLayout = rootView.findViewById(R.id.split_enable_layout);
        mSplitDisableLayout = rootView.findViewById(R.id.split_disable_layout);
        mSplitEnableTextView = rootView.findViewById(R.id.split_enable_text_view);
        mSplitDisableTextView = rootView.findViewById(R.id.split_disable_text_view);
        mSplitEnableCheckImageView = rootView.findViewById(R.id.split_enable_check_image_view);
        mSplitDisableCheckImageView = rootView.findViewById(R.id.split_disable_check_image_view);
        mWaitTimeDetailIconImageView = rootView.findViewById(R.id.wait_time_detail_icon_image_view);
        mWaitTimeEnableLayout = rootView.findViewById(R.id.wait_time_enable_layout);
        mWaitTimeDisableLayout = rootView.findViewById(R.id.wait_time_disable_layout);
        mWaitTimeEnableTextView = rootView.findViewById(R.id.wait_time_enable_text_view);
        mWaitTimeDisableTextView = rootView.findViewById(R.id.wait_time_disable_text_view);
        mWaitTimeEnableCheckImageView = rootView.findViewById(R.id.wait_time_enable_check_image_view);
        mWaitTimeDisableCheckImageView = rootView.findViewById(R.id.wait_time_disable_check_image_view);
        mAutoMatchDetailIconImageView = rootView.findViewById(R.id.auto_match_detail_icon_image_view);
        mAutoMatchEnableLayout = rootView.findViewById(R.id.auto_match_enable_layout);
        mAutoMatchDisableLayout = rootView.findViewById(R.id.auto_match_disable_layout);
        mAutoMatchEnableTextView = rootView.findViewById(R.id.auto_match_enable_text_view);
        mAutoMatchDisableTextView = rootView.findViewById(R.id.auto_match_disable_text_view);
        mAutoMatchEnableCheckImageView = rootView.findViewById(R.id.auto_match_enable_check_image_view);
        mAutoMatchDisableCheckImageView = rootView.findViewById(R.id.auto_match_disable_check_image_view);

        choose_location_btn = rootView.findViewById(R.id.choose_location_btn);
        choose_location_text = rootView.findViewById(R.id.choose_location_text);
    }

    /**
     * Checks, in this order, that identity data is set, that it is verified, and that a valid
     * payment method exists; the first failing check shows its dialog and returns true, and false
     * means all three passed.
     */
    private boolean noRequiredSet() {
        if (!CheckUtil.isSetKYC()) {
            DialogUtil.showGoWhere(mActivity, R.string.complete_authentication_first, UserAuthenticationMenuActivity.class, null);
            return true;
        } else if (!CheckUtil.isVerifiedKYC()) {
            DialogUtil.showInfo(mActivity, R.string.identity_verification);
            return true;
        } else if (GlobalVars.isInValidPayment()) {
            DialogUtil.showGuestRestrictionDialog(mActivity, R.string.set_payment_first, ReceiveTypeActivity.class, createGoWalletOnClickListener());
            return true;
        }
        return false;
    }

    /**
     * Listener for the payment restriction dialog that opens the receive type screen with a flag
     * asking it to go back to the wallet afterwards.
     */
    private DialogInterface.OnClickListener createGoWalletOnClickListener() {
        return (dialogInterface, i) -> {
            Intent intent = new Intent(mActivity, ReceiveTypeActivity.class).putExtra("IS_NEED_TO_GO_BACK_TO_WALLET", true);
            mActivity.startActivity(intent);
        };
    }

    /**
     * Refreshes the texts that depend on the order type and resets the range title to 0~0 and the
     * region to all regions, so every tab switch also drops the region the user picked.
     */
    final void setView() {
        pay_type_text.setHint(mOrderType == "buy" ?
                R.string.select_payment_type : R.string.select_receive_type);
        order_amount.setHint(mOrderType == "buy" ?
                R.string.set_purchase_price : R.string.set_sell_price);
        mPaymentHintTextView.setText(mOrderType == "buy" ?
                R.string.warning_selected_payment : R.string.warning_remit_selected);
        // The description icon is only shown for sell orders; its click listener in initView opens
        // the order add description dialog.
        mDescriptionIconImageView.setVisibility("sell".equals(mOrderType) ? View.VISIBLE : View.GONE);
        mPaymentErrorTextView.setText("");
        setUnitTextView();
        // The range stays 0~0 until setOrderAmount computes a real range from an entered quantity
        // and the loaded settings.
        mCustomAmountRangeTitleTextView.setText(ResourceUtil.getString(R.string.price_setting_range_colon) + "0~0");
        choose_location_text.setText(getAllRegionItemTitle());
        mRegion = getAllRegionItemKey();
    }

    private String getAllRegionItemKey() {
        return mRegionManager.getAllRegionItemKey();
    }

    private String getAllRegionItemTitle() {
        return mRegionManager.getAllRegionItemTitle();
    }

    /**
     * Title for the account selection dialog: payment types for a buy, receiving types for a sell.
     */
    private int getReceivePaymentRes() {
        return mOrderType == "buy" ? R.string.my_payment_type_title : R.string.my_receive_type_title;
    }

    /**
     * Runs only while the quantity field has focus, so that text set on quantity from code while
     * another field is focused does not overwrite the amount. With quantity 100, a price interval
     * of 0.95 to 1.05 gives amount text "100" and a range title of 95~105; an empty quantity or
     * missing settings clears the amount and shows 0~0.
     */
    final void setOrderAmount() {
        if (order_quantity.isFocused()) {
            checkOrderQuantity("quantity before trial");
            String formattedAmount = "";
            if (order_quantity.getText().toString().length() > 0 && mTransactionAmountSetting != null) {
                setQuantityErrorMessage();
                // DecimalFormat with the "#" pattern prints the integer quantity as plain digits
                // with no grouping, so the amount starts equal to the quantity.
                formattedAmount = new DecimalFormat("#").format(getQuantity());
                setCustomAmountRange();
                mCustomAmountRangeTitleTextView.setText(ResourceUtil.getString(R.string.price_setting_range_colon) + EditUtil.integerFormat(getMinCustomAmount()) + "~" + EditUtil.integerFormat(getMaxCustomAmount()));
            } else {
                mCustomAmountRangeTitleTextView.setText(ResourceUtil.getString(R.string.price_setting_range_colon) + "0~0");
            }
            // Diagnostic log calls placed on both sides of setText record the amount field before
            // and after it is overwritten.
            checkOrderAmount("before setText", formattedAmount);
            order_amount.setText(formattedAmount);
            checkOrderAmount("after setText", formattedAmount);
        }
    }

    /**
     * Ceil for the minimum and floor for the maximum keep both bounds whole numbers inside the
     * interval. For quantity 150 with interval 0.99 to 1.01, 148.5 becomes 149 and 151.5 becomes
     * 151, giving a range of 149~151.
     */
    private void setCustomAmountRange() {
        setMinCustomAmount((int) Math.ceil(mTransactionAmountSetting.getPriceIntervalMin() * getQuantity()));
        setMaxCustomAmount((int) Math.floor(mTransactionAmountSetting.getPriceIntervalMax() * getQuantity()));
    }

    /**
     * Lowest whole amount allowed for the current quantity; 0 until setCustomAmountRange runs, and
     * kept until the next quantity edit.
     */
    private int mMinCustomAmount = 0;

    private void setMinCustomAmount(int minAmount) {
        mMinCustomAmount = minAmount;
    }

    /**
     * Highest whole amount allowed for the current quantity; with both bounds at 0, any nonzero
     * amount fails getErrorAmountMessage.
     */
    private int mMaxCustomAmount = 0;

    private void setMaxCustomAmount(int maxAmount) {
        mMaxCustomAmount = maxAmount;
    }

    private int getMinCustomAmount() {
        return mMinCustomAmount;
    }

    private int getMaxCustomAmount() {
        return mMaxCustomAmount;
    }

    /**
     * An empty amount clears the range error, and any other text is checked against the current
     * custom range.
     */
    private void checkAmount() {
        if (order_amount.getText().length() > 0) {
            setAmountErrorMessage();
        } else {
            mCustomAmountRangeErrorTextView.setText("");
        }
    }

    /**
     * Writes a diagnostic log only when the amount text equals the last login account name; the
     * key word tells which step produced the log.
     */
    private void checkOrderAmount(String amountDebugKeyWord, String formattedAmount) {
        if (isTextSameAccount(order_amount.getText().toString())) {
            amountLogSaveAndUpload(amountDebugKeyWord, order_amount.getText().toString(), formattedAmount);
        }
    }

    /**
     * Same check as checkOrderAmount, applied to the quantity field, with no formatted value.
     */
    private void checkOrderQuantity(String amountDebugKeyWord) {
        if (isTextSameAccount(order_quantity.getText().toString())) {
            amountLogSaveAndUpload(amountDebugKeyWord, order_quantity.getText().toString(), "");
        }
    }

    /**
     * Exact, case-sensitive comparison of the field text with the account name returned by
     * UserUtil.
     */
    private Boolean isTextSameAccount(String text) {
        return text.equals(UserUtil.getLastLoginAccount());
    }

    /**
     * Builds one log line from the order type, key word, raw and formatted values, field focus
     * states and device details, then saves it as a fail log and uploads the log file.
     */
    private void amountLogSaveAndUpload(String amountDebugKeyWord, String amount, String formattedAmount) {
        String amountDebugLog = "mOrderType:" + mOrderType +
                "   amountDebugKeyWord:" + amountDebugKeyWord +
                "   amount:" + amount +
                "   formattedAmount:" + formattedAmount +
                getEditTextViewFocusStatus() +
                getMobileMessage();
        LogServerManager.saveFailLog(amountDebugLog);
        LogServerManager.uploadLogFile();
    }

    /**
     * Adds the OS release, device model and brand from android.os.Build to the diagnostic log
     * line.
     */
    private String getMobileMessage() {
        return "   系統版本:" + Build.VERSION.RELEASE +
                "   型號:" + Build.MODEL +
                "   製造商:" + Build.BRAND;
    }

    /**
     * Records whether the quantity field and the transaction password field had focus when the log
     * was written.
     */
    private String getEditTextViewFocusStatus() {
        return "   是否正在輸入amount欄位:" + order_quantity.hasFocus() +
                "   是否正在輸入transPasswd欄位:" + mTransactionPasswordEditTextView.hasFocus();
    }

    /**
     * An empty quantity counts as 0; any other text goes straight to Integer.parseInt.
     */
    private int getQuantity() {
        return order_quantity.getText().length() == 0 ? 0 : Integer.parseInt(order_quantity.getText().toString());
    }

    /**
     * Returns 0 for an empty field and for text that does not parse as an int, because the
     * exception is caught and ignored.
     */
    private int getAmount() {
        int amount = 0;
        try {
            if (order_amount.getText().length() != 0) {
                amount = Integer.parseInt(order_amount.getText().toString());
            }
        } catch (Exception e) {
            //pass
        }
        return amount;
    }

    /**
     * Computes the minimum split quantity sent with orderadd. Only when split is selected and the
     * quantity is at least twice the lower bound is it divided by the maximum split count and
     * rounded up to the increment base, but never below the lower bound. With quantity 1000, lower
     * bound 100, max split 3 and base 100, 333.33 rounds up to 400 and the result is "400.0";
     * quantity 150 with the same bounds is returned unchanged as "150.0".
     */
    private String getMinQuantity(String quantity) {
        float returnQuantity = Float.parseFloat(quantity);
        if (SplitType.SPLIT == mSelectSplitType &&
                (returnQuantity >= mTransactionAmountSetting.getQuantityLowerBound() * 2)) {
            int quantityIncrementBase = mTransactionAmountSetting.getQuantityIncrementBase();
            float quantityWithMaxOrderSplit = returnQuantity / mTransactionAmountSetting.getMaxOrderSplit();
            // Rounds up to the next multiple only when the quotient is not already a whole
            // multiple of the increment base.
            if (quantityWithMaxOrderSplit % quantityIncrementBase != 0) {
                quantityWithMaxOrderSplit = (((int) (quantityWithMaxOrderSplit / quantityIncrementBase)) + 1) * quantityIncrementBase;
            }
            returnQuantity = Math.max(quantityWithMaxOrderSplit, mTransactionAmountSetting.getQuantityLowerBound());
        }
        // Concatenating the float gives its Java string form, so a whole value keeps its trailing
        // ".0".
        return returnQuantity + "";
    }

    /**
     * Skips validation on an empty quantity so that a fresh settings response after a tab switch
     * does not show an error on a blank field.
     */
    private void setClickTabQuantityErrorMessage() {
        if (!TextUtils.isEmpty(order_quantity.getText().toString())) {
            setQuantityErrorMessage();
        }
    }

    /**
     * Shows the quantity error text, or clears it when there is none, and returns true when an
     * error is shown.
     */
    private boolean setQuantityErrorMessage() {
        String errorMessage = getErrorQuantityMessage(getQuantity());
        mErrorQuantityTextView.setText(errorMessage);
        return !TextUtils.isEmpty(errorMessage);
    }

    /**
     * Shows the amount range error text, or clears it, and returns true when the amount is outside
     * the current range.
     */
    private boolean setAmountErrorMessage() {
        String errorMessage = getErrorAmountMessage(getAmount());
        mCustomAmountRangeErrorTextView.setText(errorMessage);
        return !TextUtils.isEmpty(errorMessage);
    }

    /**
     * Send-time validation that stops at the first failure and returns true to block sending. The
     * order is quantity, amount range, at least one selected account, a region, then a non-empty
     * transaction password.
     */
    private boolean setErrorInputMessage() {
        mPaymentErrorTextView.setText("");
        if (setQuantityErrorMessage()) {
            return true;
        }
        if (setAmountErrorMessage()) {
            return true;
        }
        // No bank and no QR code selected; the message wording depends on whether the user pays
        // (buy) or receives (sell).
        if (mSelectedBID.length() < 1 && TextUtils.isEmpty(mSelectedQRCode)) {
            mPaymentErrorTextView.setText(getString("buy".equals(mOrderType) ? R.string.need_paying_method : R.string.need_payment_method));
            return true;
        }
        if (choose_location_text.getText().length() < 1) {
            DialogUtil.showErrorMessage(mActivity, R.string.not_trading_region);
            return true;
        }
        // When this call returns true the password field is treated as empty and sending stops;
        // any dialog is shown by UiUtil.
        if (UiUtil.showEmptyTransationPasswordDialog(mActivity, mTransactionPasswordEditTextView)) {
            return true;
        }
        return false;
    }

    /**
     * Guests, users who still need a real name, and users never bound to the platform start on the
     * sell tab, because the buy tab is gated on those conditions.
     */
    private void initMember() {
        passwordMaskManager = new PasswordMaskManager();
        mOrderType = GlobalVars.isGuest() || GlobalVars.isNeedToSetRealName() || !GlobalVars.isPlatformBindingOnce() ? "sell" : "buy";
    }

    /**
     * Wires the text watchers and every click listener, sets up the password mask and biometric
     * icon, then colours the tab of the starting order type.
     */
    private void initView() {
        order_quantity.addTextChangedListener(quantityWatcher);
        order_amount.addTextChangedListener(amountWatcher);
        // resetData clears the form before the checks, so a refused switch to buy still empties
        // the inputs. The switch only happens in the callback of the real-name dialog, after the
        // binding, payment and guest checks have all passed.
        buy_button.setOnClickListener(view -> {
            resetData();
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
                        mOrderType = "buy";
                        setBuyAndSaleButtonUi(mOrderType);
                        setOrderAmount();
                        setView();
                        ExchangeOrderFragment.this.showProgressDialog();
                        transactionAmountSetting();
                        resetTransactionPasswordUi();
                    }
                });
            }
        });
        // Selling has no gating. The steps set the type, colour the tabs, clear the range through
        // setOrderAmount (quantity is focused and empty after resetData), refresh hints, refetch
        // settings for sell and clear the password.
        sale_button.setOnClickListener(view -> {
            resetData();
            mOrderType = "sell";
            setBuyAndSaleButtonUi("sell");
            setOrderAmount();
            setView();
            showProgressDialog();
            transactionAmountSetting();
            resetTransactionPasswordUi();
        });
        // Does nothing until settings have loaded or while validation fails; a sell runs a trial
        // first, and a buy submits directly with an empty trial ID.
        send_button.setOnClickListener(view -> {
            if (mTransactionAmountSetting == null || setErrorInputMessage()) {
                return;
            }
            if ("sell".equals(mOrderType)) {
                orderTrial();
            } else {
                orderAdd(order_quantity.getText().toString(), order_amount.getText().toString(), "");
            }
        });
        // Multi-select dialog over the cached accounts; the picked list comes back through
        // setSelectResult.
        pay_type_btn.setOnClickListener(view -> {
            SelectDialog.show(new SelectDialog.Builder<ReceiveAccountItem>(mActivity)
                    .setTitleRes(getReceivePaymentRes())
                    .setLimitTextRes(mOrderType == "buy" ? R.string.three_ways_payment : R.string.three_ways_receipt)
                    .setMaxSelectLimit(DIALOG_MAX_SELECT_LIMIT)
                    .setItems(getReceiveAccountItems())
                    .setShowBankCard(true)
                    .setOnClickListenerForMulti(this::setSelectResult));
        });
        // Filterable region list; the current text marks the selected row and a pick updates both
        // the shown title and the key sent to the server.
        choose_location_btn.setOnClickListener(view -> {
            SelectDialog.show(new SelectDialog.Builder<FilterActivity.RegionFilterDialogItem>(mActivity)
                    .setHint(R.string.enter_trading_region)
                    .setShowFilterView(true)
                    .setItems(mRegionManager.getAllRegion())
                    .setSelectedItemName(choose_location_text.getText().toString())
                    .setFilterType("region")
                    .setOnClickListener(item -> {
                        choose_location_text.setText(item.getSelectDialogItemTitle());
                        mRegion = item.getSelectDialogItemKey();
                    }));
        });
        mDescriptionIconImageView.setOnClickListener(view -> {
            // The main coin type is passed twice because the description string takes it in two
            // places.
            descriptionDialog(ResourceUtil.getString(R.string.order_add_description_content, GlobalVars.getMainCoinType(), GlobalVars.getMainCoinType()));
        });
        mSplitDetailIconImageView.setOnClickListener(view -> {
            showSplitDetailDialog();
        });
        mSplitEnableLayout.setOnClickListener(view -> {
            setSplitFunctionUI(SplitType.SPLIT);
        });
        mSplitDisableLayout.setOnClickListener(view -> {
            setSplitFunctionUI(SplitType.NO_SPLIT);
        });
        mWaitTimeDetailIconImageView.setOnClickListener(view -> {
            showWaitTimeDetailDialog();
        });
        // When the server disallows waiting, tapping enable shows an explanation and keeps the
        // current choice, while tapping disable is ignored without a message.
        mWaitTimeEnableLayout.setOnClickListener(view -> {
            if (!mCanUseWaitOrder) {
                showCanNotUseWaitDialog();
                return;
            }
            setWaitTimeFunctionUI(WaitTimeType.ENABLED);
        });
        mWaitTimeDisableLayout.setOnClickListener(view -> {
            if (!mCanUseWaitOrder) {
                return;
            }
            setWaitTimeFunctionUI(WaitTimeType.DISABLE);
        });
        mAutoMatchDetailIconImageView.setOnClickListener(view -> {
            showAutoMatchDetailDialog();
        });
        mAutoMatchEnableLayout.setOnClickListener(view -> {
            setAutoMatchFunctionUI(AutoMatchType.ENABLED);
        });
        mAutoMatchDisableLayout.setOnClickListener(view -> {
            setAutoMatchFunctionUI(AutoMatchType.DISABLE);
        });
        // The fingerprint icon is shown only when CheckUtil allows it for this activity; the
        // biometrics listener fills the password field and updates the mask icon.
        mBiometricImageView.setVisibility(CheckUtil.isShowTransactionPasswordFingerPrintIcon((BaseActivity) mActivity) ? View.VISIBLE : View.GONE);
        mBiometricImageView.setOnClickListener(new BiometricsManager().createOnClickListener((BaseActivity) mActivity, mTransactionPasswordEditTextView, mBiometricImageView, mTransactionPasswordMaskImageView));
        passwordMaskManager.setUi(mTransactionPasswordEditTextView, mTransactionPasswordMaskImageView);
        mTransactionPasswordMaskImageView.setOnClickListener(passwordMaskManager.createOnClickListener());

        // Applies the starting tab colours chosen by initMember; later tab changes call this again
        // from the click listeners.
        setBuyAndSaleButtonUi(mOrderType);
    }

    /**
     * Focus moves to quantity before clearing, so the quantity watcher's setOrderAmount runs while
     * quantity is focused and resets the range to 0~0. Clearing the amount also fires the amount
     * watcher, which rechecks the split availability.
     */
    private void resetData() {
        order_quantity.requestFocus();
        order_amount.setText("");
        order_quantity.setText("");
        pay_type_text.setText("");
        mSelectDialogItems = null;
        mSelectedBID = "";
        mSelectedQRCode = "";
    }

    /**
     * The parameter shadows the field of the same name; only the parameter is used, and any value
     * other than "buy" colours the sell tab.
     */
    final void setBuyAndSaleButtonUi(String mOrderType) {
        buy_button.setBackground(ContextCompat.getDrawable(mActivity, "buy".equals(mOrderType) ? R.drawable.tab_left_enable_background : R.drawable.tab_left_disable_background));
        buy_button.setTextColor(ContextCompat.getColor(mActivity, "buy".equals(mOrderType) ? R.color.text_selected : R.color.text_unselected));
        sale_button.setBackground(ContextCompat.getDrawable(mActivity, "buy".equals(mOrderType) ? R.drawable.tab_right_disable_background : R.drawable.tab_right_enable_background));
        sale_button.setTextColor(ContextCompat.getColor(mActivity, "buy".equals(mOrderType) ? R.color.text_unselected : R.color.text_selected));
    }

    /**
     * Current split choice, read by getMinQuantity; it starts as SPLIT and is replaced by each
     * settings response and by setSplitEditText.
     */
    private SplitType mSelectSplitType = SplitType.SPLIT;

    private enum SplitType {
        NONE,
        SPLIT,
        NO_SPLIT
    }

    /**
     * When the server allows splitting the section is shown with split selected; otherwise it is
     * hidden and no-split is stored so getMinQuantity returns the full quantity.
     */
    private void setSplitFunction() {
        if (mTransactionAmountSetting.isSplit()) {
            mSplitLayout.setVisibility(View.VISIBLE);
            setSplitFunctionUI(SplitType.SPLIT);
        } else {
            mSplitLayout.setVisibility(View.GONE);
            setSplitFunctionUI(SplitType.NO_SPLIT);
        }
    }

    /**
     * Stores the choice before updating the UI; NONE matches no case, so it is stored with no
     * change to the views.
     */
    private void setSplitFunctionUI(SplitType splitType) {
        mSelectSplitType = splitType;
        switch (mSelectSplitType) {
            case SPLIT:
                setFunctionEnableUI(mSplitEnableTextView, mSplitDisableTextView, mSplitEnableCheckImageView, mSplitDisableCheckImageView);
                break;
            case NO_SPLIT:
                setFunctionDisableUI(mSplitEnableTextView, mSplitDisableTextView, mSplitEnableCheckImageView, mSplitDisableCheckImageView);
                break;
        }
    }

    /**
     * Forces no-split and greys out both options, unlike setSplitFunctionUI, which always
     * highlights one of them.
     */
    private void systemDisableSplitFunction() {
        mSelectSplitType = SplitType.NO_SPLIT;
        setFunctionSystemDisableUI(mSplitEnableTextView, mSplitDisableTextView, mSplitEnableCheckImageView, mSplitDisableCheckImageView);
    }

    private enum WaitTimeType {
        NONE,
        ENABLED,
        DISABLE
    }

    /**
     * Wait option choice, sent as the handshake flag in orderadd; it starts disabled and each
     * settings response sets it to disabled again.
     */
    private WaitTimeType mSelectWaitTimeType = WaitTimeType.DISABLE;

    /**
     * When waiting is allowed the option resets to disabled but stays selectable; otherwise both
     * options are greyed and the choice is forced to disabled.
     */
    private void setWaitTimeFunction() {
        if (mCanUseWaitOrder) {
            setWaitTimeFunctionUI(WaitTimeType.DISABLE);
        } else {
            systemDisableWaitTimeFunction();
        }
    }

    private void setWaitTimeFunctionUI(WaitTimeType waitTimeType) {
        mSelectWaitTimeType = waitTimeType;
        switch (mSelectWaitTimeType) {
            case ENABLED:
                setFunctionEnableUI(mWaitTimeEnableTextView, mWaitTimeDisableTextView, mWaitTimeEnableCheckImageView, mWaitTimeDisableCheckImageView);
                break;
            case DISABLE:
                setFunctionDisableUI(mWaitTimeEnableTextView, mWaitTimeDisableTextView, mWaitTimeEnableCheckImageView, mWaitTimeDisableCheckImageView);
                break;
        }
    }

    private void systemDisableWaitTimeFunction() {
        mSelectWaitTimeType = WaitTimeType.DISABLE;
        setFunctionSystemDisableUI(mWaitTimeEnableTextView, mWaitTimeDisableTextView, mWaitTimeEnableCheckImageView, mWaitTimeDisableCheckImageView);
    }

    private enum AutoMatchType {
        NONE,
        ENABLED,
        DISABLE
    }

    /**
     * Auto-match choice sent with orderadd; it starts enabled and every settings response resets
     * it to enabled.
     */
    private AutoMatchType mSelectAutoMatchType = AutoMatchType.ENABLED;

    private void setAutoMatchFunction() {
        setAutoMatchFunctionUI(AutoMatchType.ENABLED);
    }

    private void setAutoMatchFunctionUI(AutoMatchType autoMatchType) {
        mSelectAutoMatchType = autoMatchType;
        switch (mSelectAutoMatchType) {
            case ENABLED:
                setFunctionEnableUI(mAutoMatchEnableTextView, mAutoMatchDisableTextView, mAutoMatchEnableCheckImageView, mAutoMatchDisableCheckImageView);
                break;
            case DISABLE:
                setFunctionDisableUI(mAutoMatchEnableTextView, mAutoMatchDisableTextView, mAutoMatchEnableCheckImageView, mAutoMatchDisableCheckImageView);
                break;
        }
    }

    /**
     * The first text view and icon belong to the enable option and the second pair to the disable
     * option; this highlights the enable option.
     */
    private void setFunctionEnableUI(TextView tV1, TextView tV2, ImageView iV1, ImageView iV2) {
        tV1.setTextColor(ResourceUtil.getColor(R.color.main));
        tV2.setTextColor(ResourceUtil.getColor(R.color.gray_a2));
        iV1.setImageResource(R.drawable.btn_select_round_3);
        iV2.setImageResource(R.drawable.btn_select_round_1);
    }

    /**
     * Mirror of setFunctionEnableUI: highlights the disable option and dims the enable option.
     */
    private void setFunctionDisableUI(TextView tV1, TextView tV2, ImageView iV1, ImageView iV2) {
        tV1.setTextColor(ResourceUtil.getColor(R.color.gray_a2));
        tV2.setTextColor(ResourceUtil.getColor(R.color.main));
        iV1.setImageResource(R.drawable.btn_select_round_1);
        iV2.setImageResource(R.drawable.btn_select_round_3);
    }

    /**
     * Greys both texts and gives the disable icon a separate drawable, so the user sees the option
     * is locked rather than chosen.
     */
    private void setFunctionSystemDisableUI(TextView tV1, TextView tV2, ImageView iV1, ImageView iV2) {
        tV1.setTextColor(ResourceUtil.getColor(R.color.gray_a2));
        tV2.setTextColor(ResourceUtil.getColor(R.color.gray_a2));
        iV1.setImageResource(R.drawable.btn_select_round_1);
        iV2.setImageResource(R.drawable.btn_select_round_2);
    }

    /**
     * Copied from each settings response and read by the wait option listeners; it is true before
     * the first response arrives.
     */
    private boolean mCanUseWaitOrder = true;

    private void showCanNotUseWaitDialog() {
        DialogUtil.showErrorMessage(mActivity, R.string.error_waiting_function);
    }

    private void descriptionDialog(String content) {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.order_add_description_title)
                .setMessageText(content));
    }

    private void showSplitDetailDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.Instructions_for_splitting_orders)
                .setMessageText(R.string.order_splitting_instructions));
    }

    private void showWaitTimeDetailDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.waiting_function_instructions)
                .setMessageText(R.string.wait_function_notice));
    }

    private void showAutoMatchDetailDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.matching_function_description)
                .setMessageText(R.string.the_system_will_increase_the_transaction_speed));
    }

    /**
     * Builds the list once and reuses it until resetData clears it: every bank from GlobalVars,
     * and only the QR codes with APPROVED status.
     */
    private List<ReceiveAccountItem> getReceiveAccountItems() {
        if (mSelectDialogItems != null) {
            return mSelectDialogItems;
        }
        mSelectDialogItems = new ArrayList<>();
        for (Bank bank : GlobalVars.getBanks()) {
            mSelectDialogItems.add(new ReceiveAccountItem(bank));
        }
        for (QRCode qrCode : GlobalVars.getQRCodes()) {
            if (qrCode.getStatusType() == QRCode.StatusType.APPROVED)
                mSelectDialogItems.add(new ReceiveAccountItem(qrCode));
        }
        return mSelectDialogItems;
    }

    /**
     * Null or empty input clears the selection and the text. Otherwise banks and QR codes are
     * split into two ID strings, so picking banks 12 and 15 and QR code 7 gives mSelectedBID
     * "12,15", mSelectedQRCode "7" and the three names comma-joined in the text.
     */
    public void setSelectResult(List<ReceiveAccountItem> receiveAccountItems) {
        String payTypeText = "";
        mSelectedBID = "";
        mSelectedQRCode = "";
        if (receiveAccountItems == null || receiveAccountItems.isEmpty()) {
            pay_type_text.setText("");
            return;
        }
        for (ReceiveAccountItem item : receiveAccountItems) {
            if (item.isBank()) {
                Bank bank = item.getBank();
                mSelectedBID += bank.getBid() + ",";
                payTypeText += bank.getName() + ",";
                continue;
            }
            if (item.isQRCode()) {
                QRCode qrCode = item.getQRCode();
                mSelectedQRCode += qrCode.getQrCodeID() + ",";
                payTypeText += ResourceUtil.getString(qrCode.getNameRes()) + ",";
            }
        }
        // Each loop step appends a trailing comma, so the last one is removed from all three
        // strings.
        payTypeText = EditUtil.removeEndTargetChar(payTypeText, ",");
        mSelectedBID = EditUtil.removeEndTargetChar(mSelectedBID, ",");
        mSelectedQRCode = EditUtil.removeEndTargetChar(mSelectedQRCode, ",");
        pay_type_text.setText(payTypeText);
    }

    /**
     * Empties the password, masks it again, shows the closed-eye icon and re-enables the field and
     * its mask button.
     */
    final void resetTransactionPasswordUi() {
        //清空輸入的交易密碼
        mTransactionPasswordEditTextView.setText("");
        mTransactionPasswordEditTextView.setTransformationMethod(new PasswordTransformationMethod());
        mTransactionPasswordMaskImageView.setImageResource(R.drawable.all_btn_eyedisable_0);
        mTransactionPasswordEditTextView.setEnabled(true);
        mTransactionPasswordMaskImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Submits the order. When the quantity string is not all digits or exceeds ORDER_MAX_LIMIT it
     * returns before any request. The call sends the type, selected IDs, quantity, amount, trial
     * ID (empty for a buy), minimum split quantity, password, wait and auto-match flags and
     * region.
     */
    private void orderAdd(String quantity, String amount, String trialId) {
        if (isAmountInvalid(quantity)) {
            return;
        }
        showProgressDialog();
        PostAPI.getInstance().orderadd(mOrderType, mSelectedBID, mSelectedQRCode, quantity, amount, trialId, getMinQuantity(quantity), mTransactionPasswordEditTextView.getText().toString(), getNeedHandshakeType(), getAutoMatchType(), mRegion, new ApiCallback(mActivity, APItype.orderadd) {
            @Override
            public void onValidResponse(Object object) {
                OrderAdd orderAdd = (OrderAdd) object;
                // ADD returns to the exchange screen for the same order type after the info
                // dialog. LOCK means a match was made: waiting orders go to the processing order
                // list, and others open the locked order details. Other statuses show nothing.
                switch (orderAdd.getStatus()) {
                    case ADD:
                        DialogUtil.showInfo(ExchangeOrderFragment.this.mActivity, R.string.order_add_success, (dialog, which) -> {
                            ((MainActivity) ExchangeOrderFragment.this.mActivity).showFragment(FragmentType.exchange, ExchangeFragment.newBundle(mOrderType));
                        });
                        break;
                    case LOCK:
                        DialogUtil.showInfo(ExchangeOrderFragment.this.mActivity, R.string.match_has_been_completed, (dialog, which) -> {
                            if (orderAdd.isWaitingOrder()) {
                                ((MainActivity) ExchangeOrderFragment.this.mActivity).showFragment(FragmentType.exchangeOrderList, ExchangeOrderListFragment.newBundle("status_processing", true));
                            } else {
                                startActivity(LockOrderInfoActivity.newIntent(ExchangeOrderFragment.this.mActivity, orderAdd.getOrderId(), orderAdd.getOrderSerial(), FragmentType.exchange));
                            }
                        });
                        break;
                }
            }

            @Override
            public void showInvalidResponseDialogOnClickListener(String errorCode) {
                // Error E20438 sends the user to the wallet switching screen; every other error
                // falls back to the default dialog handling.
                if (ErrorCodeUtil.ErrorCodeInfo.E20438.equals(errorCode)) {
                    ((MainActivity) ExchangeOrderFragment.this.mActivity).showFragment(FragmentType.switchWallet);
                } else {
                    super.showInvalidResponseDialogOnClickListener(errorCode);
                }
            }
        });
    }

    /**
     * Converts the wait choice to the string flag the API takes; anything but ENABLED, including
     * NONE, sends "false".
     */
    private String getNeedHandshakeType() {
        switch (mSelectWaitTimeType) {
            case ENABLED:
                return "true";
            default:
                return "false";
        }
    }

    /**
     * Same conversion for the auto-match choice: only ENABLED sends "true".
     */
    private String getAutoMatchType() {
        switch (mSelectAutoMatchType) {
            case ENABLED:
                return "true";
            default:
                return "false";
        }
    }

    /**
     * Checks the string it is given, which orderAdd passes as the quantity: non-digit text or a
     * value above ORDER_MAX_LIMIT counts as invalid.
     */
    private Boolean isAmountInvalid(String amount) {
        if (!CheckUtil.isAllNumbers(amount))
            return true;
        if (Integer.valueOf(amount) > GlobalVars.ORDER_MAX_LIMIT)
            return true;

        return false;
    }

    private enum ApiStatus {
        BEGIN
    }

    /**
     * BEGIN is the only status; it loads the transaction amount setting on startup.
     */
    private void callApi(ApiStatus apiStatus) {
        switch (apiStatus) {
            case BEGIN:
                transactionAmountSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Requests settings for the current order type. The response stores them, updates the wait
     * flag and the global upper trade amount, then resets the option sections, amount field, unit
     * text and quantity error. The global amount is set before the error check because the upper
     * bound message reads it.
     */
    final void transactionAmountSetting() {
        showProgressDialog();
        PostAPI.getInstance().transactionAmountSetting(mOrderType, new ApiCallback(mActivity, APItype.transactionAmountSetting) {
            @Override
            public void onValidResponse(Object object) {
                mTransactionAmountSetting = (TransactionAmountSetting) object;
                mCanUseWaitOrder = mTransactionAmountSetting.canUseWaitOrder();
                GlobalVars.setUpperTradeAmount(mTransactionAmountSetting.getQuantityUpperBound());
                setSplitFunction();
                setWaitTimeFunction();
                setAutoMatchFunction();
                setCustomAmountRangeView();
                setUnitTextView();
                setClickTabQuantityErrorMessage();
                showUnmaskView();
            }
        });
    }

    /**
     * The amount field can be typed into only by non-guests when the settings allow a price
     * difference; otherwise it keeps the value copied from the quantity and looks disabled.
     */
    private void setCustomAmountRangeView() {
        order_amount.setFocusableInTouchMode(!GlobalVars.isGuest() && mTransactionAmountSetting.isUsePriceDiff());
        order_amount.setBackgroundResource(!GlobalVars.isGuest() && mTransactionAmountSetting.isUsePriceDiff() ?
                R.drawable.edit_text_select_background : R.drawable.edit_text_disable_background);
    }

    /**
     * Sell path: requests a trial for the entered quantity, attaches the typed amount to the
     * returned trial and shows it in a selection dialog; the picked trial's quantity, amount and
     * trial ID are then passed to orderAdd.
     */
    private void orderTrial() {
        showProgressDialog();
        checkOrderAmount("before call orderTrial api", "");
        PostAPI.getInstance().orderTrial(order_quantity.getText().toString(), PostAPI.OrderTrialType.ADD, new ApiCallback(mActivity, APItype.orderTrial) {
            @Override
            public void onValidResponse(Object object) {
                OrderTrial orderTrial = (OrderTrial) object;
                orderTrial.setCustomAmount(Integer.parseInt(order_amount.getText().toString()));
                DialogUtil.showOrderTrial(ExchangeOrderFragment.this.mActivity, new OrderTrialSelectDialogItem(orderTrial), item -> {
                    OrderTrial selectedItem = item.getItem();
                    ExchangeOrderFragment.this.showProgressDialog();
                    orderAdd(selectedItem.getQuantity() + "", selectedItem.getAmount() + "", selectedItem.getTrialId());
                });
            }

            @Override
            public void showInvalidResponseDialog(String errorCode, String errorMsg, Object o) {
                OrderTrial orderTrial = (OrderTrial) o;
                if (ErrorCodeUtil.ErrorCodeInfo.E20707.equals(errorCode)) {
                    DialogUtil.showErrorCode(ExchangeOrderFragment.this.mActivity, errorCode, ResourceUtil.getString(R.string.error_no_fee_first, EditUtil.decimalFormat(orderTrial.getExtraNoCharge(), WalletUtil.WalletType.getInstance(orderTrial.getExtraCoinType()))));
                } else if (ErrorCodeUtil.ErrorCodeInfo.E20446.equals(errorCode)) {
                    DialogUtil.showErrorCode(ExchangeOrderFragment.this.mActivity, errorCode, ResourceUtil.getString(R.string.limit_feefreeG_cannot_lessthan_your_balance, EditUtil.integerFormat(orderTrial.getQuantityLowerBound()), EditUtil.integerFormat(orderTrial.getExtraNoCharge())));
                } else {
                    super.showInvalidResponseDialog(errorCode, errorMsg, o);
                }
            }
        });
    }

    /**
     * Shows a two-step guide over the buy and sell tabs after every settings response until the
     * user taps finish on the second step, which stores the flag that skips it from then on.
     */
    private void showUnmaskView() {
        if (SharedPreferencesManager.getInstance().getBoolean("key_exchange_order_unmask_description_complete")) {
            return;
        }
        new PartUnmaskView(mActivity)
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(buy_button)
                        .setDescriptionText(ResourceUtil.getString(R.string.exchange_order_buy_description, GlobalVars.getMainCoinType()))
                        .setButtonText(R.string.next)
                )
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(sale_button)
                        .setBackground(R.drawable.all_img_9_right_png_0)
                        .setDescriptionText(ResourceUtil.getString(R.string.exchange_order_sell_description, GlobalVars.getMainCoinType()))
                        .setButtonText(R.string.finish)
                        .setOnClickListener(new PartUnmaskView.OnClickListener() {
                            @Override
                            public void onClick() {
                                SharedPreferencesManager.getInstance().putBoolean("key_exchange_order_unmask_description_complete", true);
                            }
                        })
                )
                .addToViewGroup(getRootView());
    }

    /**
     * Returns early while settings are missing, as happens when setView runs before the first
     * response.
     */
    private void setUnitTextView() {
        if (mTransactionAmountSetting == null) {
            return;
        }
        mUnitTextView.setText(getQuantityDescription());
    }

    /**
     * A buy shows only the lower bound; a sell shows the range from the lower bound to
     * getSellQuantityDescriptionUpperLimit.
     */
    private String getQuantityDescription() {
        return "buy".equals(mOrderType) ? ResourceUtil.getString(R.string.lower_amount, getOrderTypeString(), EditUtil.integerFormat(mTransactionAmountSetting.getQuantityLowerBound()), GlobalVars.getMainCoinType()) :
                ResourceUtil.getString(R.string.quantity_range, getOrderTypeString(), EditUtil.integerFormat(mTransactionAmountSetting.getQuantityLowerBound()), EditUtil.integerFormat(getSellQuantityDescriptionUpperLimit()), GlobalVars.getMainCoinType());
    }

    /**
     * The smaller of the app-wide order limit and the server's upper bound, so the text never
     * shows more than either allows.
     */
    private int getSellQuantityDescriptionUpperLimit() {
        return Math.min(GlobalVars.ORDER_MAX_LIMIT, mTransactionAmountSetting.getQuantityUpperBound());
    }

    private String getOrderTypeString() {
        return ResourceUtil.getString("buy".equals(mOrderType) ? R.string.buy : R.string.sell);
    }

    private boolean isEmptyQuantity() {
        return TextUtils.isEmpty(order_quantity.getText().toString());
    }

    /**
     * Checks run in order and the first failure wins. Above the upper bound the field is rewritten
     * to that bound, which fires the quantity watcher again with the capped value. With increment
     * base 100, quantity 250 fails the multiple check because 250 % 100 = 50, and a sell above the
     * wallet balance fails last.
     */
    private String getErrorQuantityMessage(int quantity) {
        if (isSellQuantityNotAvailable() && isEmptyQuantity()) {
            return ResourceUtil.getString(R.string.input_order_amount);
        }
        if (!isSellQuantityNotAvailable() && quantity < mTransactionAmountSetting.getQuantityLowerBound()) {
            return ResourceUtil.getString(R.string.number_cannot_less_than_one, EditUtil.integerFormat(mTransactionAmountSetting.getQuantityLowerBound()));
        }
        if (quantity > mTransactionAmountSetting.getQuantityUpperBound()) {
            setQuantityUpperLimit(mTransactionAmountSetting.getQuantityUpperBound());
            return ResourceUtil.getString(R.string.number_cannot_bigger_than_one, EditUtil.integerFormat(GlobalVars.getUpperTradeAmount().intValue()));
        }
        if (quantity > GlobalVars.ORDER_MAX_LIMIT) {
            setQuantityUpperLimit(GlobalVars.ORDER_MAX_LIMIT);
            return ResourceUtil.getString(R.string.number_cannot_bigger_than_one, EditUtil.integerFormat(GlobalVars.ORDER_MAX_LIMIT));
        }
        if (!isSellQuantityNotAvailable() && quantity % mTransactionAmountSetting.getQuantityIncrementBase() != 0) {
            return ResourceUtil.getString(R.string.number_needs_times, mTransactionAmountSetting.getQuantityIncrementBase());
        }
        if ("sell".equals(mOrderType) && WalletUtil.getMainCoin() < getQuantity()) {
            return ResourceUtil.getString(R.string.your_coin_insufficient, GlobalVars.getMainCoinType());
        }
        return "";
    }

    /**
     * True for a sell whose lower and upper bounds are both 0; then an empty quantity asks for
     * input, and the lower bound and increment checks are skipped.
     */
    private boolean isSellQuantityNotAvailable() {
        return "sell".equals(mOrderType) && mTransactionAmountSetting.getQuantityLowerBound() == 0 && mTransactionAmountSetting.getQuantityUpperBound() == 0;
    }

    /**
     * The range is inclusive: with a range of 149~151, 149 and 151 pass while 148 and 152 fail.
     */
    private String getErrorAmountMessage(int amount) {
        if (amount < getMinCustomAmount() || amount > getMaxCustomAmount()) {
            return ResourceUtil.getString(R.string.not_exceed_amount_range);
        }
        return "";
    }

    /**
     * Splitting is offered only while the amount equals the quantity. A different amount forces
     * no-split and locks both options, and because that stores NO_SPLIT, unlocking later shows
     * no-split rather than any earlier split choice.
     */
    private void setSplitEditText() {
        if (getAmount() == getQuantity()) {
            mSplitEnableLayout.setEnabled(true);
            mSplitDisableLayout.setEnabled(true);
            setSplitFunctionUI(mSelectSplitType);
        } else {
            mSplitEnableLayout.setEnabled(false);
            mSplitDisableLayout.setEnabled(false);
            systemDisableSplitFunction();
        }
    }

    /**
     * Replaces the quantity text with the limit and moves the cursor to the end so further typing
     * continues after it.
     */
    private void setQuantityUpperLimit(int limit) {
        order_quantity.setText(String.valueOf(limit));
        order_quantity.setSelection(order_quantity.length());
    }

    /**
     * Each quantity change rebuilds the amount and range through setOrderAmount, which only acts
     * while the quantity field has focus.
     */
    private TextWatcher quantityWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setOrderAmount();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Fires for typed amounts and for the amount that setOrderAmount copies in, so each quantity
     * edit also rechecks the range and the split availability.
     */
    private TextWatcher amountWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkAmount();
            setSplitEditText();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
