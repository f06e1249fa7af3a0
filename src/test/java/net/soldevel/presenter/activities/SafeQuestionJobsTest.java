/*
 * Drives the security-question screens under Robolectric against the servers
 * StandInServers.start() brings up, checking both what each screen shows and what the member's
 * record holds afterwards. The tests register two questions from the user-info screen, refuse an
 * empty answer, reset a locked login password, refuse a mismatched confirmation and wrong answers,
 * pass forgotten-password answers on to the set-password screen, and set a transaction password
 * with a code from verifying the answers. withQuestions seeds the answers the reset tests type
 * back. Member fields are touched under a lock on the State class.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.FormJobsSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import net.soldevel.ForgetLoginPasswordSafeQuestionActivity;
import net.soldevel.CoreJobsSupport;
import net.soldevel.R;
import net.soldevel.SetLoginPasswordActivity;
import net.soldevel.Type.APItype;
import net.soldevel.Type.SetForgetLoginPasswordVerifyType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.entities.SecurityQuestionsVerification;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.server.Member;
import standin.server.StandInServers;

/** Security questions: set them, answer them to reset the login or transaction password. */
@RunWith(RobolectricTestRunner.class)
public class SafeQuestionJobsTest {
    /**
     * Q1 and Q2 are the exact question texts the tests pick from the list and wait for on screen.
     * Seeing one shown means that screen has loaded its questions.
     */
    private static final String Q1 = "What was the name of your first school?";
    private static final String Q2 = "In which city were you born?";

    /**
     * Runs once, before any test, so every screen's requests have a server to answer them.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Seeds question "1" with "Lincoln" and question "2" with "Paris", the pair the reset, forgot
     * and transaction tests type back.
     */
    private static Member withQuestions(String account) {
        Member m = member(account);
        // This is the same monitor ScreenJobsSupport.member holds around member state, so these
        // puts don't interleave with other work on the map.
        synchronized (standin.server.State.class) {
            m.questions.put("1", "Lincoln");
            m.questions.put("2", "Paris");
        }
        return m;
    }

    @Test
    public void userInfoOpensTheQuestionsWhichAreSetOnTheServer() throws Exception {
        Member m = member("a3sqset01");
        login(m.account);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // With no questions set, the button reads the not-yet-set string. Clicking it starts a
        // screen whose intent is reused to open RegisterSafeQuestionActivity.
        assertEquals(info.getString(R.string.notyet_set), text(info, R.id.security_qa_setting_button));
        info.findViewById(R.id.security_qa_setting_button).performClick();
        Intent toQuestions = next(info);

        Activity a = Robolectric.buildActivity(RegisterSafeQuestionActivity.class, toQuestions).setup().get();
        // Tapping a question row before it has a click listener would do nothing, so the test
        // waits for the listener first.
        until(() -> a.findViewById(R.id.question_1_layout).hasOnClickListeners());
        a.findViewById(R.id.question_1_layout).performClick();
        // Each row tap picks the question in the select dialog, and the complete button closes
        // that dialog. The Q2 check below proves the choice reached the screen.
        tapRow(Q1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_complete_text_view).performClick();
        a.findViewById(R.id.question_2_layout).performClick();
        tapRow(Q2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_complete_text_view).performClick();
        assertEquals(Q2, text(a, R.id.question_2_text_view));
        fill(a, R.id.answer_1_edit_text, "Lincoln");
        fill(a, R.id.answer_2_edit_text, "Paris");
        a.findViewById(R.id.next_button).performClick();

        // The screen finishes after a successful save. Only then are the stored answers and the
        // global flag checked.
        until(a::isFinishing);
        // Map.copyOf takes a snapshot of the member's map, so the equality compares its contents
        // against the expected answers keyed by question number.
        assertEquals(Map.of("1", "Lincoln", "2", "Paris"), Map.copyOf(m.questions));
        assertTrue(GlobalVars.isSetSecurityQA());
    }

    @Test
    public void emptyAnswerSendsNothingAndBackWithoutLoginAsksToCancelRegistration() throws Exception {
        Member m = member("a3sqempty01");
        login(m.account);
        // The logged-in flag is cleared after login, so back is expected to ask about cancelling
        // the registration.
        GlobalVars.setIsLogin(false);
        Activity a = Robolectric.buildActivity(RegisterSafeQuestionActivity.class).setup().get();
        until(() -> a.findViewById(R.id.question_1_layout).hasOnClickListeners());
        fill(a, R.id.answer_2_edit_text, "Paris");
        // Answer 1 is left empty, so the error label must fill and no answers reach the member.
        a.findViewById(R.id.next_button).performClick();
        assertFalse(text(a, R.id.answer_error_1_edit_text).isEmpty());
        assertTrue(m.questions.isEmpty());

        a.onBackPressed();
        // The expected dialog text is the cancel and register strings joined by a space, followed
        // by a question mark. The activity stays open while that dialog shows.
        dialogWith(a.getString(R.string.cancel) + " " + a.getString(R.string.register) + "?");
        assertFalse(a.isFinishing());
    }

