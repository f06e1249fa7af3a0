/*
 * Screen that shows the about-us layout and closes when its back view is tapped.
 */
package net.soldevel.presenter.activities;

import android.os.Bundle;
import android.view.View;

import net.soldevel.BaseActivity;
import net.soldevel.R;

public class AboutUsActivity extends BaseActivity {

    private View    mBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // findView must run first, because initView attaches the listener to mBackView.
        findView();
        initView();
    }

    private void findView() {
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
    }

    private void initView() {
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
