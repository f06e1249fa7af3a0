/*
 * Lets the user set or change a numeric PIN by entering it twice on a custom keyboard; when both
 * entries match, the PIN is stored under "key_pin_code" through SharedPreferencesManager and the
 * screen closes. Key events go from handleClick to the digit and delete handlers, which edit the
 * shared pin buffer and then call updateDots. updateDots redraws the dots and, once the buffer is
 * full, either keeps the entry as firstPIN and clears the buffer, or hands off to verifyPin. A
 * mismatch shakes the PIN layout and restarts from the first entry.
 */
package net.soldevel.presenter.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.CustomViews.SSWKeyboard;
import net.soldevel.R;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.Util;
import net.soldevel.Utils.animation.SpringAnimator;

public class SetPinActivity extends BaseActivity {


    private TextView mTitleTextView;
    private TextView mErrorMessageView;
    private ImageView backTextView;
    private SSWKeyboard keyboard;
    /**
     * Digits typed so far in the current entry; handleDigitClick keeps its length at or below
     * pinLimit.
     */
    private StringBuilder pin = new StringBuilder();
    /**
     * With 4, dot1 and dot6 are hidden and dots 2 to 5 show progress; with 6 the outer dots and
     * underlines are made visible.
     */
    private int pinLimit = 4;
    private TextView mMessageTextView;

    private View dot1;
    private View dot2;
    private View dot3;
    private View dot4;
    private View dot5;
    private View dot6;
    private LinearLayout dg1_under_line;
    private LinearLayout dg6_under_line;
    private LinearLayout pinLayout;
    /**
     * Null or empty until the first full entry is made; verifyPin resets it to null on a mismatch.
     */
    private String firstPIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_template);

        // find views
        mTitleTextView = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
        mErrorMessageView = findViewById(R.id.activity_tx_password_error_msg);
        keyboard = findViewById(R.id.brkeyboard);
        pinLayout = findViewById(R.id.pinLayout);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);
        dot5 = findViewById(R.id.dot5);
        dot6 = findViewById(R.id.dot6);
        dg1_under_line = findViewById(R.id.dg1_under_line);
        dg6_under_line = findViewById(R.id.dg6_under_line);
        mMessageTextView = findViewById(R.id.input_pin_prompt);

        //set title

        mTitleTextView.setText((TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("key_pin_code")))?
                R.string.pin_code_setting:R.string.change_pin_code);

        // Only the outer dots and underlines depend on the limit; updateDots fills dots 2 to 5 in
        // either case.
        if (pinLimit == 6) {
            dot6.setVisibility(View.VISIBLE);
            dot1.setVisibility(View.VISIBLE);
            dg1_under_line.setVisibility(View.VISIBLE);
            dg6_under_line.setVisibility(View.VISIBLE);
        } else {
            dot6.setVisibility(View.GONE);
            dot1.setVisibility(View.GONE);
            dg1_under_line.setVisibility(View.GONE);
            dg6_under_line.setVisibility(View.GONE);
        }

        // sswkeyboard
        keyboard.addOnInsertListener(new SSWKeyboard.OnInsertListener() { // 返回的資料為文字
            @Override
            public void onClick(String number) {
                //這裡是點選鍵盤數字後產生的事件
                handleClick(number);
            }
        });

        keyboard.setSSWButtonBackgroundResId(R.drawable.keyboard_white_button);
        keyboard.setSSWButtonTextColor(R.color.black);
        keyboard.setShowDot(false);
        keyboard.setSswground(getDrawable(R.drawable.ssw_gradient));
        keyboard.setCustomButtonBackgroundColor(10, Util.getInstance().getColor(this, android.R.color.transparent));
        keyboard.setDeleteImage(getDrawable(R.drawable.ic_delete_gray));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the dots from the current buffer whenever the screen comes back into view.
        updateDots();

    }

    private void handleClick(String number) {
        // A null key event is ignored and leaves the buffer and dots as they are.
        if (number == null) {
            return;
        }

        //number will be a number or delete flag
        if (number.isEmpty()) {
            // The keyboard reports the delete key as an empty string.
            handleDeleteClick();
        } else if (Character.isDigit(number.charAt(0))) {
            // Only the first character is used, so "7" appends 7; strings that do not start with a
            // digit are ignored.
            handleDigitClick(Integer.parseInt(number.substring(0, 1)));
        }
    }

    private void handleDigitClick(Integer digit) {
        //append digit to pin code
        if (pin.length() < pinLimit) {
            // Digits past the limit are dropped, but the dots are still redrawn.
            pin.append(digit);
        }
        updateDots();
    }

    private void handleDeleteClick() {
        // Deleting from an empty buffer does nothing beyond the redraw.
        if (pin.length() > 0) {
            pin.deleteCharAt(pin.length() - 1);
        }
        updateDots();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation in place of the default one when leaving with the back
        // key.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    private void updateDots() {
        int length = pin.length();

        // Each dot fills once the length passes its position: dot2 at length 1 or more, dot3 at 2,
        // dot4 at 3, dot5 at 4. At length 2, dot2 and dot3 are filled and dot4 and dot5 stay
        // transparent.
        dot2.setBackground(getDrawable(
                length > 0 ?
                        R.drawable.ic_pin_dot_setting :
                        R.drawable.ic_pin_dot_trans));
        dot3.setBackground(getDrawable(
                length - 1 > 0 ?
                        R.drawable.ic_pin_dot_setting :
                        R.drawable.ic_pin_dot_trans));
        dot4.setBackground(getDrawable(
                length - 1 - 1 > 0 ?
                        R.drawable.ic_pin_dot_setting :
                        R.drawable.ic_pin_dot_trans));
        dot5.setBackground(getDrawable(
                length - 1 - 1 - 1 > 0 ?
                        R.drawable.ic_pin_dot_setting :
                        R.drawable.ic_pin_dot_trans));

        // On the first full entry the PIN is kept and the buffer cleared. The nested updateDots
        // sees length 0 and so does not reach this branch again.
        if (pin.length() == pinLimit) {
            if (TextUtils.isEmpty(firstPIN)){
                firstPIN = pin.toString();
                pin.setLength(0);
                updateDots();

                mMessageTextView.setText(R.string.confirm_pin_code);

            }else {
                // The second full entry is compared with the first.
                verifyPin();
            }
        }
    }

    private void verifyPin(){
        // Both strings hold only digits, so the case-insensitive comparison acts as an exact
        // match.
        if (firstPIN.equalsIgnoreCase(pin.toString())){
            SharedPreferencesManager.getInstance().putString(
                    "key_pin_code",
                    pin.toString());
            DefaultToast.show(R.string.pin_code_set_complete);

            finish();
        }else {
            // A mismatch discards both entries, so the user must type the new PIN twice again.
            SpringAnimator.failShakeAnimation(mActivity, pinLayout);

            pin.setLength(0);
            firstPIN = null;
            updateDots();

            mMessageTextView.setText(R.string.set_new_pin_code);
            mErrorMessageView.setText(R.string.error_pin_code_not_equal);
        }
    }

}
