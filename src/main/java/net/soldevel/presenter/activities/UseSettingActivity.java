/*
 * Drives a security settings screen made of switches and tappable rows. Stored preferences and
 * GlobalVars set each switch's starting state. User changes write straight back to
 * SharedPreferencesManager, or go through PostAPI first and are written only when the request
 * succeeds. A failed or cancelled request flips the switch back. Setup runs in a fixed order:
 * findView binds the fields, perInitView seeds two switches, and initView attaches the listeners.
 * setView re-reads stored state on every resume.
 */
package net.soldevel.presenter.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import net.soldevel.BaseActivity;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Helper.PushManager;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.VariantAesCryptUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.MemberLogin;
import net.soldevel.presenter.entities.UserSafeQuestionList;

/**
 * The login and transaction-password biometric switches are turned on only through a password
 * dialog whose entry the server must accept first. The merchant-record switch and the double-check
 * switch change server-side state through PostAPI.
 */
public class UseSettingActivity extends BaseActivity {

    private ImageView backTextView;
    /**
     * Biometric unlock for the PIN screen; the listeners in initView keep it from staying on while
     * mPinCodeNumberSwitchView is off.
     */
    private SwitchCompat mPinCodeFingerPrintSwitchView;
    private SwitchCompat mPinCodeNumberSwitchView;
    private SwitchCompat mLoginFingerPrintSwitchView;
    private SwitchCompat mTransactionPasswordFingerPrintSwitchView;
    private SwitchCompat double_check_switch;
    private View finger_print_view;
    private View mBiometricLoginView;
    private View mBiometricTransactionPasswordView;
    private SwitchCompat balance_switch;
    private View balance_bottom_line_view;
    private SwitchCompat merchant_record_view_switch;
    private View merchant_record_view;
    private TextView mBiometricLoginTextView;
    private TextView mPinSettingTextView;
    View change_passwd_view;
    View tx_passwd_view;
    View pin_setting_view;