    @Test
    public void lockedLoginIsResetWithTheAnswers() throws Exception {
        Member m = withQuestions("a3sqlocked01");
        synchronized (standin.server.State.class) {
            // Five failed logins make the next sign-in end in the locked dialog asserted below.
            m.failedLogins = 5;
        }
        GlobalVars.initMember();
        Activity login = CoreJobsSupport.loginScreen();
        fill(login, R.id.account, m.account);
        fill(login, R.id.password, PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // Confirming the locked dialog must open the reset-by-questions screen, which is checked
        // by class name.
        press(dialogWith(login.getString(R.string.error_login_id_locked)), DialogInterface.BUTTON_POSITIVE);
        Intent toReset = next(login);
        assertEquals(ResetLoginPasswordForSafeActivity.class.getName(), toReset.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(ResetLoginPasswordForSafeActivity.class, toReset).setup().get();
        // Q2 shown means the member's questions have loaded for this account.
        until(() -> Q2.contentEquals(((TextView) a.findViewById(R.id.question_2_text_view)).getText()));
        fill(a, R.id.answer_1_edit_text, "Lincoln");
        fill(a, R.id.answer_2_edit_text, "Paris");
        fill(a, R.id.password_edit_text, "NewPassw0rd");
        fill(a, R.id.confirm_password_edit_text, "NewPassw0rd");
        a.findViewById(R.id.send_button).performClick();

        dialogWith(a.getString(R.string.password_change_success));
        // A successful reset stores the new password and puts the failed count back to 0.
        assertEquals("NewPassw0rd", m.password);
        assertEquals(0, m.failedLogins);
    }

    @Test
    public void resetRefusesAMismatchedConfirmationAndWrongAnswers() throws Exception {
        Member m = withQuestions("a3sqwrong01");
        GlobalVars.initMember();
        // The account is set both here and as the login account, so the reset screen asks this
        // member's questions without a login.
        GlobalVars.account = m.account;
        GlobalVars.setLoginAccount(m.account);
        Activity a = Robolectric.buildActivity(ResetLoginPasswordForSafeActivity.class).setup().get();
        until(() -> Q1.contentEquals(((TextView) a.findViewById(R.id.question_1_text_view)).getText()));
        fill(a, R.id.answer_1_edit_text, "Lincoln");
        fill(a, R.id.answer_2_edit_text, "London");
        fill(a, R.id.password_edit_text, "NewPassw0rd");
        // The confirmation has an extra trailing 2. The local check therefore fails and shows the
        // not-equal message in the confirm error label.
        fill(a, R.id.confirm_password_edit_text, "NewPassw0rd2");
        a.findViewById(R.id.send_button).performClick();
        assertEquals(a.getString(R.string.error_password_not_equal),
                text(a, R.id.password_confirm_error_msg));

        fill(a, R.id.confirm_password_edit_text, "NewPassw0rd");
        a.findViewById(R.id.send_button).performClick();
        // With matching passwords, the wrong second answer ("London" instead of "Paris") must
        // bring a dialog containing 10373 and leave the stored password as it was.
        dialogWith("10373");
        assertEquals(PASSWORD, m.password);
    }

    @Test
    public void forgottenLoginPasswordAnswersLeadToTheSetPasswordScreen() throws Exception {
        Member m = withQuestions("a3sqforget01");
        GlobalVars.initMember();
        // sIsLife set true, as ScreenJobsSupport.appStarted also does, so the screen stays open.
        GlobalVars.sIsLife = true;
        // as AccountActivity leaves them before it opens this screen
        GlobalVars.setLoginAuthType("0");
        GlobalVars.setLoginAccount(m.account);
        Activity a = Robolectric.buildActivity(ForgetLoginPasswordSafeQuestionActivity.class).setup().get();
        until(() -> Q2.contentEquals(((TextView) a.findViewById(R.id.question_2_text_view)).getText()));
        fill(a, R.id.answer_1_edit_text, "Lincoln");
        fill(a, R.id.answer_2_edit_text, "Paris");
        a.findViewById(R.id.send_button).performClick();

        Intent toSet = next(a);
        assertEquals(SetLoginPasswordActivity.class.getName(), toSet.getComponent().getClassName());
        // The extras, searched in their string form, must carry the QUESTIONS verify type's code.
        assertTrue(toSet.getExtras().toString().contains(SetForgetLoginPasswordVerifyType.QUESTIONS.getCode()));
        assertTrue(a.isFinishing());
    }

    @Test
    public void transactionPasswordIsSetWithTheQuestionsCode() throws Exception {
        Member m = withQuestions("a3sqtx01");
        login(m.account);
        Activity host = Robolectric.buildActivity(UserContractActivity.class).setup().get();
        // The answers are verified through the API directly, and the returned code is built into
        // the transaction-password screen's intent together with the QUESTIONS type.
        String code = ((SecurityQuestionsVerification) call(host, APItype.securityQuestionsVerification,
                (api, cb) -> api.securityQuestionsVerification("Lincoln", "Paris", cb))).getMCode();
        Activity a = Robolectric.buildActivity(SetTransactionPasswordActivity.class,
                SetTransactionPasswordActivity.newIntent(host, code, SetForgetLoginPasswordVerifyType.QUESTIONS)).setup().get();
        fill(a, R.id.passwd, "newtx123");
        // "newtx12" lacks the final character of "newtx123", so the mismatch error shows.
        fill(a, R.id.confirm_passwd, "newtx12");
        a.findViewById(R.id.send_button).performClick();
        assertEquals(a.getString(R.string.error_password_not_equal),
                text(a, R.id.password_confirm_error_msg));

        fill(a, R.id.confirm_passwd, "newtx123");
        a.findViewById(R.id.send_button).performClick();
        until(a::isFinishing);
        assertEquals("newtx123", m.transpass);
        // The toast is polled, since it may appear after the screen has started finishing.
        until(() -> a.getString(R.string.password_change_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
