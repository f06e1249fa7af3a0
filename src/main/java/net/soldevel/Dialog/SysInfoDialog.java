/*
 * Wraps SysCustomDialog to show a titled message with a single button labeled by the platform's OK
 * string. The second variant finishes the given Activity when that button is pressed.
 */
package net.soldevel.Dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class SysInfoDialog {

    private SysCustomDialog mSysInfoDialog;

    /**
     * Declared void, so it is an ordinary method called on an existing instance, not a
     * constructor. Each call replaces mSysInfoDialog with a new builder.
     */
    public void SysInfoDialog(String message, String sysTitle, final Context mContext, Activity mActivity) {
        mSysInfoDialog = new SysCustomDialog(mContext);
        mSysInfoDialog.setTitle(sysTitle);
        mSysInfoDialog.setMessage(message);
        mSysInfoDialog.setPositiveButton(mContext.getString(android.R.string.ok), null);
        mSysInfoDialog.show();
    }

    public void SysInfoDialogOkFinish(String message, String sysTitle, final Context mContext, Activity mActivity) {
        mSysInfoDialog = new SysCustomDialog(mContext);
        mSysInfoDialog.setTitle(sysTitle);
        mSysInfoDialog.setMessage(message);
        mSysInfoDialog.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs after the button click, before the dialog closes.
                mActivity.finish();
            }
        });
        mSysInfoDialog.show();
    }
}
