package net.soldevel.presenter.Callback;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Base OkHttp callback that holds the screen it reports to. Subclasses override hookOnResponse and
 * onFailure.
 */
public class BaseCallback implements Callback {
    private final Activity  mActivity;
    private final Fragment  mFragment;

    /**
     * コンストラクター
     *
     * @param activity Activity
     */
    public BaseCallback(Activity activity) {
        this(activity, null);
    }

    /**
     * コンストラクター
     *
     * @param fragment フラグメント
     */
    public BaseCallback(Fragment fragment) {
        this(null, fragment);
    }

    /**
     * コンストラクター
     *
     * @param activity Activity
     * @param fragment フラグメント
     */
    public BaseCallback(Activity activity, Fragment fragment) {
        this.mActivity = activity;
        this.mFragment = fragment;
    }

    /**
     * コールバック時に利用するContextを取得する
     *
     * @return  Context
     */
    public Context getContext() {
        // The activity takes precedence. The fragment is used only when the activity is null or
        // fails the check, and null is returned when neither passes.
        if(CheckUtil.isValidActivity(mActivity)) {
            return mActivity;
        } else if(CheckUtil.isValidFragment(mFragment)) {
            return mFragment.getContext();
        } else {
            return null;
        }
    }

    /**
     * アクティビティーを取得する
     *
     * @return Activity
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * フラグメントを取得する
     *
     * @return Fragment
     */
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * コールバックが無効かどうかを返す
     *
     * @return true:無効 false:有効
     */
    public boolean isInvalid() {
        // Invalid only when there is no context and work must go to the UI thread. Background
        // callbacks stay valid without a context.
        return getContext() == null && isToUiThread();
    }

    /**
     * メインスレッドで処理を行う
     *
     * @param runnable 処理
     */
    protected void toUi(Runnable runnable) {
        if (isInvalid()) {
            return;
        }
        // UIスレッドで処理を行う
        new Handler(getContext().getMainLooper()).post(runnable);
    }

    /**
     * レスポンスを受信したイベントを取得
     *
     * @param call     Call
     * @param response Response
     */
    @Override
    public void onResponse(final Call call, Response response) {
        try {
            // An OkHttp body can be read only once, so the string is passed to the hook for
            // subclasses to use.
            String responseString = response.body().string();
            hookOnResponse(call, response, responseString);
        } catch (IOException e) {
            Logger.exception(e);
            // On a read error the hook still runs with an empty string, so the response path is
            // always taken.
            hookOnResponse(call, response, "");
        }
    }

    /**
     * 通信失敗時のイベント
     *
     * @param call Call
     * @param e    例外
     */
    @Override
    public void onFailure(Call call, IOException e) {
    }

    /**
     * UIスレッドで処理するかどうかを返す。デフォルトはtrue
     *
     * @return true:UIスレッドで処理する
     */
    public boolean isToUiThread() {
        // Override this to return false to run handlers on the OkHttp thread without needing a
        // context.
        return true;
    }

    /**
     * レスポンスを受信したイベントを取得
     *
     * @param call           Call
     * @param response       Response
     * @param responseString レスポンス文字列
     */
    public void hookOnResponse(Call call, Response response, String responseString) {
    }
}
