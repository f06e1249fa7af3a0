/*
 * Runs the sign-in screen. Every time it resumes, it starts a chain of startup checks, and each
 * step starts the next one from its own callback. Users sign in with either an account or a mobile
 * number or email, and loginMethod picks which form is visible. The sign-in button checks the
 * visible fields, then callApi runs the login request, fetches system info and opens the next
 * screen. The steps share state through loginMethod, mobileOrMailLoginMethod, countryCode,
 * mobileTip, GlobalVars and SharedPreferences keys. Many callbacks return false from
 * isDismissProgressDialog, so the progress dialog stays up from one step to the next.
 */
package net.soldevel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.Fragment.SwitchWalletFragment;
import net.soldevel.Helper.CustomerServiceManager;
import net.soldevel.Helper.PushManager;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.ApiUtil;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.DomainUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.QrCodeInfoUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.UserUtil;
import net.soldevel.Utils.VariantAesCryptUtil;
import net.soldevel.Utils.VersionUtil;
import net.soldevel.Utils.manager.CountdownTimeManager;
import net.soldevel.Utils.manager.LogServerManager;
import net.soldevel.Utils.manager.PasswordMaskManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.IpAddressCallback;
import net.soldevel.presenter.activities.AccountActivity;
import net.soldevel.presenter.activities.LoginMobileVerificationActivity;
import net.soldevel.presenter.activities.ResetLoginPasswordForSafeActivity;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.MemberLogin;
import net.soldevel.presenter.entities.MilliSecondFormatter;
import net.soldevel.presenter.entities.SystemInfo;
import net.soldevel.presenter.entities.Version;
import net.soldevel.presenter.interfaces.SSWAuthCompletion;

public class LoginActivity extends BaseActivity {

    /**
     * Key of a Parcelable extra. When the extra is present, saveUri hands it to QrCodeInfoUtil
     * during onCreate, so the QR_CODE check later finds the saved info.
     */
    private static final String KEY_URI_INTENT = "key_uri_intent";
    /**
     * Compared with the error code from domain setup: a match shows the area-restricted message,
     * and any other code shows the connection-unstable message.
     */
    private static final String AREA_RESTRICTED_CODE = "403";
    private static final String UAT_ENVIRONMENT_NAME = "_uat";
    private static final String PRD_ENVIRONMENT_NAME = "_prd";

    private View mCustomerServiceView;
    private View mAccountDescriptionView;
    private View mRegisterView;
    private View mGuestRegisterView;
    private View mLogoView;
    private TextView mCustomerServiceCountdownTimeTextView;

    private TextView mAccountErrorMsg;
    private TextView mPasswdErrorMsg;
    private LinearLayout account_under_line;
    private LinearLayout passwd_under_line;
    private TextView mVersionNameTextView;
    private TextView mForgetTextView;

    /**
     * Shown only when CheckUtil allows the fingerprint icon. The OTHER check may click it
     * programmatically to start the biometric prompt on its own.
     */
    TextView mBiometricView;

    EditText mAccountEditText;
    EditText mPasswordEditText;
    Button mSignInButton;
    /**
     * Bound to the password field and the mask image in initView. Switching login method calls its
     * resetUi.
     */
    private PasswordMaskManager passwordMaskManager;
    private ImageView mTransactionPasswordMaskImageView;

    /**
     * getParcelableExtra is called twice, once to test for null and once to save, so nothing is
     * saved when the activity started without the extra.
     */
    private void saveUri(){
        if (getIntent().getParcelableExtra(KEY_URI_INTENT) != null){
            QrCodeInfoUtil.saveUri(getIntent().getParcelableExtra(KEY_URI_INTENT));
        }
    }

    /**
     * ACCOUNT shows mLoginForm. MOBILE_EMAIL shows mMobileEmailForm, and inside that form
     * mobileOrMailLoginMethod then tells mail from mobile.
     */
    public enum LoginMethod {
        ACCOUNT,
        MOBILE_EMAIL
    }

    /**
     * Reset to ACCOUNT whenever the activity is created. Only the change-method text flips it, and
     * that also copies the new value to GlobalVars.
     */
    private LoginMethod loginMethod = LoginMethod.ACCOUNT;

