/*
 * Changes the login password from a form with current, new and confirmation fields. Focus changes
 * swap each field's underline between the normal and active drawables, and leaving the new or
 * confirmation field runs its check at once. The send button repeats both checks and only then
 * calls PostAPI.changeLoginPassword with the current and new text. On a valid response it updates
 * the stored biometric password when that login is enabled, shows a toast and closes.
 */
package net.soldevel.presenter.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.VariantAesCryptUtil;
import net.soldevel.presenter.Callback.ApiCallback;

public class ChangeLoginPasswordActivity extends BaseActivity {

    private ImageView backTextView;

    private EditText passwdEditText, newPasswdEditText, confirmPasswdEditText;
    private LinearLayout password_under_line,password_confirm_under_line,new_password_under_line;
    /**
     * new_password_error_msg is written by UiUtil.setPasswordErrorMessage, and
     * password_confirm_error_msg by checkConfirmPassword.
     */
    private TextView new_password_error_msg, password_confirm_error_msg;
    private Button mSendButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passwd);
        findView();
        setAllEvent();
    }
    private void findView() {
        password_under_line = findViewById(net.soldevel.gplayer_a.R.id.password_under_line);
        password_confirm_under_line = findViewById(net.soldevel.gplayer_a.R.id.password_confirm_under_line);
        new_password_under_line = findViewById(R.id.new_password_under_line);
        password_confirm_error_msg = findViewById(net.soldevel.gplayer_a.R.id.password_confirm_error_msg);
        new_password_error_msg = findViewById(R.id.new_password_error_msg);
        passwdEditText = findViewById(net.soldevel.gplayer_a.R.id.passwd);
        confirmPasswdEditText = findViewById(R.id.confirm_passwd);
        newPasswdEditText = findViewById(R.id.new_passwd);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mSendButton = findViewById(net.soldevel.gplayer_a.R.id.send_button);
    }

    private void setAllEvent() {
        mSendButton.setOnClickListener(view -> {
            if (checkInputData()) {
                changeLoginPassword();
            }
        });
        backTextView.setOnClickListener((view) -> {
            finish();
        });
        // The current password field only changes its underline on focus. It is not validated
        // locally and goes to the server as typed.
        passwdEditText.setOnFocusChangeListener(
                (view, isFocus) -> {
                    if (!isFocus) {
                        password_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                    } else {
                        password_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
                    }
                }
        );
        newPasswdEditText.setOnFocusChangeListener(
                (view, isFocus) -> {
                    if (!isFocus) {
                        new_password_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                        // Shows the new password error as soon as the field loses focus, before
                        // send is pressed.
                        UiUtil.setPasswordErrorMessage(newPasswdEditText, new_password_error_msg);
                    } else {
                        new_password_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
                    }
                }
        );
        confirmPasswdEditText.setOnFocusChangeListener(
                (view, isFocus) -> {
                    if (!isFocus) {
                        password_confirm_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                        checkConfirmPassword();
                    } else {
                        password_confirm_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
                    }
                }
        );
        // setFilters replaces any input filters these fields had with the ones from
        // EditUtil.filterBlank.
        passwdEditText.setFilters(EditUtil.filterBlank());
        newPasswdEditText.setFilters(EditUtil.filterBlank());
        confirmPasswdEditText.setFilters(EditUtil.filterBlank());
    }

    /**
     * Both fields are trimmed before comparing. An empty confirmation, or one that differs from
     * the new password after trimming, sets the error and returns false; for example "abc" against
     * "abd" fails. A match clears the message.
     */
    private boolean checkConfirmPassword() {
        if (TextUtils.isEmpty(confirmPasswdEditText.getText().toString().trim())
                || !confirmPasswdEditText.getText().toString().trim().equals(newPasswdEditText.getText().toString().trim())) {
            password_confirm_error_msg.setText(getString(R.string.error_password_not_equal));
            return false;
        }
        password_confirm_error_msg.setText("");
        return true;
    }

    /**
     * A true result from setPasswordErrorMessage means the new password failed. Focus goes to the
     * first failing field and the later check is skipped, so only that field's error is refreshed.
     */
    private boolean checkInputData() {
        if (UiUtil.setPasswordErrorMessage(newPasswdEditText, new_password_error_msg)) {
            newPasswdEditText.requestFocus();
            return false;
        }
        if (!checkConfirmPassword()) {
            confirmPasswdEditText.requestFocus();
            return false;
        }
        return true;
    }

    private void changeLoginPassword() {
        // Read once into a final local before the call, so the callback stores exactly the
        // password that was sent, even if the field changes while the request is pending.
        final String newPassword = newPasswdEditText.getText().toString();

        PostAPI.getInstance().changeLoginPassword(
                passwdEditText.getText().toString(),
                newPassword,
                new ApiCallback(mActivity, APItype.changepass) {
                    // Only the valid-response path is overridden here, and the screen closes only
                    // through this path.
                    @Override
                    public void onValidResponse(Object data) {
                        // Keep the stored biometric login password in sync with the new one
                        if (SharedPreferencesManager.getInstance().getBoolean("key_enable_login_biometric"))
                            SharedPreferencesManager.getInstance().putString("key_login_password", VariantAesCryptUtil.encrypt(newPassword));
                        DefaultToast.show(R.string.password_change_success);
                        ChangeLoginPasswordActivity.this.finish();
                    }
                }
        );
    }
}
