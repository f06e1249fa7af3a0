/*
 * Base activity that the app's screens extend. onCreate may redirect to LogoActivity; otherwise it
 * applies the user language and status bar, reads an optional final-goal FragmentType from the
 * intent, and creates the wait-time dialog manager. A broadcast receiver is registered in onResume
 * and unregistered in onPause, so only the foreground activity reacts to forced logout or
 * order-countdown broadcasts. When a final goal is set, back and finish open MainActivity instead
 * of closing. It also supplies shared helpers: biometric prompt, keyboard hiding on outside taps,
 * SHA-256 hex, fragment replacement, gallery-pick callback routing and the progress dialog.
 */
package net.soldevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.Type.FragmentType;
import net.soldevel.Type.LanguageType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.LanguageUtil;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.manager.WaitTimeDialogManager;
import net.soldevel.Utils.threads.MainThreadExecutor;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.interfaces.SSWAuthCompletion;

public class BaseActivity extends AppCompatActivity {
    /**
     * Intent extra key read in onCreate; its value must be a FragmentType.
     */
    protected final static String KEY_FINAL_GOAL = "KEY_FINAL_GOAL";
    private LanguageType mCurrentLanguageType;
    public BaseActivity mActivity;
    private BroadcastReceiver mBroadcastReceiver;
    private GenericCallback<Uri> mPickFromGalleryCallback = new GenericCallback.EmptyGenericCallback<>();
    /**
     * Non-null only when the launching intent carried KEY_FINAL_GOAL; it changes how back and
     * finish behave.
     */
    private FragmentType mFinalGoal;
    private WaitTimeDialogManager mWaitTimeDialogManager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // isRecycled may already have started LogoActivity and finished this one. Returning skips
        // all setup, so mActivity and mWaitTimeDialogManager stay null; onDestroy checks for the
        // null manager.
        if (isRecycled()) return;
        mActivity = this;
        // The language is recorded here so resetLanguage can spot a change made while this
        // activity was in the background.
        mCurrentLanguageType = LanguageUtil.getUserLanguage();
        LanguageUtil.setLanguage(mActivity);
        UiUtil.setStatusBar(mActivity);
        if (getIntent().getSerializableExtra(KEY_FINAL_GOAL) != null)
            mFinalGoal = (FragmentType) getIntent().getSerializableExtra(KEY_FINAL_GOAL);
        mWaitTimeDialogManager = new WaitTimeDialogManager(mActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiverBroadcast();
        resetLanguage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiverBroadcast();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code PICK_IMAGE feeds the gallery callback. A cancelled result or one without
        // data counts as failure, and the default empty callback ignores both.
        if (requestCode == RequestCodeUtil.PICK_IMAGE) {
            if (resultCode == RESULT_OK && null != data) {
                mPickFromGalleryCallback.onSuccess(data.getData());
            } else {
                mPickFromGalleryCallback.onFailure();
            }
        }
    }

    /**
     * Re-applies the language only when the current user language differs from the one recorded at
     * creation or at the last reset. Recording it first makes the next resume a no-op.
     */
    private void resetLanguage() {
        LanguageType currentLanguageType = LanguageUtil.getUserLanguage();
        if (mCurrentLanguageType != currentLanguageType) {
            mCurrentLanguageType = currentLanguageType;
            LanguageUtil.resetLanguage(mActivity);
        }
    }

