package net.soldevel.Utils.Security;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.DrawableRes;

import net.soldevel.BaseActivity;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.interfaces.SSWAuthCompletion;

/**
 * The app-lock PIN and fingerprint checks. The PIN is the one SetPinActivity stores under
 * "key_pin_code".
 */
public class AuthManager {

    private static AuthManager sAuthManager;

    private int mFailCount;

    public static synchronized AuthManager getInstance() {
        if (sAuthManager == null) {
            sAuthManager = new AuthManager();
        }
        return sAuthManager;
    }

    /**
     * Shows the activity's biometric prompt unless the PIN is forced. The prompt has its own
     * title, so title and message are not used. Needs a BaseActivity; otherwise nothing is shown.
     */
    public void authPrompt(Context context, String title, String message, boolean forcePin,
                           boolean forceFingerprint, SSWAuthCompletion completion) {
        if (forcePin || !(context instanceof BaseActivity)) {
            return;
        }
        ((BaseActivity) context).showBiometricPrompt(completion);
    }

    public boolean checkAuth(String pin, Context context) {
        String storedPin = SharedPreferencesManager.getInstance()
                .getString(SharedPreferencesManager.getInstance().KEY_PIN_CODE);
        return !TextUtils.isEmpty(storedPin) && storedPin.equals(pin);
    }

    /**
     * Resets the count of failed unlock attempts.
     */
    public void authSuccess(Context context) {
        mFailCount = 0;
    }

    /**
     * Counts a failed unlock attempt.
     */
    public void authFail(Context context) {
        mFailCount++;
    }

    /**
     * Fills one dot per entered digit. A 4-digit PIN uses dots 2 to 5 and hides dots 1 and 6; a
     * 6-digit PIN uses all six. onSuccess runs once the PIN has pinLimit digits.
     */
    public void updateDots(Context context, int pinLimit, String pin, View dot1, View dot2, View dot3,
                           View dot4, View dot5, View dot6, @DrawableRes int filledDot,
                           @DrawableRes int emptyDot, OnPinSuccess onPinSuccess) {
        View[] dots = pinLimit == 4
                ? new View[]{dot2, dot3, dot4, dot5}
                : new View[]{dot1, dot2, dot3, dot4, dot5, dot6};
        int hiddenVisibility = pinLimit == 4 ? View.GONE : View.VISIBLE;
        dot1.setVisibility(hiddenVisibility);
        dot6.setVisibility(hiddenVisibility);
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackground(context.getDrawable(pin.length() > i ? filledDot : emptyDot));
        }
        if (pin.length() == pinLimit) {
            onPinSuccess.onSuccess();
        }
    }

    public interface OnPinSuccess {
        void onSuccess();
    }
}
