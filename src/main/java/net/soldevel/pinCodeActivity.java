/*
 * Lock screen that unlocks by PIN or fingerprint. Digits from SSWKeyboard build up in pin up to
 * pinLimit, the empty key deletes one, and every change redraws the dots through
 * AuthManager.updateDots. That call is given a callback that checks the PIN and then either
 * finishes the activity, or shakes the layout, clears the PIN and re-enables input after one
 * second. inputAllowed blocks keys from the check until that delay ends. Back with an empty
 * fragment back stack closes the whole task through finishAffinity.
 */
package net.soldevel;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.soldevel.CustomViews.SSWKeyboard;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.Security.AuthManager;
import net.soldevel.Utils.Util;
import net.soldevel.Utils.animation.SpringAnimator;
import net.soldevel.presenter.interfaces.SSWAuthCompletion;

/**
 * Basic PIN Activity
 **/
public class pinCodeActivity extends BaseActivity {
    private static final String TAG = pinCodeActivity.class.getCanonicalName();

    private StringBuilder pin = new StringBuilder();
    private View dot1, dot2, dot3, dot4, dot5, dot6;
    private LinearLayout pinLayout;
    private LinearLayout dg1_under_line;
    private LinearLayout dg6_under_line;
    /**
     * Six dot views exist, but pinLimit is what updateDots and handleDigitClick use. The check in
     * onCreate shows the first and sixth underlines only when it is 6.
     */
    private int pinLimit = 4;
    private SSWKeyboard keyboard;
    private boolean inputAllowed = true;
    private ImageButton fingerPrint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        keyboard = findViewById(R.id.sswkeyboard);
        pinLayout = findViewById(R.id.pinLayout);
        fingerPrint = findViewById(R.id.fingerprint_icon);

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);
        dot5 = findViewById(R.id.dot5);
        dot6 = findViewById(R.id.dot6);

        dg1_under_line = findViewById(R.id.dg1_under_line);
        dg6_under_line = findViewById(R.id.dg6_under_line);
        // With pinLimit 4 the first and sixth underlines are hidden.
        if(pinLimit == 6){
            dg1_under_line.setVisibility(View.VISIBLE);
            dg6_under_line.setVisibility(View.VISIBLE);
        }else{
            dg1_under_line.setVisibility(View.GONE);
            dg6_under_line.setVisibility(View.GONE);
        }
        keyboard.addOnInsertListener(new SSWKeyboard.OnInsertListener() {
            @Override
            public void onClick(String key) {
                handleClick(key);
            }
        });

        //this is to set button design property
        keyboard.setSSWButtonBackgroundResId(R.drawable.keyboard_white_button);
        keyboard.setSSWButtonTextColor(R.color.black);
        keyboard.setShowDot(false);
        keyboard.setSswground(getDrawable(R.drawable.ssw_gradient));
        keyboard.setCustomButtonBackgroundColor(10, Util.getInstance().getColor(this, android.R.color.transparent));
        keyboard.setDeleteImage(getDrawable(R.drawable.ic_delete_gray));
        fingerPrint.setVisibility(CheckUtil.isEnablePinCodeFingerPrint() ? View.VISIBLE : View.GONE);
        fingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty strings are passed as the prompt texts. On completion the same success
                // steps as a correct PIN run, while onError and onCancel do nothing, so the
                // keyboard stays usable.
                AuthManager.getInstance().authPrompt(mActivity, "", "", false, true, new SSWAuthCompletion() {
                    @Override
                    public void onComplete() {
                        AuthManager.getInstance().authSuccess(pinCodeActivity.this);
                        unlockWallet();
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CheckUtil.isEnablePinCodeFingerPrint()) {
            // When fingerprint unlock is enabled, the prompt opens on every resume by simulating a
            // tap on the icon.
            fingerPrint.performClick();
        }
        updateDots();
    }
    /**
     * Handle button clicks.
     */
    private void handleClick(String value) {

        // Keys are ignored from the moment a full PIN is being checked until the retry delay in
        // showFailedToUnlock ends.
        if(!inputAllowed){
            Log.e(TAG,"handleClick: input not allowed");
            return;
        }

        if (value == null) {
            Log.e(TAG,"handleClick: key is null! ");
            return;
        }

        // An empty key means delete. Otherwise only the first character is parsed: "7" appends 7,
        // and a key starting with a non-digit is only logged.
        if (value.isEmpty()) {
            handleDeleteClick();
        } else if (Character.isDigit(value.charAt(0))) {
            handleDigitClick(Integer.parseInt(value.substring(0,1)));
        } else {
            Log.e(TAG,"handleClick: oops: " + value);
        }

    }

    private void handleDigitClick(Integer value) {

        // Extra digits are dropped. With pinLimit 4 and pin "1234", a fifth press leaves pin
        // unchanged but still redraws the dots.
        if (pin.length() < pinLimit) {
            pin.append(value);
        }
        updateDots();
    }

    private void handleDeleteClick() {
        // Deleting from an empty PIN changes nothing apart from the redraw.
        if (pin.length() > 0) {
            pin.deleteCharAt(pin.length() - 1);
        }
        updateDots();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            finishAffinity();
        }
    }

    private void unlockWallet() {
        // finish is skipped once the activity is destroyed. Both unlock paths reach it through
        // callbacks.
        if (!isDestroyed()) {
            finish();
        }
    }

    private void showFailedToUnlock() {
        SpringAnimator.failShakeAnimation(this, pinLayout);
        // The PIN is cleared at once, but the dots are redrawn only after the one-second delay, so
        // the shake plays over the old dots.
        pin = new StringBuilder("");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                inputAllowed = true;
                updateDots();
            }
        }, 1000);
    }

    private void updateDots() {
        AuthManager.getInstance().updateDots(this, pinLimit, pin.toString(), dot1, dot2, dot3, dot4, dot5, dot6, R.drawable.ic_pin_dot_unlock, R.drawable.ic_pin_dot_trans, new AuthManager.OnPinSuccess() {
            @Override
            public void onSuccess() {
                // Input is blocked before the check so no key can change pin while it is verified.
                // On failure only the delayed runnable turns it back on, and on success it stays
                // off while the screen finishes.
                inputAllowed = false;
                if (AuthManager.getInstance().checkAuth(pin.toString(), pinCodeActivity.this)) {
                    AuthManager.getInstance().authSuccess(pinCodeActivity.this);
                    unlockWallet();
                } else {
                    AuthManager.getInstance().authFail(pinCodeActivity.this);
                    showFailedToUnlock();
                }
            }
        });
    }
}
