/*
 * Lets the user take up a listed exchange order. The order item, rate and list order type come
 * from the launching Intent; the screen shows limits, price and payment choices, checks the typed
 * quantity and transaction password, and then submits. When the item's order type is "buy",
 * submitting calls orderTrial, lets the user pick a trial in a dialog, then calls orderLock with
 * that trial id; any other type calls orderLock directly with an empty trial id. A lock either
 * opens a wait dialog or starts LockOrderInfoActivity. The selected payment indices are state
 * shared by validation and request building, and a 40-second background countdown closes the
 * screen on its own.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Adapter.ExchangeBuyPaymentAdapter;
import net.soldevel.Adapter.ExchangeBuyPaymentSelfAdapter;
import net.soldevel.Adapter.FunctionTypeAdapter;
import net.soldevel.Adapter.PayTypeAdapter;
import net.soldevel.BaseActivity;
import net.soldevel.Dialog.DialogItem.OrderTrialSelectDialogItem;
import net.soldevel.Fragment.ExchangeFragment;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Type.FunctionType;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.Utils.manager.BiometricsManager;
import net.soldevel.Utils.manager.PasswordMaskManager;
import net.soldevel.Utils.manager.WaitTimeDialogManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.ExchangeItem;
import net.soldevel.presenter.entities.OrderLock;
import net.soldevel.presenter.entities.OrderTrial;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.QueryRate;

public class ExchangeBuyActivity extends BaseActivity {

    /**
     * Only these characters can be typed into the quantity field, so it never holds a sign,
     * decimal point or separator.
     */
    private static final String QUANTITY_LIMIT = "0123456789";

    private static final String KEY_EXCHANGE_ITEM = "key_exchange_item";
    private static final String KEY_QUERY_RATE = "KEY_QUERY_RATE";
    private static final String KEY_LIST_ORDER_TYPE = "key_list_order_type";

    /**
     * Builds the launch Intent; initMember reads these three extras back under the same keys, and
     * a missing item makes initMember fail on its first use.
     */
    public static Intent newInstance(Context context, ExchangeItem exchangeItem, QueryRate queryRate,String listOrderType) {
        return new Intent(context, ExchangeBuyActivity.class)
                .putExtra(KEY_EXCHANGE_ITEM, exchangeItem)
                .putExtra(KEY_QUERY_RATE, queryRate)
                .putExtra(KEY_LIST_ORDER_TYPE,listOrderType);
    }

    private View mBackView;
    private TextView titleTextView;
    private Button send_button,countdown_button,buy_all_btn;
    private RecyclerView mPayTpeRecyclerView,mFunctionTypeRecyclerView;
    private ArrayList<PayType> payTypeData = new ArrayList<>();
    private TextView mQuantityTextView;
    private EditText mQuantityEditView, mAmountEditView;
    private ArrayList<FunctionType> functionTypeData = new ArrayList<>();
    /**
     * Seconds left before the screen closes itself; the countdown thread decrements it while the
     * UI thread reads it to set the button text.
     */
    private int mCountDownTime = 40;
    private TextView mUnitCoinTextView;
    private TextView mAmountErrorTextView;
    private TextView mMaxAmountTextView;
    private TextView mPriceTextView;
    private TextView mPublicChooseReceivePayTypeTextView;
    private TextView mPaymentHintTextView;
    /**
     * Rows for the "public" payment list; for a "buy" item they come from the user's own banks and
     * QR codes, otherwise from the item's.
     */
    private List<PayTypeSelect> mPayTypeSelects;
    /**
     * Rows for the user's own payment list, always built from GlobalVars; the list is only shown
     * when the item is not "buy".
     */
    private List<PayTypeSelect> mSelfPayTypeSelects;
    /**
     * Index into mPayTypeSelects of the chosen row; only setPublicPayType changes it, and request
     * building reads it.
     */
    private int mPublicSelectedPosition = 0;
    private int mSelfSelectedPosition = 0;
    private ExchangeBuyPaymentAdapter mExchangeBuyPublicPaymentAdapter;
    private RecyclerView mPublicPaymentRecyclerView;
    private ExchangeBuyPaymentSelfAdapter mExchangeBuySelfPaymentAdapter;
    private RecyclerView mSelfPaymentRecyclerView;
    private EditText mTransactionPasswordEditTextView;
    private ImageView mTransactionPasswordMaskImageView;
    private ExchangeItem mExchangeItem;
    private QueryRate mQueryRate;
    private ConstraintLayout mVipStatusBackgroundView;
    private TextView mVipStatusTextView;
    private TextView mBiometricTextView;
    private View mSelfPaymentLayout;
    private WaitTimeDialogManager waitTimeDialogManager;
    private PasswordMaskManager passwordMaskManager;
    private String mListOrderType;

    /**
     * Order matters: initMember builds the adapters and lists that initView attaches, and findView
     * must run before initView and setView touch any view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_buy);

        initMember();
        findView();
        initView();
        setView();
        orderCountDown();
    }

    /**
     * Closes the wait dialog if it is still up, so it is not left attached to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitTimeDialogManager.getMAlertDialog() != null && waitTimeDialogManager.getMAlertDialog().isShowing()) {
            waitTimeDialogManager.dismissWaitMatchDialog();
        }
    }

    private void findView() {
        titleTextView = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
        mMaxAmountTextView = findViewById(net.soldevel.gplayer_a.R.id.amount_text);
        mQuantityTextView = findViewById(R.id.quantity_text_view);
        send_button = findViewById(net.soldevel.gplayer_a.R.id.send_button);
        countdown_button = findViewById(R.id.countdown_button);
        buy_all_btn = findViewById(R.id.buy_all_btn);
        mAmountEditView = findViewById(R.id.buy_amount);
        mQuantityEditView = findViewById(R.id.xcoin_buy_amount);
        mUnitCoinTextView = findViewById(R.id.activity_exchange_unit);
        mPayTpeRecyclerView = findViewById(R.id.activity_exchange_buy_pay_type_recycle_view);
        mFunctionTypeRecyclerView = findViewById(R.id.adapter_exchange_function_type_recycle_view);
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mPriceTextView = findViewById(R.id.price_text);
        mAmountErrorTextView = findViewById(R.id.xcoin_buy_amount_error_msg);
        mPublicChooseReceivePayTypeTextView = findViewById(R.id.public_choose_receive_pay_type);
        mTransactionPasswordEditTextView = findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text);
        mTransactionPasswordMaskImageView = findViewById(net.soldevel.gplayer_a.R.id.transaction_password_mask_image_view);
        mPublicPaymentRecyclerView = findViewById(R.id.public_payment_recycler_view);
        mVipStatusBackgroundView = findViewById(R.id.vip_status_background_view);
        mVipStatusTextView = findViewById(R.id.cell_exchange_item_vip_status);
        mBiometricTextView = findViewById(R.id.activity_exchange_buy_biometric_image_view);
        mPaymentHintTextView = findViewById(R.id.public_payment_hint_text_view);
        mSelfPaymentLayout = findViewById(R.id.self_payment_layout);
        mSelfPaymentRecyclerView = findViewById(R.id.self_payment_recycler_view);
    }

    /**
     * Wires input filtering, buttons, adapters and the password helpers; the adapters were already
     * created by initMember.
     */
    private void initView() {
        mQuantityEditView.setKeyListener(DigitsKeyListener.getInstance(QUANTITY_LIMIT));
        mBackView.setOnClickListener(view -> finish());
        // Submit flow: validate first, then check the payment choice for the order type, then
        // either start a trial or lock directly.
        send_button.setOnClickListener(view -> {
            if (isError()) {
                return;
            }
            // For a "buy" item the chosen public row's type must match one of the pay types the
            // item offers, e.g. a "BANK" row needs a PayType named BANK in payTypeData.
            if (isOrderTypeTypeBuy()) {
                if (!hasPayTypeWithOrder(payTypeData, mPayTypeSelects.get(mPublicSelectedPosition).getType())) {
                    DialogUtil.showInfo(mActivity, R.string.not_set_payment);
                    return;
                }
            } else {
                if (!CheckUtil.isSelectSamePayType(mPayTypeSelects.get(mPublicSelectedPosition), mSelfPayTypeSelects.get(mSelfSelectedPosition))) {
                    DialogUtil.showInfo(mActivity, R.string.receipt_payment_same_type);
                    return;
                }
            }
            // Only "buy" items go through a trial first; other items lock straight away with an
            // empty trial id.
            if (isOrderTypeTypeBuy()) {
                orderTrial();
            } else {
                orderLock(mQuantityEditView.getText().toString(), "");
            }
        });
        countdown_button.setOnClickListener(view -> {
            finish();
        });
        // Fills in the item's full quantity, floored. setText already fires the watcher, which
        // validates and recomputes the amount, so the extra updateAmount only repeats that work.
        buy_all_btn.setOnClickListener(view -> {
            mQuantityEditView.setText(EditUtil.floorFormat(mExchangeItem.getQuantity()));
            updateAmount();
        });
        mPayTpeRecyclerView.setAdapter(new PayTypeAdapter(payTypeData));
        mFunctionTypeRecyclerView.setAdapter(new FunctionTypeAdapter(functionTypeData));
        mPublicPaymentRecyclerView.setAdapter(mExchangeBuyPublicPaymentAdapter);
        mSelfPaymentRecyclerView.setAdapter(mExchangeBuySelfPaymentAdapter);
        // Each edit revalidates and recomputes the amount, so the error text and the amount field
        // always follow what was typed.
        mQuantityEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isErrorInput();
                updateAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The biometric button fills the password field through BiometricsManager and is only
        // shown when CheckUtil allows it.
        mBiometricTextView.setVisibility(CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity) ? View.VISIBLE : View.GONE);
        mBiometricTextView.setOnClickListener(new BiometricsManager().createOnClickListener(mActivity, mTransactionPasswordEditTextView, mBiometricTextView, mTransactionPasswordMaskImageView));
        passwordMaskManager.setUi(mTransactionPasswordEditTextView, mTransactionPasswordMaskImageView);
        mTransactionPasswordMaskImageView.setOnClickListener(passwordMaskManager.createOnClickListener());
    }

    /**
     * Matches by enum constant name against the row type string, so the strings returned by
     * PayTypeSelect.getType must equal PayType names exactly.
     */
    private Boolean hasPayTypeWithOrder(ArrayList<PayType> payTypeData, String payTypeSelectType) {
        for(PayType type : payTypeData) {
            if(type.name().equals(payTypeSelectType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bank rows always come before QR rows; a null list adds nothing, so two nulls give an empty
     * list.
     */
    private List<PayTypeSelect> createPayTypeSelect(List<Bank> banks, List<QRCode> qrCodes) {
        List<PayTypeSelect> payTypeSelects = new ArrayList<>();
        if (banks != null) {
            for (Bank bank : banks) {
                payTypeSelects.add(new PayTypeSelect(bank));
            }
        }
        if (qrCodes != null) {
            for (QRCode qrcode : qrCodes) {
                payTypeSelects.add(new PayTypeSelect(qrcode));
            }
        }
        return payTypeSelects;
    }

    /**
     * Checks run in a fixed order and only the first failing one sets the message, which goes into
     * the error view; an empty message means the quantity is valid. Example: with a lower limit of
     * 100 and an increment base of 100, typing 250 passes the limit checks but 250 % 100 = 50, so
     * the multiple-of message is shown.
     */
    private boolean isErrorInput() {
        String errorMessage = "";
        double quantity = getQuantity();
        // An empty field counts as 0, so it fails here whenever the lower limit is above 0.
        if (quantity < mExchangeItem.getLowerLimit()) {
            errorMessage = ResourceUtil.getString(R.string.number_cannot_less_than_one, EditUtil.integerFormat(mExchangeItem.getLowerLimit()));
        } else if(quantity > GlobalVars.getUpperTradeAmount().intValue()) {
            // Clamping rewrites the field, which fires the watcher again and revalidates the new
            // value. This outer call sets its message afterwards, so its text is the one left on
            // screen.
            setQuantityLimit();
            errorMessage = ResourceUtil.getString(R.string.number_cannot_bigger_than_one, EditUtil.integerFormat(GlobalVars.getUpperTradeAmount().intValue()));
        }else if (quantity > GlobalVars.ORDER_MAX_LIMIT) {
            setQuantityLimit();
            errorMessage = ResourceUtil.getString(R.string.number_cannot_bigger_than_one, EditUtil.integerFormat(GlobalVars.ORDER_MAX_LIMIT));
        } else if (quantity % mExchangeItem.getIncrementBase() != 0) {
            errorMessage = ResourceUtil.getString(R.string.number_needs_times, mExchangeItem.getIncrementBase());
        } else if (quantity > mExchangeItem.getUpperLimit()) {
            errorMessage = ResourceUtil.getString(R.string.cannot_greater_than_order);
        } else if ("buy".equals(mExchangeItem.getOrderType())){
            if (quantity > WalletUtil.getMainCoin()) {
                errorMessage = ResourceUtil.getString(R.string.your_coin_insufficient, mExchangeItem.getCoinType());
            }
        }
        mAmountErrorTextView.setText(errorMessage);
        return !TextUtils.isEmpty(errorMessage);
    }

    /**
     * Quantity errors come first; the empty-password check runs only once the quantity is valid.
     */
    private boolean isError() {
        if (isErrorInput()) {
            return true;
        }
        if (UiUtil.showEmptyTransationPasswordDialog(mActivity, mTransactionPasswordEditTextView)) {
            return true;
        }
        return false;
    }

    /**
     * Parsing as double works because the key listener allows digits only; empty text gives 0.
     */
    private double getQuantity() {
        return TextUtils.isEmpty(mQuantityEditView.getText()) ? 0 : Double.parseDouble(mQuantityEditView.getText().toString());
    }

    /**
     * Reads the extras and builds both payment lists and adapters. The two setXxxPayType calls
     * select index 0 of each list and set the buy flag on every row, which PayTypeSelect.getValue
     * relies on. Both lists need at least one row for this.
     */
    private void initMember() {
        Intent intent = getIntent();
        mExchangeItem = (ExchangeItem) intent.getSerializableExtra(KEY_EXCHANGE_ITEM);
        mQueryRate = (QueryRate) intent.getSerializableExtra(KEY_QUERY_RATE);
        mListOrderType = intent.getStringExtra(KEY_LIST_ORDER_TYPE);
        // The pay types and function types the item offers drive the two read-only icon lists.
        payTypeData = (ArrayList) PayType.getPayTypes(mExchangeItem.getBanks(), mExchangeItem.getQRCodes());
        functionTypeData = (ArrayList) FunctionType.getFunctionTypes(mExchangeItem.isRealName(), mExchangeItem.isNeedHandshake());
        // The public list follows getBanks/getQRCodes, so its source depends on the order type.
        mPayTypeSelects = createPayTypeSelect(getBanks(), getQRCodes());
        mExchangeBuyPublicPaymentAdapter = new ExchangeBuyPaymentAdapter(mPayTypeSelects);
        mExchangeBuyPublicPaymentAdapter.setOnClickListener(position -> setPublicPayType(position));
        mSelfPayTypeSelects = createPayTypeSelect(GlobalVars.getBanks(), GlobalVars.getApprovedQrCodes());
        mExchangeBuySelfPaymentAdapter = new ExchangeBuyPaymentSelfAdapter(mSelfPayTypeSelects);
        mExchangeBuySelfPaymentAdapter.setOnClickListener(position -> setSelfPayType(position));
        waitTimeDialogManager = new WaitTimeDialogManager(mActivity);
        passwordMaskManager = new PasswordMaskManager();
        setPublicPayType(mPublicSelectedPosition);
        setSelfPayType(mSelfSelectedPosition);
    }

    /**
     * For a "buy" item the user chooses among their own banks; otherwise they choose among the
     * item's banks.
     */
    private List<Bank> getBanks() {
        return isOrderTypeTypeBuy() ? GlobalVars.getBanks() : mExchangeItem.getBanks();
    }

    private List<QRCode> getQRCodes() {
        return isOrderTypeTypeBuy() ? GlobalVars.getApprovedQrCodes() : mExchangeItem.getQRCodes();
    }

    /**
     * Compares the item's order type with "buy" exactly; any other value, including another case,
     * counts as not buy.
     */
    private Boolean isOrderTypeTypeBuy() {
        return mExchangeItem.getOrderType().equals("buy");
    }

    /**
     * Hides the marker on every row and refreshes each row's buy-dependent fields, then marks only
     * the given position and stores it. Only one row has VISIBLE at a time, and that is how the
     * adapter shows the selection.
     */
    private void setPublicPayType(int publicSelectedPosition) {
        for (PayTypeSelect payTypeSelect : mExchangeBuyPublicPaymentAdapter.getData()) {
            payTypeSelect.setVisibility(View.INVISIBLE);
            payTypeSelect.setBankAccountVisibility(isOrderTypeTypeBuy() ? View.VISIBLE : View.GONE);
            payTypeSelect.setIsOrderTypeTypeBuy(isOrderTypeTypeBuy());
        }
        mExchangeBuyPublicPaymentAdapter.getData().get(publicSelectedPosition).setVisibility(View.VISIBLE);
        mPublicSelectedPosition = publicSelectedPosition;
        mExchangeBuyPublicPaymentAdapter.notifyDataSetChanged();
    }

    /**
     * Same selection rule as setPublicPayType, applied to the user's own list and
     * mSelfSelectedPosition.
     */
    private void setSelfPayType(int selfSelectedPosition) {
        for (PayTypeSelect payTypeSelect : mExchangeBuySelfPaymentAdapter.getData()) {
            payTypeSelect.setVisibility(View.INVISIBLE);
            payTypeSelect.setBankAccountVisibility(isOrderTypeTypeBuy() ? View.VISIBLE : View.GONE);
            payTypeSelect.setIsOrderTypeTypeBuy(isOrderTypeTypeBuy());
        }
        mExchangeBuySelfPaymentAdapter.getData().get(selfSelectedPosition).setVisibility(View.VISIBLE);
        mSelfSelectedPosition = selfSelectedPosition;
        mExchangeBuySelfPaymentAdapter.notifyDataSetChanged();
    }

    /**
     * The labels are swapped by order type: a "buy" item shows the R.string.sell texts and hides
     * the user's own payment list; other items show the R.string.buy texts.
     */
    private void setView() {
        if (isOrderTypeTypeBuy()) {
            send_button.setText(R.string.sell);
            titleTextView.setText(R.string.sell);
            buy_all_btn.setText(R.string.all_sell);
            mPublicChooseReceivePayTypeTextView.setText(R.string.choose_your_payment);
            mPaymentHintTextView.setText(R.string.warning_remit_selected);
        } else {
            send_button.setText(R.string.buy);
            titleTextView.setText(R.string.buy);
            buy_all_btn.setText(R.string.all_buy);
            mPublicChooseReceivePayTypeTextView.setText(R.string.select_other_reception_payment);
            mPaymentHintTextView.setText(R.string.warning_specified_by_seller);
        }
        mQuantityEditView.setHint(R.string.input_order_amount);
        mQuantityTextView.setText(EditUtil.integerFormat(mExchangeItem.getQuantity()) + mExchangeItem.getCoinType() + getString(R.string.coin));
        mMaxAmountTextView.setText(EditUtil.integerFormat(mExchangeItem.getAmount()));
        mPriceTextView.setText("(" + ResourceUtil.getString(R.string.rate_colon) + ":" + EditUtil.decimalFormat(mExchangeItem.getPrice().doubleValue(), WalletUtil.WalletType.Main) + ")");
        mUnitCoinTextView.setText(getQuantityHints());
        mVipStatusBackgroundView.setVisibility(mExchangeItem.isOrderUserLevelUnVip() ? View.GONE : View.VISIBLE);
        mVipStatusTextView.setText(mExchangeItem.getOrderUserLevel());
        mSelfPaymentLayout.setVisibility(isOrderTypeTypeBuy() ? View.GONE : View.VISIBLE);
        // When the item cannot be split, the amount is fixed at the item's full amount;
        // updateAmount keeps it there.
        if(!mExchangeItem.isSplit()) {
            mAmountEditView.setText(EditUtil.integerFormat(mExchangeItem.getAmount()));
        }
    }

    /**
     * Returns the label for the action the user takes, which is the opposite side of the item's
     * order type.
     */
    private String getOrderTypeString() {
        return ResourceUtil.getString("buy".equals(mExchangeItem.getOrderType()) ? R.string.sell : R.string.buy);
    }

    /**
     * The loop runs on a background thread, and only the text update is posted to the UI thread.
     * "%02d" shows 9 as "09". When the count reaches 0 the screen finishes, even if the user never
     * acted. A screen that is finishing stops the loop.
     */
    private void orderCountDown() {
        new Thread(() -> {
            while (mCountDownTime > 0 && !isFinishing()) {
                mActivity.runOnUiThread(() -> countdown_button.setText(String.format("%02d", mCountDownTime) + getString(R.string.exchange_second_cancel)));
                SystemClock.sleep(1000);
                // The decrement comes after the sleep, so the first text shown is "40" and the
                // last is "01" before finish runs.
                mCountDownTime--;
            }
            finish();
        }).start();
    }

    /**
     * For a split item the amount is quantity × price, e.g. 200 × 6.5 = 1300, formatted for the
     * main wallet; an empty quantity clears the amount.
     */
    private void updateAmount() {
        if (!mExchangeItem.isSplit()) {
            mAmountEditView.setText(EditUtil.integerFormat(mExchangeItem.getAmount()));
            return;
        }
        mAmountEditView.setText(TextUtils.isEmpty(mQuantityEditView.getText()) ? "" :
                EditUtil.decimalFormat(getQuantity() * mExchangeItem.getPrice().doubleValue(), WalletUtil.WalletType.Main));
    }

    /**
     * Caps the typed value at the global upper trade amount, or else at ORDER_MAX_LIMIT, and puts
     * the cursor at the end of the new text. Empty text is left as it is.
     */
    private void setQuantityLimit() {
        if (mQuantityEditView.length() != 0) {
            if (Integer.valueOf(mQuantityEditView.getText().toString()) > GlobalVars.getUpperTradeAmount().intValue()) {
                mQuantityEditView.setText(GlobalVars.getUpperTradeAmount() + "");
                mQuantityEditView.setSelection((GlobalVars.getUpperTradeAmount() + "").length());
            } else if (Integer.valueOf(mQuantityEditView.getText().toString()) > GlobalVars.ORDER_MAX_LIMIT) {
                mQuantityEditView.setText(GlobalVars.ORDER_MAX_LIMIT + "");
                mQuantityEditView.setSelection((GlobalVars.ORDER_MAX_LIMIT + "").length());
            }
        }
    }

    /**
     * Exactly one of getBankid and getQrcodeid gives a non-empty id, chosen by whether the
     * relevant selected row is a bank. A "buy" item takes it from the public list, any other from
     * the self list.
     */
    private String getBankid() {
        return isOrderTypeTypeBuy() ? getPublicBankid() : getSelfBankid();
    }

    private String getQrcodeid() {
        return isOrderTypeTypeBuy() ? getPublicQrcodeid() : getSelfQrcodeid();
    }

    /**
     * Gives the bank's bid when the public row is a bank, else "".
     */
    private String getPublicBankid() {
        return isPublicSelectBankType() ? mPayTypeSelects.get(mPublicSelectedPosition).getBank().getBid() : "";
    }

    /**
     * Gives the QR code id when the public row is not a bank, else "".
     */
    private String getPublicQrcodeid() {
        return isPublicSelectBankType() ? "" : mPayTypeSelects.get(mPublicSelectedPosition).getQRCode().getQrCodeID();
    }

    /**
     * True only when the selected public row wraps a Bank, since only those rows report "BANK".
     */
    private Boolean isPublicSelectBankType() {
        return mPayTypeSelects.get(mPublicSelectedPosition).getType().equals("BANK");
    }

    private String getSelfBankid() {
        return isSelfSelectBankType() ? mSelfPayTypeSelects.get(mSelfSelectedPosition).getBank().getBid() : "";
    }

    private String getSelfQrcodeid() {
        return isSelfSelectBankType() ? "" : mSelfPayTypeSelects.get(mSelfSelectedPosition).getQRCode().getQrCodeID();
    }

    private Boolean isSelfSelectBankType() {
        return mSelfPayTypeSelects.get(mSelfSelectedPosition).getType().equals("BANK");
    }

    /**
     * Builds the hint as a title, an optional "lower - " part for split items, the upper limit and
     * the coin label. Example: a split item with limits 100 and 5000 gives "title:100 - 5000" plus
     * the coin text. "buy" items also add the available-balance text with the global upper trade
     * amount.
     */
    private String getQuantityHints() {
        String quantityHintsStart = "";
        if (mExchangeItem.isSplit()) {
            quantityHintsStart = EditUtil.integerFormat(mExchangeItem.getLowerLimit()) + " - ";
        }
        if (isOrderTypeTypeBuy()) {
            return getQuantityHintsTitle() +
                    quantityHintsStart +
                    EditUtil.integerFormat(mExchangeItem.getUpperLimit()) +
                    GlobalVars.getMainCoinType() +
                    ResourceUtil.getString(R.string.coin) +
                    ResourceUtil.getString(R.string.available_balance_usdt,
                    EditUtil.integerFormat(GlobalVars.getUpperTradeAmount().intValue()), "");
        } else {
            return getQuantityHintsTitle() +
                    quantityHintsStart +
                    EditUtil.integerFormat(mExchangeItem.getUpperLimit()) +
                    GlobalVars.getMainCoinType() +
                    ResourceUtil.getString(R.string.coin);
        }
    }

    /**
     * The prompt is opposite to the item's order type, like getOrderTypeString, with a trailing
     * colon.
     */
    private String getQuantityHintsTitle() {
        return ResourceUtil.getString("buy".equals(mExchangeItem.getOrderType()) ? R.string.prompt_sell : R.string.prompt_buy) + ":";
    }

    /**
     * Shows the wait dialog for a lock that is still waiting; its callback closes this screen.
     */
    private void showCountdownTimeDialog(String orderId,
                                         String orderSerial,
                                         String quantity,
                                         String theDeadline,
                                         String orderUserLevel) {
        waitTimeDialogManager.setAlertData(orderId, orderSerial, "", quantity, theDeadline, orderUserLevel)
                .showWaitMatchDialog(() -> {
                    finish();
                    return null;
                });
    }

    /**
     * Asks the server for trial options for the typed quantity. A valid response opens a selection
     * dialog, and choosing an entry calls orderLock with that trial's quantity and id.
     */
    private void orderTrial() {
        showProgressDialog();

        PostAPI.getInstance().orderTrial(mQuantityEditView.getText().toString(), PostAPI.OrderTrialType.LOCK, new ApiCallback(mActivity, APItype.orderTrial) {
            @Override
            public void onValidResponse(Object object) {
                OrderTrial orderTrial = (OrderTrial) object;
                // Removes the grouping commas from the amount field before parsing, e.g. "1,300"
                // becomes 1300. A decimal amount from a split item cannot be parsed as an int.
                orderTrial.setCustomAmount(Integer.parseInt(mAmountEditView.getText().toString().replace(",", "")));
                DialogUtil.showOrderTrial(mActivity, new OrderTrialSelectDialogItem(orderTrial),
                        selectOrderTrial -> {
                            OrderTrial result = selectOrderTrial.getItem();
                            showProgressDialog();
                            orderLock(result.getQuantity() + "", result.getTrialId());
                        });
            }

            @Override
            public void showInvalidResponseDialog(String errorCode, String errorMessage, Object data) {
                // Error E20707 gets a special message built from the trial's extra no-charge
                // value, formatted for its coin type; other errors use the default handling.
                if (ErrorCodeUtil.ErrorCodeInfo.E20707.equals(errorCode)) {
                    OrderTrial orderTrial = (OrderTrial) data;
                    DialogUtil.showErrorCode(mActivity,
                            errorCode,
                            ResourceUtil.getString(R.string.error_no_fee_first, EditUtil.decimalFormat(
                                    orderTrial.getExtraNoCharge(), WalletUtil.WalletType.getInstance(orderTrial.getExtraCoinType()))));
                } else {
                    super.showInvalidResponseDialog(errorCode, errorMessage, data);
                }
            }
        });
    }

    /**
     * Sends the lock request with the item's order id and type, the trial id (empty when there was
     * no trial), the public bank/QR as JSON, the chosen bank/QR ids, the quantity and the typed
     * transaction password.
     */
    private void orderLock(String quantity, String orderTrialId) {
        showProgressDialog();

        String publicSelectBankJson = "";
        // The bank JSON stays empty unless the item has banks and the public row is a bank. A
        // "buy" item then sends the item's first bank, any other sends the selected public bank.
        if (!mExchangeItem.getBanks().isEmpty() && isPublicSelectBankType()) {
            publicSelectBankJson = GsonUtil.toJson(isOrderTypeTypeBuy() ? mExchangeItem.getBanks().get(0) : mPayTypeSelects.get(mPublicSelectedPosition).getBank());
        }
        // The QR JSON always comes from the selected public row, so it is built from a null QR
        // code when that row is a bank.
        String publicSelectQrcodeJson = GsonUtil.toJson(mPayTypeSelects.get(mPublicSelectedPosition).getQRCode());

        PostAPI.getInstance().orderlock(mExchangeItem.getOrderid(), mExchangeItem.getOrderType(), orderTrialId,
                publicSelectBankJson,
                publicSelectQrcodeJson,
                getBankid(),
                getQrcodeid(),
                quantity,
                mTransactionPasswordEditTextView.getText().toString(),
                new ApiCallback(mActivity, APItype.orderlock) {

            @Override
            public void onValidResponse(Object object) {
                OrderLock orderLock = (OrderLock) object;
                // A waiting order shows the countdown dialog; any other result opens the locked
                // order's detail screen under the exchange tab.
                if(orderLock.getOrder().isWaitingOrder()) {
                    showCountdownTimeDialog(orderLock.getOrder().getOrderId(),
                                            orderLock.getOrder().getOrderSerial(),
                                            orderLock.getOrder().getQuantity() + "",
                                            orderLock.getOrder().getOrderDeadlineDate(),
                                            orderLock.getOrder().getOrderUserLevel());
                }else {
                    startActivity(LockOrderInfoActivity.newIntent(mActivity, orderLock.getOrder().getOrderId(), orderLock.getOrder().getOrderSerial(), FragmentType.exchange));
                }
            }

            @Override
            public void showInvalidResponseDialog(String errorCode, String errorMessage, Object data) {
                // E20433 reads the maximum lock amount from the response data and shows it, with
                // the action label placed twice in the message.
                if (ErrorCodeUtil.ErrorCodeInfo.E20433.equals(errorCode)) {
                    DialogUtil.showErrorCode(mActivity,
                            errorCode,
                            ResourceUtil.getString(R.string.just_want_part, getOrderTypeString(), getOrderTypeString(), ((OrderLock) data).getMaxLockAmount()));
                } else {
                    super.showInvalidResponseDialog(errorCode, errorMessage, data);
                }
            }

            @Override
            public void showInvalidResponseDialogOnClickListener(String errorCode) {
                // After the error dialog is clicked, E20422 goes back to the exchange list with
                // the same list order type, and E20438 opens the wallet switch screen.
                if (ErrorCodeUtil.ErrorCodeInfo.E20422.equals(errorCode)) {
                    startActivity(MainActivity.newInstance(mActivity, FragmentType.exchange, ExchangeFragment.newBundle(mListOrderType)));
                } else if (ErrorCodeUtil.ErrorCodeInfo.E20438.equals(errorCode)) {
                    startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet));
                } else {
                    super.showInvalidResponseDialogOnClickListener(errorCode);
                }
            }
        });
    }

    /**
     * A row for the payment adapters that wraps either a bank or a QR code, as chosen by the
     * constructor. It also holds the selection marker and display flags that the activity sets.
     */
    public static class PayTypeSelect {

        private Bank mBank;
        private QRCode mQRCode;
        /**
         * Doubles as the selection marker: VISIBLE for the chosen row, INVISIBLE for the others.
         */
        private Integer mVisibility = View.INVISIBLE;
        /**
         * Null until setIsOrderTypeTypeBuy runs; getValue unboxes it for QR rows, so it must be
         * set first, which initMember does for every row.
         */
        private Boolean mIsOrderTypeTypeBuy;
        private Integer mBankAccountVisibility = View.GONE;

        public PayTypeSelect(Bank bank) {
            mBank = bank;
        }

        public PayTypeSelect(QRCode qrcode) {
            mQRCode = qrcode;
        }

        public Bank getBank() {
            return mBank;
        }

        public QRCode getQRCode() {
            return mQRCode;
        }

        /**
         * Returns the bank label for bank rows, the QR pay type's name resource for QR rows, and
         * the empty string resource when neither is set.
         */
        public String getTitle() {
            int resId = R.string.empty;
            if (mBank != null) {
                resId = R.string.bank;
            } else if (mQRCode != null) {
                resId = mQRCode.getPayType().getName();
            }
            return ResourceUtil.getString(resId);
        }

        /**
         * QR rows show their bank note only for "buy" items; for other items the value is blank.
         */
        public String getValue() {
            if (mBank != null) {
                return mBank.getName();
            }
            return isOrderTypeTypeBuy() ? mQRCode.getBankNote() : "";
        }

        /**
         * Unlike getValue, always shows the QR bank note no matter the order type.
         */
        public String getSelfValue() {
            if (mBank != null) {
                return mBank.getName();
            }
            return mQRCode.getBankNote();
        }

        /**
         * Returns "BANK" for bank rows and the upper-cased QR filter code for QR rows, with the
         * one code "E-CNY" changed to "ECNY", or "" if neither is set. These strings must match
         * PayType names for hasPayTypeWithOrder.
         */
        public String getType() {
            if (mBank != null) {
                return "BANK";
            } else if (mQRCode != null) {
                if(mQRCode.getPayType().getFilterCode().toUpperCase().equals("E-CNY")) {
                    return "ECNY";
                }else {
                    return mQRCode.getPayType().getFilterCode().toUpperCase();
                }
            } else {
                return "";
            }
        }

        public void setBankAccountVisibility(Integer bankAccountVisibility) {
            mBankAccountVisibility = bankAccountVisibility;
        }

        public Integer getBankAccountVisibility() {
            return mBankAccountVisibility;
        }

        /**
         * Keeps the first four and last four characters and masks the middle, e.g. "123456789012"
         * becomes "1234****9012". Accounts of eight characters or fewer are returned unmasked, and
         * QR rows return "".
         */
        public String getEncryptBankAccount() {
            if (mBank != null) {
                StringBuilder encryptBankAccount = new StringBuilder();
                for (int i = 0; i < mBank.getAccount().length(); i++) {
                    // For length n, keeping i > n - 5 keeps indices n-4 to n-1, which are the last
                    // four.
                    if (i < 4 || i > mBank.getAccount().length() - 5) {
                        encryptBankAccount.append(mBank.getAccount().charAt(i));
                    } else {
                        encryptBankAccount.append("*");
                    }
                }
                return encryptBankAccount.toString();
            } else {
                return "";
            }
        }

        public void setVisibility(Integer visibility) {
            mVisibility = visibility;
        }

        public Integer getVisibility() {
            return mVisibility;
        }

        public void setIsOrderTypeTypeBuy(Boolean isOrderTypeTypeBuy) {
            mIsOrderTypeTypeBuy = isOrderTypeTypeBuy;
        }

        public Boolean isOrderTypeTypeBuy() {
            return mIsOrderTypeTypeBuy;
        }
    }
}
