/*
 * Specialises SafeQuestionVerificationActivity. It shows the customer service layout and closes
 * itself when the security-question API returns an invalid response. On a valid verification it
 * passes the returned code to SetLoginPasswordActivity with type QUESTIONS, then finishes. The
 * unbind-mobile path shows an info dialog whose button restarts at LoginActivity in a cleared
 * task. The help path opens ForgetLoginPasswordVerifyActivity with the mobile number held by the
 * safe-question manager.
 */
package net.soldevel;

import android.content.Intent;
import android.view.View;

import net.soldevel.Type.APItype;
import net.soldevel.Type.SetForgetLoginPasswordVerifyType;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.activities.ForgetLoginPasswordVerifyActivity;
import net.soldevel.presenter.activities.SafeQuestionVerificationActivity;
import net.soldevel.presenter.entities.SecurityQuestionsVerification;

public class ForgetLoginPasswordSafeQuestionActivity extends SafeQuestionVerificationActivity {
    @Override
    protected void initMember() {
        getMSafeQuestionManager().setApiUserSecurityQuestionShowInvalidResponseDialogOnClickListener(() -> {
            finish();
            // The listener type expects a return value, so null is returned after finish.
            return null;
        });
    }

    @Override
    protected void setView() {
        getMCustomerServiceLayout().setVisibility(View.VISIBLE);
    }

    @Override
    protected ApiCallback securityQuestionsVerificationApiCallback() {
        return new ApiCallback(mActivity, APItype.securityQuestionsVerification) {
            @Override
            public void onValidResponse(Object data) {
                startActivity(
                        SetLoginPasswordActivity.newIntent(
                                mActivity,
                                ((SecurityQuestionsVerification) data).getMCode(),
                                SetForgetLoginPasswordVerifyType.QUESTIONS
                        )
                );
                // Finishing after the start removes this verification screen from the back stack.
                finish();
            }
        };
    }

    @Override
    protected void unbindMobileDialog() {
        DialogUtil.showInfo(mActivity, R.string.mobile_phone_service,
                (dialog, which) ->
                        startActivity(new Intent(mActivity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
        );
    }

    @Override
    protected void forgetPasswordHelp() {
        startActivity(ForgetLoginPasswordVerifyActivity.newIntent(mActivity, getMSafeQuestionManager().getMMobile()));
        // Finishing here keeps a back press from returning to the security questions.
        finish();
    }
}
