/*
 * Sets a new login password after a verification step. The verify code and type arrive as Intent
 * extras built by newIntent and are read in onCreate. When the send button passes local checks,
 * they are sent with the typed password to PostAPI.setForgetLoginPassword. Both password fields
 * validate when they lose focus, swap their underline drawable between active and inactive, and
 * get the filters from EditUtil.filterBlank. checkInputData stops at the first failing field and
 * moves focus there.
 */
package net.soldevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.soldevel.Type.APItype;
import net.soldevel.Type.SetForgetLoginPasswordVerifyType;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UiUtil;
import net.soldevel.presenter.Callback.ApiCallback;

public class SetLoginPasswordActivity extends BaseActivity {

    private static final String KEY_SET_FORGET_LOGIN_PASSWORD_CODE = "key_set_forget_login_password_code";
    private static final String KEY_SET_FORGET_LOGIN_PASSWORD_TYPE = "key_set_forget_login_password_type";

    /**
     * The type travels as type.getCode(), and initMember reads it back as a String extra under the
     * same key.
     */
    public static Intent newIntent(Context context, String verifyCode, SetForgetLoginPasswordVerifyType type) {
        return new Intent(context, SetLoginPasswordActivity.class)
                        .putExtra(KEY_SET_FORGET_LOGIN_PASSWORD_CODE, verifyCode)
                        .putExtra(KEY_SET_FORGET_LOGIN_PASSWORD_TYPE, type.getCode());
    }

    private LinearLayout password_under_line;
    private LinearLayout password_confirm_under_line;
    private TextView password_error_msg;
    private TextView password_confirm_error_msg;
    private EditText passwdEditText;
    private ImageView backTextView;
    private Button mSendButton;
    private EditText confirmPasswdEditText;
    private String mSetForgetLoginPasswordCode;
    private String mSetForgetLoginPasswordType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_passwd);
        // initMember fills the values the send request uses. findView must run before initView,
        // which dereferences every view field it assigns.
        this.initMember();
        this.findView();
        this.initView();
    }

    private void initMember() {
        this.mSetForgetLoginPasswordCode = getIntent().getStringExtra(KEY_SET_FORGET_LOGIN_PASSWORD_CODE);
        this.mSetForgetLoginPasswordType = getIntent().getStringExtra(KEY_SET_FORGET_LOGIN_PASSWORD_TYPE);
    }

    private void findView(){
        this.password_under_line = this.findViewById(R.id.password_under_line);
        this.password_confirm_under_line = this.findViewById(R.id.password_confirm_under_line);
        this.password_error_msg = this.findViewById(R.id.password_error_msg);
        this.password_confirm_error_msg = this.findViewById(R.id.password_confirm_error_msg);
        this.passwdEditText = this.findViewById(R.id.passwd);
        this.confirmPasswdEditText = this.findViewById(R.id.confirm_passwd);
        this.backTextView = this.findViewById(R.id.backTextView);
        this.mSendButton = this.findViewById(R.id.send_button);
    }

    private void initView() {
        this.mSendButton.setOnClickListener( view -> {
            if(checkInputData()){
                showProgressDialog();
                // A progress dialog appears before the request. Only onValidResponse is overridden
                // here, so other outcomes follow ApiCallback's own handling for
                // APItype.setForgetLoginPassword.
                PostAPI.getInstance().setForgetLoginPassword( this.passwdEditText.getText().toString(), this.mSetForgetLoginPasswordCode, this.mSetForgetLoginPasswordType , new ApiCallback(mActivity, APItype.setForgetLoginPassword) {
                    @Override
                    public void onValidResponse(Object response) {
                        // The success dialog is shown on the base class's mActivity. This screen
                        // does not call finish itself.
                        DialogUtil.showSetPasswordSuccessDialog(SetLoginPasswordActivity.this.mActivity);
                    }
                });
            }
        });

        this.backTextView.setOnClickListener(view -> finish());

        this.passwdEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                password_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                // On focus loss the password is validated and its message updated. The boolean
                // result is ignored here, while checkInputData treats true as a failed check.
                UiUtil.setPasswordErrorMessage(passwdEditText,password_error_msg);
            } else {
                password_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
            }
        });

        this.confirmPasswdEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                password_confirm_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                // Only the confirmation message is refreshed. The returned boolean is not used on
                // this path.
                this.checkConfirmPassword();
            } else {
                password_confirm_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
            }
        });

        this.passwdEditText.setFilters(EditUtil.filterBlank());
        this.confirmPasswdEditText.setFilters(EditUtil.filterBlank());
    }

    private boolean checkConfirmPassword() {
        // Compares exact strings, so an empty confirmation matches an empty password.
        // checkInputData catches that case through the password check, which runs first.
        if (!confirmPasswdEditText.getText().toString().equals(passwdEditText.getText().toString())) {
            password_confirm_error_msg.setText(getString(R.string.error_password_not_equal));
            return false;
        } else {
            password_confirm_error_msg.setText("");
            return true;
        }
    }

    private boolean checkInputData(){
        // A true result means the password failed and an error message was shown. The confirmation
        // is compared only after the password passes.
        if (UiUtil.setPasswordErrorMessage(passwdEditText,password_error_msg)) {
            passwdEditText.requestFocus();
            return false;
        }
        if (!checkConfirmPassword()) {
            confirmPasswdEditText.requestFocus();
            return false;
        }
        // Reached only when both checks pass, which is what lets the send button issue the
        // request.
        return true;
    }
}
