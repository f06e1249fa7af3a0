/*
 * Drives QrCodePaymentActivity under Robolectric against the servers that StandInServers starts
 * once per class, covering one full payment and the client-side amount checks. Each test logs in a
 * member by name and sets the balances of its G wallet directly in shared State, holding the State
 * class lock. It then opens the activity with the payee id and limits, passed as strings, and
 * types an amount and taps send through pay. The first test follows the confirmation to the
 * success alert and compares balances before and after. The second reads the inline error for each
 * refused amount and shows that a zero transfer count ends in an alert with the payer's balance
 * unchanged.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.alert;
import static net.soldevel.presenter.activities.DialogJobsSupport.confirm;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.message;
import static net.soldevel.presenter.activities.DialogJobsSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.soldevel.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** Paying a scanned payee with QrCodePaymentActivity (trial, confirmation, transfer) and its amount rules. */
@RunWith(RobolectricTestRunner.class)
public class QrCodePaymentJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /** Gives the member fee-free main coins, as a deposit would. */
    private static void fund(Member m, int coins) {
        // Locks on State.class, as coins does, so this write does not interleave with other code
        // that locks on the same class while it reads member wallets.
        synchronized (State.class) {
            for (JsonElement w : m.wallets) {
                JsonObject wallet = w.getAsJsonObject();
                if ("G".equals(wallet.get("coinType").getAsString())) {
                    // Setting balance, available and noCharged to the same value makes the whole
                    // amount usable as fee-free coins; a member without a G wallet is left
                    // unchanged.
                    for (String key : new String[]{"balance", "available", "noCharged"}) {
                        wallet.addProperty(key, coins);
                    }
                }
            }
        }
    }

    /**
     * Returns the named field of the first G wallet as a double, or -1 when there is none, so a
     * missing wallet fails the equality asserts instead of throwing.
     */
    private static double coins(Member m, String key) {
        synchronized (State.class) {
            for (JsonElement w : m.wallets) {
                if ("G".equals(w.getAsJsonObject().get("coinType").getAsString())) {
                    return w.getAsJsonObject().get(key).getAsDouble();
                }
            }
            return -1;
        }
    }

    /**
     * feeFree, dayBalance and dayCount reach the activity as strings through newIntent; setup runs
     * create, start and resume, so the views can be queried at once.
     */
    private static QrCodePaymentActivity open(String payeeId, String feeFree, String dayBalance, String dayCount) {
        return Robolectric.buildActivity(QrCodePaymentActivity.class, QrCodePaymentActivity.newIntent(
                RuntimeEnvironment.getApplication(), "Market Two", payeeId, feeFree, dayBalance, dayCount)).setup().get();
    }

    /**
     * Returns the inline amount error after the tap; an empty string means the amount passed the
     * local checks and the flow moved on to a dialog.
     */
    private static String pay(QrCodePaymentActivity a, String amount) {
        ((EditText) a.findViewById(R.id.out_amount_edit_text)).setText(amount);
        a.findViewById(R.id.send_button).performClick();
        return ((TextView) a.findViewById(R.id.amount_error_text)).getText().toString();
    }

    @Test
    public void paysThePayeeAfterTheTrialIsConfirmed() throws Exception {
        Member payer = login("QrCodePaymentJobs1", "");
        fund(payer, 1000);
        Member payee = State.get().byAccount("trader02");
        double before = coins(payee, "balance");
        // Limits here are 1000 fee-free, 20000 per day and 10 transfers left, so 100 passes every
        // check.
        QrCodePaymentActivity a = open(payee.uid, "1000", "20000", "10");
        assertEquals("Market Two", ((TextView) a.findViewById(R.id.payee_nickname_text)).getText().toString());

        assertEquals("", pay(a, "100"));
        pick(); // the confirmation dialog's confirm
        AlertDialog done = alert();
        assertEquals("Payment successful", message(done));
        assertEquals(before + 100, coins(payee, "balance"), 0.001);
        // The payer started with 1000 noCharged, so after sending 100 it must hold at most 900;
        // the small margin absorbs floating-point error.
        assertTrue(coins(payer, "noCharged") < 900.001);
        confirm(done);
        // Confirming the success alert closes the payment screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void amountsOutsideTheBalanceBoundsAndDailyLimitsAreRefusedBeforeAnyCall() throws Exception {
        Member payer = login("QrCodePaymentJobs2", "");
        fund(payer, 1000);
        String payeeId = State.get().byAccount("trader02").uid;
        // The day balance of 500 sits below the wallet's 1000, so each rule can be hit alone: 0 is
        // no amount, 1000.5 exceeds the wallet, 0.5 is under the minimum of 1, and 600 fits the
        // wallet but exceeds 500.
        QrCodePaymentActivity a = open(payeeId, "1000", "500", "10");
        assertEquals("Enter amount", pay(a, "0"));
        assertEquals("Wallet balance not enough.", pay(a, "1000.5"));
        assertEquals("Cannot be less than 1", pay(a, "0.5"));
        assertEquals("Exceeded daily transfer limit", pay(a, "600"));

        // With dayCount 0 the amount 100 still passes the inline checks, hence the empty error;
        // the count limit is reported in an alert instead.
        QrCodePaymentActivity noTimesLeft = open(payeeId, "1000", "500", "0");
        assertEquals("", pay(noTimesLeft, "100"));
        AlertDialog limit = alert();
        assertEquals("Number transfers reached limit", message(limit));
        // noCharged is still exactly 1000, so no transfer took place.
        assertEquals(1000, coins(payer, "noCharged"), 0.001);
    }
}
