/*
 * Builds the app's standard dialogs and hands them to DefaultDialog or SelectDialog. Overloads
 * taking a string resource resolve it with ResourceUtil and fall through to one String version per
 * kind, which sets the title. Error-code dialogs pass the code and message through
 * getErrorCodeMessage, and confirm actions come from OnClickListenerUtil or
 * createStartActivityListener. showUnSetRealNameDialog and showUnBindDialog act as gates: on the
 * main thread they check GlobalVars and either run the callback at once or show a dialog leading
 * to the screen where the missing data is set.
 */
package net.soldevel.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.DialogItem.OrderTrialSelectDialogItem;
import net.soldevel.Dialog.DialogItem.UsdtExchangeTrialSelectDialogItem;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.R;
import net.soldevel.presenter.Callback.SimpleCallback;
import net.soldevel.presenter.activities.SettingRealnameActivity;
import net.soldevel.presenter.activities.UserInfoActivity;
import net.soldevel.presenter.entities.ServiceFlag;

/**
 * Common dialogs. Every method may be called from any thread: the dialogs are shown through
 * DefaultDialog / SelectDialog, which post to the main looper, and the callbacks run on it too.
 */
public class DialogUtil {

    /**
     * Resolves the resource to text and passes no confirm listener.
     */
    public static void showInfo(Context context, int messageRes) {
        showInfo(context, ResourceUtil.getString(messageRes), null);
    }

    public static void showInfo(Context context, String message) {
        showInfo(context, message, null);
    }

    public static void showInfo(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        showInfo(context, ResourceUtil.getString(messageRes), listener);
    }

