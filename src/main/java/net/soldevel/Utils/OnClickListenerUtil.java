/*
 * Builds click listeners that copy text to the clipboard and show a copied toast. Also builds
 * dialog listeners that send the user to the login screen for one error code. The activity
 * parameter isn't used inside the copy listeners, so the shorter overloads pass null for it.
 */
package net.soldevel.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.LoginActivity;
import net.soldevel.R;
import net.soldevel.Utils.manager.SSWClipboardManager;

public class OnClickListenerUtil {

    /**
     * getCopyText is called at each click, so the copied text can change after the listener is
     * set.
     */
    public static void setCopyOnClickListener(Activity activity, View view, CopyText copyText) {
        view.setOnClickListener(v -> {
            SSWClipboardManager.putClipboard(copyText.getCopyText());
            DefaultToast.show(R.string.info_copied);
        });
    }

    public static void setCopyOnClickListener(Activity activity, View view, TextView textView) {
        view.setOnClickListener(v -> {
            SSWClipboardManager.putClipboard(textView);
            DefaultToast.show(R.string.info_copied);
        });
    }

    public static void setCopyOnClickListener(View view, TextView textView) {
        setCopyOnClickListener(null, view, textView);
    }

    /**
     * The view copies its own text when clicked.
     */
    public static void setCopyOnClickListener(TextView textView) {
        setCopyOnClickListener(null, textView, textView);
    }

    public static void setCopyOnClickListener(View view, String textView) {
        view.setOnClickListener(v -> {
            SSWClipboardManager.putClipboard(textView);
            DefaultToast.show(R.string.info_copied);
        });
    }

    public interface CopyText {
        String getCopyText();
    }

    /**
     * Only E10315 goes to the login page; any other code, including null, keeps the given
     * listener.
     */
    public static DialogInterface.OnClickListener createErrorCodeOnClickListener
            (Context context, String errorCode, DialogInterface.OnClickListener listener) {

        if (ErrorCodeUtil.ErrorCodeInfo.E10315.equals(errorCode)) {
            return goToLoginPage(context);
        } else {
            return listener;
        }
    }

    public static DialogInterface.OnClickListener goToLoginPage(Context context) {
        return ((dialog, which) -> {
            // NEW_TASK lets a non-activity context start the login screen, and CLEAR_TASK removes
            // the existing task so login is the only activity left.
            context.startActivity(new Intent().setClass(context, LoginActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });
    }
}
