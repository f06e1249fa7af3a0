package net.soldevel;

import static net.soldevel.CoreJobsSupport.confirm;
import static net.soldevel.CoreJobsSupport.dialog;
import static net.soldevel.CoreJobsSupport.loginScreen;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.nextStarted;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.activities.AccountActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.Member;
import standin.server.StandInServers;

/**
 * Forgotten login password: login screen → AccountActivity → ForgetLoginPasswordSafeQuestionActivity
 * (security questions) → SetLoginPasswordActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordJobsTest {

    @BeforeClass
    public static void startServers() {
        // Runs once for the class, so every test shares the same running servers and their member
        // state.
        StandInServers.start();
    }

    @Before
    public void accountLogin() {
        // The login method a user who signs in by account leaves behind (GlobalVars outlives screens).
        GlobalVars.setLoginMethod(LoginActivity.LoginMethod.ACCOUNT);
    }

    private static Member memberWithQuestions(String account, String nick) {
        Member m = member(account, "Passw0rd", "trade1a", nick);
        m.questions.clear();
        m.questions.put("1", "school1");
        m.questions.put("3", "pet1");
        return m;
    }

    /** Login screen's "forgot", then the account check, up to the security-question screen. */
    private static Activity questionScreen(String account, String nick) throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.forgetTextView).performClick();
        // The intent comes from the forgot click on the login screen.
        Activity accountScreen = Robolectric.buildActivity(AccountActivity.class, nextStarted(login)).setup().get();
        accountScreen.<EditText>findViewById(net.soldevel.gplayer_a.R.id.nickname_edit_text).setText(nick);
        accountScreen.<EditText>findViewById(R.id.target).setText(account);
        // The nickname and account typed above must match the seeded member, or the next screen
        // asserted below would not be started.
        accountScreen.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        Intent next = nextStarted(accountScreen);
        assertEquals(ForgetLoginPasswordSafeQuestionActivity.class.getName(), next.getComponent().getClassName());
        Activity questions = Robolectric.buildActivity(ForgetLoginPasswordSafeQuestionActivity.class, next).setup().get();
        // The lambda returns null until the second question's text has loaded, which keeps the
        // wait polling for up to 15 s. Without it the tests would type answers into a screen that
        // has no questions yet.
        TestHost.waitFor(() -> questions.<TextView>findViewById(R.id.question_2_text_view).getText().length() > 0 ? true : null, 15_000);
        return questions;
    }

    /**
     * Fills both answers and sends, without waiting for the server's reply.
     */
    private static void answer(Activity questions, String a1, String a2) {
        questions.<EditText>findViewById(R.id.answer_1_edit_text).setText(a1);
        questions.<EditText>findViewById(R.id.answer_2_edit_text).setText(a2);
        questions.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void rightAnswersLeadToANewLoginPassword() throws Exception {
        Member m = memberWithQuestions("forgotjobsok", "ForgotOk");
        Activity questions = questionScreen("forgotjobsok", "ForgotOk");
        // Question key "1" set in memberWithQuestions shows as the first-school question.
        assertEquals("What was the name of your first school?",
                questions.<TextView>findViewById(R.id.question_1_text_view).getText().toString());
        assertTrue(questions.findViewById(net.soldevel.gplayer_a.R.id.customer_service_layout).isShown());

        answer(questions, "school1", "pet1");
        Intent toSet = nextStarted(questions);
        assertEquals(SetLoginPasswordActivity.class.getName(), toSet.getComponent().getClassName());
        assertEquals("questions", toSet.getStringExtra("key_set_forget_login_password_type"));
        // The question screen finishes itself, so going back from the password screen does not
        // return to it.
        assertTrue(questions.isFinishing());

        Activity set = Robolectric.buildActivity(SetLoginPasswordActivity.class, toSet).setup().get();
        set.<EditText>findViewById(R.id.passwd).setText("Newpass1");
        set.<EditText>findViewById(R.id.confirm_passwd).setText("Newpass1");
        set.findViewById(R.id.send_button).performClick();

        assertNotNull(dialog(text(R.string.password_change_success)));
        assertEquals("Newpass1", m.password);
    }

    @Test
    public void wrongAnswersAreRefusedAndMismatchedPasswordsAreNotSent() throws Exception {
        Member m = memberWithQuestions("forgotjobsbad", "ForgotBad");
        Activity questions = questionScreen("forgotjobsbad", "ForgotBad");

        // One wrong answer out of two is enough for the refusal, and no activity is started.
        answer(questions, "school1", "dog");
        assertNotNull(dialog(text(R.string.error_security_question_answer_not_match)));
        assertNull(shadowOf(questions).getNextStartedActivity());

        // The same screen accepts a second attempt once both answers are right.
        answer(questions, "school1", "pet1");
        Activity set = Robolectric.buildActivity(SetLoginPasswordActivity.class, nextStarted(questions)).setup().get();
        set.<EditText>findViewById(R.id.passwd).setText("Newpass1");
        set.<EditText>findViewById(R.id.confirm_passwd).setText("Newpass2");
        set.findViewById(R.id.send_button).performClick();
        // Runs the main looper's pending work so the mismatch message is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(text(R.string.error_password_not_equal),
                set.<TextView>findViewById(R.id.password_confirm_error_msg).getText().toString());
        // The password is still the seeded one, so nothing was sent.
        assertEquals("Passw0rd", m.password);
    }

    @Test
    public void helpWithoutAMobileSendsTheUserBackToLogin() throws Exception {
        memberWithQuestions("forgotjobshelp", "ForgotHelp");
        Activity questions = questionScreen("forgotjobshelp", "ForgotHelp");

        questions.findViewById(R.id.forget_password_help_text_view).performClick();
        confirm(dialog(text(R.string.mobile_phone_service)));

        Intent next = nextStarted(questions);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masking keeps only these two flags, so the check passes whatever other flags are set, as
        // long as both are. Together they clear the task, so back does not return to the
        // questions.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