    /**
     * Every showInfo overload ends here, so the info title is set in one place.
     */
    private static void showInfo(Context context, String message, DialogInterface.OnClickListener listener) {
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(message)
                .setConfirmOnClickListener(listener));
    }

    /**
     * Resolves the resource and passes no confirm listener.
     */
    public static void showErrorMessage(Context context, int messageRes) {
        showErrorMessage(context, ResourceUtil.getString(messageRes), null);
    }

    public static void showErrorMessage(Context context, String message) {
        showErrorMessage(context, message, null);
    }

    public static void showErrorMessage(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        showErrorMessage(context, ResourceUtil.getString(messageRes), listener);
    }

    /**
     * Every showErrorMessage overload ends here under the error title.
     */
    public static void showErrorMessage(Context context, String message, DialogInterface.OnClickListener listener) {
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.error_dialog_title)
                .setMessageText(message)
                .setConfirmOnClickListener(listener));
    }

    /**
     * Passes a null listener, so the confirm action is whatever createErrorCodeOnClickListener
     * builds for the code alone.
     */
    public static void showErrorCode(Context context, String errorCode, String message) {
        showErrorCode(context, errorCode, message, null);
    }

    /**
     * Shows the message with its code. An empty message is taken from ErrorCodeUtil's table for
     * the code. E10315 makes confirm open the login page instead of running the listener.
     */
    public static void showErrorCode(Context context, String errorCode, String message, DialogInterface.OnClickListener listener) {
        // The listener is wrapped by OnClickListenerUtil, which may replace it depending on the
        // code.
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.error_dialog_title)
                .setMessageText(getErrorCodeMessage(errorCode, message))
                .setConfirmOnClickListener(OnClickListenerUtil.createErrorCodeOnClickListener(context, errorCode, listener)));
    }

    /**
     * Composes the message as showErrorCode does, but under the real-name title and with the
     * listener used as given, so no code-specific confirm action applies.
     */
    public static void showRealNameBlockDialog(Context context, String errorCode, String message, DialogInterface.OnClickListener listener) {
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.real_name_verification)
                .setMessageText(getErrorCodeMessage(errorCode, message))
                .setConfirmOnClickListener(listener));
    }

    /**
     * The builder takes the resource id directly here instead of resolved text.
     */
    public static void showRealNameInfo(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.real_name_verification)
                .setMessageText(messageRes)
                .setConfirmOnClickListener(listener));
    }

    /**
     * Plain error dialog with no confirm listener; see showConnectionFailedReLogin for the version
     * that sends the user back to login.
     */
    public static void showConnectionFailed(Context context) {
        showErrorMessage(context, R.string.error_server_connection_failed);
    }

    /**
     * Confirm opens the login page as the only activity.
     */
    public static void showConnectionFailedReLogin(Context context) {
        // The message is the connection-failed text and the login-again text on two lines.
        showErrorMessage(context, ResourceUtil.getString(R.string.error_server_connection_failed)
                + "\n" + ResourceUtil.getString(R.string.login_again), OnClickListenerUtil.goToLoginPage(context));
    }

    public static void showMaintenanceDialog(ServiceFlag serviceFlag, Context context) {
        // Both times are shown as yyyy/MM/dd HH:mm; an empty or unparseable time becomes an empty
        // string in the message.
        showInfo(context, ResourceUtil.getString(R.string.trading_system_maintenance
                , DateFormatterUtil.getFormatterDate(serviceFlag.getStartTime(), DateFormatterUtil.Formatter.DATE_HOUR_MINUTE_SLASH)
                , DateFormatterUtil.getFormatterDate(serviceFlag.getEndTime(), DateFormatterUtil.Formatter.DATE_HOUR_MINUTE_SLASH)));
    }

    /**
     * The title names the field that was left empty.
     */
    public static void showNotFilled(Context context, int titleRes) {
        // No confirm listener is set, so confirming only dismisses the dialog.
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(titleRes)
                .setMessageText(R.string.field_not_blank));
    }

    public static void showFormatError(Context context, int messageRes) {
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.error_format)
                .setMessageText(messageRes));
    }

    /**
     * Confirm runs the listener when one is given, otherwise it opens target.
     */
    public static void showGoWhere(Context context, int messageRes, Class<?> target, DialogInterface.OnClickListener listener) {
        // A cancel button is shown, so the user can decline without opening target or running the
        // listener.
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(messageRes)
                .setShowCancelButton()
                .setConfirmOnClickListener(listener != null ? listener : createStartActivityListener(context, target)));
    }

    /**
     * With no listener, confirm always opens target.
     */
    public static void showWhere(Context context, int messageRes, Class<?> target) {
        showGoWhere(context, messageRes, target, null);
    }

    /**
     * Delegates to showGoWhere unchanged: the listener, if given, wins over target.
     */
    public static void showGuestRestrictionDialog(Context context, int messageRes, Class<?> target, DialogInterface.OnClickListener listener) {
        showGoWhere(context, messageRes, target, listener);
    }

    /**
     * Runs onSuccess when no real name is needed. Otherwise confirm opens the real-name screen,
     * or the user info screen while a submitted real name is under review.
     */
    public static void showUnSetRealNameDialog(Context context, SimpleCallback callback) {
        // The check and the callback run on the main thread; when already on it, onSuccess runs
        // before this method returns.
        runOnMainThread(() -> {
            if (!GlobalVars.isNeedToSetRealName()) {
                callback.onSuccess();
                return;
            }
            // The cancel button lets the user leave without being sent to either screen.
            DefaultDialog.show(new DefaultDialog.Builder(context)
                    .setTitleText(R.string.real_name_verification)
                    .setMessageText(R.string.complete_verification)
                    .setShowCancelButton()
                    .setConfirmOnClickListener(createStartActivityListener(context, RealNameUtil.canGoRealNameActivity()
                            ? SettingRealnameActivity.class : UserInfoActivity.class)));
        });
    }

    /**
     * Runs onSuccess when mail, mobile, real name and security questions are all bound.
     * Otherwise confirm opens the user info screen.
     */
    public static void showUnBindDialog(Context context, SimpleCallback callback) {
        // Same threading as showUnSetRealNameDialog: on the main thread the callback runs before
        // this method returns.
        runOnMainThread(() -> {
            if (!GlobalVars.hasUnbindUserInfo()) {
                callback.onSuccess();
                return;
            }
            DefaultDialog.show(new DefaultDialog.Builder(context)
                    .setTitleText(R.string.info_dialog_title)
                    .setMessageText(R.string.set_account_information_description)
                    .setShowCancelButton()
                    .setConfirmOnClickListener(createStartActivityListener(context, UserInfoActivity.class)));
        });
    }

    /**
     * Confirm abandons the registration and returns to the login page.
     */
    public static void showCancelRegisterDialog(Context context) {
        // The message is built from the cancel and register texts, a space and a question mark.
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.register)
                .setMessageText(ResourceUtil.getString(R.string.cancel) + " "
                        + ResourceUtil.getString(R.string.register) + "?")
                .setShowCancelButton()
                .setConfirmOnClickListener(OnClickListenerUtil.goToLoginPage(context)));
    }

    /**
     * Confirm returns to the login page, where the new password is used.
     */
    public static void showSetPasswordSuccessDialog(Context context) {
        // Only a confirm button, so the dialog cannot be left without returning to login.
        DefaultDialog.show(new DefaultDialog.Builder(context)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(R.string.password_change_success)
                .setConfirmOnClickListener(OnClickListenerUtil.goToLoginPage(context)));
    }

    /**
     * A fee above zero shows the "I agree to the fee" check, which the user must tick. Without a
     * fee the check is hidden, so the item is selected here or complete would do nothing.
     */
    public static void showOrderTrial(Context context, OrderTrialSelectDialogItem item,
                                      SelectDialog.OnClickListener<OrderTrialSelectDialogItem> listener) {
        if (!item.isRequiredSelectOption()) {
            item.setSelected(true);
        }
        // One item with a cancel button; the listener gets the item with its selected state.
        SelectDialog.show(new SelectDialog.Builder<OrderTrialSelectDialogItem>(context)
                .setTitleRes(R.string.payment_details)
                .setItems(item)
                .setShowCancel(true)
                .setOnClickListener(listener));
    }

    public static void showUsdtExchangeTrial(Context context, UsdtExchangeTrialSelectDialogItem item,
                                             SelectDialog.OnClickListener<UsdtExchangeTrialSelectDialogItem> listener) {
        // Unlike showOrderTrial, the item is shown without being preselected, so its own state
        // decides.
        SelectDialog.show(new SelectDialog.Builder<UsdtExchangeTrialSelectDialogItem>(context)
                .setTitleRes(R.string.payment_confirmation)
                .setItems(item)
                .setShowCancel(true)
                .setOnClickListener(listener));
    }

    /**
     * Returns the message, with the error code in front when there is one.
     */
    private static String getErrorCodeMessage(String errorCode, String message) {
        // An empty or null message starts as the unknown-error text before the table is searched.
        if (TextUtils.isEmpty(message)) {
            message = ResourceUtil.getString(R.string.error_unknown);
            for (ErrorCodeUtil.ErrorCodeInfo errorCodeInfo : ErrorCodeUtil.ErrorCodeInfo.values()) {
                if (errorCodeInfo.equals(errorCode)) {
                    message = ResourceUtil.getString(errorCodeInfo.getMessageRes());
                }
            }
        }
        // With no code the message stands alone; otherwise both go into the error_code string, for
        // example the code "E10315" and its message.
        return TextUtils.isEmpty(errorCode) ? message : ResourceUtil.getString(R.string.error_code, errorCode, message);
    }

    /**
     * Each confirm starts target from the given context with a new explicit Intent.
     */
    private static DialogInterface.OnClickListener createStartActivityListener(Context context, Class<?> target) {
        return (dialog, which) -> context.startActivity(new Intent(context, target));
    }

    /**
     * Runs inline when already on the main looper, keeping the order with the caller's next steps;
     * otherwise posts to a new Handler on the main looper.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
