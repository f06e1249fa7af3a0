/*
 * Lets the user convert an amount between two wallet coin types and confirm it with a transaction
 * password. When the activity is ready, separate out and in coin lists are built, listeners are
 * wired, and a step chain fetches member info, then the exchange rate, then fills the view. Typing
 * an out amount multiplies it by the cached mCurrentRate to fill the in amount, while swapping or
 * picking a coin fetches the rate again. Submitting shows a reminder, asks the server for a trial
 * quote and shows it, and confirming the quote posts its trial ID with the password, opening the
 * history page on success.
 */
package net.soldevel.Fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.soldevel.BaseActivity;
import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.DialogItem.UsdtExchangeTrialSelectDialogItem;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.UserUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.Utils.manager.BiometricsManager;
import net.soldevel.Utils.manager.PasswordMaskManager;
import net.soldevel.Utils.manager.StepActionManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.activities.UsdtActivity;
import net.soldevel.presenter.entities.CoinType;
import net.soldevel.presenter.entities.UsdtExchangeRate;
import net.soldevel.presenter.entities.UsdtExchangeTrial;

public class UsdtExchangeFragment extends BaseFragment {

    /**
     * Used only to open the history page after a successful exchange; filled by newInstance or, if
     * still null, by onActivityCreated.
     */
    UsdtActivity mUsdtActivity;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mOutCoinTextView;
    private TextView mInCoinTextView;
    private TextView mAvailableBalanceTextView;
    private TextView mRateTextView;
    private TextView mOutErrorTextView;
    private EditText mOutAmountEditView;
    private EditText mInAmountEditView;
    private View mInCoinTypeView;
    private View mOutCoinTypeView;
    private View mExchangeView;
    private Button mTransformButton;
    private EditText mTransactionPasswordEditTextView;
    private ImageView mTransactionPasswordMaskImageView;
    private TextView mBiometricTextView;

    private PasswordMaskManager passwordMaskManager;
    /**
     * Out and in lists hold separate CoinType objects, each list carrying its own selected item;
     * the swap button exchanges the two references so both selections change sides together.
     */
    List<CoinType> mOutCoinTypes;
    List<CoinType> mInCoinTypes;
    /**
     * Rate from the out coin to the in coin: 1 when both codes match, otherwise the server's
     * value. It stays 0.0 until the first rate arrives, so an amount typed earlier gives an in
     * amount of zero.
     */
    double mCurrentRate;
    /**
     * Built in callApi; the memberInfo and rate callbacks call run() on it, so it must exist
     * before those responses come back.
     */
    StepActionManager mStepActionManager;