    /**
     * Needs findView to have run first, because it dereferences the view fields. INVISIBLE, unlike
     * GONE, keeps the hidden form's layout space.
     */
    private void setView() {
        mRegisterView.setVisibility(ResourceUtil.getBoolean(R.bool.enable_register) ? View.VISIBLE : View.INVISIBLE);
        mVersionNameTextView.setText("3.11.0");
        // Pre-fills the account last used to sign in and always clears the password field.
        mAccountEditText.setText(UserUtil.getLastLoginAccount());
        mPasswordEditText.setText("");
        mBiometricView.setVisibility((CheckUtil.isShowLoginFingerPrintIcon(mActivity)) ?
                View.VISIBLE : View.GONE);
        mCustomerServiceCountdownTimeTextView.setVisibility(CustomerServiceManager.getInstance().isInitCompleted() ?
                View.VISIBLE : View.GONE);
        mLoginForm.setVisibility(isAccountLoginMethod() ? View.VISIBLE : View.INVISIBLE);
        mMobileEmailForm.setVisibility(isAccountLoginMethod() ? View.INVISIBLE : View.VISIBLE);
    }

    private LinearLayout mLoginForm;
    private LinearLayout mMobileEmailForm;
    /**
     * Built once in initMember. Index 0 is the default entry and is the one marked selected.
     */
    private List<CountryCodeSelectDialogItem> dialogItem;
    private CountryCodeSelectDialogItem selectedDialogItem;
    private EditText mMobileMailEditText;
    private TextView mChangeLoginMethodTextView;
    private TextView mCountryCodeTextView;
    private TextView mMobileMaiErrorMsg;
    private LinearLayout mMobileMailUnderLine;
    private ImageView mMailImage;
    private TextView mCountryCodeErrorMsg;

    /**
     * findView must come before initView and setView, which use the view fields. showUnmaskView
     * comes last because it anchors on a view that is already found and attaches to the root view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        initMember();
        findView();
        initView();
        setView();

        showUnmaskView();
    }

    private void initMember() {
        saveUri();

        GlobalVars.initMember();
        // countryCode and selectedDialogItem both start at the first list entry ("86"), matching
        // the item that createSelectDialogItems marks as selected.
        dialogItem = createSelectDialogItems();
        countryCode = dialogItem.get(0).getCode();
        selectedDialogItem = dialogItem.get(0);

        passwordMaskManager = new PasswordMaskManager();
    }

    /**
     * The startup chain restarts on every resume, not only on create. Coming back from settings or
     * another screen runs the IP, domain and version checks again. The countdown callback is also
     * registered again here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mCustomerServiceCountdownTimeTextView.setVisibility(CustomerServiceManager.getInstance().isInitCompleted()
                ? View.VISIBLE : View.GONE);
        setCustomerServiceCountdownTimeCallback();

        check(Check.IP);
    }

    /**
     * Steps of the sign-in chain that callApi walks through. Each value is passed in from the
     * success callback of the step before it.
     */
    private enum ApiStatus {
        BEGIN,
        LOGIN_DONE,
        SYSTEM_INFO_DONE
    }

    /**
     * Order of the startup chain run by check. A step moves to the next value only on its success
     * path or from a dialog button.
     */
    private enum Check {
        IP,
        DOMAIN,
        GOOGLE_ANALYTICS,
        VERSION,
        QR_CODE,
        OTHER
    }

    private void findView() {
        mCustomerServiceView = findViewById(R.id.login_customer_service_image_view);
        mAccountDescriptionView = findViewById(R.id.login_account_description_image_view);
        mAccountEditText = findViewById(R.id.account);
        mPasswordEditText = findViewById(R.id.password);
        mSignInButton = findViewById(R.id.sign_in_button);
        mForgetTextView = findViewById(R.id.forgetTextView);
        account_under_line = findViewById(R.id.account_under_line);
        passwd_under_line = findViewById(net.soldevel.gplayer_a.R.id.passwd_under_line);
        mAccountErrorMsg = findViewById(R.id.account_error_msg);
        mPasswdErrorMsg = findViewById(net.soldevel.gplayer_a.R.id.passwd_error_msg);
        mVersionNameTextView = findViewById(R.id.activity_start_action_version_text_view);
        mRegisterView = findViewById(R.id.activity_login_register_text_view);
        mGuestRegisterView = findViewById(R.id.activity_login_guest_register_text_view);
        mBiometricView = findViewById(R.id.activity_login_biometric_image_view);
        mLogoView = findViewById(R.id.activity_login_logo_image_view);
        mCustomerServiceCountdownTimeTextView = findViewById(R.id.activity_login_customer_service_countdown_time_text_view);

        mLoginForm = findViewById(R.id.login_form);
        mMobileEmailForm = findViewById(R.id.mobile_email_form);
        mMobileMailEditText = findViewById(R.id.mobile_mail_edit_text);
        mChangeLoginMethodTextView = findViewById(R.id.changeLoginMethodTextView);
        mCountryCodeTextView = findViewById(net.soldevel.gplayer_a.R.id.country_code_text_view);
        mMobileMaiErrorMsg = findViewById(R.id.mobile_email_error_msg);
        mMobileMailUnderLine = findViewById(R.id.mobile_mail_under_line);
        mMailImage = findViewById(R.id.mail_image);
        mCountryCodeErrorMsg = findViewById(R.id.countCode_error_msg);

        mTransactionPasswordMaskImageView = findViewById(net.soldevel.gplayer_a.R.id.transaction_password_mask_image_view);
    }

