/*
 * Resets the transaction password. The screen is launched through newIntent with a verification
 * code and type, the user types the new password twice, and on send the form is validated and
 * posted through PostAPI.setForgetTransactionPassword. A valid response shows a toast and closes
 * the screen. onCreate runs initMember, findView and then initView, because the listeners set in
 * initView use views that findView binds. Each field is checked when it loses focus and both are
 * checked again on send.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.SetForgetLoginPasswordVerifyType;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UiUtil;
import net.soldevel.presenter.Callback.ApiCallback;

public class SetTransactionPasswordActivity extends BaseActivity {
    /**
     * Extra keys shared by newIntent when building the launch intent and by initMember when
     * reading it back.
     */
    private static final String KEY_SET_FORGET_TRANSACTION_PASSWORD_CODE =
            "key_set_forget_transaction_password_code";
    private static final String KEY_SET_FORGET_TRANSACTION_PASSWORD_TYPE =
            "key_set_forget_transaction_password_type";

    /**
     * password
     */
    private View password_under_line, password_confirm_under_line;
    private TextView password_confirm_error_msg;
    private EditText passwordEditText, confirmPasswdEditText;
    private ImageView backTextView, passwd_mask, passwd_confirm_mask;
    private Button mSendButton;
    private TextView mPasswordErrorMessageTextView;
    private boolean isShowPassword = false;
    private boolean isShowConfirmPassword = false;
    private String mSetForgetTransactionPasswordCode;
    private String mSetForgetTransactionPasswordType;


    /**
     * The verify type is stored as its getCode() value and initMember reads it with
     * getStringExtra, so the type argument must not be null.
     */
    public static Intent newIntent(Context context,
                                   String setForgetTransactionPasswordCode,
                                   SetForgetLoginPasswordVerifyType setForgetLoginPasswordVerifyType) {

        return new Intent(context, SetTransactionPasswordActivity.class)
                .putExtra(KEY_SET_FORGET_TRANSACTION_PASSWORD_CODE, setForgetTransactionPasswordCode)
                .putExtra(KEY_SET_FORGET_TRANSACTION_PASSWORD_TYPE, setForgetLoginPasswordVerifyType.getCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tx_passwd_reset);
        // Extras are read before the views are bound and the listeners that use the extras are
        // set.
        initMember();
        findView();
        initView();

    }

    private void initMember() {
        // Missing extras leave these fields null, and they are passed on to the request as they
        // are.
        mSetForgetTransactionPasswordCode = getIntent().getStringExtra(KEY_SET_FORGET_TRANSACTION_PASSWORD_CODE);
        mSetForgetTransactionPasswordType = getIntent().getStringExtra(KEY_SET_FORGET_TRANSACTION_PASSWORD_TYPE);


    }

    private void findView() {

        password_under_line = findViewById(net.soldevel.gplayer_a.R.id.password_under_line);
        password_confirm_under_line = findViewById(net.soldevel.gplayer_a.R.id.password_confirm_under_line);
        password_confirm_error_msg = findViewById(net.soldevel.gplayer_a.R.id.password_confirm_error_msg);
        passwordEditText = findViewById(net.soldevel.gplayer_a.R.id.passwd);
        confirmPasswdEditText = findViewById(R.id.confirm_passwd);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mSendButton = findViewById(net.soldevel.gplayer_a.R.id.send_button);
        passwd_mask = findViewById(R.id.passwd_mask);
        passwd_confirm_mask = findViewById(R.id.passwd_confirm_mask);
        mPasswordErrorMessageTextView = findViewById(net.soldevel.gplayer_a.R.id.password_error_msg);


    }

    private void initView() {


        // The request is sent only when checkInputData passes; the progress dialog is shown first,
        // and on a valid response the screen shows a success toast and finishes.
        mSendButton.setOnClickListener(view -> {
            if (checkInputData()) {
                showProgressDialog();
                PostAPI.getInstance().setForgetTransactionPassword(
                        passwordEditText.getText().toString(),
                        mSetForgetTransactionPasswordCode,
                        mSetForgetTransactionPasswordType,
                        new ApiCallback(mActivity, APItype.setForgetTransactionPassword) {
                            @Override
                            public void onValidResponse(Object data) {
                                DefaultToast.show(R.string.password_change_success);
                                finish();
                            }
                        });
            }
        });

        // A null transformation shows plain text and PasswordTransformationMethod masks it again.
        // The flag starts false, so the first tap reveals the password and switches the icon to
        // the open eye.
        passwd_mask.setOnClickListener(view -> {
            if (isShowPassword) {
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                passwd_mask.setImageResource(R.drawable.all_btn_eyedisable_0);
                isShowPassword = false;
            } else {
                passwordEditText.setTransformationMethod(null);
                passwd_mask.setImageResource(R.drawable.all_btn_eye_0);
                isShowPassword = true;
            }
        });

        // Same toggle for the confirmation field, with its own flag so the two fields are shown or
        // hidden independently.
        passwd_confirm_mask.setOnClickListener(view -> {
            if (isShowConfirmPassword) {
                confirmPasswdEditText.setTransformationMethod(new PasswordTransformationMethod());
                passwd_confirm_mask.setImageResource(R.drawable.all_btn_eyedisable_0);
                isShowConfirmPassword = false;
            } else {
                confirmPasswdEditText.setTransformationMethod(null);
                passwd_confirm_mask.setImageResource(R.drawable.all_btn_eye_0);
                isShowConfirmPassword = true;
            }
        });

        backTextView.setOnClickListener(view -> finish());

        // The UiUtil wrapper takes the underline view and the nested listener; on losing focus the
        // password is checked and its error text updated.
        passwordEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(password_under_line,
                (view, hasFocus) -> {
                    if (!hasFocus) {
                        setTransactionPasswordErrorMessage();
                    }
                }));

        confirmPasswdEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(
                password_confirm_under_line,
                (view, hasFocus) -> {
                    if (!hasFocus) {
                        checkConfirmPassword();
                    }
                }));
        passwordEditText.setFilters(EditUtil.filterBlank());
        confirmPasswdEditText.setFilters(EditUtil.filterBlank());
    }

    /**
     * Returns true and clears the message when both fields match, including when both are empty;
     * otherwise it sets the mismatch message and returns false.
     */
    private boolean checkConfirmPassword() {
        if (!confirmPasswdEditText.getText().toString().equals(passwordEditText.getText().toString())) {
            password_confirm_error_msg.setText(getString(R.string.error_password_not_equal));
            return false;
        } else {
            password_confirm_error_msg.setText("");
            return true;
        }
    }

    /**
     * Returns true when UiUtil reports an error for the password, which checkInputData treats as a
     * failure.
     */
    private boolean setTransactionPasswordErrorMessage() {
        return UiUtil.setTransactionPasswordErrorMessage(
                passwordEditText,
                mPasswordErrorMessageTextView);
    }

    /**
     * The password is checked before the confirmation, and focus moves to the first failing field
     * so the user lands on the error.
     */
    private boolean checkInputData() {
        if (setTransactionPasswordErrorMessage()) {
            passwordEditText.requestFocus();
            return false;
        }

        if (!checkConfirmPassword()) {
            confirmPasswdEditText.requestFocus();
            return false;
        }

        return true;
    }
}
