/*
 * Robolectric tests that drive the USDT wallet screen against the servers started once by
 * servers(). Each test logs in its own member and opens the activity on one ViewPager page through
 * usdt. It fills in and clicks that page's views, then checks the member's coin amounts on the
 * server side with coin. It also checks the history list that firstHistoryRow reads. After a
 * successful exchange or withdrawal the activity moves itself to a history page, and currentPage
 * checks which one.
 */
package net.soldevel.Fragment;

import static net.soldevel.Fragment.FragmentJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.soldevel.CoreJobsSupport;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.activities.UsdtActivity;
import net.soldevel.presenter.activities.UsdtTransactionInDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import standin.server.Member;
import standin.server.StandInServers;

/** The USDT wallet (UsdtActivity): exchange with the main coin, deposit address, withdrawal, histories. */
@RunWith(RobolectricTestRunner.class)
public class UsdtJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Because of @BeforeClass this runs once for the class, and all three tests share what it
        // starts, each with a different member name.
        servers();
    }

    private static UsdtActivity usdt(int page) {
        // setup() takes the activity through create, start and resume, so the pager exists before
        // it is moved. Passing false to setCurrentItem jumps to the page with no scroll animation.
        UsdtActivity activity = Robolectric.buildActivity(UsdtActivity.class,
                UsdtActivity.newIntent(RuntimeEnvironment.getApplication(), "0")).setup().get();
        ((ViewPager) activity.findViewById(R.id.usdt_view_pager)).setCurrentItem(page, false);
        // Lets the page switch and any posted work finish, so the caller can look up that page's
        // fragment straight away.
        idle();
        return activity;
    }

    private static int currentPage(UsdtActivity activity) {
        // Tests compare this index after a success dialog: 5 after an exchange and 4 after a
        // withdrawal.
        return ((ViewPager) activity.findViewById(R.id.usdt_view_pager)).getCurrentItem();
    }

    /** The history list shown once the activity switched to that page, with at least one row. */
    private static String firstHistoryRow(UsdtActivity activity, Class<? extends UsdtHistoryFragment> page) throws Exception {
        // The fragment is found by class in the activity's manager. Its view may not contain the
        // list yet, hence the wait below.
        View view = page(activity.getSupportFragmentManager(), page).getView();
        // Polls findList with a limit of 10_000 until it returns a non-null list.
        RecyclerView list = TestHost.waitFor(() -> findList(view), 10_000);
        // Row 0 is read only after rows has been asked for a count of 1.
        rows(list, 1);
        return rowTexts(list, 0);
    }

    /**
     * Depth-first search in child order. It returns the view itself if it is a RecyclerView,
     * otherwise the first one found below it. It returns null when there is none, and also for a
     * null view, since instanceof is false for null.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text key by key (the field clears what is pasted at once). */
    private static void type(EditText field, String text) {
        // Starts from empty so earlier input is not kept. Appending one character at a time makes
        // the field's listeners see each step, so "60" arrives as "6" and then "60".
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    @Test
    public void mainCoinIsExchangedForUsdtAndShownInTheExchangeHistory() throws Exception {
        // The member starts with 1000 main coins. The wait below expects the screen to show that
        // with a grouping comma.
        Member m = trader("UsdtJobs_exchange", 1000);
        login(m.account);
        UsdtActivity activity = usdt(0);
        View view = page(activity.getSupportFragmentManager(), UsdtExchangeFragment.class).getView();
        waitText(view.findViewById(R.id.available_balance_text_view), "1,000");

        // A lone decimal point is no amount yet: the in amount stays empty.
        ((EditText) view.findViewById(R.id.out_amount)).setText(".");
        // Checked straight after setText with no idle, so the in amount follows the out amount
        // within the same call.
        assertEquals("", ((EditText) view.findViewById(R.id.in_amount)).getText().toString());
        ((EditText) view.findViewById(R.id.out_amount)).setText("700");
        ((EditText) view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);
        // The dialogs must be answered in the order the screen raises them: the transfer reminder,
        // then pick, then the success message.
        view.findViewById(R.id.transform_button).performClick();
        confirm(ResourceUtil.getString(R.string.remind_transfer_wallet));
        pick();
        confirm(ResourceUtil.getString(R.string.successful_operation));

        assertEquals(5, currentPage(activity));
        // 700 main coins left the wallet; the row shows the USDT that came in.
        assertEquals(0, coin(m, "G", "balance").compareTo(new BigDecimal(300)));
        BigDecimal usdt = coin(m, "USDT", "balance");
        // Only the sign is checked here. The amount that came in is checked through the history
        // row text.
        assertTrue(usdt.signum() > 0);
        String row = firstHistoryRow(activity, UsdtHistoryExchangeFragment.class);
        // Passing row as the message makes a failure print the row text.
        assertTrue(row, row.contains("98 USDT"));
    }

    @Test
    public void withdrawalIsCheckedAgainstTheBalanceThenSentAndShownInTheOutHistory() throws Exception {
        Member m = trader("UsdtJobs_out", 0);
        // The member holds no main coin, only the 50 USDT set here.
        setCoin(m, "USDT", 50);
        login(m.account);
        UsdtActivity activity = usdt(2);
        View view = page(activity.getSupportFragmentManager(), UsdtTransactionOutFragment.class).getView();
        // Waiting for the balance of 50 makes sure it has loaded before amounts are checked
        // against it.
        waitText(view.findViewById(R.id.title_out_amount_text_view), "50");
        ((EditText) view.findViewById(R.id.address_edit_text)).setText("0x52908400098527886E0F7030069857D2E4169EE7");
        ((EditText) view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);
        EditText amount = view.findViewById(R.id.out_amount_edit_text);
        // A lone "." is refused as no amount. Then 60 is refused as more than the 50 held. Only 20
        // passes. Each error is read right after the click.
        type(amount, ".");
        view.findViewById(R.id.send_button).performClick();
        assertEquals(ResourceUtil.getString(R.string.please_enter_trans_amount),
                ((TextView) view.findViewById(R.id.amount_error_text_view)).getText().toString());
        type(amount, "60");
        view.findViewById(R.id.send_button).performClick();
        assertEquals(ResourceUtil.getString(R.string.transfer_out_error),
                ((TextView) view.findViewById(R.id.amount_error_text_view)).getText().toString());

        type(amount, "20");
        view.findViewById(R.id.send_button).performClick();
        pick();
        confirm(ResourceUtil.getString(R.string.successful_operation));
        assertEquals(4, currentPage(activity));
        String row = firstHistoryRow(activity, UsdtHistoryTransactionOutFragment.class);
        assertTrue(row, row.contains("20"));
        // The check uses <= 0 rather than equality, so it passes both at exactly 30 and below it.
        assertTrue(coin(m, "USDT", "balance").compareTo(new BigDecimal(30)) <= 0);
    }

    /** The deposit address per chain; a deposit the chain books to it shows in the in-history and its detail. */
    @Test
    public void depositAddressIsShownPerChainAndADepositToItInTheInHistory() throws Exception {
        Member m = trader("UsdtJobs_in", 0);
        login(m.account);
        UsdtActivity activity = usdt(1);
        View view = page(activity.getSupportFragmentManager(), UsdtTransactionInFragment.class).getView();
        TextView address = view.findViewById(R.id.wallet_address_text_view);
        // The first non-empty address shown is taken as erc.
        String erc = TestHost.waitFor(() -> address.getText().length() > 0 ? address.getText().toString() : null, 10_000);

        view.findViewById(R.id.usdt_in_trc_button).performClick();
        // The wait requires a text different from erc, because the old address stays on screen
        // until the trc one has loaded.
        String trc = TestHost.waitFor(() -> address.getText().length() > 0 && !address.getText().toString().equals(erc)
                ? address.getText().toString() : null, 10_000);
        assertNotEquals(erc, trc);

        // Asks the API server on the local port StandInServers.API to book 12.5 USDT to the erc
        // address.
        CoreJobsSupport.http("http://127.0.0.1:" + StandInServers.API + "/backoffice/usdt/deposit", "address", erc, "amount", "12.5");
        // Checked right after the call with no wait.
        assertEquals(0, coin(m, "USDT", "balance").compareTo(new BigDecimal("12.5")));
        // The expected amount uses the app's own USDT formatting, so the test does not hard-code
        // how 12.5 is shown.
        String amount = EditUtil.decimalFormat(12.5, WalletUtil.WalletType.USDT);
        // A new activity opened on page 3 loads the in-history fresh, after the deposit.
        UsdtActivity history = usdt(3);
        String row = firstHistoryRow(history, UsdtHistoryTransactionInFragment.class);
        assertTrue(row, row.contains(amount + " USDT"));
        clickRow(findList(page(history.getSupportFragmentManager(), UsdtHistoryTransactionInFragment.class).getView()), 0);
        // Robolectric records started intents instead of launching them, so the detail activity is
        // built by hand from the recorded intent.
        UsdtTransactionInDetailActivity detail = Robolectric.buildActivity(UsdtTransactionInDetailActivity.class,
                nextStarted(history)).setup().get();
        assertEquals(amount, ((TextView) detail.findViewById(R.id.amount_text_view)).getText().toString());
    }
}
