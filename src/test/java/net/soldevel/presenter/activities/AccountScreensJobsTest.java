/*
 * Drives the account screens through their buttons against the servers and checks the member
 * records in State as well as the screen results. It covers the forgot-password steps from account
 * to OTP to the new-password screen, password changes, mail and mobile binding, currency and
 * language choice, the FAQ bridge and the about and contact pages. The servers start once for the
 * class, and ScreenJobsSupport.appStarted runs before each test. Tests that need a member create
 * one with a prefixed account and log in before opening the screen. Verification codes are read
 * from the codes the server recorded as sent.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.ScreenJobsSupport.dialogWith;
import static net.soldevel.presenter.activities.ScreenJobsSupport.login;
import static net.soldevel.presenter.activities.ScreenJobsSupport.member;
import static net.soldevel.presenter.activities.ScreenJobsSupport.nextStarted;
import static net.soldevel.presenter.activities.ScreenJobsSupport.textsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.soldevel.LoginActivity;
import net.soldevel.R;
import net.soldevel.SetLoginPasswordActivity;
import net.soldevel.TestHost;
import net.soldevel.Type.LanguageType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.LanguageUtil;
import net.soldevel.Utils.ResourceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.Member;
import standin.server.State;
import standin.server.StandInServers;

/** Account, password, contact and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensJobsTest {
    /**
     * Prefixed to every account this class creates, keeping them apart from accounts other test
     * classes put into the shared State.
     */
    private static final String PREFIX = "AccountScreensJobs";

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @Before
    public void appStarted() throws Exception {
        ScreenJobsSupport.appStarted();
    }

    /**
     * setText fires the field's text watchers once with the whole value.
     */
    private static void type(EditText field, String text) {
        field.setText(text);
    }

    /** The forgot-password account step finds the member and hands its mobile tip to the OTP step. */
    @Test
    public void forgotPasswordAccountStepLeadsToOtpStepThenToNewPassword() throws Exception {
        Member m = member(PREFIX + "otp", "Passw0rd1", "trade77");
        // The mobile is set directly on the server record, because the SMS path needs one. The
        // next step is handed only its last three digits.
        m.countryCode = "86";
        m.mobile = "13800001234";
        // The account step reads the login method from GlobalVars, so it has to be set before the
        // screen is built.
        GlobalVars.setLoginMethod(LoginActivity.LoginMethod.ACCOUNT);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account.findViewById(R.id.target), m.account);
        type(account.findViewById(R.id.nickname_edit_text), m.nick);
        account.findViewById(R.id.phone_check).performClick();

        Intent toVerify = nextStarted(account);
        assertEquals(ForgetLoginPasswordVerifyActivity.class.getName(), toVerify.getComponent().getClassName());
        assertEquals("234", toVerify.getSerializableExtra("KEY_MOBILE"));
        assertTrue(account.isFinishing());

        // The OTP step sends the SMS code, then verifies what the user types.
        ForgetLoginPasswordVerifyActivity verify = Robolectric.buildActivity(ForgetLoginPasswordVerifyActivity.class, toVerify).setup().get();
        assertTrue(((TextView) verify.findViewById(R.id.mobile_text_view)).getText().toString().contains("234"));
        verify.findViewById(R.id.verification_button).performClick();
        // The code is keyed by account and purpose once the server has sent it.
        String code = TestHost.waitFor(() -> State.get().sentCodes.get(m.account + "|forgetPassword"), 10_000);
        // Waits for the resend button to turn disabled, which shows the send response has been
        // handled before the code is typed.
        TestHost.waitFor(() -> verify.findViewById(R.id.verification_button).isEnabled() ? null : true, 10_000);
        type(verify.findViewById(R.id.verification_text_view), code);
        verify.findViewById(R.id.send_button).performClick();
        Intent toSet = nextStarted(verify);
        assertEquals(SetLoginPasswordActivity.class.getName(), toSet.getComponent().getClassName());
        // Shows that the server checked the typed code, not just that the next screen opened.
        assertEquals(code, State.get().verifiedCodes.get(m.account + "|forgetPassword"));
    }

    /** The forgot-password refusals: no mobile for the SMS path, no security questions for the question path, empty fields. */
    @Test
    public void forgotPasswordAccountStepRefusesWhatTheAccountLacks() throws Exception {
        Member m = member(PREFIX + "bare", "Passw0rd1", "trade77");
        GlobalVars.setLoginMethod(LoginActivity.LoginMethod.ACCOUNT);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account.findViewById(R.id.target), m.account);
        account.findViewById(R.id.phone_check).performClick();
        // With the nick empty, the screen stops on its own field error before anything reaches the
        // server.
        assertEquals(ResourceUtil.getString(R.string.field_not_blank),
                ((TextView) account.findViewById(R.id.nickname_error_text_view)).getText().toString());

        type(account.findViewById(R.id.nickname_edit_text), m.nick);
        account.findViewById(R.id.phone_check).performClick();
        dialogWith(ResourceUtil.getString(R.string.error_phone_number_not_set)).dismiss();
        // The account is stored in GlobalVars even though the SMS path is refused.
        assertEquals(m.account, GlobalVars.account);

        account.findViewById(R.id.send_button).performClick();
        // The security-question path is refused because this member has no questions. The
        // assertion below confirms no screen was started.
        dialogWith(ResourceUtil.getString(R.string.verification_cannot_used));
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    /** The FAQ page loads from the customer-service server and its App bridge opens the chat. */
    @Test
    public void faqPageOpensChatWithPickedQuestion() throws Exception {
        AskedQuestionActivity faq = Robolectric.buildActivity(AskedQuestionActivity.class,
                AskedQuestionActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                        net.soldevel.Utils.PostAPI.AnonymousMode.ENABLE)).setup().get();
        android.webkit.WebView web = faq.findViewById(R.id.activity_asked_question_web_view);
        // The page is loaded into the WebView from the customer-service server's address.
        assertEquals("http://127.0.0.1:18090/eu/faq", shadowOf(web).getLastLoadedUrl());

        // The bridge object's class is not known here, so onMessage is found and called by
        // reflection, as the page's script would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("App");
        bridge.getClass().getMethod("onMessage", String.class).invoke(bridge, "How do I buy coins?");
        Intent chat = nextStarted(faq);
        assertEquals(CustomerServiceActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("How do I buy coins?", chat.getStringExtra("key_question_option"));
        assertTrue(faq.isFinishing());
    }

    /** The new login password reaches the server; a confirmation that differs is stopped on the screen. */
    @Test
    public void changeLoginPassword() throws Exception {
        Member m = member(PREFIX + "login", "Passw0rd1", "trade77");
        login(m.account, "Passw0rd1");
        ChangeLoginPasswordActivity screen = Robolectric.buildActivity(ChangeLoginPasswordActivity.class).setup().get();
        type(screen.findViewById(R.id.passwd), "Passw0rd1");
        type(screen.findViewById(R.id.new_passwd), "Newpass22");
        type(screen.findViewById(R.id.confirm_passwd), "Newpass23");
        screen.findViewById(R.id.send_button).performClick();
        assertEquals(ResourceUtil.getString(R.string.error_password_not_equal),
                ((TextView) screen.findViewById(R.id.password_confirm_error_msg)).getText().toString());

        type(screen.findViewById(R.id.confirm_passwd), "Newpass22");
        screen.findViewById(R.id.send_button).performClick();
        // The screen finishes only after the server accepts the change. The member record then
        // holds the new password.
        TestHost.waitFor(() -> screen.isFinishing() ? true : null, 10_000);
        assertEquals("Newpass22", m.password);
    }

    /** The transaction password changes with the checksum the screen computes; "forgot" leads on. */
    @Test
    public void changeTransactionPassword() throws Exception {
        Member m = member(PREFIX + "trans", "Passw0rd1", "trade77");
        login(m.account, "Passw0rd1");
        ChangeTransactionPasswordActivity screen = Robolectric.buildActivity(ChangeTransactionPasswordActivity.class).setup().get();
        // The old transaction password is the one member() was given.
        type(screen.findViewById(R.id.old_password), "trade77");
        type(screen.findViewById(R.id.passwd), "trade88");
        type(screen.findViewById(R.id.confirm_passwd), "trade88");
        screen.findViewById(R.id.send_button).performClick();
        TestHost.waitFor(() -> screen.isFinishing() ? true : null, 10_000);
        assertEquals("trade88", m.transpass);

        // A fresh screen is built because the first one finished after the change.
        ChangeTransactionPasswordActivity again = Robolectric.buildActivity(ChangeTransactionPasswordActivity.class).setup().get();
        again.findViewById(R.id.activity_tx_forget_transaction_password_text_view).performClick();
        assertEquals(ForgetTransactionPasswordForSafeQuestionActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** An e-mail typed in, its code sent and verified becomes the member's mail. */
    @Test
    public void bindMail() throws Exception {
        Member m = member(PREFIX + "mail", "Passw0rd1", "trade77");
        login(m.account, "Passw0rd1");
        SettingMailForRegisteredActivity screen = Robolectric.buildActivity(SettingMailForRegisteredActivity.class).setup().get();
        assertEquals(ResourceUtil.getString(R.string.email_bound_title),
                ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
        EditText mail = screen.findViewById(R.id.email_edit_text);
        String address = "mail@accountscreens.test";
        // Each append fires the field's text watchers once per character, as typing would.
        for (char c : address.toCharArray()) {
            mail.append(String.valueOf(c));
        }
        type(screen.findViewById(R.id.password_edit_text), "trade77");
        screen.findViewById(R.id.verification_button).performClick();
        // Mail codes are keyed by account and the address, so the address has to match exactly.
        String code = TestHost.waitFor(() -> State.get().sentCodes.get(m.account + "|mail|" + address), 10_000);
        type(screen.findViewById(R.id.verification_text_view), code);
        screen.findViewById(R.id.send_button).performClick();
        dialogWith(ResourceUtil.getString(R.string.set_successfully));
        assertEquals(address, m.email);
        // Both the server record and GlobalVars are checked, showing the screen updates the local
        // copy after success.
        assertEquals(address, GlobalVars.memberMail);
    }

    /** A country code picked in the dialog and a mobile, verified by SMS, become the member's mobile. */
    @Test
    public void bindMobile() throws Exception {
        Member m = member(PREFIX + "mobile", "Passw0rd1", "trade77");
        login(m.account, "Passw0rd1");
        SettingMobileForRegisteredActivity screen = Robolectric.buildActivity(SettingMobileForRegisteredActivity.class).setup().get();
        assertEquals(ResourceUtil.getString(R.string.set_up_phone),
                ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
        type(screen.findViewById(R.id.mobile_edit_text), "912345678");
        type(screen.findViewById(R.id.password_edit_text), "trade77");
        screen.findViewById(R.id.country_code_text_view).performClick();
        // Position 1 of the country list is expected to be +886. The code key below uses the same
        // country code, joined to the number by a dot.
        ScreenJobsSupport.pickInSelectDialog(1);
        assertTrue(((TextView) screen.findViewById(R.id.country_code_text_view)).getText().toString().endsWith("+886"));

        screen.findViewById(R.id.verification_button).performClick();
        String code = TestHost.waitFor(() -> State.get().sentCodes.get(m.account + "|mobile|886.912345678"), 10_000);
        type(screen.findViewById(R.id.verification_text_view), code);
        screen.findViewById(R.id.send_button).performClick();
        dialogWith(ResourceUtil.getString(R.string.set_successfully));
        assertEquals("886", m.countryCode);
        assertEquals("912345678", m.mobile);
    }

    /** The chosen display currency is stored and its check mark shown. */
    @Test
    public void changeCurrency() {
        ChangeCurrencyActivity screen = Robolectric.buildActivity(ChangeCurrencyActivity.class).setup().get();
        screen.findViewById(R.id.eur_view).performClick();
        // The choice is written under my_currency in the preSet preferences. The euro row is
        // expected to store 3.
        assertEquals(3, screen.getSharedPreferences("preSet", Context.MODE_PRIVATE).getInt("my_currency", -1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.eur_check).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cny_check).getVisibility());
    }

    /** The chosen language is stored and the screen re-created with its check mark. */
    @Test
    public void changeLanguage() {
        ActivityController<ChangeLanguageActivity> controller = Robolectric.buildActivity(ChangeLanguageActivity.class).setup();
        controller.get().findViewById(R.id.th_view).performClick();
        assertEquals(LanguageType.th, LanguageUtil.getUserLanguage());
        // Re-creating the activity shows that the check mark comes from the stored language, not
        // from the click alone.
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.th_check).getVisibility());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.zcn_check).getVisibility());
    }

    /** The about page closes on back; contact us shows its feedback row, which opens the feedback form. */
    @Test
    public void aboutAndContactUs() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.backTextView).performClick();
        assertTrue(about.isFinishing());

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        View feedback = contact.findViewById(R.id.feedback_layout);
        // The feedback row is expected to hold exactly one visible text, the feedback label.
        assertEquals(contact.getString(R.string.act_feedback) + "\n", textsOf(feedback));
        feedback.performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
    }
}