    /**
     * Each case either finishes synchronously or starts async work whose callback calls check with
     * the next stage. In the IP case only onSuccess moves on, to DOMAIN.
     */
    private void check(final Check check) {
        switch (check) {
            case IP:
                ApiUtil.getIpAddress(new IpAddressCallback() {
                    @Override
                    public void onSuccess() {
                        check(Check.DOMAIN);
                    }

                    @Override
                    public void onFail(String errorCode) {

                    }
                });
                break;
            case DOMAIN:
                // The progress dialog opened here is closed by the last branch of OTHER or by the
                // cancel button of the notification-settings dialog.
                showProgressDialog();
                DomainUtil.INSTANCE.init(mActivity, new IpAddressCallback() {
                    @Override
                    public void onSuccess() {
                        check(Check.GOOGLE_ANALYTICS);
                    }

                    @Override
                    public void onFail(String errorCode) {
                        // For example, errorCode "403" gives R.string.area_access_restrict_android
                        // and "500" gives R.string.connection_unstable_android. Both messages are
                        // formatted with GlobalVars.ip.
                        DialogUtil.showErrorMessage(mActivity,
                                ResourceUtil.getString((errorCode.equals(AREA_RESTRICTED_CODE))
                                        ? R.string.area_access_restrict_android
                                        : R.string.connection_unstable_android, GlobalVars.ip));
                    }
                });
                break;
            case GOOGLE_ANALYTICS:
                // The log upload is started, then googleAnalytics moves the chain on to VERSION on
                // both its success and failure paths.
                LogServerManager.uploadLogFile();
                googleAnalytics();
                break;
            case VERSION:
                checkVersion();
                break;
            case QR_CODE:
                // The info can come from the intent extra saved in saveUri. The dialog's confirm
                // button continues to OTHER.
                if (QrCodeInfoUtil.hasInfo()) {
                    showBindOrRechargeAfterLoginDialog();
                } else {
                    check(Check.OTHER);
                }
                break;
            case OTHER:
                // A notification prompt takes priority over the biometric prompt. The biometric
                // auto-click happens only in account mode and is posted to the view's queue, so it
                // runs after the current call returns rather than inside it.
                if (CheckUtil.isDisableNotification()) {
                    showToSystemSettingDialog();
                } else if (CheckUtil.isShowLoginFingerPrintIcon(mActivity) && isAccountLoginMethod()) {
                    mBiometricView.post(new Runnable() {
                        @Override
                        public void run() {
                            mBiometricView.performClick();
                        }
                    });
                } else
                    dismissProgressDialog();
                break;
        }
    }

