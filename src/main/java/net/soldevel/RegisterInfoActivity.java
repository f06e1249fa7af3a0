/*
 * Collects a new member's referral code, nickname, account, login and transaction passwords and
 * the answer to a verification question, then registers them. Each field is checked when it loses
 * focus, and pressing Next runs every check again before the server is asked whether the account
 * and nickname are acceptable. After that, a guest registers at once and is logged in, system info
 * is fetched, and RegisterReceiveTypeActivity opens. Otherwise the data goes to
 * SettingMobileForUnregisterActivity for the mobile-number step. The referral code can also be
 * filled by scanning an introducer QR code, which returns through onActivityResult.
 */
package net.soldevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.soldevel.Fragment.IntroducerData;
import net.soldevel.Helper.CustomerServiceManager;
import net.soldevel.Helper.NumberVerificationManager;
import net.soldevel.Helper.PushManager;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.QrCodeInfoUtil;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.activities.RegisterReceiveTypeActivity;
import net.soldevel.presenter.activities.SettingMobileForUnregisterActivity;
import net.soldevel.presenter.activities.camera.ScanQRActivity;
import net.soldevel.presenter.entities.SystemInfo;

public class RegisterInfoActivity extends BaseActivity {

    static final String KEY_IS_GUEST = "isGuest";
    /**
     * Supplies the verification question and its expected answer, and counts wrong answers for
     * checkAnswer.
     */
    private NumberVerificationManager mNumberVerificationManager = new NumberVerificationManager();
    /**
     * Chooses the flow after a valid server check: guest registration or the mobile-setting page.
     * It also chooses the title and the Next button label.
     */
    boolean mIsGuest = false;

    private TextView mTitleTextView;
    private EditText mReferralCodeEditText;
    private EditText mNickNameEditText;
    private EditText mAccountEditText;
    private EditText mLoginPasswordEditText;
    private EditText mLoginPasswordConfirmEditText;
    private EditText mTransactionPasswordEditText;
    private EditText mTransactionPasswordConfirmEditText;

    private LinearLayout nickname_under_line;
    private LinearLayout account_under_line;
    private LinearLayout password_under_line;
    private LinearLayout password_confirm_under_line;
    private LinearLayout mTransactionPasswordUnderLineView;
    private LinearLayout mTransactionPasswordConfirmUnderLineView;
    private TextView mReferralCodeErrorTextView;
    private TextView nickname_error_msg;
    private TextView account_error_msg;
    private TextView password_error_msg;
    private TextView password_confirm_error_msg;
    private TextView mTransactionPasswordErrorTextView;
    private TextView mTransactionPasswordConfirmErrorTextView;
    private Button mNextButton;
    private ImageView backTextView;

    private TextView mQuestionTextView;
    private EditText mAnswerEditText;
    private TextView mAnswerErrorTextView;
    private ImageView mScanQrView;