    /**
     * mUsdtActivity is set here, or from the host activity when the fragment is recreated, and it
     * is needed after a successful exchange to open the history page.
     */
    public UsdtExchangeFragment newInstance(UsdtActivity aActivity) {
        UsdtExchangeFragment usdtExchangeFragment = new UsdtExchangeFragment();
        usdtExchangeFragment.mUsdtActivity = aActivity;
        return usdtExchangeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_usdt_exchange, container, false);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mUsdtActivity == null && getActivity() instanceof UsdtActivity) {
            mUsdtActivity = (UsdtActivity) getActivity();
        }
        // initMember must come before initView, which reads passwordMaskManager and the coin
        // lists; callApi comes last so the views exist before any response fills them.
        initMember();
        initView();
        callApi();
    }

    private void initMember() {
        initCoinTypes();
        passwordMaskManager = new PasswordMaskManager();
    }

    private void findView(View view) {
        // The refresh layout and the password views come from net.soldevel.gplayer_a.R, while the
        // other ids come from net.soldevel.R.
        mSwipeRefreshLayout = view.findViewById(net.soldevel.gplayer_a.R.id.swipe_refresh_layout);
        mOutCoinTextView = view.findViewById(R.id.out_coin_text);
        mInCoinTextView = view.findViewById(R.id.in_coin_text);
        mAvailableBalanceTextView = view.findViewById(R.id.available_balance_text_view);
        mRateTextView = view.findViewById(R.id.rate_text_view);
        mOutErrorTextView = view.findViewById(R.id.out_error_msg);
        mOutAmountEditView = view.findViewById(R.id.out_amount);
        mInAmountEditView = view.findViewById(R.id.in_amount);
        mInCoinTypeView = view.findViewById(R.id.in_coin_btn);
        mOutCoinTypeView = view.findViewById(R.id.out_coin_btn);
        mExchangeView = view.findViewById(R.id.exchange_btn);
        mTransformButton = view.findViewById(R.id.transform_button);
        mTransactionPasswordEditTextView = view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text);
        mTransactionPasswordMaskImageView = view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_mask_image_view);
        mBiometricTextView = view.findViewById(R.id.activity_usdt_exchange_biometric_image_view);
    }

    private void initView() {

        // Every edit of the out amount recomputes the in amount from the cached rate, without a
        // request.
        mOutAmountEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setInAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Pull to refresh resets both selections to their defaults and runs the whole request
        // chain again.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            initCoinTypes();
            callApi();
        });
        mTransformButton.setOnClickListener(view -> usdtExchangeTrial());
        // Swaps the two lists so the selected coins trade sides, redraws with the old rate, then
        // rate() replaces it; rate() closes the progress dialog itself on its empty-selection and
        // same-coin paths.
        mExchangeView.setOnClickListener(view -> {
            showProgressDialog();
            List<CoinType> inCoinTypes = mOutCoinTypes;
            mOutCoinTypes = mInCoinTypes;
            mInCoinTypes = inCoinTypes;
            setView();
            rate();
        });
        mOutCoinTypeView.setOnClickListener(view -> showSelectCoinTypeDialog(mOutCoinTypes, mOutCoinTextView));
        mInCoinTypeView.setOnClickListener(view -> showSelectCoinTypeDialog(mInCoinTypes, mInCoinTextView));
        // The fingerprint icon is shown only when CheckUtil allows it; its listener gets the
        // password field, the icon itself and the mask icon.
        mBiometricTextView.setVisibility(CheckUtil.isShowTransactionPasswordFingerPrintIcon((BaseActivity) mActivity) ? View.VISIBLE : View.GONE);
        mBiometricTextView.setOnClickListener(new BiometricsManager().createOnClickListener((BaseActivity) mActivity,
                                                                                            mTransactionPasswordEditTextView,
                                                                                            mBiometricTextView,
                                                                                            mTransactionPasswordMaskImageView));
        passwordMaskManager.setUi(mTransactionPasswordEditTextView,
                                  mTransactionPasswordMaskImageView);
        mTransactionPasswordMaskImageView.setOnClickListener(passwordMaskManager.createOnClickListener());
    }

    private List<CoinType> createCoinType() {
        // Returns a new list of Main then USDT on each call, so the out and in lists never share
        // CoinType objects.
        List<CoinType> coinTypes = new ArrayList<>();
        coinTypes.add(new CoinType(WalletUtil.WalletType.Main));
        coinTypes.add(new CoinType(WalletUtil.WalletType.USDT));
        return coinTypes;
    }

    private void initCoinTypes() {
        mOutCoinTypes = createCoinType();
        mInCoinTypes = createCoinType();
        // Defaults: out selects index 0 (Main); in selects index 1 (USDT) because the list has two
        // items, falling back to 0 only for a one-item list.
        SelectDialog.setSelectedItem(mOutCoinTypes, 0);
        SelectDialog.setSelectedItem(mInCoinTypes, mInCoinTypes.size() > 1 ? 1 : 0);
    }

    private void setView() {
        CoinType outCoinType = SelectDialog.getSelectedItem(mOutCoinTypes);
        CoinType inCoinType = SelectDialog.getSelectedItem(mInCoinTypes);
        // Labels and balance change only when both sides have a selection, though setRate below
        // reads both selections without that check.
        if (isEmptySelectItem(outCoinType, inCoinType) == false) {
            mOutCoinTextView.setText(outCoinType.getDisplayName());
            mInCoinTextView.setText(inCoinType.getDisplayName());
            WalletUtil.WalletType walletType = WalletUtil.WalletType.getInstance(outCoinType.getCode());
            mAvailableBalanceTextView.setText(ResourceUtil.getString(R.string.available_balance_usdt,
                                                                     EditUtil.decimalFormat(getAvailableBalance(), walletType),
                                                                     walletType.getDisplayName()));
        }
        setRate();
        // Stops the pull-to-refresh spinner once the view has been redrawn.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private double getAvailableBalance() {
        WalletUtil.WalletType walletType = WalletUtil.WalletType.getInstance(SelectDialog.getSelectedItem(mOutCoinTypes).getCode());
        // Main reports its no-charge balance; any other out code, USDT in these lists, reports the
        // USDT coin balance.
        if (walletType == WalletUtil.WalletType.Main) {
            return WalletUtil.getNoCharge(walletType);
        }
        return WalletUtil.getUsdtCoin();
    }

    private void showSelectCoinTypeDialog(List<CoinType> coinTypes, TextView coinTextView) {
        SelectDialog.Builder<CoinType> builder = new SelectDialog.Builder<>(mActivity);
        builder.setItems(coinTypes)
               .setShowCancel(true)
               .setTitleRes(R.string.choose_currency)
               .setOnClickListener(coinType -> {
                   UiUtil.setConfirmButton(mTransformButton,
                                           SelectDialog.getSelectedItem(mOutCoinTypes).getCode()
                                                   .equals(SelectDialog.getSelectedItem(mInCoinTypes).getCode()) == false);
                   coinTextView.setText(coinType.getDisplayName());
                   rate();
               });
        SelectDialog.show(builder);
    }

    private void setInAmount() {
        if (mOutAmountEditView.getText().toString().length() > 0) {
            try {
                // Example: out text 10 with rate 0.1 gives 10 × 0.1 = 1.0, then formatted for the
                // in wallet type. The rate passes through its string form so BigDecimal holds
                // exactly 0.1, not the double's binary expansion.
                String total = new BigDecimal(mOutAmountEditView.getText().toString())
                        .multiply(new BigDecimal(mCurrentRate + ""))
                        .toString();

                mInAmountEditView.setText(EditUtil.decimalFormat(total, getInWalletType()));
            } catch (NumberFormatException e) {
                mInAmountEditView.setText("");
            }
        } else {
            mInAmountEditView.setText("");
        }
    }

    private WalletUtil.WalletType getInWalletType() {
        return WalletUtil.WalletType.getInstance(SelectDialog.getSelectedItem(mInCoinTypes).getCode());
    }

    private void usdtExchangeTrial() {
        CoinType outSelectedItem = SelectDialog.getSelectedItem(mOutCoinTypes);
        CoinType inSelectedItem = SelectDialog.getSelectedItem(mInCoinTypes);
        // Stops when either side has no selection or when UiUtil reports the password field empty;
        // otherwise the reminder dialog comes first, and only its confirm button sends the trial
        // request.
        if (isEmptySelectItem(outSelectedItem, inSelectedItem)) {
            return;
        }
        if (UiUtil.showEmptyTransationPasswordDialog(mActivity,
                                                         mTransactionPasswordEditTextView)) {
            return;
        }
        showVipHintAlert(outSelectedItem, inSelectedItem);
    }

    private void showVipHintAlert(CoinType outSelectedItem, CoinType inSelectedItem) {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.reminder)
                .setMessageText(getVipHintAlertMessage(outSelectedItem.getCode()))
                .setConfirmText(R.string.learn)
                .setShowCancelButton()
                .setConfirmOnClickListener((dialog, which) ->
                        usdtExchangeTrial(outSelectedItem, inSelectedItem)
                ));
    }

    private String getVipHintAlertMessage(String coinType) {
        // An out code of "G" gets the transfer-wallet reminder; every other code gets the fee
        // reminder.
        if (coinType.equals("G")) {
            return ResourceUtil.getString(R.string.remind_transfer_wallet);
        } else {
            return ResourceUtil.getString(R.string.remind_avoid_fee);
        }
    }

    private void usdtExchangeTrial(CoinType outSelectedItem, CoinType inSelectedItem) {
        showProgressDialog();
        // Sends the raw out amount text with both codes; the returned trial is then given display
        // names and wallet types locally before it is shown.
        PostAPI.getInstance().usdtExchangeTrial(mOutAmountEditView.getText().toString(),
                                                outSelectedItem.getCode(),
                                                inSelectedItem.getCode(),
                                                new ApiCallback(mActivity, APItype.usdtExchangeTrial) {
                                                    @Override
                                                    public void onValidResponse(Object response) {
                                                        UsdtExchangeTrial usdtExchangeTrial = (UsdtExchangeTrial)response;
                                                        usdtExchangeTrial.setFromCoinName(outSelectedItem.getDisplayName());
                                                        usdtExchangeTrial.setToCoinName(inSelectedItem.getDisplayName());
                                                        usdtExchangeTrial.setFromWalletType(WalletUtil.WalletType.getInstance(outSelectedItem.getCode()));
                                                        usdtExchangeTrial.setToWalletType(WalletUtil.WalletType.getInstance(inSelectedItem.getCode()));
                                                        // Confirming the trial dialog shows progress and
                                                        // posts the exchange with the trial ID from this
                                                        // same response.
                                                        DialogUtil.showUsdtExchangeTrial(UsdtExchangeFragment.this.mActivity,
                                                                new UsdtExchangeTrialSelectDialogItem(usdtExchangeTrial),
                                                                item -> {
                                                                    showProgressDialog();
                                                                    usdtExchange(((UsdtExchangeTrial) response).getTrialID());
                                                                });
                                                    }

                                                    @Override
                                                    public void showInvalidResponseDialog(String apiCode, String message, Object response) {
                                                        // For E20707 the response is still read as a trial,
                                                        // and its extra no-charge amount, formatted for its
                                                        // extra coin type, fills the error_no_fee_first
                                                        // message; any other error falls back to
                                                        // ApiCallback's default dialog.
                                                        if (ErrorCodeUtil.ErrorCodeInfo.E20707.equals(apiCode)) {
                                                            UsdtExchangeTrial usdtExchangeTrial = (UsdtExchangeTrial)response;
                                                            DialogUtil.showErrorCode(UsdtExchangeFragment.this.mActivity, apiCode, ResourceUtil.getString(R.string.error_no_fee_first, EditUtil.decimalFormat(usdtExchangeTrial.getExtraNoCharge(), WalletUtil.WalletType.getInstance(usdtExchangeTrial.getExtraCoinType()))));
                                                        }
                                                        else {
                                                            super.showInvalidResponseDialog(apiCode, message, response);
                                                        }
                                                    }
                                                });
    }

    private void usdtExchange(String aTrialID) {
        // The password is read only when the trial dialog is confirmed, so edits made while it was
        // open are sent.
        PostAPI.getInstance().usdtExchange(aTrialID,
                                           mTransactionPasswordEditTextView.getText().toString(),
                                           new ApiCallback(mActivity, APItype.usdtExchange) {
                                               @Override
                                               public void onValidResponse(Object response) {
                                                   DialogUtil.showInfo(UsdtExchangeFragment.this.mActivity, R.string.successful_operation, (dialog, which) -> {
                                                       // Needs mUsdtActivity to be non-null; it is set only
                                                       // by newInstance or when the host is a UsdtActivity.
                                                       mUsdtActivity.toHistory();
                                                   });
                                               }
                                           });
    }


    private void memberInfo() {
        PostAPI.getInstance().memberInfo(new ApiCallback(mActivity, APItype.memberInfo) {
            @Override
            public void onValidResponse(Object response) {
                UserUtil.memberInfoValidResponse(response);
                // Stores the member data, then calls run() on the chain built in callApi.
                mStepActionManager.run();
            }

            @Override
            public boolean isDismissProgressDialog() {
                return false;
            }
        });
    }

    private void rate() {
        CoinType outCoinType = SelectDialog.getSelectedItem(mOutCoinTypes);
        CoinType inCoinType = SelectDialog.getSelectedItem(mInCoinTypes);
        // With a side unselected there is nothing to price, so the dialog closes and no request is
        // made.
        if (isEmptySelectItem(outCoinType, inCoinType)) {
            CustomProgressDialog.dismiss();
            return;
        }
        // Same code on both sides needs no request: rate 1, redraw, and the dialog closes here.
        if (outCoinType.equalsCode(inCoinType)) {
            mCurrentRate = 1;
            setView();
            CustomProgressDialog.dismiss();
        }
        else {
            PostAPI.getInstance().usdtExchangeRate(outCoinType.getCode(),
                    inCoinType.getCode(),
                    new ApiCallback(mActivity, APItype.usdtExchangeRate) {
                        @Override
                        public void onValidResponse(Object response) {
                            UsdtExchangeRate rate = (UsdtExchangeRate) response;
                            // Stores the server rate and redraws, which also recomputes the in
                            // amount, then calls run() on the step chain.
                            mCurrentRate = rate.getRate();
                            setView();
                            mStepActionManager.run();
                        }
                    });
        }
    }

    private void setRate() {
        CoinType outCoinType = SelectDialog.getSelectedItem(mOutCoinTypes);
        CoinType inCoinType = SelectDialog.getSelectedItem(mInCoinTypes);
        // Example: with a rate of 0.1 the label reads "1", the out name, "≈", 0.1 formatted for
        // the in wallet type, then the in name; the in amount is recomputed next so it matches the
        // label.
        mRateTextView.setText(String.format("1%s≈%s%s",
                                            outCoinType.getDisplayName(),
                                            EditUtil.decimalFormat(mCurrentRate, WalletUtil.WalletType.getInstance(inCoinType.getCode())),
                                            inCoinType.getDisplayName()));
        setInAmount();
    }

    private void callApi() {
        showProgressDialog();
        // Shows one progress dialog, then builds the chain memberInfo, rate, setView and starts
        // it.
        mStepActionManager = new StepActionManager().addStep(() -> {
            memberInfo();
        }).addStep(() -> {
            rate();
        }).addStep(() -> {
            setView();
        }).run();
    }

    private boolean isEmptySelectItem(CoinType outCoinType, CoinType inCoinType) {
        // True when either list has no selected coin.
        if (outCoinType == null || inCoinType == null) {
            return true;
        }
        return false;
    }

}
