/*
 * Keeps one shared, non-cancelable progress dialog in a static field. show and dismiss are posted
 * to the main looper, so they are safe to call from background threads. dismiss always clears the
 * field, even when the context is no longer valid, so the next show creates a fresh dialog.
 */
package net.soldevel.Dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.soldevel.R;
import net.soldevel.Utils.CheckUtil;

public class CustomProgressDialog {
    private static ProgressDialog sProgressDialog;

    public static void show(Context context) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            if (sProgressDialog != null) {
                return;
            }

            sProgressDialog = new ProgressDialog(context, R.style.custom_process_dialog_styles);
            sProgressDialog.setCancelable(false);
            sProgressDialog.setCanceledOnTouchOutside(false);
            sProgressDialog.show();
            // The custom layout is set after show, replacing the default progress content.
            sProgressDialog.setContentView(R.layout.dialog_process);
        });
    }

    public static void dismiss() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            if (sProgressDialog != null) {
                if (sProgressDialog.isShowing() && CheckUtil.isValidContext(sProgressDialog.getContext())) {
                    sProgressDialog.dismiss();
                }
                sProgressDialog = null;
            }
        });
    }

}
