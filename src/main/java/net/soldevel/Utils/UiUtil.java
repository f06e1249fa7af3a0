/*
 * Static helpers that restyle Android views as their state changes. Focus listeners swap a view's
 * background between an active drawable and an idle one. Icon views are resized from fixed dp
 * sizes chosen by payment or function type. Buttons switch background, text colour and enabled
 * state together. A family of validators reads an input view, writes an error message into a
 * paired TextView or clears it, and returns true when there is an error, so callers can OR the
 * results before submitting. The class also sets the status-bar colour and icon contrast, hides
 * the soft keyboard and checks whether an activity is on top.
 */
package net.soldevel.Utils;

import static android.content.Context.ACTIVITY_SERVICE;
import static android.content.Context.INPUT_METHOD_SERVICE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.List;

import net.soldevel.MainApplication;
import net.soldevel.R;
import net.soldevel.Type.FunctionType;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.DrawableUtil.Builder;

public class UiUtil {

    /**
     * Underline listener with no chained callback; the returned listener only toggles the
     * underline drawable of the given view.
     */
    public static OnFocusChangeListener createUnderLineOnFocusChangeListener(View view) {
        return createUnderLineOnFocusChangeListener(view, null);
    }

    /**
     * The lambda ignores its own v argument and always restyles the captured view, so the listener
     * can sit on one view while the background changes on another. builder1 is used on gaining
     * focus and builder2 on losing it, and each focus change builds a fresh rounded drawable.
     */
    public static OnFocusChangeListener createOnFocusChangeListener(View view, final Builder builder1, @NonNull final Builder builder2) {
        return (v, hasFocus) -> {
            if (hasFocus) {
                view.setBackground(DrawableUtil.createRound(builder1));
            } else {
                view.setBackground(DrawableUtil.createRound(builder2));
            }
        };
    }

    /**
     * The chained listener, when not null, runs first with the same arguments; only then is the
     * underline drawable of the captured view switched.
     */
    public static OnFocusChangeListener createUnderLineOnFocusChangeListener(View view, final OnFocusChangeListener onFocusChangeListener) {
        return new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onFocusChangeListener != null) {
                    onFocusChangeListener.onFocusChange(v, hasFocus);
                }

