/*
 * Shows a full-width, transparent, non-cancelable dialog with an image loaded from a path, a close
 * button and a "not show today" checkbox. Both show and dismiss post to the main looper, so they
 * can be called from any thread. A non-null mDialog marks a dialog as live, which keeps a second
 * one from opening. setImageResId and setImageViewOnClickListener must be called before show,
 * because their values are read only when the posted show runs.
 */
package net.soldevel.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.Calendar;

import net.soldevel.R;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.SharedPreferencesManager;

public class AdDialog {

    private Dialog mDialog;

    private Context mContext;

    private String mImageResId;

    private View.OnClickListener mImageViewOnClickListener;

    private ImageView mAdImageView;

    private ImageView mCloseAd;

    private CheckBox isNotShowToday;

    public AdDialog(Context context) {
        mContext = context;
    }

    public void show() {
        (new Handler(Looper.getMainLooper())).post(() -> {

            // Guards against a second dialog while one is live or still pending dismissal.
            if (mDialog != null) {
                return;
            }

            mDialog = new Dialog(mContext, R.style.dialogTransparent);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            // Any dismissal, including from the close button or checkbox, routes back to
            // dismiss(). That call then finds the dialog no longer showing and clears mDialog,
            // allowing a later show.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    dismiss();
                }
            });

            findView();
            setAdsImageResource();
            setAllEvent();
            mDialog.show();
            // Applied after show, so the window is already created when the width is set to match
            // the parent.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        });
    }

    public void findView() {
        mDialog.setContentView(R.layout.ad_mask_description);
        mAdImageView = mDialog.findViewById(R.id.ad_image_view);
        isNotShowToday = mDialog.findViewById(R.id.not_show_today_check_image_view);
        mCloseAd = mDialog.findViewById(R.id.close_ad);
    }

    public void setAdsImageResource() {
        // Loads the bitmap from the stored path; if setImageResId was never called, the path
        // passed is null.
        mAdImageView.setImageBitmap(ImageUtil.getResourceSystemFile(getImageResId()));
    }

    public void setAllEvent() {

        mAdImageView.setOnClickListener(getImageViewOnClickListener());

        isNotShowToday.setOnClickListener((view) -> {
            // Records the current time in milliseconds under this key before closing.
            SharedPreferencesManager.getInstance().putLong("KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP", Calendar.getInstance().getTimeInMillis());
            mDialog.dismiss();
        });

        mCloseAd.setOnClickListener((view) -> mDialog.dismiss());
    }

    public void dismiss() {
        (new Handler(Looper.getMainLooper())).post(() -> {

            // A dialog that is still showing but has an invalid context matches neither branch, so
            // mDialog is kept and later show calls return early.
            if (mDialog != null && mDialog.isShowing() && CheckUtil.isValidContext(mDialog.getContext())) {
                mDialog.dismiss();
                mDialog = null;
            } else if (mDialog != null && !mDialog.isShowing()) {
                mDialog = null;
            }
        });
    }


    public AdDialog setImageResId(String imagePath) {
        this.mImageResId = imagePath;
        return this;
    }

    public AdDialog setImageViewOnClickListener(View.OnClickListener onClickListener) {
        this.mImageViewOnClickListener = onClickListener;
        return this;
    }

    private String getImageResId() {
        return mImageResId;
    }

    private View.OnClickListener getImageViewOnClickListener() {
        return mImageViewOnClickListener;
    }
}
