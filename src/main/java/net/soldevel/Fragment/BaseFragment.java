/*
 * Base fragment that caches its host activity on attach and gives subclasses helpers that delegate
 * to it: navigation through MainActivity, back-stack popping, a single-top result launch and a
 * progress dialog. The progress dialog is shown and dismissed through static CustomProgressDialog
 * calls, and onDetach dismisses it unless a subclass turned that off with
 * setOnDetachDismissDialog.
 */
package net.soldevel.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.MainActivity;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.UiUtil;

public class BaseFragment extends Fragment {

    /**
     * Null when the host is not a MainActivity; both showFragment overloads then do nothing.
     */
    private MainActivity mMainActivity;
    /**
     * Defaults to true, so detaching dismisses the progress dialog unless a subclass clears this
     * flag first.
     */
    private boolean mIsDismissDialog = true;
    public Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) getActivity();
        mMainActivity = (getActivity() instanceof MainActivity) ? (MainActivity)getActivity() : null;
        UiUtil.setStatusBar(mActivity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mIsDismissDialog) {
            CustomProgressDialog.dismiss();
        }
    }

    /**
     * Posts r only while the fragment is added and has both an activity and a context; otherwise r
     * is dropped without running.
     */
    protected void runOnUiThread(Runnable r) {
        if (getActivity() != null && getContext() != null && isAdded()) {
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Assumes the host is an AppCompatActivity; any other host makes this cast throw.
     */
    protected void popBackStack(){
        ((AppCompatActivity) mActivity).getSupportFragmentManager().popBackStack();
    }

    protected void showFragment(FragmentType type) {
        if (null != mMainActivity) {
            mMainActivity.showFragment(type);
        }
    }

    protected void showFragment(FragmentType type, Bundle bundle) {
        if (null != mMainActivity) {
            mMainActivity.showFragment(type, bundle);
        }
    }

    protected View getRootView() {
        return mActivity.findViewById(android.R.id.content).getRootView();
    }

    protected void setOnDetachDismissDialog(boolean isDismissDialog) {
        mIsDismissDialog = isDismissDialog;
    }

    protected void startActivityForResultSingleTop(Intent intent, int requestCode) {
        // If the target activity is already in the task, CLEAR_TOP removes the activities above it
        // and SINGLE_TOP hands the intent to that instance instead of recreating it.
        int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        startActivityForResult(intent.addFlags(flag), requestCode);
    }

    protected void showProgressDialog() {
        CustomProgressDialog.show(mActivity);
    }

    /**
     * 拿這個Fragment的reference
     * @return Fragment
     */
    protected Fragment getThis() {
        return this;
    }
}
