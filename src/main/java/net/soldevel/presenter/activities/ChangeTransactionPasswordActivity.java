/*
 * Lets the user change the transaction password using an old password field, a new password field
 * and its confirmation. The new password and its confirmation are checked when each field loses
 * focus and again on send. On send, checkInputData stores the trimmed new password in passwd, and
 * only when it passes does resetTransactionPassword read that field, build a sign hash and post
 * the change through PostAPI. A successful response shows a toast and closes the screen, while the
 * forgot-password link swaps this screen for the safety-question flow.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UiUtil;
import net.soldevel.presenter.Callback.ApiCallback;

public class ChangeTransactionPasswordActivity extends BaseActivity {


    private ImageView backTextView;
    /**
     * Holds the trimmed new password captured by checkInputData; it stays empty until the first
     * send, so resetTransactionPassword must only run after a successful check.
     */
    private String passwd = "";
    private EditText confirmPasswdEditText;
    private EditText passwdEditText;

    private View mForgetTransactionPasswordTextView;
    private EditText mOldTransactionPasswordEditTextView;

    private View password_under_line;
    private View password_confirm_under_line;
    private TextView password_confirm_error_msg;
    private Button mSendButton;
    private View mOldTransactionPasswordUnderLineView;

    private TextView mPasswordErrorMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tx_passwd);
        mForgetTransactionPasswordTextView = findViewById(R.id.activity_tx_forget_transaction_password_text_view);
        mOldTransactionPasswordEditTextView = findViewById(R.id.old_password);
        mOldTransactionPasswordUnderLineView = findViewById(R.id.old_password_under_line);
        password_under_line = findViewById(R.id.password_under_line);
        password_confirm_under_line = findViewById(R.id.password_confirm_under_line);
        password_confirm_error_msg = findViewById(R.id.password_confirm_error_msg);
        mPasswordErrorMessageTextView = findViewById(R.id.password_error_msg);
        passwdEditText = findViewById(R.id.passwd);
        confirmPasswdEditText = findViewById(R.id.confirm_passwd);
        backTextView = findViewById(R.id.backTextView);
        mSendButton = findViewById(R.id.send_button);

        setAllEvent();
    }

    private void setAllEvent() {
        // Nothing is sent unless checkInputData returns true, and on failure it has already moved
        // focus to the first invalid field.
        mSendButton.setOnClickListener(view -> {
            if (checkInputData()) {
                resetTransactionPassword();
            }
        });

        backTextView.setOnClickListener(view -> finish());

        mForgetTransactionPasswordTextView.setOnClickListener(view -> {
            startActivity(new Intent(mActivity, ForgetTransactionPasswordForSafeQuestionActivity.class));
            // Finishing removes this screen from the back stack, so coming back from the recovery
            // flow does not land here again.
            finish();
        });

        mOldTransactionPasswordEditTextView.setOnFocusChangeListener(
                UiUtil.createUnderLineOnFocusChangeListener(mOldTransactionPasswordUnderLineView));
        // 輸入密碼
        passwdEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(password_under_line, ((v, hasFocus) -> {
            // Besides toggling the underline, the new password is validated as soon as the user
            // leaves the field, so the error shows before send is pressed.
            if (!hasFocus) {
                setTransactionPasswordErrorMessage();
            }
        })));

        // 確認密碼
        confirmPasswdEditText.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(password_confirm_under_line,
                (v, hasFocus) -> {
                    if (!hasFocus) {
                        checkConfirmPassword();
                    }
                }));
        // setFilters replaces any input filters declared in the layout with the ones from
        // EditUtil.filterBlank, for all three fields.
        mOldTransactionPasswordEditTextView.setFilters(EditUtil.filterBlank());
        passwdEditText.setFilters(EditUtil.filterBlank());
        confirmPasswdEditText.setFilters(EditUtil.filterBlank());
    }

    /**
     * Compares both fields after trim, so "abc " and "abc" match and two empty fields also pass;
     * on a match the message is cleared so a stale mismatch error does not stay visible.
     */
    private boolean checkConfirmPassword() { // 校驗確認密碼
        if (!confirmPasswdEditText.getText().toString().trim().equals(passwdEditText.getText().toString().trim())) {
            password_confirm_error_msg.setText(getString(R.string.error_password_not_equal));
            return false;
        } else {
            password_confirm_error_msg.setText("");
            return true;
        }
    }

    /**
     * 設置交易密碼錯誤訊息
     *
     * @return 是否錯誤?
     */
    private boolean setTransactionPasswordErrorMessage() {
        // UiUtil is handed both the field and its error TextView; a true result means the new
        // password is invalid, which is why checkInputData treats true as failure.
        return UiUtil.setTransactionPasswordErrorMessage(passwdEditText, mPasswordErrorMessageTextView);
    }

    private boolean checkInputData() { // 檢驗輸入資料

        passwd = passwdEditText.getText().toString().trim();
        // 交易密碼
        if (setTransactionPasswordErrorMessage()) {
            passwdEditText.requestFocus();
            return false;
        }
        // 確認密碼
        if (!checkConfirmPassword()) {
            confirmPasswdEditText.requestFocus();
            return false;
        }

        return true;
    }

    private void resetTransactionPassword() {

        String oldPassword = mOldTransactionPasswordEditTextView.getText().toString().trim();

        //account + old_password + new_password + access_token;
        String sign = sha256Hex(GlobalVars.account + oldPassword + passwd + GlobalVars.access_token);
        showProgressDialog();
        PostAPI.getInstance().settranspass(oldPassword, passwd, sign, new ApiCallback(mActivity, APItype.settranspass) {
            @Override
            public void onValidResponse(Object Obj) {
                // Only the success path is overridden here; other responses go to ApiCallback's
                // own handling for settranspass.
                DefaultToast.show(R.string.password_change_success);
                ChangeTransactionPasswordActivity.this.finish();
            }
        });
    }
}
