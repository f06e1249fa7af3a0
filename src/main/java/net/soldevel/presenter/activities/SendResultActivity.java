/*
 * Shows a success or failure image and message according to the boolean "is_result_ok" extra, and
 * closes at once when that extra is absent. The back view also closes the screen.
 */
package net.soldevel.presenter.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.R;

public class SendResultActivity extends BaseActivity {
    private ImageView backTextView, result_image;
    private TextView result_prompt;
    private boolean is_result_ok = false;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_send_result);

        result_image = findViewById(R.id.result_image);
        result_prompt = findViewById(R.id.result_prompt);
        mActivity = this;

        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        Bundle extras = getIntent().getExtras();

        // hasExtra is checked first, so the extras bundle is present whenever getBoolean is
        // reached.
        if (getIntent().hasExtra("is_result_ok")) {
            is_result_ok = extras.getBoolean("is_result_ok");
            if (is_result_ok) {
                result_prompt.setText(R.string.successful_currency);
                result_image.setImageResource(R.drawable.send_img_succeess_0);
            } else {

                result_prompt.setText(R.string.fail_currency);
                result_image.setImageResource(R.drawable.send_img_failed_0);
            }
        } else {
            // finish does not return from onCreate, so the back listener below is still attached
            // on this path.
            finish();
        }


        setAllEvent();

    }

    private void setAllEvent() {

        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only delegates to the superclass and adds no behaviour of its own.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}