                setUnderLineBackground(view, hasFocus);
            }
        };
    }

    /**
     * The text is checked only when focus leaves the field, so the error appears after editing
     * rather than on entry; the underline still switches on both gain and loss.
     */
    public static OnFocusChangeListener createEnCnTwNumberFocusChangeListener(EditText editText, TextView errorTextView) {
        return createUnderLineOnFocusChangeListener(editText,
                new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            setEnCnTwNumberErrorMessage(editText, errorTextView);
                        }
                    }
                });
    }

    /**
     * Sizes are in dp and are converted with rounding to the nearest pixel. At density 2.75, 20 dp
     * becomes (int)(55 + 0.5) = 55 px, and the bank icon's 26 × 17 dp becomes 72 × 47 px. PayType
     * values outside the four cases keep width and height at 0. The view must already have layout
     * parameters, because they are read and changed in place.
     */
    public static void setPayTypeView(Context context, TextView tv, PayType payType) {
        int width = 0;
        int height = 0;
        switch (payType) {
            case ECNY:
            case WECHAT:
            case ALIPAY:
                width = 20;
                height = 20;
                break;
            case BANK:
                width = 26;
                height = 17;
                break;
        }

        LayoutParams params = tv.getLayoutParams();
        final float scale = context.getResources().getDisplayMetrics().density;
        params.width = (int) (width * scale + 0.5f);
        params.height = (int) (height * scale + 0.5f);
        tv.setLayoutParams(params);

        tv.setBackgroundResource(payType.getIconBackgroundRes());
    }

    /**
     * Same conversion as setPayTypeView with larger sizes. At density 2, 38 dp gives 76 px, and
     * the bank icon's 54 × 34 dp gives 108 × 68 px.
     */
    public static void setPayTypeIconSizeView(Context context, TextView tv, PayType payType) {
        int width = 0;
        int height = 0;
        switch (payType) {
            case ECNY:
            case WECHAT:
            case ALIPAY:
                width = 38;
                height = 38;
                break;
            case BANK:
                width = 54;
                height = 34;
                break;
        }

        LayoutParams params = tv.getLayoutParams();
        final float scale = context.getResources().getDisplayMetrics().density;
        params.width = (int) (width * scale + 0.5f);
        params.height = (int) (height * scale + 0.5f);
        tv.setLayoutParams(params);

        tv.setBackgroundResource(payType.getIconBackgroundRes());
    }

    /**
     * Only REAL_NAME_SYSTEM gets the 18 dp square, and every other FunctionType takes the default
     * 20 dp square, so here no value is left at zero size.
     */
    public static void setFunctionTypeView(Context context, TextView tv, FunctionType functionType) {
        int width = 0;
        int height = 0;
        switch (functionType) {
            case REAL_NAME_SYSTEM:
                width = 18;
                height = 18;
                break;
            default:
                width = 20;
                height = 20;
                break;
        }

        LayoutParams params = tv.getLayoutParams();
        final float scale = context.getResources().getDisplayMetrics().density;
        params.width = (int) (width * scale + 0.5f);
        params.height = (int) (height * scale + 0.5f);
        tv.setLayoutParams(params);

        tv.setBackgroundResource(functionType.getIconBackgroundRes());
    }

    /**
     * Background, text colour and the enabled flag are set together, so the look always matches
     * whether taps are accepted. Colours are resolved against the application context rather than
     * the button's own.
     */
    public static void setConfirmButton(Button button, boolean enable) {
        button.setBackgroundResource(enable ? R.drawable.all_btn_button_0 : R.drawable.disable_button_background);
        button.setTextColor(ContextCompat.getColor(MainApplication.getAppContext(), enable ? R.color.text_enable_button : R.color.text_disable_button));
        button.setEnabled(enable);
    }

    /**
     * Like setConfirmButton, but the caller chooses the disabled background; the enabled state
     * still uses the shared confirm drawable.
     */
    public static void setCustomizedConfirmButton(Button button, boolean enable, @DrawableRes int disableBackgroundRes) {
        button.setBackgroundResource(enable ? R.drawable.all_btn_button_0 : disableBackgroundRes);
        button.setTextColor(ContextCompat.getColor(MainApplication.getAppContext(), enable ? R.color.text_enable_button : R.color.text_disable_button));
        button.setEnabled(enable);
    }

    /**
     * The disabled state shows a tick icon on the left, black text and 17 sp text. The enabled
     * state removes all compound drawables and uses white text. Text size is set only in the
     * disabled branch, so enabling keeps whatever size the button last had.
     */
    public static void setUserInfoConfirmButton(Button button, boolean enable) {
        button.setBackgroundResource(enable ? R.drawable.all_btn_button_0 : R.drawable.disable_button_user_info_background);
        button.setTextColor(ContextCompat.getColor(MainApplication.getAppContext(), enable ? R.color.white : R.color.black));
        if (enable) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(ResourceUtil.getDrawable(R.drawable.verify_tick_2), null, null, null);
            button.setTextSize(17);
        }

        button.setEnabled(enable);
    }

    /**
     * Only the background and the enabled flag depend on enable; the text colour is the
     * disabled-button colour in both states.
     */
    public static void setNegativeButton(Button button, boolean enable) {
        button.setBackgroundResource(enable ? R.drawable.order_extend_button_background : R.drawable.order_extend_disable_button_background);
        button.setTextColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.text_disable_button));
        button.setEnabled(enable);
    }

    /**
     * The drawable is resolved against the view's own context; focus true selects the active
     * underline and false the plain one.
     */
    public static void setUnderLineBackground(View view, boolean focus) {
        view.setBackground(ContextCompat.getDrawable(view.getContext(), focus ? R.drawable.edittext_bottom_line_active : R.drawable.edittext_bottom_line));
    }

    /**
     * Uses the default page background colour and the light-status-bar switch from resources.
     */
    public static void setStatusBar(Activity activity) {
        setStatusBar(activity, R.color.base_page_bg_color, R.bool.enable_base_light_status_bar);
    }

    /**
     * Does nothing below API 23. The bool resource decides whether
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status-bar icons, is set or cleared. Every
     * other visibility bit already on the decor view is kept, so with the bool false only the
     * light-bar bit is masked off.
     */
    @TargetApi(23)
    public static void setStatusBar(Activity activity, @ColorRes int colorRes, @BoolRes int boolRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ResourceUtil.getColor(colorRes));
            int oldVis = window.getDecorView().getSystemUiVisibility();
            int newVis = ResourceUtil.getBoolean(boolRes) ? oldVis |= (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : oldVis & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.getDecorView().setSystemUiVisibility(newVis);
        }
    }

    /**
     * Returns true and shows the given message when the field is empty; otherwise it clears the
     * error with the empty-string resource and returns false. This overload is chosen when the
     * argument's static type is EditText, and the TextView one below in all other cases.
     */
    public static boolean setEmptyError(EditText editText, TextView errorTextView, @StringRes int stringRes) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            errorTextView.setText(stringRes);
            return true;
        } else {
            errorTextView.setText(R.string.empty);
            return false;
        }
    }

    public static boolean setEmptyError(TextView editText, TextView errorTextView, @StringRes int stringRes) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            errorTextView.setText(stringRes);
            return true;
        } else {
            errorTextView.setText(R.string.empty);
            return false;
        }
    }

    /**
     * The result is inverted like the other validators: true means the text failed
     * CheckUtil.isEnCnTwNumber and the special-symbol message is shown.
     */
    public static boolean setEnCnTwNumberErrorMessage(EditText editText, TextView errorTextView) {
        if (CheckUtil.isEnCnTwNumber(editText.getText().toString())) {
            errorTextView.setText("");
            return false;
        } else {
            errorTextView.setText(R.string.error_special_symbol);
            return true;
        }
    }

    /**
     * Passes the EditText itself to CheckUtil, so the rule reads the field directly; on failure
     * the login_password_error_message_new text is shown.
     */
    public static boolean setPasswordErrorMessage(EditText editText, TextView errorTextView) {
        if (CheckUtil.isValidPassword(editText)) {
            errorTextView.setText("");
            return false;
        } else {
            errorTextView.setText(ResourceUtil.getString(R.string.login_password_error_message_new));
            return true;
        }
    }

    /**
     * Same shape as setPasswordErrorMessage but uses the transaction-password rule; on failure the
     * login_password_error_message text is shown.
     */
    public static boolean setTransactionPasswordErrorMessage(EditText editText, TextView errorTextView) {
        if (CheckUtil.isValidTransactionPassword(editText)) {
            errorTextView.setText("");
            return false;
        } else {
            errorTextView.setText(ResourceUtil.getString(R.string.login_password_error_message));
            return true;
        }
    }

    /**
     * A valid account is also stored in GlobalVars.account, so this validator changes shared
     * state. Invalid input leaves GlobalVars.account unchanged.
     */
    public static boolean setAccountErrorMessage(EditText editText, TextView errorTextView) {
        if (CheckUtil.isValidAccount(editText.getText().toString())) {
            errorTextView.setText("");
            GlobalVars.account = editText.getText().toString();
            return false;
        } else {
            errorTextView.setText(ResourceUtil.getString(R.string.error_format));
            return true;
        }
    }

    /**
     * Same rule and the same GlobalVars.account side effect as setAccountErrorMessage; only the
     * failure text differs (error_invalid_username).
     */
    public static boolean setLoginAccountErrorMessage(EditText editText, TextView errorTextView) {
        if (CheckUtil.isValidAccount(editText.getText().toString())) {
            errorTextView.setText("");
            GlobalVars.account = editText.getText().toString();
            return false;
        } else {
            errorTextView.setText(ResourceUtil.getString(R.string.error_invalid_username));
            return true;
        }
    }

    /**
     * Shows the same format-error text as setAccountErrorMessage when CheckUtil rejects the email.
     */
    public static boolean setMailErrorMessage(EditText editText, TextView errorTextView) {
        if (CheckUtil.isValidEmail(editText)) {
            errorTextView.setText("");
            return false;
        } else {
            errorTextView.setText(ResourceUtil.getString(R.string.error_format));
            return true;
        }
    }

    /**
     * Generic required-field check. Unlike setEmptyError it always uses the field_not_blank
     * message and clears with a literal empty string.
     */
    public static boolean setEmptyErrorMessage(EditText editText, TextView errorTextView) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            errorTextView.setText(ResourceUtil.getString(R.string.field_not_blank));
            return true;
        } else {
            errorTextView.setText("");
            return false;
        }
    }

    /**
     * When the two texts are equal, both error views get the same message so it appears under each
     * field; otherwise both are cleared. Equality is decided by equals on the first view's
     * CharSequence.
     */
    public static boolean setEqualQuestionErrorMessage(TextView tv1, TextView tv2, TextView errorTextView1, TextView errorTextView2) {
        if (tv1.getText().equals(tv2.getText())) {
            errorTextView1.setText(ResourceUtil.getString(R.string.problem_not_repeatable));
            errorTextView2.setText(ResourceUtil.getString(R.string.problem_not_repeatable));
            return true;
        } else {
            errorTextView1.setText("");
            errorTextView2.setText("");
            return false;
        }
    }

    /**
     * Returns true after showing an error dialog when the transaction password is empty; non-empty
     * input shows nothing and returns false.
     */
    public static boolean showEmptyTransationPasswordDialog(Context context, EditText editText) {
        if (TextUtils.isEmpty(editText.getText())) {
            DialogUtil.showErrorMessage(context, R.string.input_transaction_password);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs the view's window token, so the view should be attached to a window; flags 0 asks for
     * the keyboard to be hidden even if it was shown explicitly.
     */
    public static void hide_keyboard_from(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the activity's fully qualified class name, which is the form ComponentName.getClassName
     * returns.
     */
    public static boolean isForeground(Activity activity) {
        String className = activity.getClass().getName();
        return isForeground(activity, className);
    }

    /**
     * A null activity or an empty class name gives false. Only the most recent task is requested
     * and its top activity is compared by class name; a null or empty task list also gives false.
     * On newer Android versions getRunningTasks reports only the caller's own tasks.
     */
    public static boolean isForeground(Activity activity, String className) {
        if (activity == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
