/*
 * Builds and shows non-cancelable alert dialogs from a Builder that collects texts, listeners and
 * options. show posts to the context's main looper, checks the context is still valid, creates the
 * dialog and then applies the message gravity. Setting an EditOnClickListener switches to edit
 * mode: an EditText is added, and the positive button reports the typed text instead of calling
 * the confirm listener. Empty confirm or cancel texts fall back to string resources.
 */
package net.soldevel.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import net.soldevel.R;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.ResourceUtil;

public class DefaultDialog {

    public static void show(final Builder builder) {
        new Handler(builder.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted runnable runs rather than at call time, since the
                // context may become invalid in between.
                if (!CheckUtil.isValidContext(builder.getContext())) {
                    return;
                }
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
                // The message view exists only after show(), so gravity is applied afterwards. It
                // is null when no message was set.
                TextView messageText = alertDialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setGravity(builder.getMessageGravity());
                }
            }
        });
    }

    public interface EditOnClickListener {
        void onClick(DialogInterface dialog, int which, String text);
    }

    public static class Builder {
        private Context mContext;
        private String mTitleText;
        private String mMessageText;
        private DialogInterface.OnClickListener mConfirmOnClickListener;
        private EditOnClickListener mEditOnClickListener;
        private DialogInterface.OnClickListener mCancelOnClickListener;
        private String mConfirmText;
        private String mCancelText;
        private String mEditHintText;
        private EditText mEditText;
        private boolean mShowCancelButton;
        private boolean mPasswordTransformationMethod;
        /**
         * Used unless setMessageGravity is called.
         */
        private int mMessageGravity = Gravity.CENTER_HORIZONTAL;


        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Edit mode and the plain confirm listener are mutually exclusive. Whichever applies is
         * bound to the positive button.
         */
        private AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getTitleText());
            builder.setMessage(getMessageText());
            if (isShowEditText()) {
                getEditText().setHint(getEditHintText());
                if (isPasswordTransformationMethod()) {
                    getEditText().setTransformationMethod(
                            new PasswordTransformationMethod());
                }
                // getEditText creates one EditText per Builder. The positive-button wrapper later
                // reads from that same instance.
                builder.setView(getEditText());
                builder.setPositiveButton(getConfirmText(), getEditOnClickListener());
            } else {
                builder.setPositiveButton(getConfirmText(), getConfirmOnClickListener());
            }
            // The cancel button appears only after setShowCancelButton. AlertDialog buttons close
            // the dialog after their listener runs, so a null listener simply dismisses it.
            if (isShowCancelButton()) {
                builder.setNegativeButton(getCancelText(), getCancelOnClickListener());
            }
            return builder.create();
        }

        public Context getContext() {
            return mContext;
        }

        /**
         * Resource-id overloads resolve the string immediately through ResourceUtil, not when the
         * dialog is shown.
         */
        public Builder setTitleText(int resId) {
            mTitleText = ResourceUtil.getString(resId);
            return this;
        }

        public Builder setMessageText(int resId) {
            mMessageText = ResourceUtil.getString(resId);
            return this;
        }

        public Builder setConfirmText(int resId) {
            mConfirmText = ResourceUtil.getString(resId);
            return this;
        }

        public Builder setCancelText(int resId) {
            mCancelText = ResourceUtil.getString(resId);
            return this;
        }

        public Builder setEditHintText(int resId) {
            mEditHintText = ResourceUtil.getString(resId);
            return this;
        }

        public Builder setTitleText(String text) {
            mTitleText = text;
            return this;
        }

        public Builder setMessageText(String text) {
            mMessageText = text;
            return this;
        }

        public Builder setConfirmText(String text) {
            mConfirmText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            mCancelText = text;
            return this;
        }

        public Builder setEditHintText(String text) {
            mEditHintText = text;
            return this;
        }

        public Builder setConfirmOnClickListener(DialogInterface.OnClickListener onClickListener) {
            mConfirmOnClickListener = onClickListener;
            return this;
        }

        public Builder setEditOnClickListener(EditOnClickListener onClickListener) {
            mEditOnClickListener = onClickListener;
            return this;
        }

        public Builder setCancelOnClickListener(DialogInterface.OnClickListener onClickListener) {
            mCancelOnClickListener = onClickListener;
            return this;
        }

        public Builder setShowCancelButton() {
            this.mShowCancelButton = true;
            return this;
        }

        public Builder setPasswordTransformationMethod() {
            this.mPasswordTransformationMethod = true;
            return this;
        }

        public int getMessageGravity() {
            return mMessageGravity;
        }

        public Builder setMessageGravity(Integer gravity) {
            this.mMessageGravity = gravity;
            return this;
        }


        private EditText getEditText() {
            if (mEditText == null) {
                mEditText = new EditText(mContext);
            }
            return mEditText;
        }

        private String getTitleText() {
            return mTitleText;
        }

        private String getMessageText() {
            return mMessageText;
        }

        private String getConfirmText() {
            // A null or empty confirm text falls back to the R.string.confirm resource.
            return TextUtils.isEmpty(mConfirmText) ? ResourceUtil.getString(R.string.confirm) : mConfirmText;
        }

        private String getCancelText() {
            return TextUtils.isEmpty(mCancelText) ? ResourceUtil.getString(R.string.cancel) : mCancelText;
        }

        public String getEditHintText() {
            return mEditHintText;
        }

        private DialogInterface.OnClickListener getConfirmOnClickListener() {
            return mConfirmOnClickListener;
        }

        private DialogInterface.OnClickListener getCancelOnClickListener() {
            return mCancelOnClickListener;
        }

        /**
         * Each call returns a new wrapper that reads the EditText content at click time and passes
         * it as the third argument.
         */
        private DialogInterface.OnClickListener getEditOnClickListener() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mEditOnClickListener.onClick(dialog, which, getEditText().getText().toString());
                }
            };
        }

        private boolean isShowCancelButton() {
            return mShowCancelButton;
        }

        private boolean isShowEditText() {
            // Edit mode is inferred from the listener being set, with no separate flag.
            return mEditOnClickListener != null;
        }

        private boolean isPasswordTransformationMethod() {
            return this.mPasswordTransformationMethod;
        }
    }
}
