/*
 * Shows the private policy layout with a back icon whose click finishes the activity and returns
 * to the previous screen.
 */
package net.soldevel.presenter.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.soldevel.BaseActivity;
import net.soldevel.R;

public class PrivatePolicyActivity extends BaseActivity{

    private ImageView backTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_policy);
        // The back icon's id comes from the net.soldevel.gplayer_a R class, not from
        // net.soldevel.R.
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        setAllEvent();
    }

    private void setAllEvent(){
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


}
