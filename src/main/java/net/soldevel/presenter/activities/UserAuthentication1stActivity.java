/*
 * Collects a person's name and ID number, checks that neither is blank, and submits them as the
 * first identity-verification step. Each field is checked when it loses focus, and both are
 * checked again when the button is pressed. A valid submission shows a progress dialog and sends
 * both values with a SHA-256 signature built from the member's stored country code, mobile number
 * and access token. On a valid response it marks stage 1 as submitted in the shared KycInfo and
 * closes, so the menu screen can show the new status when it resumes.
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

import com.hbb20.CountryCodePicker;

import net.soldevel.BaseActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.Callback.ApiCallback;

public class UserAuthentication1stActivity extends BaseActivity {
    private ImageView backTextView;
    private EditText user_name, user_id;
    private TextView user_name_error_msg, user_id_error_msg;
    private Button authentication_button;
    private CountryCodePicker ccp;
    private LinearLayout user_name_under_line, user_id_under_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_authentication_1st);
        findView();
        setView();
        setAllEvent();
    }

    private void findView() {
        user_name = findViewById(R.id.user_name);
        user_id = findViewById(R.id.user_id);
        authentication_button = findViewById(R.id.authentication_button);
        ccp = findViewById(R.id.ccp);
        user_name_under_line = findViewById(R.id.user_name_under_line);
        user_id_under_line = findViewById(R.id.user_id_under_line);
        user_name_error_msg = findViewById(R.id.user_name_error_msg);
        user_id_error_msg = findViewById(R.id.user_id_error_msg);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
    }

    private void setAllEvent() {
        // The request is sent only when both fields pass; a failing check leaves its error text on
        // screen and sends nothing.
        authentication_button.setOnClickListener(view -> {
            if (checkInputData()) {
                kycupload1();
            }
        });

        backTextView.setOnClickListener(view -> finish());
        // While the field has focus its underline uses the active drawable. When focus leaves, the
        // plain underline returns and the field is checked at once, so errors show before the
        // button is pressed.
        user_name.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                user_name_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                checkName();
            } else {
                user_name_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
            }
        });
        user_id.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                user_id_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line));
                checkUserId();
            } else {
                user_id_under_line.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.edittext_bottom_line_active));
            }
        });
    }

    private void setView() {}

    /**
     * Trimming makes whitespace-only input count as blank, so "   " becomes "" and shows the
     * name_blank message. A passing check clears the message so an earlier error does not stay
     * visible.
     */
    private boolean checkName() {
        if (TextUtils.isEmpty(user_name.getText().toString().trim())) {
            user_name_error_msg.setText(R.string.name_blank);
            return false;
        }
        user_name_error_msg.setText("");
        return true;
    }

    private boolean checkUserId() {
        if (TextUtils.isEmpty(user_id.getText().toString().trim())) {
            user_id_error_msg.setText(R.string.identity_card_blank);
            return false;
        }
        user_id_error_msg.setText("");
        return true;
    }

    /**
     * The checks run in order and stop at the first failure. With a blank name the ID check is
     * skipped, so the ID's error text is not refreshed until the name is filled in.
     */
    private boolean checkInputData() {
        if (!checkName())
            return false;
        if (!checkUserId())
            return false;
        return true;
    }

    private void kycupload1() {
        showProgressDialog();
        // The parts are joined with no separators, in this order: country code, mobile, the
        // literal "Android", ID, name, token. The same trimmed ID and name are then passed to
        // kycupload1, so the signed text matches the values sent.
        String sign = sha256Hex(GlobalVars.memberCountryCode + GlobalVars.memberMobile + "Android" + user_id.getText().toString().trim() + user_name.getText().toString().trim() + GlobalVars.access_token);

        PostAPI.getInstance().kycupload1(GlobalVars.memberCountryCode, GlobalVars.memberMobile, user_id.getText().toString().trim(), user_name.getText().toString().trim(), sign, new ApiCallback(mActivity, APItype.kycupload1) {
            @Override
            public void onValidResponse(Object response) {
                // Setting the flag locally lets the menu show stage 1 as under review on its next
                // onResume without another fetch.
                GlobalVars.getKycInfo().setKycStage1IsSet(true);
                UserAuthentication1stActivity.this.finish();
            }
        });
    }
}