    private void registerReceiverBroadcast() {
        // The receiver is built once and reused across every later onResume.
        if (mBroadcastReceiver == null)
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        // Connectivity changes are received but trigger nothing.
                        case ConnectivityManager.CONNECTIVITY_ACTION:
                            break;
                        case "forced_logout":
                            // Opens LoginActivity in a new, cleared task, which drops every
                            // activity in the current task.
                            startActivity(new Intent(mActivity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            break;
                        case "order_countdown":
                            // Passes six string extras to the manager, then shows the auto-match
                            // dialog. Any missing extra arrives as null.
                            mWaitTimeDialogManager.setAlertData(
                                    intent.getStringExtra("key_order_id"),
                                    intent.getStringExtra("key_serial_number"),
                                    intent.getStringExtra("key_order_type"),
                                    intent.getStringExtra("key_order_amount"),
                                    intent.getStringExtra("key_order_deadline"),
                                    intent.getStringExtra("key_order_user_level")
                            ).showAutoMatchDialog();
                            break;
                    }
                }
            };

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction("forced_logout");
        mIntentFilter.addAction("order_countdown");
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app.
        registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiverBroadcast() {
        // This is paired with the registration in onResume, so each pause undoes one resume.
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * If the device check fails, no prompt appears and the completion is never called.
     */
    public void showBiometricPrompt(SSWAuthCompletion completion) {
        if (canAuthenticateWithStrongBiometrics()) {
            BiometricPrompt.AuthenticationCallback authenticationCallback = getAuthenticationCallback(completion);
            // Callbacks are delivered through MainThreadExecutor, so completion methods run on the
            // main thread.
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, getMainThreadExecutor(), authenticationCallback);
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setDescription("")
                    .setTitle(ResourceUtil.getString(R.string.need_to_verify))
                    .setSubtitle("")
                    .setNegativeButtonText(ResourceUtil.getString(R.string.cancel))
                    .setConfirmationRequired(false)
                    .build();

            biometricPrompt.authenticate(promptInfo);
        }
    }

    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback(SSWAuthCompletion completion) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Only ERROR_LOCKOUT reaches completion.onCancel. Any other error, such as the
                // user tapping the cancel button, produces no completion call.
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                    completion.onCancel();
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                completion.onComplete();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // The prompt stays open after a rejected biometric, so onError can fire several
                // times before onComplete.
                completion.onError();
            }
        };
    }

    public boolean canAuthenticateWithStrongBiometrics() {
        // Returns true only when canAuthenticate for BIOMETRIC_WEAK authenticators reports
        // BIOMETRIC_SUCCESS.
        int canAuthenticate = BiometricManager.from(this)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private Executor getMainThreadExecutor() {
        return new MainThreadExecutor();
    }

    @Override
    public void onBackPressed() {
        // With a final goal set, the back press opens MainActivity and this activity stays open.
        if (!needStartFinalGoal())
            super.onBackPressed();
    }

    @Override
    public void finish() {
        // Like onBackPressed, a set final goal turns finish into a MainActivity launch. Because
        // the goal is never cleared, every later call redirects again.
        if (!needStartFinalGoal())
            super.finish();
    }

    @Override
    protected void onDestroy() {
        if (mWaitTimeDialogManager != null)
            mWaitTimeDialogManager.dismissWaitMatchDialog();
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    private boolean isRecycled() {
        // Exempts LogoActivity, LoginActivity, and any activity when GlobalVars.sIsLife is true.
        // Others restart at LogoActivity. finish runs before mFinalGoal is read, so it really
        // finishes.
        if (isCheckRecycled()) {
            if (this instanceof LogoActivity || this instanceof LoginActivity || GlobalVars.sIsLife)
                return false;
            startActivity(new Intent().setClass(this, LogoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return false;
    }

    /**
     * Subclasses return false to skip the restart check in onCreate.
     */
    protected boolean isCheckRecycled() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The check runs only when a finger lifts. The event is passed to super in every case.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View mCurrentFocus = getCurrentFocus();
            if (isShouldHideKeyBord(mCurrentFocus, ev)) {
                hideSoftInput(mCurrentFocus.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only for a focused EditText and a touch outside its window bounds, with edges
     * counting as outside. Example: left 100, top 200, width 300, height 50 gives x 100..400 and y
     * 200..250; a tap at (150, 500) returns true.
     */
    protected boolean isShouldHideKeyBord(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps the keyboard open if the user explicitly forced it to show.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hashes the UTF-8 bytes of data and returns 64 lowercase hex characters. A null data throws
     * NullPointerException.
     */
    public static String sha256Hex(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(data.getBytes(StandardCharsets.UTF_8));
            return bin2hex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // 安全起見，正式環境建議直接拋錯或回傳空字串
            return "";
        }
    }

    static String bin2hex(byte[] bytes) {
        // Each byte becomes two characters, so the capacity is sized at twice the byte count.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into the range 0..255; byte -1 becomes 255 and prints
            // as "ff".
            sb.append(String.format("%02x", b & 0xff)); // 兩位、小寫十六進位
        }
        return sb.toString();
    }

    public void showFragment(Fragment fragment) {
        // The current layout must contain R.id.main_frame. commit schedules the replacement rather
        // than running it immediately.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
    }

    private boolean needStartFinalGoal() {
        if (mFinalGoal != null) {
            // CLEAR_TOP brings an existing MainActivity forward and clears the activities above
            // it.
            startActivity(MainActivity.newInstance(mActivity, mFinalGoal).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }
        return false;
    }


    protected Activity getThis() {
        return this;
    }

    protected View getRootView() {
        return mActivity.findViewById(android.R.id.content).getRootView();
    }

    /**
     * Replaces the default no-op callback; onActivityResult calls it for PICK_IMAGE results.
     */
    public void setPickFromGalleryCallback(GenericCallback<Uri> callback) {
        mPickFromGalleryCallback = callback;
    }

    public void showProgressDialog() {
        CustomProgressDialog.show(mActivity);
    }

    public void dismissProgressDialog() {
        CustomProgressDialog.dismiss();
    }

}
