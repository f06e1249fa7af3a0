/*
 * Shows a recharge screen with a countdown that closes the activity when it runs out, a copy
 * button for the receiving account text, and an info dialog opened at creation. onCreate binds the
 * views, wires the listeners, starts the countdown on a background thread and then shows the
 * dialog. The countdown thread and onDestroy share the volatile destroyed flag, so once the
 * activity is destroyed the loop stops and finish is not called again.
 */
package net.soldevel.presenter.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.Dialog.SysInfoDialog;
import net.soldevel.R;
import net.soldevel.Utils.OnClickListenerUtil;
import net.soldevel.Utils.ResourceUtil;

public class RechargeByWechat extends BaseActivity {
    private ImageView backTextView, copy_account_button;
    private TextView countdown_time_text, receive_account_text;
    private Button send_button;

    private Activity mActivity;
    private Context mContext;
    /**
     * Counted in seconds, one per loop pass of the countdown thread, so 900 shows as "15" minutes
     * "00" seconds.
     */
    private int countDownTime = 900; //一次徵值時間
    /**
     * Volatile because onDestroy writes it on the UI thread while the countdown thread reads it on
     * every pass.
     */
    private volatile boolean destroyed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_by_wechat);

        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        copy_account_button = findViewById(R.id.copy_account_button);
        receive_account_text = findViewById(R.id.receive_account_text);
        countdown_time_text = findViewById(R.id.countdown_time_text);
        send_button = findViewById(net.soldevel.gplayer_a.R.id.send_button);
        mActivity = this;
        mContext = this;

        setAllEvent();

        rechargeCountDown();

        SysInfoDialog dialog = new SysInfoDialog();

        String content = ResourceUtil.getString(R.string.gold_flow_series);
        String okBtn = ResourceUtil.getString(R.string.info_dialog_title);
        dialog.SysInfoDialogOkFinish(content, okBtn, mActivity, mActivity);
    }

    private void rechargeCountDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops when the count reaches zero or the activity has been destroyed, whichever
                // comes first.
                while (countDownTime > 0 && !destroyed) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Minutes are (t - t % 60) / 60 and seconds t % 60, each zero-padded
                            // to two digits; for t = 125 this gives (125 - 5) / 60 = 2, so the
                            // text is "02" minute "05" second.
                            countdown_time_text.setText(String.format("%02d", (countDownTime - countDownTime % 60) / 60) + ResourceUtil.getString(R.string.minute) + String.format("%02d", countDownTime % 60) + ResourceUtil.getString(R.string.second));
                        }
                    });
                    // The thread sleeps about a second between ticks, and the text is updated only
                    // through runOnUiThread because views belong to the UI thread.
                    SystemClock.sleep(1000);
                    countDownTime--;
                }
                // Skips finish when the loop ended because of onDestroy, so only a countdown that
                // reaches zero closes the screen.
                if (!destroyed) {
                    finish();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void setAllEvent() {
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Hands the copy button and the account text view to OnClickListenerUtil, which attaches
        // the copy listener to the button.
        OnClickListenerUtil.setCopyOnClickListener(this, copy_account_button, receive_account_text);
    }
}
