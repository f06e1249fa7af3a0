/*
 * Shows one locked order and drives its payment steps. The screen fetches the order by id and
 * serial, builds an OrderConfig from the response, and fills every view from mBaseOrder and
 * mOrderConfig. Control enters through processIntent from onCreate or onNewIntent, and broadcasts
 * received while the screen is resumed take the same path, so a paid or lock broadcast for the
 * shown order refetches it. A once-a-second timer counts down to the order deadline. The send
 * button either uploads a picked payment-proof image, binds it to the order and marks the order
 * paid, or confirms receipt. The cancel flow asks for a reason and opens the cancel screen for a
 * result.
 */
package net.soldevel.presenter.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FileUploadType;
import net.soldevel.Type.FragmentType;
import net.soldevel.Type.OrderConfig;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.DrawableUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.MarkUtil;
import net.soldevel.Utils.OnClickListenerUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.UploadImageUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.entities.CancelReasonItem;
import net.soldevel.presenter.entities.FileUpload;
import net.soldevel.presenter.entities.MilliSecondFormatter;
import net.soldevel.presenter.entities.OrderCancel;
import net.soldevel.presenter.entities.OrderDetail;
import net.soldevel.presenter.entities.OrderExtend;
import net.soldevel.presenter.interfaces.BaseOrder;

/**
 * Click handlers and the timer read mBaseOrder and mOrderConfig at the moment they run, and both
 * are first set by a successful detail response in orderdetail.
 */
public class LockOrderInfoActivity extends BaseActivity {

    /**
     * Extra key for the order id, written by newIntent and compared against broadcast extras in
     * processIntent to decide whether a broadcast concerns the shown order.
     */
    private static final String KEY_ORDER_ID = "key_order_id";
    /**
     * Extra key for the order serial, read together with KEY_ORDER_ID when the first detail
     * request is sent.
     */
    private static final String KEY_ORDER_SERIAL = "key_order_serial";
    /**
     * These three values are read from the global system info once, when the class is initialized,
     * so a later change to that info does not reach them.
     */
    private static final long MAX_REMAINING_TIME = GlobalVars.getSystemInfo().getLockedOrderTimeoutMilliSecond();
    /**
     * Margin used by isSupplierTime: an order whose delay-to date lies more than this far ahead is
     * not treated as expired when the countdown reaches zero.
     */
    private static final long MAX_EXTENDED_REMAINING_TIME = GlobalVars.getSystemInfo().getLockedOrderExtendMilliSecond();
    /**
     * Holds the reminder moment. The countdown shows the not-paid toast on the tick whose minute
     * and second equal this value.
     */
    private static final MilliSecondFormatter TOAST_REMIND_MILLI_SECOND_FORMATTER =
            new MilliSecondFormatter(GlobalVars.getSystemInfo().getRemindExtendMilliSecond());
    private ImageView mBackView;
    private TextView mDeleteButtonView;
    private TextView mPriceTextView;
    private TextView mQuantityTextView;
    private TextView receive_user_title_text;
    private TextView receive_user_name_text;
    private TextView bank_name_text;
    private TextView bank_branch_name_text;
    private TextView bank_account_no_text;
    private TextView mOrderIdTextView;
    private TextView mOrderSerialTextView;
    private TextView countdown_status_text;
    private TextView order_date_text;
    private TextView amount_text;
    private TextView remark_text;
    private Button send_button;
    private View mQrCodeView;
    private View mCopyPriceView;
    private View mCopyQuantityView;
    private View mCopyUserNameView;
    private View mCopyBankNameView;
    private View mCopyBankBranchNameView;
    private View mCopyBankAccountNoView;
    private View mCopyOrderIdView;
    private View mCopyOrderSerialView;
    private View mCopyEcnyWalletId;
    private TextView mCountdownTimeTextView;
    /**
     * Periodic countdown timer. runCountdownTimeTimer cancels the previous instance before it
     * assigns a new one, so this field refers to the only timer it started.
     */
    private Timer mCountdownTimeTimer;
    /**
     * Receiver built anew by every registerBroadcast call, so unregisterBroadcast removes the one
     * registered by the latest onResume.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Remaining milliseconds computed on the latest timer tick, already clamped at zero by
     * getRemainingTime.
     */
    private long mCountdownTime;
    /**
     * Checkbox inside the cancel dialog. Its state becomes the "true"/"false" status string that
     * is sent with the cancel request.
     */
    private CheckBox stopAutoLock;
    Button mExtendButton;
    /**
     * Current order. It stays null until the first detail response, is replaced by each refetch,
     * and is replaced by the order returned from a successful extend.
     */
    BaseOrder mBaseOrder;
    /**
     * Display and button rules for the current order. They are rebuilt from every detail response
     * and again after marking the order paid.
     */
    private OrderConfig mOrderConfig;
    private TextView mPayTypeTextView;
    private View mViewPaymentInformationView;
    private TextView mMayLossPropertyTextView;
    //===============UploadPaymentProof===============
    private TextView mPaymentProofDescriptionView;
    private TextView mPaymentProofErrorView;
    private View mPaymentProofBodyLayout;
    private ImageView mPaymentProofImageView;
    private ImageView mPaymentProofIconImageView;
    /**
     * Gallery pick after resizing. It stays null until a pick decodes successfully, and confirming
     * payment uploads only when it is non-null.
     */
    private Bitmap mSelectedImageBitmap;
    //While Locker Self is Adder
    private View mBankNameBodyView;
    private View mBankBranchNameBodyView;
    private View mBankAccountNoBodyView;
    private View mOrderIdBodyView;
    private View mOrderSerialBodyView;
    private View mSelfBankDataView;
    private TextView mSelfBankDataText;
    private TextView mSelfBankNameText;
    private TextView mSelfBankBranchText;
    private TextView mSelfBankAccountNoText;
    private TextView mEcnyTextView;
    private RelativeLayout mEcnyViewLayout;
    private TextView mBindingNameTextView;
    private TextView mPaymentBankNoteTextView;
    private View mPaymentInformationView;
    private View mPaymentBankNoteView;
    private TextView mPaymentInformationTitleView;

