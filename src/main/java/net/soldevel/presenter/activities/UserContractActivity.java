/*
 * Shows the user agreement text, read from a raw resource, and closes when the back control is
 * tapped.
 */
package net.soldevel.presenter.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.R;
import net.soldevel.Utils.ResourceUtil;

public class UserContractActivity extends BaseActivity {

    private ImageView backTextView;
    private TextView mContractTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contract);
        // findView must run first, because both initView and setView use the views it looks up.
        findView();
        initView();
        setView();
    }

    private void findView(){
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mContractTextView = findViewById(R.id.contract_text);
    }

    private void initView() {
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setView() {
        // The whole agreement is read and set in one call during onCreate, on the UI thread.
        mContractTextView.setText(ResourceUtil.getStringFromRaw(R.raw.user_agreement_content));
    }

}
