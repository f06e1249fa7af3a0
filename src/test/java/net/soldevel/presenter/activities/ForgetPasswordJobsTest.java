/*
 * Robolectric tests for the forgotten-password screens and the new-device login check. Each test
 * logs in a member, with or without a bound mobile, and has a code sent. It reads that code from
 * State.sentCodes under "account|purpose", types it in, then checks which activity starts next and
 * whether the screen finishes. The security-question test seeds answers on the server member under
 * the State lock before logging in. It later checks the token passed on against
 * State.verifiedCodes. carries scans every extra instead of one key, so the tests rely only on the
 * value being handed over.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.alert;
import static net.soldevel.presenter.activities.DialogJobsSupport.confirm;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.SetLoginPasswordActivity;
import net.soldevel.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** The SMS and security-question steps of the forgotten passwords, and the new-device login OTP. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordJobsTest {

    /**
     * Runs once before any test in the class, since each test talks to these servers.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Polls the sent-code map under the State lock until a code exists for this account and
     * purpose. The "account|apply" key has to match the form the server records under.
     */
    private static String sentCode(String account, String apply) throws Exception {
        return TestHost.waitFor(() -> {
            synchronized (State.class) {
                return State.get().sentCodes.get(account + "|" + apply);
            }
        }, 10_000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Compares every extra through String.valueOf, so a code passed as a String or as another type
     * whose text matches still counts.
     */
    private static boolean carries(Intent intent, String value) {
        for (String key : intent.getExtras().keySet()) {
            if (value.equals(String.valueOf(intent.getExtras().get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginPasswordCodeIsSentCheckedAndPassedToTheNewPasswordScreen() throws Exception {
        // The mobile given to login is bound to the member, and the screen shows it in its prompt.
        login("ForgetPasswordJobs1", "13800000001");
        ForgetLoginPasswordVerifyActivity a = Robolectric.buildActivity(ForgetLoginPasswordVerifyActivity.class,
                ForgetLoginPasswordVerifyActivity.newIntent(RuntimeEnvironment.getApplication(), "13800000001")).setup().get();
        assertEquals("A verification code was sent to 13800000001.", text(a, R.id.mobile_text_view));

        // Asks the server to send the code; sentCode then waits for it to appear.
        a.findViewById(R.id.verification_button).performClick();
        String code = sentCode("ForgetPasswordJobs1", "forgetPassword");
        ((EditText) a.findViewById(R.id.verification_text_view)).setText(code);
        a.findViewById(R.id.send_button).performClick();

        // The next activity starts only after the server checks the code, so its intent is polled
        // for.
        Intent next = TestHost.waitFor(() -> shadowOf(a).getNextStartedActivity(), 10_000);
        assertEquals(SetLoginPasswordActivity.class.getName(), next.getComponent().getClassName());
        // The verified code must reach the new-password screen in some extra.
        assertTrue(carries(next, code));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheScreenStays() throws Exception {
        login("ForgetPasswordJobs2", "13800000002");
        ForgetTransactionPasswordVerifyActivity a = Robolectric.buildActivity(ForgetTransactionPasswordVerifyActivity.class,
                ForgetTransactionPasswordVerifyActivity.newIntent(RuntimeEnvironment.getApplication(), "13800000002")).setup().get();
        a.findViewById(R.id.verification_button).performClick();
        String code = sentCode("ForgetPasswordJobs2", "forgetTranspass");
        ((EditText) a.findViewById(R.id.verification_text_view)).setText(code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.send_button).performClick();

        // The refusal comes as an alert that is confirmed; afterwards nothing has been started and
        // the screen stays open.
        confirm(alert());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void transactionPasswordQuestionsLeadToTheNewPasswordAndTheHelpLinkToTheSmsStep() throws Exception {
        Member m = DialogJobsSupport.member("ForgetPasswordJobs3", "13800000003");
        // Answers are keyed by question id and written under the lock because the State is shared
        // with the servers.
        synchronized (State.class) {
            m.questions.put("1", "FirstSchool");
            m.questions.put("2", "Shanghai");
        }
        login("ForgetPasswordJobs3", "13800000003");
        ForgetTransactionPasswordForSafeQuestionActivity a = Robolectric.buildActivity(
                ForgetTransactionPasswordForSafeQuestionActivity.class, new Intent()).setup().get();
        // The questions load asynchronously; the "What was" prefix on the first label shows they
        // have arrived.
        TestHost.waitFor(() -> text(a, R.id.question_1_text_view).startsWith("What was") ? true : null, 10_000);
        assertEquals("In which city were you born?", text(a, R.id.question_2_text_view));
        ((EditText) a.findViewById(R.id.answer_1_edit_text)).setText("FirstSchool");
        ((EditText) a.findViewById(R.id.answer_2_edit_text)).setText("Shanghai");
        a.findViewById(R.id.send_button).performClick();

        Intent next = TestHost.waitFor(() -> shadowOf(a).getNextStartedActivity(), 10_000);
        assertEquals(SetTransactionPasswordActivity.class.getName(), next.getComponent().getClassName());
        synchronized (State.class) {
            // The token handed on must be the one the server stored under "account|questions"
            // after accepting the answers.
            assertTrue(carries(next, State.get().verifiedCodes.get("ForgetPasswordJobs3|questions")));
        }

        // A fresh instance tests the help link apart from the one already answered.
        ForgetTransactionPasswordForSafeQuestionActivity again = Robolectric.buildActivity(
                ForgetTransactionPasswordForSafeQuestionActivity.class, new Intent()).setup().get();
        TestHost.waitFor(() -> text(again, R.id.question_1_text_view).startsWith("What was") ? true : null, 10_000);
        again.findViewById(R.id.forget_password_help_text_view).performClick();
        // The help link starts the SMS screen at once, so its intent is read without waiting.
        Intent help = shadowOf(again).getNextStartedActivity();
        assertEquals(ForgetTransactionPasswordVerifyActivity.class.getName(), help.getComponent().getClassName());

        // The help intent itself builds the SMS screen, so its extras give the
        // transaction-password title and the visible reminder.
        ForgetTransactionPasswordVerifyActivity sms = Robolectric.buildActivity(ForgetTransactionPasswordVerifyActivity.class, help).setup().get();
        assertEquals("Forgot transaction password", text(sms, R.id.titleTextView));
        assertEquals(View.VISIBLE, sms.findViewById(R.id.remind_text_view).getVisibility());
        sms.findViewById(R.id.verification_button).performClick();
        ((EditText) sms.findViewById(R.id.verification_text_view)).setText(sentCode("ForgetPasswordJobs3", "forgetTranspass"));
        sms.findViewById(R.id.send_button).performClick();
        Intent toSet = TestHost.waitFor(() -> shadowOf(sms).getNextStartedActivity(), 10_000);
        assertEquals(SetTransactionPasswordActivity.class.getName(), toSet.getComponent().getClassName());
    }

    @Test
    public void withoutABoundMobileTheHelpLinkAsksForMobileVerificationFirst() throws Exception {
        // The member has no bound mobile (empty string) and answers stored for questions 1 and 3.
        Member m = DialogJobsSupport.member("ForgetPasswordJobs4", "");
        synchronized (State.class) {
            m.questions.put("1", "a");
            m.questions.put("3", "b");
        }
        login("ForgetPasswordJobs4", "");
        ForgetTransactionPasswordForSafeQuestionActivity a = Robolectric.buildActivity(
                ForgetTransactionPasswordForSafeQuestionActivity.class, new Intent()).setup().get();
        TestHost.waitFor(() -> text(a, R.id.question_1_text_view).startsWith("What was") ? true : null, 10_000);
        // Without a mobile, the help link shows an alert instead of the SMS screen, and confirming
        // it closes the question screen.
        a.findViewById(R.id.forget_password_help_text_view).performClick();

        android.app.AlertDialog dialog = alert();
        assertEquals("Complete the mobile phone verification first", message(dialog));
        confirm(dialog);
        assertTrue(a.isFinishing());
    }

    @Test
    public void newDeviceLoginSendsTheCodeOnOpenAndVerifiesItIntoTheWallet() throws Exception {
        Member m = login("ForgetPasswordJobs5", "13800000555");
        synchronized (State.class) {
            m.loginPending = true; // as /member/login leaves it with the login OTP switch on
        }
        // Only the last digits "555" are passed, and the screen shows them at the end of its
        // prompt.
        LoginMobileVerificationActivity a = Robolectric.buildActivity(LoginMobileVerificationActivity.class,
                LoginMobileVerificationActivity.newIntent(RuntimeEnvironment.getApplication(), "555")).setup().get();
        assertTrue(text(a, R.id.login_mobile_text_view).endsWith("ending in 555."));

        // The code goes out as soon as the screen opens, with no button press, under purpose
        // "differentDeviceVerify".
        String code = sentCode("ForgetPasswordJobs5", "differentDeviceVerify");
        ((EditText) a.findViewById(R.id.verification_text_view)).setText(code);
        a.findViewById(R.id.send_button).performClick();

        Intent next = TestHost.waitFor(() -> shadowOf(a).getNextStartedActivity(), 10_000);
        // Verifying leads to MainActivity and clears the member's pending-login flag on the
        // server.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        synchronized (State.class) {
            assertFalse(m.loginPending);
        }
    }
}