    /**
     * Returns an empty string for any pay type other than ECNY, so the wallet id field is blank
     * for those orders.
     */
    public String getLockerPaymentEcnyWalletID() {
        return isEcnyQRCodeOrder() ? mBaseOrder.getEcnyLockerWalletID() : "";
    }

    public String getAdderPaymentEcnyWalletID() {
        return isEcnyQRCodeOrder() ? mBaseOrder.getEcnyAdderWalletID() : "";
    }

    public boolean isEcnyQRCodeOrder() {
        return mBaseOrder.getLockerPayType() == PayType.ECNY;
    }

    /**
     * Used in setView to decide whether an empty bank note may hide the bank note row.
     */
    public boolean isEcnyOrAliPayQRCodeOrder() {
        return mBaseOrder.getLockerPayType() == PayType.ECNY
                || mBaseOrder.getLockerPayType() == PayType.ALIPAY;
    }

    public boolean isWeChatOrder() {
        return mBaseOrder.getLockerPayType() == PayType.WECHAT;
    }

    /**
     * The "order_detail" action is what processIntent matches to start the first fetch. The
     * final-goal extra is later passed on to the payment-information and cancel screens.
     */
    public static Intent newIntent(Context context, String orderId, String orderSerial, FragmentType finalGoal) {
        return new Intent()
                .setClass(context, LockOrderInfoActivity.class)
                .setAction("order_detail")
                .putExtra(KEY_ORDER_ID, orderId)
                .putExtra(KEY_ORDER_SERIAL, orderSerial)
                .putExtra("KEY_FINAL_GOAL", finalGoal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found and listeners attached before processIntent, because the detail
        // response writes straight into these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_order);
        findView();
        setAllEvent();
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this instance and runs the same dispatch, so an "order_detail"
        // intent loads the newly requested order into the existing views.
        processIntent(intent);
    }

    private void findView() {
        // Some ids come from a second generated R class; both sets must exist in
        // activity_lock_order or the lookups return null.
        mBankNameBodyView = findViewById(R.id.bank_name_view);
        mBankBranchNameBodyView = findViewById(R.id.bank_branch_name_view);
        mBankAccountNoBodyView = findViewById(R.id.bank_account_no_view);
        mOrderIdBodyView = findViewById(net.soldevel.gplayer_a.R.id.order_id_view);
        mOrderSerialBodyView = findViewById(R.id.order_serial_view);

        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mPaymentProofImageView = findViewById(R.id.payment_proof_image_view);
        mPaymentProofIconImageView = findViewById(R.id.payment_proof_icon_image_view);
        mDeleteButtonView = findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        mQrCodeView = findViewById(R.id.qe_code_text_view);
        mPriceTextView = findViewById(R.id.price_text);
        mQuantityTextView = findViewById(R.id.quantity_text);
        receive_user_title_text = findViewById(R.id.receive_user_title_text);
        receive_user_name_text = findViewById(R.id.receive_user_name_text);
        bank_name_text = findViewById(R.id.bank_name_text);
        bank_branch_name_text = findViewById(R.id.bank_branch_name_text);
        bank_account_no_text = findViewById(R.id.bank_account_no_text);
        mOrderIdTextView = findViewById(net.soldevel.gplayer_a.R.id.order_id_text);
        mOrderSerialTextView = findViewById(R.id.order_serial_text);
        order_date_text = findViewById(R.id.order_date_text);
        countdown_status_text = findViewById(R.id.countdown_status_text);
        amount_text = findViewById(net.soldevel.gplayer_a.R.id.amount_text);
        send_button = findViewById(net.soldevel.gplayer_a.R.id.send_button);
        remark_text = findViewById(net.soldevel.gplayer_a.R.id.remark_text);

        mCopyPriceView = findViewById(R.id.copy_price_button);
        mCopyQuantityView = findViewById(R.id.copy_quantity_button);
        mCopyUserNameView = findViewById(R.id.copy_user_name_button);
        mCopyBankNameView = findViewById(R.id.copy_bank_name_button);
        mCopyBankBranchNameView = findViewById(R.id.copy_bank_branch_name_button);
        mCopyBankAccountNoView = findViewById(R.id.copy_bank_account_no_button);
        mCopyOrderIdView = findViewById(net.soldevel.gplayer_a.R.id.copy_order_id_button);
        mCopyOrderSerialView = findViewById(R.id.copy_order_serial_button);
        mCopyEcnyWalletId=findViewById(R.id.copy_order_ecny_button);
        mCountdownTimeTextView = findViewById(R.id.countdown_time_text);

        mExtendButton = findViewById(R.id.activity_order_info_extend_button);
        mPayTypeTextView = findViewById(R.id.pay_type_icon1_view);
        mViewPaymentInformationView = findViewById(R.id.view_payment_information_button);
        mMayLossPropertyTextView = findViewById(R.id.may_loss_property_text_view);
        mPaymentProofDescriptionView = findViewById(R.id.payment_proof_description_text_view);
        mPaymentProofErrorView = findViewById(R.id.payment_proof_error_text_view);
        mPaymentProofBodyLayout = findViewById(R.id.payment_proof_body_layout);

        mSelfBankDataView = findViewById(R.id.self_bank_data_form);
        mSelfBankDataText = findViewById(R.id.self_bank_data_text);
        mSelfBankNameText = findViewById(R.id.self_bank_name_text);
        mSelfBankBranchText = findViewById(R.id.self_bank_branch_text);
        mSelfBankAccountNoText = findViewById(R.id.self_bank_account_no_text);
        // Bound here to the activity layout, then rebound to the dialog's text view each time
        // showCancelReasonDialog runs.
        reason_type = findViewById(R.id.reason_type_text);
        mEcnyTextView=findViewById(R.id.ecny_text);
        mEcnyViewLayout=findViewById(R.id.ecny_view);
        mBindingNameTextView=findViewById(R.id.self_payment_name_text);
        mPaymentBankNoteTextView=findViewById(R.id.self_payment_bankNote_text);
        mPaymentInformationView=findViewById(R.id.payment_data_form);
        mPaymentInformationTitleView=findViewById(R.id.payment_data_text);
        mPaymentBankNoteView = findViewById(R.id.self_payment_branch_view);
    }

    /**
     * Rebuilt by getCancelReasonItems every time the selection dialog opens.
     */
    private List<CancelReasonItem> reasonItems;

    private List<CancelReasonItem> getCancelReasonItems() {
        // Builds a fresh list on each call so that every selection dialog starts from new items.
        // The five string resources are the titles that setSelectResult matches later.
        reasonItems = new ArrayList<>();
        reasonItems.add(new CancelReasonItem(R.string.third_risk));
        reasonItems.add(new CancelReasonItem(R.string.third_limit));
        reasonItems.add(new CancelReasonItem(R.string.bank_risk));
        reasonItems.add(new CancelReasonItem(R.string.bank_limit));
        reasonItems.add(new CancelReasonItem(R.string.personal_reason));
        return reasonItems;
    }

    /**
     * The following four fields carry the state of the cancel dialog into setSelectResult and
     * orderCancel.
     */
    private TextView null_error;
    private TextView reason_type;
    /**
     * Stays null until a reason is picked and is reset to null when the dialog is dismissed with
     * "not cancel". The confirm button refuses to proceed while it is null.
     */
    private String cancelReason;
    /**
     * API reason code derived from the picked title and sent by orderCancel.
     */
    private String reasonType;
    private String status;

    @SuppressLint("ClickableViewAccessibility")
    private void showCancelReasonDialog(){
        // Builds a new dialog and new view references on each open; the fields set below point to
        // this dialog's views until the next open.
        final Dialog dialog = new Dialog(this, R.style.dialogTransparent);
        LayoutInflater inflater = getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_cancel_reason,null);
        View reason_type_btn = dialogView.findViewById(R.id.reason_type_btn);
        reason_type = dialogView.findViewById(R.id.reason_type_text);
        null_error = dialogView.findViewById(R.id.null_error);
        stopAutoLock = dialogView.findViewById(R.id.check);
        Button confirm_cancel = dialogView.findViewById(R.id.confirm_cancel);
        Button notCancel = dialogView.findViewById(R.id.notCancel);
        dialog.setContentView(dialogView);
        dialog.show();

        confirm_cancel.setOnClickListener(v->{
            // With no reason picked, only the inline error is shown; no request is sent and the
            // dialog stays open.
            if (cancelReason == null){
                null_error.setVisibility(View.VISIBLE);
            }else {
                null_error.setVisibility(View.GONE);
                showProgressDialog();
                // The checkbox state is turned into a string because orderCancel passes status to
                // the API as text.
                if(stopAutoLock.isChecked()){
                    status = "true";
                }else {
                    status = "false";
                }

                //執行撤單API做更改
                orderCancel();
            }
        });

        notCancel.setOnClickListener(v->{
            // Clears the picked reason so that a later dialog requires a new pick; reasonType
            // keeps its last value but is only sent once cancelReason is set again.
            dialog.dismiss();
            cancelReason = null;
        });

        // Single-select list with custom check icons. The chosen item goes to setSelectResult.
        reason_type_btn.setOnClickListener(v -> SelectDialog.show(new SelectDialog.Builder<CancelReasonItem>(mActivity)
                .setTitleRes(R.string.cancell_reason)
                .setItems(getCancelReasonItems())
                .setMaxSelectLimitMode(false)
                .setCustomIconMode(true)
                .setSelectedIcon(R.drawable.order_btn_select_1)
                .setUnSelectedIcon(R.drawable.order_btn_select_0)
                .setOnClickListener(this::setSelectResult)));
    }

