/*
 * Tests FeedbackActivity end to end. open logs in through DialogJobsSupport, builds the screen and
 * waits until the type field shows its placeholder. sentFeedback then searches the server's State
 * for what arrived under an account. Each test uses its own account, so the tests' submissions
 * stay apart. What the thanks dialog does next depends on the isStartBySatisfactionSurveyActivity
 * extra: without it MainActivity is started, and with it the screen just finishes.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.alert;
import static net.soldevel.presenter.activities.DialogJobsSupport.confirm;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.message;
import static net.soldevel.presenter.activities.DialogJobsSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServers;
import standin.server.State;

/** Sending app feedback from FeedbackActivity to the customer-service server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    private FeedbackActivity open(String account, Intent intent) throws Exception {
        // login is given an empty mobile. The wait below polls for up to 10 seconds until the type
        // field reads "Please choose".
        login(account, "");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        EditText type = activity.findViewById(R.id.type_edit_text);
        TestHost.waitFor(() -> "Please choose".equals(type.getText().toString()) ? true : null, 10_000);
        return activity;
    }

    private JsonObject sentFeedback(String account) {
        // Locks on State.class, as DialogJobsSupport.member does. It returns the first feedback
        // sent under the account, or null if none arrived.
        synchronized (State.class) {
            for (JsonObject f : State.get().feedback) {
                if (f.get("account").getAsString().equals(account)) {
                    return f;
                }
            }
            return null;
        }
    }

    @Test
    public void sendsTheChosenCategoryAndTextThenOpensTheWallet() throws Exception {
        FeedbackActivity activity = open("FeedbackJobs1", new Intent());
        // The account field is filled from the logged-in account.
        assertEquals("FeedbackJobs1", ((EditText) activity.findViewById(R.id.account_edit_text)).getText().toString());

        activity.findViewById(R.id.type_edit_text).performClick();
        pick(2); // after the placeholder: "Account - Login", "Account - Security"
        assertEquals("Account - Security", ((EditText) activity.findViewById(R.id.type_edit_text)).getText().toString());
        ((EditText) activity.findViewById(R.id.content_edit_text)).setText("The order list is slow");
        activity.findViewById(R.id.feedback_send_button).performClick();

        AlertDialog thanks = alert();
        assertEquals("Thank you for your feedback", message(thanks));
        JsonObject sent = sentFeedback("FeedbackJobs1");
        // Choosing position 2, "Account - Security", is sent as category 1 with category_option
        // 102.
        assertEquals("1", sent.get("category").getAsString());
        assertEquals("102", sent.get("category_option").getAsString());
        assertEquals("The order list is slow", sent.get("content").getAsString());

        // Confirming the thanks without the survey extra starts MainActivity.
        confirm(thanks);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void blankFieldsAndThePlaceholderAreRefusedBeforeAnyCall() throws Exception {
        FeedbackActivity activity = open("FeedbackJobs2", new Intent());
        activity.findViewById(R.id.type_edit_text).performClick();
        pick(0); // the "please choose" placeholder
        activity.findViewById(R.id.feedback_send_button).performClick();
        TestHost.waitFor(() -> true, 300);

        // With the placeholder chosen and no content, both fields show the blank error. The send
        // button stays enabled, and no feedback reaches the server.
        assertEquals("This field cannot be blank", ((TextView) activity.findViewById(R.id.type_error_text_view)).getText().toString());
        assertEquals("This field cannot be blank", ((TextView) activity.findViewById(R.id.content_error_text_view)).getText().toString());
        assertTrue(activity.findViewById(R.id.feedback_send_button).isEnabled());
        assertNull(sentFeedback("FeedbackJobs2"));
    }

    @Test
    public void fromTheSatisfactionSurveyTheThanksClosesTheScreen() throws Exception {
        // With the survey extra set, confirming the thanks finishes the screen and starts no other
        // activity.
        FeedbackActivity activity = open("FeedbackJobs3",
                new Intent().putExtra("isStartBySatisfactionSurveyActivity", true));
        activity.findViewById(R.id.type_edit_text).performClick();
        pick(1);
        ((EditText) activity.findViewById(R.id.content_edit_text)).setText("Thanks");
        activity.findViewById(R.id.feedback_send_button).performClick();

        confirm(alert());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
