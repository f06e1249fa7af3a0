/*
 * Shows two rows that open the user contract screen and the privacy policy screen, plus a back
 * view that closes the screen. Each row click gives short pressed feedback. It sets the row
 * background to a translucent gray, and a background thread sleeps 200 ms and then posts back to
 * the UI thread to restore the base page color. The next activity is started right away without
 * waiting for that thread, so the gray is visible while the transition begins.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import net.soldevel.BaseActivity;
import net.soldevel.R;

public class ServiceContractActivity extends BaseActivity {

    private ImageView backTextView;
    private View user_contract_view, private_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_contract);
        user_contract_view = findViewById(R.id.user_contract_view);
        private_view = findViewById(R.id.private_view);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        setAllEvent();
    }

    private void setAllEvent() {
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The feedback thread and the activity launch run independently; the color reset comes
        // back through runOnUiThread because the view may only be changed on the UI thread.
        user_contract_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                user_contract_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sleeping here rather than on the UI thread keeps the click handler from
                        // blocking while the highlight is shown.
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                user_contract_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                // Starts the contract screen immediately after the highlight is set, not after the
                // 200 ms reset.
                Intent intent = new Intent();
                intent.setClass(mActivity, UserContractActivity.class);
                startActivity(intent);

            }
        });
        // Same pressed-feedback and launch pattern as the contract row, opening the privacy policy
        // screen instead.
        private_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                private_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                private_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                Intent intent = new Intent();
                intent.setClass(mActivity, PrivatePolicyActivity.class);
                startActivity(intent);

            }
        });
    }
}
