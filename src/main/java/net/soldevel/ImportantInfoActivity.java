/*
 * Shows an important-information screen whose understand button logs in with the account and
 * password from the intent's registration data. A valid login saves the session through UserUtil
 * and closes the customer service web socket, then requests system info. Only when that second
 * call succeeds is SystemInfo stored in GlobalVars and MainActivity opened on switchWallet, after
 * which this activity finishes after its transition.
 */
package net.soldevel;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import net.soldevel.Helper.CustomerServiceManager;
import net.soldevel.Helper.PushManager;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.activities.SettingMobileForUnregisterActivity;
import net.soldevel.presenter.entities.SystemInfo;

public class ImportantInfoActivity extends BaseActivity {

    private Button understand_Button;
    private TextView title_form;
    private Boolean loginMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importment_info);
        findView();
        initView();
    }

    private void findView() {
        understand_Button = findViewById(R.id.understand_button);
        // The title id comes from the net.soldevel.gplayer_a R class, not from this package's R.
        title_form = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
    }

    private void initView() {
        understand_Button.setOnClickListener(v -> login());
        title_form.setText(R.string.important_information);
    }

    private void login() {
        // The intent must carry KEY_REGISTRATION_DATA; without it registrationData is null and
        // getMAccount throws NullPointerException.
        SettingMobileForUnregisterActivity.RegistrationData registrationData =
                (SettingMobileForUnregisterActivity.RegistrationData) getIntent().getSerializableExtra("KEY_REGISTRATION_DATA");

        PostAPI.getInstance().memberLogin(
                registrationData.getMAccount(),
                registrationData.getMLoginPassword(),
                PushManager.getRegistrationId(mActivity),
                getAuthType(),
                new ApiCallback(mActivity, APItype.memberLogin) {

                    @Override
                    public void onValidResponse(Object data) {
                        //儲存登入
                        UserUtil.loginValidResponse(data, registrationData.getMAccount());
                        CustomerServiceManager.getInstance().closeWebSocket();

                        //取得系統訊息
                        systemInfo();
                    }
                }
        );
    }

    private void systemInfo() {
        // The system-info request is sent as an HTTP GET.
        PostAPI.getInstance().systemInfo(new ApiCallback(mActivity, APItype.systemInfo, PostAPI.HttpMethod.GET) {
            @Override
            public void onValidResponse(Object data) {
                GlobalVars.setSystemInfo((SystemInfo) data);
                startActivity(MainActivity.newInstance(mActivity,FragmentType.switchWallet));
                finishAfterTransition();
            }
        });
    }

    /**
     * Returns auth type "0" when isAccountLoginMethod reports true, otherwise "2".
     */
    private String getAuthType() {
        if (isAccountLoginMethod()) {
            return "0";
        }
        return "2";
    }

    private Boolean isAccountLoginMethod() {
        loginMethod = GlobalVars.getLoginAccount().equals("ACCOUNT") ;
        return true;
    }

}