    /**
     * findView must run first, because both later steps dereference the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_setting);
        findView();
        // Runs before initView, so these setChecked calls fire no listener; otherwise a stored
        // true would open the password dialog again.
        perInitView();
        initView();
    }

    /**
     * Refreshes the switches after returning from pages this screen opens, such as SetPinActivity,
     * whose result changes the PIN label and the PIN switch checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setView();
    }

    private void findView() {
        balance_switch = findViewById(R.id.balance_switch);
        balance_bottom_line_view = findViewById(R.id.balance_bottom_line_view);
        merchant_record_view_switch = findViewById(R.id.merchant_record_view_switch);
        merchant_record_view = findViewById(R.id.merchant_record_view);
        mPinCodeFingerPrintSwitchView = findViewById(R.id.finger_print_switch);
        mPinCodeNumberSwitchView = findViewById(R.id.pin_switch);
        mLoginFingerPrintSwitchView = findViewById(R.id.biometric_login_switch_view);
        mTransactionPasswordFingerPrintSwitchView = findViewById(R.id.biometric_transaction_password_switch_view);
        change_passwd_view = findViewById(R.id.change_passwd_view);
        tx_passwd_view = findViewById(R.id.tx_passwd_view);
        pin_setting_view = findViewById(R.id.pin_setting_view);
        finger_print_view = findViewById(R.id.finger_print_view);
        mBiometricLoginView = findViewById(R.id.biometric_login_view);
        mBiometricTransactionPasswordView = findViewById(R.id.biometric_transaction_password_view);
        // This id comes from net.soldevel.gplayer_a.R, not this package's R.
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mPinSettingTextView = findViewById(R.id.pin_setting_text);
        mBiometricLoginTextView = findViewById(R.id.biometric_login_text_view);
        double_check_switch = findViewById(R.id.double_check_switch);

    }

    /**
     * The merchant and double-check switches use click listeners rather than check listeners, so
     * the programmatic setChecked calls in setView and in the revert callbacks never start another
     * API request.
     */
    private void initView() {
        backTextView.setOnClickListener(v -> finish());
        change_passwd_view.setOnClickListener(v -> {
            // Gives press feedback: a background thread sleeps 200 ms, then restores the page
            // colour on the UI thread, while the next activity starts at once without waiting.
            change_passwd_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
            new Thread(() -> {
                SystemClock.sleep(200);
                mActivity.runOnUiThread(() -> {
                    change_passwd_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                });
            }).start();
            Intent intent = new Intent();
            intent.setClass(mActivity, ChangeLoginPasswordActivity.class);
            startActivity(intent);
        });

        tx_passwd_view.setOnClickListener(v -> {
            tx_passwd_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
            new Thread(() -> {
                SystemClock.sleep(200);
                mActivity.runOnUiThread(() -> {
                    tx_passwd_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                });
            }).start();
            Intent intent = new Intent();
            intent.setClass(mActivity, ChangeTransactionPasswordActivity.class);
            startActivity(intent);
        });

        pin_setting_view.setOnClickListener(v -> {
            pin_setting_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
            new Thread(() -> {
                SystemClock.sleep(200);
                mActivity.runOnUiThread(() -> {
                    pin_setting_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                });
            }).start();
            Intent intent = new Intent();
            intent.setClass(mActivity, SetPinActivity.class);
            startActivity(intent);
        });

        // Privacy mode is local only. Because setView runs after this listener exists, it may
        // write the same stored value back on resume.
        balance_switch.setOnCheckedChangeListener((buttonView, isChecked) ->
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_PRIVACY_MODEL, isChecked)
        );
        merchant_record_view_switch.setOnClickListener((v) -> setMerchantRecordSwitchStatus(merchant_record_view_switch.isChecked()));
        // Enabling biometric unlock also turns on the numeric PIN switch. That nested setChecked
        // runs the PIN-number listener, which stores true, so biometric on implies number on.
        mPinCodeFingerPrintSwitchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (showNotSetPinCodeDialog(buttonView)) {
                return;
            }
            if (isChecked) {
                mPinCodeNumberSwitchView.setChecked(isChecked);
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_PIN_CODE_NUMBER, isChecked);
            }
            SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_PIN_CODE_BIOMETRIC, isChecked);
        });
        // Turning the numeric PIN off also clears biometric unlock. Turning it on leaves the
        // biometric setting as it was.
        mPinCodeNumberSwitchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (showNotSetPinCodeDialog(buttonView)) {
                return;
            }
            if (!isChecked) {
                mPinCodeFingerPrintSwitchView.setChecked(isChecked);
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_PIN_CODE_BIOMETRIC, isChecked);
            }
            SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_PIN_CODE_NUMBER, isChecked);
        });
        // Turning the switch on only opens the dialog; the enabled flag is stored later by login
        // on success. Turning it off, whether by the user, a cancel or a failed login, clears the
        // flag and drops the stored login password.
        mLoginFingerPrintSwitchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showPasswordDialog();
            } else {
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_LOGIN_BIOMETRIC, isChecked);
                SharedPreferencesManager.getInstance().remove(SharedPreferencesManager.getInstance().KEY_LOGIN_PASSWORD);
            }
        });
        // Mirrors the login switch: enabling waits for transactionPasswordVerify, and disabling
        // clears the flag and the stored transaction password.
        mTransactionPasswordFingerPrintSwitchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showTransactionPasswordDialog();
            } else {
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_TRANSACTION_PASSWORD_BIOMETRIC, isChecked);
                SharedPreferencesManager.getInstance().remove(SharedPreferencesManager.getInstance().KEY_TRANSACTION_PASSWORD);
            }
        });
        double_check_switch.setOnClickListener(v -> {
            if (double_check_switch.isChecked()) {
                // Enabling needs a bound mobile number. If there is none, the switch is reset and
                // the user is offered the profile page. Otherwise the user first confirms through
                // the dialog built in userSecurityQuestions; disabling goes straight to the
                // server.
                if (showNotSetMobileDialog()) return;
                userSecurityQuestions(double_check_switch.isChecked());
            } else {
                setLoginOTPSwitchStatus(double_check_switch.isChecked());
            }
        });
    }

    /**
     * Returns true when no PIN code is stored. In that case it forces the switch back off and
     * shows an error, and the caller returns without saving anything. The forced setChecked(false)
     * re-enters the same listener with isChecked false.
     */
    private boolean showNotSetPinCodeDialog(CompoundButton buttonView) {
        if (TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_PIN_CODE))) {
            buttonView.setChecked(false);
            DialogUtil.showErrorMessage(mActivity, R.string.not_set_pin_code);
            return true;
        }
        return false;
    }


    private void showPasswordDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(R.string.need_login_password_biometrics)
                .setEditHintText(R.string.login_password)
                .setConfirmText(R.string.verify_mobile_send)
                .setShowCancelButton()
                .setPasswordTransformationMethod()
                .setCancelOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unchecking runs the switch's else branch, so cancelling also stores
                        // false and removes any saved login password.
                        mLoginFingerPrintSwitchView.setChecked(false);
                    }
                })
                .setEditOnClickListener((dialog, which, password) -> {
                    // The password typed into the dialog is checked by a real member login rather
                    // than stored directly.
                    login(password);
                }));
    }

    private void showTransactionPasswordDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(R.string.biometrics_transaction_password)
                .setEditHintText(R.string.transaction_password)
                .setConfirmText(R.string.verify_mobile_send)
                .setShowCancelButton()
                .setPasswordTransformationMethod()
                .setCancelOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTransactionPasswordFingerPrintSwitchView.setChecked(false);
                    }
                })
                .setEditOnClickListener((dialog, which, password) -> {
                    transactionPasswordVerify(password);
                }));
    }


    /**
     * Fetches the member's security data only to show the bound mobile in a confirmation. The OTP
     * setting is sent only if the user confirms; cancelling or a failed request unchecks the
     * switch.
     */
    private void userSecurityQuestions(boolean isChecked) {
        showProgressDialog();
        PostAPI.getInstance().userSecurityQuestions("0",GlobalVars.account, new ApiCallback(mActivity, APItype.userSecurityQuestions) {
            @Override
            public void onValidResponse(Object response) {
                UserSafeQuestionList entity = (UserSafeQuestionList) response;
                // entity.getMMobile() fills the placeholder in login_with_other_device.
                DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                        .setTitleText(R.string.reminder)
                        .setMessageText(ResourceUtil.getString(R.string.login_with_other_device, entity.getMMobile()))
                        .setShowCancelButton()
                        .setCancelOnClickListener((dialog, which) -> {
                            double_check_switch.setChecked(false);
                        })
                        .setConfirmOnClickListener((dialog, which) -> {
                            setLoginOTPSwitchStatus(isChecked);
                        }));
            }

            @Override
            public void onInvalidResponse() {
                super.onInvalidResponse();
                double_check_switch.setChecked(false);
            }
        });
    }

    /**
     * Returns true and resets the double-check switch when GlobalVars has no member mobile. The
     * dialog's button opens UserInfoActivity and closes this screen.
     */
    private boolean showNotSetMobileDialog() {
        if (TextUtils.isEmpty(GlobalVars.getMemberMobile())) {
            double_check_switch.setChecked(false);
            DialogUtil.showErrorMessage(mActivity, getString(R.string.bind_phone_number_first), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent().setClass(mActivity, UserInfoActivity.class));
                    finish();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs in again with the saved account name, the entered password and the push registration
     * id. A successful response replaces the global login state, and only then are the password
     * (passed through VariantAesCryptUtil.encrypt) and the enabled flag saved.
     */
    private void login(String password) {
        showProgressDialog();
        PostAPI.getInstance().memberLogin(SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_LOGIN_ACCOUNT), password, PushManager.getRegistrationId(mActivity), "0", new ApiCallback(mActivity, APItype.memberLogin) {
            @Override
            public void onValidResponse(Object response) {
                GlobalVars.setMemberLogin((MemberLogin) response);
                SharedPreferencesManager.getInstance().putString(SharedPreferencesManager.getInstance().KEY_LOGIN_PASSWORD, VariantAesCryptUtil.encrypt(password));
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_LOGIN_BIOMETRIC, true);
            }

            @Override
            public void onInvalidResponse() {
                super.onInvalidResponse();
                // Reverting here runs the switch's off branch, which also clears any previously
                // stored password.
                mLoginFingerPrintSwitchView.setChecked(false);
            }
        });
    }

    /**
     * Same pattern for the transaction password. The value saved is the one returned by
     * VariantAesCryptUtil.transactionPasswordEncrypt, saved only after the server accepts it.
     */
    private void transactionPasswordVerify(String transactionPassword) {
        showProgressDialog();
        PostAPI.getInstance().transactionPasswordVerify(transactionPassword, new ApiCallback(mActivity, APItype.transactionPasswordVerify) {
            @Override
            public void onValidResponse(Object response) {
                SharedPreferencesManager.getInstance().putString(SharedPreferencesManager.getInstance().KEY_TRANSACTION_PASSWORD, VariantAesCryptUtil.transactionPasswordEncrypt(transactionPassword));
                SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_TRANSACTION_PASSWORD_BIOMETRIC, true);
            }

            @Override
            public void onInvalidResponse() {
                super.onInvalidResponse();
                mTransactionPasswordFingerPrintSwitchView.setChecked(false);
            }
        });
    }

    /**
     * Sends the new state as the string "true" or "false". GlobalVars is updated only on success,
     * so on a failure the switch and the global state still agree after the revert.
     */
    private void setMerchantRecordSwitchStatus(boolean isChecked) {
        showProgressDialog();
        PostAPI.getInstance().setMerchantRecordSwitch(isChecked + "", new ApiCallback(mActivity, APItype.setMerchantRecordSwitch) {
            @Override
            public void onValidResponse(Object response) {
                GlobalVars.setMerchantRecordSwitchStatus(isChecked);
            }

            @Override
            public void onInvalidResponse() {
                super.onInvalidResponse();
                // Puts the switch back to its state before the tap, for example from on to off
                // when enabling fails.
                merchant_record_view_switch.setChecked(!isChecked);
            }
        });
    }

    /**
     * Shared by the disable path and the confirmed enable path; GlobalVars changes only after the
     * server accepts.
     */
    private void setLoginOTPSwitchStatus(boolean isChecked) {
        showProgressDialog();
        PostAPI.getInstance().setLoginOTPSwitchStatus(isChecked + "", new ApiCallback(mActivity, APItype.setLoginOTPSwitch) {
            @Override
            public void onValidResponse(Object response) {
                GlobalVars.setLoginOTPSwitchStatus(isChecked);
            }

            @Override
            public void onInvalidResponse() {
                super.onInvalidResponse();
                // Reverts the double-check switch. Because it uses a click listener, this does not
                // send another request.
                double_check_switch.setChecked(!isChecked);
            }
        });
    }

    /**
     * Runs on every resume, after initView, so these setChecked calls can fire the check listeners
     * whenever the stored value differs from the switch.
     */
    private void setView() {
        // All three biometric rows depend on the same check and are hidden together when strong
        // biometrics are unavailable.
        finger_print_view.setVisibility((canAuthenticateWithStrongBiometrics()) ? View.VISIBLE : View.GONE);
        mBiometricLoginView.setVisibility((canAuthenticateWithStrongBiometrics()) ? View.VISIBLE : View.GONE);
        mBiometricTransactionPasswordView.setVisibility((canAuthenticateWithStrongBiometrics()) ? View.VISIBLE : View.GONE);

        balance_switch.setChecked(SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.getInstance().KEY_PRIVACY_MODEL));
        // The divider and the merchant-record row share one condition, so both are shown or both
        // are hidden.
        balance_bottom_line_view.setVisibility(GlobalVars.isShowPrivateMerchantRecord() ? View.VISIBLE : View.GONE);
        merchant_record_view_switch.setChecked(GlobalVars.getMerchantRecordSwitchStatus());
        merchant_record_view.setVisibility(!GlobalVars.isShowPrivateMerchantRecord() ? View.GONE : View.VISIBLE);
        mPinCodeFingerPrintSwitchView.setChecked(SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_PIN_CODE_BIOMETRIC));
        mPinCodeNumberSwitchView.setChecked(SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_PIN_CODE_NUMBER));
        // With no stored PIN the row reads as setting a PIN; otherwise it reads as changing it.
        mPinSettingTextView.setText(TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_PIN_CODE)) ? R.string.pin_code_setting : R.string.change_pin_code);
        double_check_switch.setChecked(GlobalVars.getLoginOTPSwitchStatus());
    }

    /**
     * Only the two password-biometric switches are seeded here, once per creation, so unlike the
     * other switches they are not refreshed on resume.
     */
    private void perInitView() {
        mLoginFingerPrintSwitchView.setChecked(SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_LOGIN_BIOMETRIC));
        mTransactionPasswordFingerPrintSwitchView.setChecked(SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.getInstance().KEY_ENABLE_TRANSACTION_PASSWORD_BIOMETRIC));

    }
}