    /**
     * Set only after an introducer QR code has been scanned and parsed.
     */
    private IntroducerData mIntroducerData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        // The order matters: views are found before initView attaches listeners to them, and
        // initView reads mIsGuest before setView uses it for the title and button text.
        findView();
        initView();
        setView();
        setTestData();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan, or any other result code, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // REQUEST_QR_SCANNER must match the request code passed to startActivityForResult in
            // the scan button listener.
            if (requestCode == RequestCodeUtil.REQUEST_QR_SCANNER) {
                // isIntroducerQrCode also saves the scanned URI, and parseIntroducerQrCodeData
                // reads that saved state, so the check must run first. removeUri below clears it
                // whether or not the code was usable.
                if (isIntroducerQrCode(data)) {
                    parseIntroducerQrCodeData();
                    mReferralCodeEditText.setText(mIntroducerData.getIntroducerID());
                } else {
                    DialogUtil.showErrorMessage(mActivity, R.string.unable_distinguish_other_qr);
                }
                QrCodeInfoUtil.removeUri();
            }
        }
    }

    private void findView() {
        mTitleTextView = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
        mReferralCodeEditText = findViewById(R.id.referral_code);
        mScanQrView = findViewById(R.id.scan_qr_image_view);
        mReferralCodeErrorTextView = findViewById(R.id.referral_code_error_msg);
        mNickNameEditText = findViewById(R.id.nickname);
        mAccountEditText = findViewById(net.soldevel.gplayer_a.R.id.account_edit_text);
        mLoginPasswordEditText = findViewById(R.id.password);
        mLoginPasswordConfirmEditText = findViewById(R.id.password_confirm);
        mTransactionPasswordEditText = findViewById(R.id.activity_regist_transaction_password);
        mTransactionPasswordConfirmEditText = findViewById(R.id.activity_regist_transaction_password_confirm);

        nickname_under_line = findViewById(R.id.nickname_under_line);
        account_under_line = findViewById(R.id.account_under_line);
        password_under_line = findViewById(net.soldevel.gplayer_a.R.id.password_under_line);
        password_confirm_under_line = findViewById(net.soldevel.gplayer_a.R.id.password_confirm_under_line);
        mTransactionPasswordUnderLineView = findViewById(R.id.activity_regist_transaction_password_under_line);
        mTransactionPasswordConfirmUnderLineView = findViewById(R.id.activity_regist_transaction_password_confirm_under_line);
        nickname_error_msg = findViewById(R.id.nickname_error_msg);
        account_error_msg = findViewById(R.id.account_error_text_view);
        password_error_msg = findViewById(net.soldevel.gplayer_a.R.id.password_error_msg);
        password_confirm_error_msg = findViewById(net.soldevel.gplayer_a.R.id.password_confirm_error_msg);
        mTransactionPasswordErrorTextView = findViewById(R.id.activity_regist_transaction_password_error_msg);
        mTransactionPasswordConfirmErrorTextView = findViewById(R.id.activity_regist_transaction_password_confirm_error_msg);
        mNextButton = findViewById(R.id.regist_button);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);

        mQuestionTextView = findViewById(R.id.activity_register_question_text_view);
        mAnswerEditText = findViewById(R.id.activity_register_answer_edit_text);
        mAnswerErrorTextView = findViewById(R.id.activity_register_question_error_msg);
    }

    private void initView() {
        Bundle bundle = getIntent().getExtras();
        // The extras bundle is non-null whenever hasExtra is true, so the read below cannot hit a
        // null bundle.
        if (getIntent().hasExtra(KEY_IS_GUEST)) {
            mIsGuest = bundle.getBoolean(KEY_IS_GUEST);
        }

        mNextButton.setOnClickListener(v -> {
            // The progress dialog opens before local validation. It is dismissed right away only
            // when validation fails; otherwise it stays up for the server call.
            showProgressDialog();
            if (checkInputData()) {
                PostAPI.getInstance().checkAccountAndNickname(getAccount(),
                        getNickName(), new ApiCallback(mActivity, APItype.checkAccountAndNickname) {

                            @Override
                            public void onValidResponse(Object object) {
                                if (mIsGuest) {
                                    // Stores the account globally before guestRegister; the
                                    // non-guest path stores it inside toSettingMobilePage.
                                    GlobalVars.account = getAccount();
                                    guestRegister();
                                } else {
                                    toSettingMobilePage();
                                }
                            }
                        });
            } else {
                dismissProgressDialog();
            }

        });


        backTextView.setOnClickListener(v -> {
            DialogUtil.showCancelRegisterDialog(mActivity);
        });


        // The request code must equal the one tested in onActivityResult, or the scan result is
        // ignored.
        mScanQrView.setOnClickListener(v -> {
            startActivityForResult(
                    ScanQRActivity.newIntent(mActivity, ScanQRActivity.ScanQRMode.INTRODUCE),
                    RequestCodeUtil.REQUEST_QR_SCANNER);
        });


        // The helper drives the underline's focus styling and calls the inner listener, which
        // validates only when the field loses focus.
        mNickNameEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(nickname_under_line, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkNickname();
                }
            }
        }));

        mAccountEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(account_under_line, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setAccountErrorMessage();
                }
            }
        }));

        mLoginPasswordEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(password_under_line, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPassword(mLoginPasswordEditText, password_error_msg);
                }
            }
        }));

        mLoginPasswordConfirmEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(password_confirm_under_line, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPasswordConfirm(mLoginPasswordEditText, mLoginPasswordConfirmEditText, password_confirm_error_msg, R.string.error_password_not_equal);
                }
            }
        }));

        mTransactionPasswordEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(mTransactionPasswordUnderLineView, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkTransactionPassword(mTransactionPasswordEditText, mTransactionPasswordErrorTextView);
                }
            }
        }));

        mTransactionPasswordConfirmEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(mTransactionPasswordConfirmUnderLineView, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPasswordConfirm(mTransactionPasswordEditText, mTransactionPasswordConfirmEditText, mTransactionPasswordConfirmErrorTextView, R.string.error_password_not_equal);
                }
            }
        }));

        // The question text only gets the underline styling; it has no validation because it is
        // not user input.
        mQuestionTextView.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(mQuestionTextView));
    }

    /**
     * Returns true when there IS an error, the opposite of the other check methods. Example:
     * nickname "abc" and account "abc" show the account-different-from-nickname message and return
     * true. The raw field text is compared, not the getAccount/getNickName values.
     */
    private boolean setAccountErrorMessage() {
        if (mAccountEditText.getText().toString().equals(mNickNameEditText.getText().toString())) {
            account_error_msg.setText(ResourceUtil.getString(R.string.account_different_nickname));
            return true;
        } else {
            return UiUtil.setAccountErrorMessage(mAccountEditText, account_error_msg);
        }
    }

    private void setView() {
        mNumberVerificationManager.initQuestion();
        mQuestionTextView.setText(mNumberVerificationManager.getQuestion());
        mTitleTextView.setText(ResourceUtil.getString(mIsGuest ? R.string.quick_registration : R.string.register));
        mNextButton.setText(getString(mIsGuest ? R.string.finish : R.string.next));
    }

    private void setTestData() {
        String debugString = "";
        mNickNameEditText.setText(debugString);
        mAccountEditText.setText(debugString);
        mLoginPasswordEditText.setText(debugString);
        mLoginPasswordConfirmEditText.setText(debugString);
        mTransactionPasswordEditText.setText(debugString);
        mTransactionPasswordConfirmEditText.setText(debugString);
        mAnswerEditText.setText(debugString);
    }

    @Override
    public void onBackPressed() {
        DialogUtil.showCancelRegisterDialog(mActivity);
    }

    private String getDebugString() {
        return "a" + ((int) (Math.random() * 999999));
    }

    /**
     * True when CheckUtil accepts the nickname; the error text is cleared on success and set on
     * failure.
     */
    private boolean checkNickname() {
        boolean result = false;
        if (CheckUtil.isValidNick(getNickName())) {
            result = true;
            nickname_error_msg.setText("");
        } else {
            nickname_error_msg.setText(getString(R.string.nickname_invalid_message));
        }
        return result;
    }

    /**
     * UiUtil returns true on an error, so the result is inverted to mean "valid" like the other
     * checks.
     */
    private boolean checkPassword(EditText editText, TextView errorView) {
        return !UiUtil.setPasswordErrorMessage(editText, errorView);
    }

    /**
     * Two stages: UiUtil first checks the format and shows its own message. Only a well-formed
     * value is then compared with the login password. Example: login "abc123" and transaction
     * "abc123" show password_cannot_same and return false. The comparison reads the fields
     * directly, not the parameters.
     */
    private boolean checkTransactionPassword(EditText editText, TextView errorView) {
        boolean result = false;
        if (!UiUtil.setTransactionPasswordErrorMessage(editText, errorView)) {
            if (mTransactionPasswordEditText.getText().toString().equals(mLoginPasswordEditText.getText().toString())) {
                mTransactionPasswordErrorTextView.setText(R.string.password_cannot_same);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Both values are trimmed, so "pw " confirms "pw". An empty confirmation always fails, even
     * when the password is also empty.
     */
    private boolean checkPasswordConfirm(EditText editText, EditText confirmEditText, TextView errorView, int errorMsg) {
        boolean result;

        String password = editText.getText().toString().trim();
        String passwordConfirm = confirmEditText.getText().toString().trim();
        if (TextUtils.isEmpty(passwordConfirm) || !passwordConfirm.equals(password)) {
            result = false;
            errorView.setText(errorMsg);
        } else {
            result = true;
            errorView.setText("");
        }
        return result;
    }

    /**
     * The answer must match exactly, untrimmed. Each wrong answer adds to the error count, and
     * when the count equals exactly 3 a new question is generated and displayed.
     */
    private boolean checkAnswer(String answer, String userInput) {
        if (!answer.equals(userInput)) {
            mNumberVerificationManager.addErrorCount();
            mAnswerErrorTextView.setText(R.string.wrong_answer);
            if (mNumberVerificationManager.getErrorCount() == 3) {
                mNumberVerificationManager.initQuestion();
                mQuestionTextView.setText(mNumberVerificationManager.getQuestion());
            }
            return false;
        } else {
            mAnswerErrorTextView.setText("");
            return true;
        }
    }

    private boolean checkInputData() {
        // Every check runs, even after a failure, so all error messages appear at once. Since each
        // later requestFocus overrides an earlier one, focus ends on the last failing field among
        // those that request it.
        boolean result = true;
        /**
         * 暱稱錯誤，焦點轉移 不force return
         */
        if (!checkNickname()) {
            mNickNameEditText.requestFocus();
            result = false;
        }

        /**
         * 帳號錯誤，焦點轉移 不force return
         */
        if (setAccountErrorMessage()) {
            mAccountEditText.requestFocus();
            result = false;
        }
        /**
         * 密碼錯誤，焦點轉移 不force return
         */
        if (!checkPassword(mLoginPasswordEditText, password_error_msg)) {
            mLoginPasswordEditText.requestFocus();
            result = false;
        }
        /**
         * 密碼不一致，焦點轉移 不force return
         */
        if (!checkPasswordConfirm(mLoginPasswordEditText,
                mLoginPasswordConfirmEditText,
                password_confirm_error_msg,
                R.string.error_password_not_equal)) {
            mLoginPasswordConfirmEditText.requestFocus();
            result = false;
        }

        /**
         * 交易密碼錯誤，焦點轉移 不force return
         */
        if (!checkTransactionPassword(mTransactionPasswordEditText, mTransactionPasswordErrorTextView)) {
            mTransactionPasswordEditText.requestFocus();
            result = false;
        }

        /**
         * 交易密碼不一致，不force return
         */
        if (!checkPasswordConfirm(mTransactionPasswordEditText,
                mTransactionPasswordConfirmEditText,
                mTransactionPasswordConfirmErrorTextView,
                R.string.error_password_not_equal)) {
            result = false;
        }


        // The answer is checked on every Next press, even when other fields fail, so each press
        // with a wrong answer adds to the error count.
        if (!checkAnswer(mNumberVerificationManager.getAnswer(), mAnswerEditText.getText().toString())) {
            result = false;
        }
        return result;
    }

    /**
     * Passwords are passed as typed, while referral code, nickname and account go through
     * EditUtil.getNoBlankText. finish() removes this screen, so Back from the next page does not
     * return here.
     */
    final void toSettingMobilePage() {
        GlobalVars.account = getAccount();
        SettingMobileForUnregisterActivity.RegistrationData registrationData = new SettingMobileForUnregisterActivity.RegistrationData();
        registrationData.setMReferralCode(getReferralCode());
        registrationData.setMNickName(getNickName());
        registrationData.setMAccount(getAccount());
        registrationData.setMLoginPassword(mLoginPasswordEditText.getText().toString());
        registrationData.setMTransactionPassword(mTransactionPasswordEditText.getText().toString());
        startActivity(SettingMobileForUnregisterActivity.newIntent(this, registrationData));
        this.finish();
    }

    private String getReferralCode() {
        return EditUtil.getNoBlankText(mReferralCodeEditText.getText().toString());
    }

    final String getAccount() {
        return EditUtil.getNoBlankText(mAccountEditText.getText().toString());
    }

    private String getNickName() {
        return EditUtil.getNoBlankText(mNickNameEditText.getText().toString());
    }

    private boolean isIntroducerQrCode(Intent data) {
        // Returns true only for a valid QR URI whose saved type is the introducer type; saving the
        // URI is a side effect that parseIntroducerQrCodeData depends on.
        if (QrCodeInfoUtil.isValidQrCodeUri(data)) {
            QrCodeInfoUtil.saveUri(data);
            return QrCodeInfoUtil.QrCodeInfoType.getType().equals(QrCodeInfoUtil.QrCodeInfoType.INTRODUCERQRCODE);
        }
        return false;
    }

    private void parseIntroducerQrCodeData() {
        // Decrypts the parameter of the QR type saved by isIntroducerQrCode, trims it, and builds
        // the introducer data whose ID fills the referral field.
        mIntroducerData = new IntroducerData().newInstance(QrCodeInfoUtil.decrypt(QrCodeInfoUtil.QrCodeInfoType.getType().getParameter()).trim());
    }

    /**
     * Guest chain: register, then a success dialog, then login, then systemInfo, then
     * RegisterReceiveTypeActivity. Each step starts only from the previous step's valid response.
     */
    final void guestRegister() {
        showProgressDialog();
        PostAPI.getInstance()
                .memberGuestRegister(getAccount(),
                        mLoginPasswordEditText.getText().toString(),
                        getNickName(),
                        mTransactionPasswordEditText.getText().toString(),
                        PushManager.getRegistrationId(mActivity),
                        new ApiCallback(mActivity, APItype.memberGuestRegister) {
                            @Override
                            public void onValidResponse(Object o) {
                                // Login waits until the user acknowledges the success dialog, and
                                // the progress dialog is shown again for the login and systemInfo
                                // requests.
                                DialogUtil.showInfo(mActivity, R.string.register_succeed, (dialog, which) -> {
                                    showProgressDialog();
                                    login();
                                });
                            }
                        });
    }

    private void login() {
        PostAPI.getInstance()
                .memberLogin(getAccount(),
                        mLoginPasswordEditText.getText().toString(),
                        PushManager.getRegistrationId(mActivity),
                        "0",
                        new ApiCallback(mActivity, APItype.memberLogin) {
                            @Override
                            public void onValidResponse(Object o) {
                                UserUtil.loginValidResponse(o, getAccount());
                                CustomerServiceManager.getInstance().closeWebSocket();
                                systemInfo();
                            }

                            @Override
                            public void showInvalidResponseDialogOnClickListener(String errorCode) {
                                // For this error code the login screen is started in a fresh task,
                                // clearing the registration screens. Every other code gets the
                                // default handling.
                                if (ErrorCodeUtil.ErrorCodeInfo.E10719.equals(errorCode)) {
                                    startActivity(new Intent(mActivity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                } else {
                                    super.showInvalidResponseDialogOnClickListener(errorCode);
                                }
                            }

                            @Override
                            public boolean isDismissProgressDialog() {
                                // Returns false from isDismissProgressDialog, so the dialog opened
                                // before login stays up while systemInfo runs.
                                return false;
                            }
                        });
    }

    private void systemInfo() {
        PostAPI.getInstance()
                .systemInfo(new ApiCallback(mActivity, APItype.systemInfo, PostAPI.HttpMethod.GET) {
                    @Override
                    public void onValidResponse(Object o) {
                        // System info is stored globally before RegisterReceiveTypeActivity
                        // starts. finishAfterTransition then removes this screen from the stack.
                        GlobalVars.setSystemInfo((SystemInfo) o);
                        startActivity(new Intent(mActivity, RegisterReceiveTypeActivity.class));
                        finishAfterTransition();
                    }
                });
    }

}
