/*
 * Contact-us screen with a back control and a feedback row that opens FeedbackActivity.
 * createOnclickListener builds a click handler for any target activity; it briefly highlights the
 * tapped view, resets the background after a delay and starts the target.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import net.soldevel.BaseActivity;
import net.soldevel.R;

public class ContactUsActivity extends BaseActivity {

    private View mBackView;
    private RelativeLayout mFeedbackLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        findView();
        initView();
    }

    private void findView() {
        mBackView = findViewById(R.id.backTextView);
        mFeedbackLayout = findViewById(R.id.feedback_layout);
    }

    private void initView() {
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFeedbackLayout.setOnClickListener(createOnclickListener(FeedbackActivity.class));
    }
    private View.OnClickListener createOnclickListener(Class className){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Press highlight; the activity below is started at once, so the highlight does
                // not delay navigation.
                v.setBackgroundColor(Color.parseColor("#CABBBBBB"));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sleeping on a worker thread keeps the UI thread free, and the view
                        // change has to come back to it through runOnUiThread.
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Resets to the page background colour rather than the view's
                                // earlier background, so this only suits views drawn on that
                                // colour.
                                v.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.base_page_bg_color));
                            }
                        });

                    }
                }).start();
                startActivity(new Intent().setClass(mActivity, className));

            }
        };
    }

}