    /**
     * The dialog has only a confirm button, so the chain goes on to OTHER only after the user
     * confirms.
     */
    private void showBindOrRechargeAfterLoginDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(R.string.login_again)
                .setConfirmText(R.string.confirm)
                .setConfirmOnClickListener((dialog, which) -> check(Check.OTHER)));
    }

    /**
     * Confirm opens this package's app-details settings page, and onResume starts the chain again
     * when the user returns. Cancel closes the progress dialog and ends the chain.
     */
    private void showToSystemSettingDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(R.string.open_notification_setting)
                .setShowCancelButton()
                .setConfirmText(R.string.to_setting)
                .setConfirmOnClickListener((dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.setData(Uri.parse("package:" + MainApplication.getAppContext().getPackageName()));

                    startActivity(intent);
                })
                .setCancelOnClickListener((dialog, which) -> dismissProgressDialog()));
    }

    /**
     * When an update exists, the chain stops at the update dialog. An invalid response still moves
     * on to QR_CODE, so a failed version lookup does not block sign-in.
     */
    private void checkVersion() {
        PostAPI.getInstance()
                .version(new ApiCallback(mActivity, APItype.version) {
                    @Override
                    public void onValidResponse(Object object) {
                        Version version = (Version) object;
                        String versionCode = version.getVersion();
                        if (VersionUtil.hasUpdate(versionCode)) {
                            showUpdateDialog(VersionUtil.getUpdateType(versionCode), versionCode);
                        } else {
                            check(Check.QR_CODE);
                        }
                    }

                    @Override
                    public void onInvalidResponse() {
                        super.onInvalidResponse();

                        check(Check.QR_CODE);
                    }

                    @Override
                    public boolean isDismissProgressDialog() {
                        return false;
                    }
                });
    }

    /**
     * The first-execute report is sent until one valid response sets the preference flag. An
     * invalid response leaves the flag unset, so the report is tried again on the next resume, but
     * the chain still moves on to VERSION.
     */
    private void googleAnalytics() {
        showProgressDialog();
        if (SharedPreferencesManager.getInstance()
                .getBoolean("key_google_analytics_first_execute")) {
            check(Check.VERSION);
        } else {
            PostAPI.getInstance()
                    .googleAnalyticsFirstExecute(new ApiCallback(mActivity, APItype.googleAnalyticsFirstExecute) {
                        @Override
                        public void onValidResponse(Object object) {
                            SharedPreferencesManager.getInstance().putBoolean(
                                    "key_google_analytics_first_execute",
                                    true);
                            check(Check.VERSION);
                        }

                        @Override
                        public void onInvalidResponse() {
                            super.onInvalidResponse();

                            check(Check.VERSION);
                        }

                        // Left empty so a failed analytics report shows no error dialog.
                        @Override
                        public void showInvalidResponseDialog(String errorCode, String errorMessage, Object data) {

                        }

                        @Override
                        public boolean isDismissProgressDialog() {
                            return false;
                        }
                    });
        }
    }

    /**
     * Only the REMIND type gets a cancel button; every other type shows only confirm. Confirm
     * opens the download URI through a chooser and does not move the check chain on.
     */
    private void showUpdateDialog(VersionUtil.UpdateType updateType, String versionCode) {
        DefaultDialog.Builder builder = new DefaultDialog.Builder(mActivity)
                .setTitleText(ResourceUtil.getString(R.string.version_update, versionCode))
                .setConfirmOnClickListener((dialog, which) -> {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, getDownloadUri()), "Choose browser"));
                });
        if (updateType == VersionUtil.UpdateType.REMIND) {
            builder.setShowCancelButton();
        }
        DefaultDialog.show(builder);
    }

    /**
     * Wires every listener once in onCreate. The listeners read loginMethod and the field values
     * only when they fire.
     */
    private void initView() {
        mAccountDescriptionView.setOnClickListener(v -> DialogUtil.showInfo(mActivity, R.string.account_description));
        mCustomerServiceView.setOnClickListener(v -> {
            // GlobalVars.sIsLife is set to true before each click that opens another screen.
            GlobalVars.sIsLife = true;
            CustomerServiceManager.getInstance()
                    .startActivity(mActivity, PostAPI.AnonymousMode.ENABLE);
        });
        mSignInButton.setOnClickListener(v -> {
            GlobalVars.sIsLife = true;
            // Works out mail or mobile again from the current text before choosing which
            // validation to run.
            setMobileOrMailLoginMethod();
            if (isAccountLoginMethod()) {
                // The single & evaluates both checks, so the account and password error labels
                // both update even when the first check fails.
                if (checkInputAccountData() & checkInputPasswordData()) {
                    showProgressDialogAndCallApi();
                }
            } else if (isMailLoginMethod()) {
                if (checkInputMailData() & checkInputPasswordData()) {
                    showProgressDialogAndCallApi();
                }
            } else {
                if (checkInputMobileData() & checkInputPasswordData()) {
                    showProgressDialogAndCallApi();
                }
            }
        });
        mForgetTextView.setOnClickListener(v -> {
            GlobalVars.sIsLife = true;
            startActivity(new Intent(mActivity, AccountActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        });
        // Flips between the two forms and updates GlobalVars. It clears the password and its
        // error, and resets the mask state. The biometric icon stays visible only in account mode.
        mChangeLoginMethodTextView.setOnClickListener(v -> {
            loginMethod = isAccountLoginMethod() ?
                    LoginMethod.MOBILE_EMAIL : LoginMethod.ACCOUNT;
            GlobalVars.setLoginMethod(loginMethod);
            mChangeLoginMethodTextView.setText(isAccountLoginMethod() ?
                    R.string.login_moblie_phone : R.string.login_with_account);
            mLoginForm.setVisibility(isAccountLoginMethod() ? View.VISIBLE : View.INVISIBLE);
            mMobileEmailForm.setVisibility(isAccountLoginMethod() ? View.INVISIBLE : View.VISIBLE);
            mBiometricView.setVisibility(CheckUtil.isShowLoginFingerPrintIcon(mActivity) && isAccountLoginMethod() ?
                    View.VISIBLE : View.GONE);
            mPasswdErrorMsg.setText("");
            mPasswordEditText.setText("");
            passwordMaskManager.resetUi();
        });
        // Highlights the underline while the field has focus. On blur it validates the account and
        // shows any error.
        mAccountEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                account_under_line.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line));
                UiUtil.setLoginAccountErrorMessage(mAccountEditText, mAccountErrorMsg);
            } else {
                account_under_line.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line_active));
            }
        });
        mMobileMailEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                mMobileMailUnderLine.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line));
                // On blur it works out mail or mobile from the typed text and shows the errors for
                // that type.
                setMobileOrMailLoginMethod();
                checkMobileMailInput();
            } else {
                mMobileMailUnderLine.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line_active));
            }

        });
        mPasswordEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                passwd_under_line.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line));
            } else {
                passwd_under_line.setBackground(ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line_active));
            }
        });
        mRegisterView.setOnClickListener(v -> {
            GlobalVars.sIsLife = true;
            Intent intent = new Intent();
            intent.setClass(mActivity, RegisterInfoActivity.class);
            startActivity(intent);
        });
        mGuestRegisterView.setOnClickListener(v -> {
            GlobalVars.sIsLife = true;
            Intent intent = new Intent();
            intent.setClass(mActivity, RegisterInfoActivity.class);
            intent.putExtra("isGuest", true);
            startActivity(intent);
        });
        // onComplete fills in the stored account and the decrypted password, then clicks sign-in,
        // so the same validation and API chain run. onCancel turns biometric login off, removes
        // the stored password and recomputes the icon. onError does nothing.
        mBiometricView.setOnClickListener(v -> showBiometricPrompt(new SSWAuthCompletion() {
            @Override
            public void onComplete() {
                mAccountEditText.setText(SharedPreferencesManager.getInstance()
                        .getString("key_login_account"));
                mPasswordEditText.setText(getLoginPassword());
                mSignInButton.performClick();
            }

            @Override
            public void onCancel() {
                SharedPreferencesManager.getInstance()
                        .putBoolean("key_enable_login_biometric", false);
                SharedPreferencesManager.getInstance()
                        .remove("key_login_password");
                mBiometricView.setVisibility((CheckUtil.isShowLoginFingerPrintIcon(mActivity)) ?
                        View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {

            }
        }));

        mLogoView.setOnClickListener(v -> {
        });

        // The lambda parameter shadows the selectedDialogItem field, so the field is assigned
        // through this. The chosen code goes into countryCode and the item title into the text
        // view.
        mCountryCodeTextView.setOnClickListener(view ->
                SelectDialog.show(new SelectDialog.Builder<CountryCodeSelectDialogItem>(mActivity)
                        .setTitleRes(R.string.choose_country_code)
                        .setItems(dialogItem)
                        .setOnClickListener(selectedDialogItem -> {
                            countryCode = ((CountryCodeSelectDialogItem) selectedDialogItem).getCode();
                            mCountryCodeTextView.setText(selectedDialogItem.getSelectDialogItemTitle());
                            this.selectedDialogItem = selectedDialogItem;
                        })));

        // Ties the mask icon to the password field. The click listener comes from the same
        // manager, so toggling and resetUi act on the same state.
        passwordMaskManager.setUi(mPasswordEditText, mTransactionPasswordMaskImageView);
        mTransactionPasswordMaskImageView.setOnClickListener(passwordMaskManager.createOnClickListener());
    }

    /**
     * Shows the remaining time as minutes:seconds with zero padding; for example, 5 minutes and 7
     * seconds shows "05:07". Stopping hides the label, and completion shows the left-conversation
     * message.
     */
    private void setCustomerServiceCountdownTimeCallback() {
        CustomerServiceManager.getInstance()
                .setCountdownTimeCallback(new CountdownTimeManager.CountdownTimeCallback(this) {
                    @Override
                    public void onUpdateToUi(final MilliSecondFormatter cookedTime) {
                        mCustomerServiceCountdownTimeTextView.setVisibility(View.VISIBLE);
                        mCustomerServiceCountdownTimeTextView.setText(cookedTime.getMinuteZeroPadding() + ":"
                                + cookedTime.getSecondZeroPadding());
                    }

                    @Override
                    public void onStopToUi() {
                        mCustomerServiceCountdownTimeTextView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCompletionToUi(CustomerService customerService) {
                        DialogUtil.showInfo(mActivity, R.string.you_left_conversation);
                    }
                });
    }

    /**
     * Starts the sign-in chain at BEGIN. The progress dialog stays up until the chain leaves this
     * screen or a callback closes it.
     */
    private void showProgressDialogAndCallApi() {
        showProgressDialog();
        callApi(ApiStatus.BEGIN);
    }

    /**
     * Prefix for mobile logins, joined to the number in getMobile. It changes only through the
     * country code dialog.
     */
    private String countryCode = "";
    /**
     * Filled from the login response. When it is non-empty, toNextPage opens mobile verification
     * instead of the main screen.
     */
    private String mobileTip = "";

    enum MobileOrMailLoginMethod {
        MOBILE, Mail
    }

    private MobileOrMailLoginMethod mobileOrMailLoginMethod = MobileOrMailLoginMethod.MOBILE;

    private void setMobileOrMailLoginMethod() {
        String mobileEmailString = mMobileMailEditText.getText().toString();
        mobileOrMailLoginMethod = CheckUtil.isAllNumbers(mobileEmailString) ?
                MobileOrMailLoginMethod.MOBILE : MobileOrMailLoginMethod.Mail;

    }

    /**
     * Returns a visibility constant, not a boolean. All-digit input shows the country code view.
     */
    private int isShowCountryCodeView(EditText editText) {
        String editString = editText.getText().toString();
        return CheckUtil.isAllNumbers(editString) ? View.VISIBLE : View.GONE;
    }

    /**
     * The opposite of isShowCountryCodeView: the mail icon is hidden for all-digit input and shown
     * otherwise.
     */
    private int isMailImageView(EditText editText) {
        String editString = editText.getText().toString();
        return CheckUtil.isAllNumbers(editString) ? View.GONE : View.VISIBLE;
    }

    // ----------------------- Login by mobile and mail ---->

    class CountryCodeSelectDialogItem extends SelectDialog.SelectDialogItem {

        /**
         * Calling-code digits without a plus sign, as sent in getMobile.
         */
        private String code;
        /**
         * String resource id of the country name, resolved when the title is built.
         */
        private Integer country;

        @Override
        public String getSelectDialogItemTitle() {
            // For example, the china entry gives its localized name followed by "+86".
            return ResourceUtil.getString(country) + "+" + code;
        }

        @Override
        public Boolean isSelectDialogItemEnable() {
            return true;
        }

        CountryCodeSelectDialogItem(String code, Integer country) {
            this.code = code;
            this.country = country;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * A fresh list in fixed order. Only the first entry is marked selected, matching the defaults
     * set in initMember.
     */
    private List<CountryCodeSelectDialogItem> createSelectDialogItems() {
        List<CountryCodeSelectDialogItem> dialogItems = new ArrayList<CountryCodeSelectDialogItem>();
        dialogItems.add(new CountryCodeSelectDialogItem("86", R.string.china));
        dialogItems.add(new CountryCodeSelectDialogItem("886", R.string.taiwan));
        dialogItems.add(new CountryCodeSelectDialogItem("852", R.string.hongkong));
        dialogItems.add(new CountryCodeSelectDialogItem("853", R.string.macao));
        dialogItems.add(new CountryCodeSelectDialogItem("30", R.string.greece));
        dialogItems.add(new CountryCodeSelectDialogItem("27", R.string.south_africa));
        dialogItems.add(new CountryCodeSelectDialogItem("243", R.string.democratic_congo));
        dialogItems.add(new CountryCodeSelectDialogItem("242", R.string.republic_congo));
        dialogItems.add(new CountryCodeSelectDialogItem("95", R.string.myanmar));
        dialogItems.add(new CountryCodeSelectDialogItem("66", R.string.thailand));
        dialogItems.add(new CountryCodeSelectDialogItem("856", R.string.laos));
        dialogItems.add(new CountryCodeSelectDialogItem("63", R.string.philippines));
        dialogItems.add(new CountryCodeSelectDialogItem("62", R.string.indonesia));
        dialogItems.add(new CountryCodeSelectDialogItem("855", R.string.cambodia));
        dialogItems.add(new CountryCodeSelectDialogItem("82", R.string.south_korea));
        dialogItems.get(0).setSelected(true);
        return dialogItems;
    }

    /**
     * Builds the DOWNLOAD domain base followed by /version.php, with fn set to the app-name
     * resource and a latest flag.
     */
    private Uri getDownloadUri() {
        return Uri.parse(PostAPI.DomainUrl.DOWNLOAD.getPureUrl() + "/version.php?fn="
                + ResourceUtil.getString(R.string.parameter_version_app_name) + "&latest");
    }

    /**
     * Decrypts the stored password, encrypts it again and writes it back under the same key, then
     * returns the plaintext to the biometric flow.
     */
    final String getLoginPassword() {
        String loginPassword = VariantAesCryptUtil.decrypt(SharedPreferencesManager.getInstance()
                .getString("key_login_password"));
        SharedPreferencesManager.getInstance()
                .putString("key_login_password",
                        VariantAesCryptUtil.encrypt(loginPassword));
        return loginPassword;
    }

    /**
     * Mail input gets the mail-format check. Mobile input gets blank checks on both the number and
     * the country code.
     */
    private void checkMobileMailInput() {
        if (isMailLoginMethod())
            UiUtil.setMailErrorMessage(mMobileMailEditText, mMobileMaiErrorMsg);
        else {
            UiUtil.setEmptyError(mMobileMailEditText, mMobileMaiErrorMsg, R.string.mobile_phone_number_cannot_be_blank);
            UiUtil.setEmptyError(mCountryCodeTextView, mCountryCodeErrorMsg, R.string.country_code_select);
        }
    }

    /**
     * UiUtil returns true when it has shown an error. Focus then moves to the account field and
     * the check fails.
     */
    private boolean checkInputAccountData() {
        if (UiUtil.setLoginAccountErrorMessage(mAccountEditText, mAccountErrorMsg)) {
            mAccountEditText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Negated, because setEmptyError returns true when the password field is blank.
     */
    private boolean checkInputPasswordData() {
        return !(UiUtil.setEmptyError(mPasswordEditText, mPasswdErrorMsg, R.string.password_error));
    }

    private boolean checkInputMailData() {
        if (UiUtil.setMailErrorMessage(mMobileMailEditText, mMobileMaiErrorMsg)) {
            mMobileMailEditText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * On failure it also clears the password error label, so only the mobile and country code
     * errors show.
     */
    private boolean checkInputMobileData() {
        if (checkCountryCodeMobile()) {
            mMobileMailEditText.requestFocus();
            mPasswdErrorMsg.setText("");
            return false;
        }
        return true;
    }

    /**
     * Both helpers are called before the || so both error labels update. Returns true if either
     * field is blank.
     */
    private boolean checkCountryCodeMobile() {
        boolean mobile = UiUtil.setEmptyError(mMobileMailEditText, mMobileMaiErrorMsg, R.string.mobile_phone_number_cannot_be_blank);
        boolean countryCode = UiUtil.setEmptyError(mCountryCodeTextView, mCountryCodeErrorMsg, R.string.country_code_select);
        return mobile || countryCode;
    }

    private Boolean isAccountLoginMethod() {
        return loginMethod == LoginMethod.ACCOUNT;
    }

    private Boolean isMailLoginMethod() {
        return mobileOrMailLoginMethod == MobileOrMailLoginMethod.Mail;
    }

    /**
     * Sent with the login request: "0" for account, "1" for mail, "2" for mobile.
     */
    private String getAuthType() {
        return isAccountLoginMethod() ? "0" : isMailLoginMethod() ? "1" : "2";
    }

    private String getLoginAccount() {
        return isAccountLoginMethod() ? getAccount() : isMailLoginMethod() ? getMail() : getMobile();
    }

    private String getAccount() {
        return mAccountEditText.getText().toString();
    }

    private String getMail() {
        return mMobileMailEditText.getText().toString();
    }

    /**
     * The country code and the number, after EditUtil.removeFirstZero, are joined with a dot; for
     * example, code "886" gives "886." followed by the processed number.
     */
    private String getMobile() {
        return countryCode + "." + EditUtil.removeFirstZero(mMobileMailEditText.getText().toString());
    }

    /**
     * Sends the login value, password, push registration id and auth type. On success it records
     * the login, closes the customer service socket, stores mobileTip and moves on to LOGIN_DONE.
     */
    private void Login() {
        PostAPI.getInstance()
                .memberLogin(getLoginAccount(),
                        mPasswordEditText.getText().toString(),
                        PushManager.getRegistrationId(mActivity),
                        getAuthType(),
                        new ApiCallback(mActivity, APItype.memberLogin) {
                            @Override
                            public void onValidResponse(Object object) {
                                MemberLogin memberLogin = (MemberLogin) object;
                                UserUtil.loginValidResponse(object, memberLogin.getAccount());
                                CustomerServiceManager.getInstance().closeWebSocket();
                                mobileTip = memberLogin.getMobileTip();
                                callApi(ApiStatus.LOGIN_DONE);
                            }

                            @Override
                            public void showInvalidResponseDialog(String errorCode, String errorMessage, Object data) {
                                // Any rejected login first sets the password error label, before
                                // the code-specific dialogs.
                                mPasswdErrorMsg.setText(R.string.password_error);
                                final MemberLogin memberLogin = (MemberLogin) data;
                                // The message is formatted with the retry-lock value from the
                                // response. When that value is 1, the dialog button opens
                                // AccountActivity.
                                if (ErrorCodeUtil.ErrorCodeInfo.E10320.equals(errorCode)) {
                                    DialogUtil.showErrorCode(mActivity, errorCode,
                                            ResourceUtil.getString(R.string.error_user_password_error,
                                                    memberLogin.getExtraPasswordRetryLock()),
                                            (dialog, which) -> {
                                                if (memberLogin.getExtraPasswordRetryLock() == 1) {
                                                    startActivity(new Intent(mActivity, AccountActivity.class));
                                                }
                                            });
                                } else if (ErrorCodeUtil.ErrorCodeInfo.E10720.equals(errorCode)) {
                                    // E10720 stores the response's account in GlobalVars, also as
                                    // the login account whose questions the reset-password screen
                                    // loads, before that screen opens.
                                    GlobalVars.account = memberLogin.getExtraAccount();
                                    GlobalVars.setLoginAuthType("0");
                                    GlobalVars.setLoginAccount(GlobalVars.account);
                                    DialogUtil.showErrorCode(mActivity, errorCode,
                                            ResourceUtil.getString(R.string.error_login_id_locked),
                                            (dialog, which) ->
                                                    startActivity(new Intent(mActivity, ResetLoginPasswordForSafeActivity.class)));
                                } else {
                                    // Any other error code falls back to the default ApiCallback
                                    // dialog.
                                    super.showInvalidResponseDialog(errorCode, errorMessage, data);
                                }
                            }
                        });
    }

    /**
     * A GET request. The result is stored in GlobalVars before the chain moves on. On failure the
     * chain stops and the default callback handling applies.
     */
    private void systemInfo() {
        PostAPI.getInstance()
                .systemInfo(new ApiCallback(mActivity, APItype.systemInfo, PostAPI.HttpMethod.GET) {
                    @Override
                    public void onValidResponse(Object object) {
                        GlobalVars.setSystemInfo((SystemInfo) object);
                        callApi(ApiStatus.SYSTEM_INFO_DONE);
                    }
                });
    }

    /**
     * An empty mobileTip opens the main screen on the wallet-switch fragment and finishes this
     * activity. Otherwise mobile verification opens and this screen stays in the stack.
     */
    private void toNextPage() {
        if (mobileTip.isEmpty()){
            startActivity(MainActivity.newInstance(mActivity,
                    FragmentType.switchWallet,
                    SwitchWalletFragment.Companion.newBundle()));
            finishAfterTransition();
        }else {
            GlobalVars.sIsLife = true;
            startActivity(LoginMobileVerificationActivity.newIntent(mActivity, mobileTip));
        }
    }

    /**
     * A one-time guide pointing at the customer service icon. The flag is set only when its button
     * is clicked, so the guide keeps appearing until the user clicks it.
     */
    private void showUnmaskView() {
        if (SharedPreferencesManager.getInstance().getBoolean("key_login_unmask_description_complete"))
            return;
        new PartUnmaskView(mActivity)
                .addUnmaskView(new PartUnmaskView.UnmaskInfo(mCustomerServiceView)
                        .setBackground(R.drawable.all_img_9_right_png_0)
                        .setRightBoundaryDistanceMinLimit(0F)
                        .setDescriptionText(ResourceUtil.getString(R.string.contact_customer_service,
                                GlobalVars.getMainCoinType()))
                        .setButtonText(R.string.i_know)
                        .setOnClickListener(() -> SharedPreferencesManager.getInstance()
                                .putBoolean("key_login_unmask_description_complete", true)))
                .addToViewGroup(getRootView());
    }

    /**
     * Example run: BEGIN calls Login, login success calls LOGIN_DONE, which fetches system info,
     * and its success calls SYSTEM_INFO_DONE, which opens the next page.
     */
    private void callApi(final ApiStatus apiStatus) {
        switch (apiStatus) {
            case BEGIN:
                Login();
                break;
            case LOGIN_DONE:
                systemInfo();
                break;
            case SYSTEM_INFO_DONE:
                toNextPage();
                break;
        }
    }
}