    private void setSelectResult(CancelReasonItem cancelReasonItem) {
        // The picked title is shown in the dialog and mapped to an API code by substring checks in
        // a fixed order, where the first match wins. For example, picking the bank_limit item
        // yields "bankCardQuota". If no title matches, reasonType keeps its previous value.
        cancelReason = cancelReasonItem.getSelectDialogItemTitle();
        reason_type.setText(cancelReason);

        if (cancelReason.contains(getString(R.string.third_risk))) {
            reasonType = "qrcodeRiskControl";
        }else if (cancelReason.contains(getString(R.string.third_limit))){
            reasonType = "qrcodeQuota";
        }else if (cancelReason.contains(getString(R.string.bank_risk))){
            reasonType = "bankCardWrongInfo";
        }else if (cancelReason.contains(getString(R.string.bank_limit))){
            reasonType = "bankCardQuota";
        }else if (cancelReason.contains(getString(R.string.personal_reason))){
            reasonType = "personal";
        }
    }

    /**
     * Read by orderCancel when the cancel request is built.
     */
    public String getReasonType(){
        return reasonType;
    }

    /**
     * Read by orderCancel, which sends "true" when the stop-auto-lock checkbox was ticked.
     */
    public String getStatus(){
        return status;
    }

    /**
     * Listeners are attached before any order is loaded, and each one reads the order and config
     * only when it is clicked.
     */
    private void setAllEvent() {
        mBackView.setOnClickListener(v -> finish());
        mDeleteButtonView.setOnClickListener(v -> showCancelReasonDialog());
        mDeleteButtonView.setBackground(DrawableUtil.createRound(new DrawableUtil.Builder()
                .setRoundRadiusDp(5)
                .setBackgroundColor(R.color.main)));
        send_button.setOnClickListener(v -> {
            // The branch is chosen by comparing the string resource id that the config assigns to
            // the send button. Any other id makes the button do nothing.
            if (mOrderConfig.getSendButtonText() == R.string.payment_completed) {
                DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                        .setMessageText(R.string.confirm_whether_paid)
                        .setShowCancelButton()
                        .setConfirmOnClickListener((dialogInterface, i) -> {
                            // Confirming without a picked image shows the not_pick_image error in
                            // the proof area and sends nothing.
                            if (mSelectedImageBitmap == null) {
                                setPaymentProofUi(null, R.string.not_pick_image);
                            } else {
                                // Upload leads to binding and then to marking the order paid; see
                                // uploadPaymentProofImage.
                                uploadPaymentProofImage();
                            }
                        }));
            } else if (mOrderConfig.getSendButtonText() == R.string.confirm_payment_token) {
                DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                        .setMessageText(R.string.confirm_receipt_payment)
                        .setShowCancelButton()
                        .setConfirmOnClickListener((dialogInterface, i) -> {
                            // Receipt confirmation has no image step and goes straight to the
                            // reached request.
                            showProgressDialog();
                            ordersetreached();
                        }));



            }
        });
        mExtendButton.setOnClickListener(v ->{
            showProgressDialog();
            PostAPI.getInstance().orderExtend(mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial(),
                    new ApiCallback(mActivity, APItype.orderExtend) {
                        @Override
                        public void onValidResponse(Object entity) {
                            // The extend response carries the updated order, whose deadline
                            // replaces the old one.
                            mBaseOrder = ((OrderExtend) entity).getMOrder();
                            DefaultToast.show(R.string.extend_success);
                            // Extending is allowed only once from this screen, so the button is
                            // turned into a disabled negative button after success.
                            UiUtil.setNegativeButton(mExtendButton, false);
                            // Restarting the timer makes the countdown read the new deadline right
                            // away instead of on the next tick of the old timer.
                            runCountdownTimeTimer();

                        }
                        @Override
                        public void showInvalidResponseDialogOnClickListener(String errorCode) {
                            // Error E20438 sends the user to the wallet-switch screen instead of
                            // the default error handling.
                            if (ErrorCodeUtil.ErrorCodeInfo.E20438.equals(errorCode)) {
                                startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet));
                            } else {
                                super.showInvalidResponseDialogOnClickListener(errorCode);
                            }
                        }
                    });
        });

        // Opens the QR code screen for the same order id and serial.
        mQrCodeView.setOnClickListener(view->startActivity(
                PayQrCodeInfoActivity.newIntent(mActivity, mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial())));

        // The final-goal extra is passed as read, and it may be null if this screen was started
        // without it.
        mViewPaymentInformationView.setOnClickListener(view ->
                startActivity(CoinSuppliersBankInfoActivity.newIntent(mActivity,
                        "", mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial(), (FragmentType) getIntent().getSerializableExtra("KEY_FINAL_GOAL"))));
        mPaymentProofImageView.setOnClickListener(view -> {
            // The gallery can be opened only when the config allows a payment proof. The result
            // comes back under request code PICK_IMAGE.
            if (mOrderConfig.isPaymentProofEnabled()) {
                startActivityForResult(ImageUtil.getPickFromGalleryIntent(), RequestCodeUtil.PICK_IMAGE);
            }
        });
        // Each copy button is paired with the text view holding the value it copies, including the
        // ECNY wallet id.
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyPriceView, mPriceTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyQuantityView, mQuantityTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyUserNameView, receive_user_name_text);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyBankNameView, bank_name_text);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyBankBranchNameView, bank_branch_name_text);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyBankAccountNoView, bank_account_no_text);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderIdView, mOrderIdTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyOrderSerialView, mOrderSerialTextView);
        OnClickListenerUtil.setCopyOnClickListener(this, mCopyEcnyWalletId, mEcnyTextView);

    }

    /**
     * Requires mBaseOrder and mOrderConfig to be set, and runs only from the detail response after
     * both have been assigned.
     */
    private void setView() {
        new MilliSecondFormatter(MAX_REMAINING_TIME);

        // The config returns ready View visibility constants for these calls, unlike the boolean
        // checks used elsewhere.
        mMayLossPropertyTextView.setVisibility(mOrderConfig.isShowTopRemind());
        amount_text.setText(EditUtil.integerFormat(mBaseOrder.getAmount()));
        mExtendButton.setVisibility(mOrderConfig.isShowExtendButton());
        mDeleteButtonView.setVisibility(mOrderConfig.isDeleteButtonEnable() ? View.VISIBLE : View.GONE);
        receive_user_title_text.setText(mOrderConfig.getUserTitleRes());
        countdown_status_text.setText(mOrderConfig.getCountdownStatusText());
        remark_text.setVisibility(mOrderConfig.isShowUseSameRemind());
        remark_text.setText(mBaseOrder.getLockerPayType().getOrderRemind());
        // The price is formatted as a decimal for the main wallet type and the renminbi suffix is
        // appended; quantity and amount use integer formatting.
        mPriceTextView.setText(EditUtil.decimalFormat(mBaseOrder.getPrice().doubleValue(), WalletUtil.WalletType.Main) + ResourceUtil.getString(R.string.renminbi));
        mQuantityTextView.setText(EditUtil.integerFormat(mBaseOrder.getQuantity()));
        receive_user_name_text.setText(getReceiveUserName());
        // The three bank rows and the self bank block are shown only for BANK orders.
        mBankNameBodyView.setVisibility(mBaseOrder.getLockerPayType() == PayType.BANK ? View.VISIBLE : View.GONE);
        mBankBranchNameBodyView.setVisibility(mBaseOrder.getLockerPayType() == PayType.BANK ? View.VISIBLE : View.GONE);
        mBankAccountNoBodyView.setVisibility(mBaseOrder.getLockerPayType() == PayType.BANK ? View.VISIBLE : View.GONE);
        mQrCodeView.setVisibility(mOrderConfig.isShowQrCode(mBaseOrder.getLockerPayType()));
        mSelfBankDataView.setVisibility(mBaseOrder.getLockerPayType() == PayType.BANK ? View.VISIBLE : View.GONE);
        mEcnyViewLayout.setVisibility(isEcnyQRCodeOrder() ? View.VISIBLE : View.GONE);
        // The payment-information block is shown for every pay type except BANK and WECHAT.
        mPaymentInformationView.setVisibility((mBaseOrder.getLockerPayType() != PayType.BANK && mBaseOrder.getLockerPayType()!=PayType.WECHAT) ? View.VISIBLE : View.GONE);
        // The bank note row is hidden only when the order is ECNY or ALIPAY and the chosen
        // payment's note is empty; for every other pay type it stays visible.
        mPaymentBankNoteView.setVisibility(isEcnyOrAliPayQRCodeOrder()
                && TextUtils.isEmpty((CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getAdderPayment() : mBaseOrder.getLockerPayment()).getBankNote())
                ? View.GONE : View.VISIBLE);
        order_date_text.setText(DateFormatterUtil.getFormatterDate(mBaseOrder.getCreateDate(), DateFormatterUtil.Formatter.DATE_TIME_SLASH));
        send_button.setText(mOrderConfig.getSendButtonText());
        mOrderIdTextView.setText(mBaseOrder.getOrderId());
        mOrderSerialTextView.setText(mBaseOrder.getOrderSerial());
        mViewPaymentInformationView.setVisibility(mOrderConfig.isShowViewPaymentInformation() ? View.VISIBLE : View.GONE);
        UiUtil.setCustomizedConfirmButton(send_button, mOrderConfig.isSendButtonEnabled(), getDisableButtonColor());
        UiUtil.setPayTypeIconSizeView(mActivity, mPayTypeTextView, mBaseOrder.getLockerPayType());
        UiUtil.setNegativeButton(mExtendButton, mOrderConfig.isExtendButtonEnable(mBaseOrder.isExtended()));
        mSelfBankDataText.setText(mOrderConfig.getSelfBankDataTitleRes());
        mPaymentInformationTitleView.setText(mOrderConfig.getSelfBankDataTitleRes());
        // When the origin uid belongs to the current member, the wallet id comes from the locker
        // side while the name and note come from the adder payment. Otherwise each side swaps.
        mEcnyTextView.setText(CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? getLockerPaymentEcnyWalletID():getAdderPaymentEcnyWalletID());
        mBindingNameTextView.setText((CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getAdderPayment():mBaseOrder.getLockerPayment()).getUserName());
        mPaymentBankNoteTextView.setText((CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getAdderPayment():mBaseOrder.getLockerPayment()).getBankNote());

        // This runs after the visibility calls above so that its GONE values win for coin-supplier
        // orders.
        if (mOrderConfig.isCoinSupplier()) {
            mBankNameBodyView.setVisibility(View.GONE);
            mBankBranchNameBodyView.setVisibility(View.GONE);
            mBankAccountNoBodyView.setVisibility(View.GONE);
            mOrderIdBodyView.setVisibility(View.GONE);
            mOrderSerialBodyView.setVisibility(View.GONE);
            mPayTypeTextView.setVisibility(View.GONE);
        }
        if (mBaseOrder.getLockerPayType() == PayType.BANK) {
            // For BANK orders the upper fields and the self fields show opposite sides. If the
            // origin uid is the current member, the upper fields show the locker's bank and the
            // self fields show origin bank entry 0; otherwise this is reversed.
            bank_name_text.setText(CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getLockerBankName() : mBaseOrder.getOriginBankName(0));
            bank_branch_name_text.setText(CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getLockerBankBranch() : mBaseOrder.getOriginBankBranch(0));
            bank_account_no_text.setText(getBankAccountNo());
            mSelfBankNameText.setText(CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getOriginBankName(0) : mBaseOrder.getLockerBankName());
            mSelfBankBranchText.setText(CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getOriginBankBranch(0) : mBaseOrder.getLockerBankBranch());
            mSelfBankAccountNoText.setText(getSelfBankAccountNo());
        }

        // The proof section visibility depends on the whole order. The existing proof image is
        // then fetched by its id.
        mPaymentProofBodyLayout.setVisibility(mOrderConfig.isShowPaymentProof(mBaseOrder));
        setPaymentProofImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are handled only between onResume and onPause. The timer call returns early
        // until the first detail response has set mBaseOrder.
        registerBroadcast();
        runCountdownTimeTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering and stopping the timer here means no ticks or broadcast refetches reach a
        // paused screen.
        unregisterBroadcast();
        stopCountdownTimeTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RequestCodeUtil.ORDER_INFO_ACTIVITY:
                // The cancel screen returned OK, so this screen passes OK to its own caller and
                // closes.
                setResult(RESULT_OK);
                finish();
                break;
            case RequestCodeUtil.PICK_IMAGE:
                // The resized bitmap may be null when decoding fails. The send button is then
                // disabled and the error text reads image_loading_failed; on success the error
                // text is cleared with R.string.empty.
                mSelectedImageBitmap = ImageUtil.getResizedBitmap(data.getData());
                UiUtil.setCustomizedConfirmButton(send_button, mSelectedImageBitmap != null, getDisableButtonColor());
                setPaymentProofUi(mSelectedImageBitmap, mSelectedImageBitmap == null ? R.string.image_loading_failed : R.string.empty);
                break;
        }
    }

    private String getBankAccountNo() {
        // The counterpart account is the locker's when the origin uid is the current member, and
        // otherwise origin bank entry 0.
        String accountNo = CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getLockerBankAccount() : mBaseOrder.getOriginBankAccount(0);
        // Masking keeps the first four and last four characters. For example, "1234567890123"
        // (length 13) masks indexes 4 to 8 and gives "1234*****0123". An account of eight
        // characters or fewer is shown unmasked.
        if (mOrderConfig.isHideBankAccountNo()) {
            StringBuilder maskedAccount = new StringBuilder();
            for (int i = 0; i < accountNo.length(); i++) {
                maskedAccount.append(i >= 4 && i <= accountNo.length() - 5 ? "*" : accountNo.charAt(i));
            }
            accountNo = maskedAccount.toString();
        }
        return accountNo;
    }

    private String getSelfBankAccountNo() {
        // Picks the opposite side from getBankAccountNo and always masks, using the same
        // keep-four-at-each-end rule.
        String accountNo = CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ? mBaseOrder.getOriginBankAccount(0) : mBaseOrder.getLockerBankAccount();
        StringBuilder maskedAccount = new StringBuilder();
        for (int i = 0; i < accountNo.length(); i++) {
            maskedAccount.append(i >= 4 && i <= accountNo.length() - 5 ? "*" : accountNo.charAt(i));
        }
        return maskedAccount.toString();
    }

    private String getReceiveUserName() {
        // Priority order: coin-supplier orders show nicknames, BANK orders show the bank account
        // holder, and QR code pay types show the QR code name. Anything else gets the empty string
        // resource.
        if (mOrderConfig.isCoinSupplier()) {
            return CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ?
                    mBaseOrder.getPlatformUserNick() : mBaseOrder.getOriginPlatformUserNick();
        } else if (mBaseOrder.getLockerPayType() == PayType.BANK) {
            return CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ?
                    mBaseOrder.getLockerBankUsername() : mBaseOrder.getOriginBankUsername(0);
        } else if (mBaseOrder.getLockerPayType().isQrCodePayType()) {
            return CheckUtil.isSelfMemberUid(mBaseOrder.getOriginPlatformUid()) ?
                    mBaseOrder.getLockerQrCodeName() : mBaseOrder.getOriginQrCodeName(mBaseOrder.getLockerPayType());
        }
        return ResourceUtil.getString(R.string.empty);
    }

    /**
     * Shared by the first load and by broadcast refetches; every path that calls it shows the
     * progress dialog first.
     */
    private void orderdetail(String orderId, String orderSerial) {
        PostAPI.getInstance().orderdetail(orderId, orderSerial,
                new ApiCallback(mActivity, APItype.orderdetail) {
                    @Override
                    public void onValidResponse(Object entity) {
                        OrderDetail orderDetail = (OrderDetail) entity;
                        mBaseOrder = orderDetail.getOrder();
                        // A response without an order means its state has moved on, so the status
                        // dialog is shown and the views are left unchanged.
                        if (mBaseOrder == null) {
                            showStatesUpdateDialog();
                            return;
                        }
                        // Removes the mark that MarkUtil keeps under this order id once the order
                        // has been loaded.
                        MarkUtil.removeMark(mBaseOrder.getOrderId());
                        // The finished flag is true when the detail marks the order finished or
                        // the order is already paid. The coin-supplier and proof-complete flags
                        // also come from this response.
                        mOrderConfig = OrderConfig.getInstance(mBaseOrder.getOriginPlatformUid(), true, orderDetail.isFinishOrder() || mBaseOrder.isPaid(), mBaseOrder.getOrderType(), orderDetail.isCoinSupplier(),mBaseOrder.isPaymentProofComplete());
                        // The timer is started before setView. Its first tick runs through
                        // runOnUiThread, and both calls run on the UI thread.
                        runCountdownTimeTimer();
                        setView();
                    }

                    @Override
                    public void showInvalidResponseDialog(String errorCode, String message, Object data) {
                        // Error E10422 is treated as a changed order state and shows the status
                        // dialog in place of the generic error.
                        if (ErrorCodeUtil.ErrorCodeInfo.E10422.getCode().equals(errorCode)) {
                            showStatesUpdateDialog();
                        } else {
                            super.showInvalidResponseDialog(errorCode, message, data);
                        }
                    }
                });
    }

    /**
     * Last step of the proof flow, reached only after the proof file id has been bound to the
     * order.
     */
    final void orderSetPaid() {
        PostAPI.getInstance().ordersetpaid(mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial(),
                new ApiCallback(mActivity, APItype.ordersetpaid) {
                    @Override
                    public void onValidResponse(Object entity) {
                        // The config is rebuilt with the coin-supplier flag set to true and
                        // proof-complete derived from a non-empty payment proof id, before the
                        // screen closes.
                        mOrderConfig = OrderConfig.getInstance(mBaseOrder.getOriginPlatformUid(), true, mBaseOrder.isPaid(), mBaseOrder.getOrderType(), true,!mBaseOrder.getPaymentProofId().isEmpty());
                        DefaultToast.show(R.string.order_payment_success);
                        finish();
                    }

                    @Override
                    public void showInvalidResponseDialogOnClickListener(String errorCode) {
                        if (ErrorCodeUtil.ErrorCodeInfo.E20438.equals(errorCode)) {
                            startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet));
                        } else {
                            super.showInvalidResponseDialogOnClickListener(errorCode);
                        }
                    }
                });
    }

    /**
     * On success this returns to MainActivity. If an instance is already in the task,
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above it, this screen included.
     */
    private void ordersetreached() {
        PostAPI.getInstance().ordersetreached(mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial(),
                new ApiCallback(mActivity, APItype.ordersetreached) {
                    @Override
                    public void onValidResponse(Object entity) {
                        DefaultToast.show(R.string.transaction_complete);
                        startActivity(new Intent(mActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
    }

    /**
     * Sends the reason code and stop-auto-lock status from the cancel dialog. Success opens the
     * cancel screen for a result.
     */
    public void orderCancel(){
        PostAPI.getInstance().orderCancel(mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial(),
                getReasonType(),getStatus(),new ApiCallback(mActivity, APItype.orderCancel) {

                    @Override
                    public void onValidResponse(Object entity) {
                        showCancelOrderActivity((OrderCancel) entity);
                    }

                    @Override
                    public void showInvalidResponseDialogOnClickListener(String errorCode) {
                        if (ErrorCodeUtil.ErrorCodeInfo.E20438.equals(errorCode)) {
                            startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet));
                        } else {
                            super.showInvalidResponseDialogOnClickListener(errorCode);
                        }
                    }
                });
    }

    /**
     * A chain of three calls: upload the bitmap, bind the returned file id to the order, then
     * orderSetPaid. The progress dialog shown here is dismissed in this method only by the failure
     * branch.
     */
    private void uploadPaymentProofImage() {
        showProgressDialog();
        UploadImageUtil.upload(mActivity, mSelectedImageBitmap, "", FileUploadType.PaymentProof,
                (FileUpload fileUpload) -> {
                    PostAPI.getInstance().paymentProofIdBinding(mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial(), fileUpload.getFileId(),
                            new ApiCallback(mActivity, APItype.paymentProofIdBinding) {
                                @Override
                                public void onValidResponse(Object entity) {
                                    orderSetPaid();
                                }
                            });
                    return null;
                }, () -> {
                    // On upload failure the proof preview is cleared and the placeholder text and
                    // icon return, so the user can pick again.
                    mPaymentProofImageView.setImageBitmap(null);
                    mPaymentProofDescriptionView.setVisibility(View.VISIBLE);
                    mPaymentProofIconImageView.setVisibility(View.VISIBLE);
                    dismissProgressDialog();
                    return null;
                });
    }

    private void setPaymentProofImage() {
        showProgressDialog();
        // Fetches the stored proof image by the order's proof id. Views are touched only inside
        // runOnUiThread on success.
        ImageUtil.getResourceManagerSystem(mBaseOrder.getPaymentProofId(), new GenericCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap image) {
                mActivity.runOnUiThread(() -> {
                    mPaymentProofImageView.setImageBitmap(image);
                    mPaymentProofDescriptionView.setVisibility(View.GONE);
                    mPaymentProofIconImageView.setVisibility(View.GONE);
                    dismissProgressDialog();
                });
            }

            @Override
            public void onFailure() {
                dismissProgressDialog();
            }
        });
    }

    private void showStatesUpdateDialog() {
        // Confirming the status dialog opens MainActivity on the exchange fragment; this screen is
        // not finished here.
        DialogUtil.showInfo(mActivity, R.string.order_status_updated,
                (dialogInterface, i) -> startActivity(MainActivity.newInstance(mActivity, FragmentType.exchange)));
    }

    private void showCancelOrderActivity(OrderCancel orderCancel) {
        // The final-goal extra is forwarded only if this screen was started with it. Request code
        // ORDER_INFO_ACTIVITY lets onActivityResult close this screen when the cancel screen
        // returns OK.
        Intent intent = getIntent().hasExtra("KEY_FINAL_GOAL")
                ? CancelOrderActivity.newIntent(mActivity, orderCancel, (FragmentType) getIntent().getSerializableExtra("KEY_FINAL_GOAL"))
                : CancelOrderActivity.newIntent(mActivity, orderCancel);
        startActivityForResult(intent, RequestCodeUtil.ORDER_INFO_ACTIVITY);
    }

    private void processIntent(Intent intent) {
        // Intents with no action, or with an action other than the four below, are ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "order_detail":
                    // The first load, or a reload requested by the "order_detail" action.
                    showProgressDialog();
                    orderdetail(intent.getStringExtra(KEY_ORDER_ID), intent.getStringExtra(KEY_ORDER_SERIAL));
                    break;
                case "order_paid_broadcast":
                case "order_lock_broadcast":
                    // The order may not be loaded yet when a broadcast arrives
                    if (mBaseOrder != null && mBaseOrder.getOrderId() != null && mBaseOrder.getOrderId().equals(intent.getStringExtra(KEY_ORDER_ID))) {
                        showProgressDialog();
                        orderdetail(mBaseOrder.getOrderId(), mBaseOrder.getOrderSerial());
                    }
                    break;
                case "order_cancel_broadcast":
                    // A cancel broadcast shows the status dialog without comparing order ids.
                    showStatesUpdateDialog();
                    break;
            }
        }
    }

    private BroadcastReceiver createBroadcastReceiver() {
        // Every broadcast is passed into processIntent, so broadcast actions and the launch action
        // share one dispatch.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processIntent(intent);
            }
        };
        return mBroadcastReceiver;
    }

    /**
     * The filter covers all four actions that processIntent handles, including "order_detail".
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("order_lock_broadcast");
        filter.addAction("order_paid_broadcast");
        filter.addAction("order_detail");
        filter.addAction("order_cancel_broadcast");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is registered as not exported, so broadcasts from
            // other apps are not delivered to it.
            registerReceiver(createBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(createBroadcastReceiver(), filter);
        }
    }

    private void unregisterBroadcast() {
        unregisterReceiver(mBroadcastReceiver);
    }

    @SuppressLint("SetTextI18n")
    final void runCountdownTimeTimer() {
        // Called from onResume before any order is loaded; it does nothing until mBaseOrder is
        // set.
        if (mBaseOrder == null) {
            return;
        }
        if (mCountdownTimeTimer != null) {
            mCountdownTimeTimer.cancel();
        }
        mCountdownTimeTimer = new Timer();
        // First tick runs at once and then every 1000 ms. Each tick does all of its work on the UI
        // thread.
        mCountdownTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> {
                    // Remaining time is recomputed from the deadline on every tick instead of
                    // being decremented. For example, a deadline 90000 ms away is recomputed as
                    // 90000, then about 89000 ms on the next tick.
                    mCountdownTime = getRemainingTime();
                    MilliSecondFormatter formatter = new MilliSecondFormatter(mCountdownTime);

                    mCountdownTimeTextView.setText(formatter.getMinute() + ResourceUtil.getString(R.string.minute) + formatter.getSecond() + ResourceUtil.getString(R.string.second));
                    // The reminder toast takes precedence, so on that tick the expiry branch is
                    // skipped.
                    if (isShowToastRemind(formatter)) {
                        DefaultToast.show(R.string.not_paid_yet);
                    } else if (mCountdownTime <= 0) {
                        // Inside the TimerTask this cancel() stops only this task, so no further
                        // ticks run once the time reaches zero.
                        cancel();

                        // The expiry dialog appears only for an unpaid order that is not within an
                        // extended period. A paid or extended order just stops ticking at zero.
                        if (!mBaseOrder.isPaid() && !isSupplierTime()) {  ///是否已付款
                            showStatesUpdateDialog();
                            stopCountdownTimeTimer();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private boolean isShowToastRemind(MilliSecondFormatter formatter) {
        // Matches when both formatters agree down to the second, so the toast fires on the tick
        // that lands on the reminder minute and second.
        return TOAST_REMIND_MILLI_SECOND_FORMATTER.equalUntilSecond(formatter) ;
    }

    private void stopCountdownTimeTimer() {
        // Safe to call before any timer exists because of the null check.
        if (mCountdownTimeTimer != null) {
            mCountdownTimeTimer.cancel();
        }
    }

    private long getRemainingTime() {
        if (mBaseOrder == null) {
            return 0;
        }
        // Deadline minus the current time, clamped at zero. For example, a deadline already 5000
        // ms past yields 0 rather than -5000.
        long remainingTime = DateFormatterUtil.getDate(mBaseOrder.getOrderDeadlineDate()).getTime() - Calendar.getInstance().getTimeInMillis();
        return remainingTime > 0 ? remainingTime : 0;
    }

    private boolean isSupplierTime() {
        // True only for a valid delay-to date whose distance from now exceeds
        // MAX_EXTENDED_REMAINING_TIME. With a margin of 300000 ms, a delay-to 400000 ms ahead
        // gives true and one 200000 ms ahead gives false.
        return CheckUtil.isValidDate(mBaseOrder.getDelayTo()) && DateFormatterUtil.getDate(mBaseOrder.getDelayTo()).getTime() - Calendar.getInstance().getTimeInMillis() > MAX_EXTENDED_REMAINING_TIME;
    }

    /**
     * A null bitmap shows the placeholder description and icon. The given string resource fills
     * the error view, and R.string.empty clears it.
     */
    private void setPaymentProofUi(Bitmap bitmap, Integer identifier) {
        mPaymentProofImageView.setImageBitmap(bitmap);
        mPaymentProofErrorView.setText(ResourceUtil.getString(identifier));
        mPaymentProofDescriptionView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        mPaymentProofIconImageView.setVisibility(bitmap != null ? View.GONE : View.VISIBLE);
    }

    /**
     * Drawable that setCustomizedConfirmButton uses for the send button while it is disabled.
     */
    public int getDisableButtonColor() {
        return R.drawable.disable_alreadypay_button_background;
    }
}
