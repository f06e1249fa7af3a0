package net.soldevel.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * An AlertDialog.Builder whose show() keeps the navigation bar hidden while the dialog is up.
 */
public class SysCustomDialog extends AlertDialog.Builder {

    public SysCustomDialog(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        // Set the dialog to not focusable.
        final AlertDialog alertDialog = this.create();
        // Without focus while showing, the window cannot bring the system bars back. The flag is
        // cleared afterwards so the buttons still respond.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Show the dialog with NavBar hidden.
        alertDialog.show();

        // Set the dialog to immersive sticky.
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Clear the not focusable flag from the window.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Set after show(), and neither back nor an outside touch closes the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
