/*
 * Same receiving-account screen as the Alipay recharge, with its own layout: a 900-second
 * countdown thread shows the remaining time once a second and then finishes the screen. The thread
 * lives in a local variable and is not interrupted from the shown code; instead it stops looping
 * once the activity is finishing, which it checks once per second.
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

public class RechargeByBank extends BaseActivity{

    //相關元件
    private ImageView backTextView;
    private ImageView copy_account_button;
    private TextView receive_account_text;
    private TextView countdown_time_text;
    private Button send_button;
    private Activity mActivity;
    private Context mContext;
    /**
     * Remaining seconds (900 is 15 minutes); changed on the countdown thread and read by the UI
     * updates.
     */
    private int countDownTime = 900;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_by_bank);
        // FindView sets mActivity, which the countdown thread and the info dialog need, so it runs
        // before both.
        FindView();
        setAllEvent();
        rechargeCountDown();

        SysInfoDialog SysInfo = new SysInfoDialog();
        SysInfo.SysInfoDialogOkFinish(ResourceUtil.getString(R.string.gold_flow_series), ResourceUtil.getString(R.string.info_dialog_title),mActivity, mActivity);
    }

    private void rechargeCountDown(){
        Thread countDownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends early once the activity is finishing, such as after the back button; the
                // check happens only between one-second sleeps.
                while (countDownTime > 0 && !mActivity.isFinishing()){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For 125 seconds, min = (125 - 5) / 60 = 2 and sec = 5, shown as "02"
                            // minute "05" second, with the unit strings of the other recharge screens.
                            int min = (countDownTime - countDownTime % 60) / 60;
                            int sec = countDownTime % 60;
                            countdown_time_text.setText(String.format("%02d", min) + ResourceUtil.getString(R.string.minute) + String.format("%02d", sec) + ResourceUtil.getString(R.string.second));
                        }
                    });
                    SystemClock.sleep(1000);
                    countDownTime--;
                }
                // Reached both when the time runs out and when the activity was already finishing.
                finish();
            }
        });
        countDownThread.start();
    }

    private void FindView() {
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        copy_account_button = findViewById(R.id.copy_account_button);
        receive_account_text = findViewById(R.id.receive_account_text);
        countdown_time_text = findViewById(R.id.countdown_time_text);
        send_button = findViewById(net.soldevel.gplayer_a.R.id.send_button);
        // Both fields refer to this activity itself.
        mActivity = this;
        mContext = this;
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
            public void onClick(View view) {
            }
        });

        OnClickListenerUtil.setCopyOnClickListener(this,copy_account_button,receive_account_text);
    }
}
