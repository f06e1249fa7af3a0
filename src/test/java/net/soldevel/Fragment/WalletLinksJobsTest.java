/*
 * Robolectric tests for screens the wallet leads to: introducer rebates, report and QR code, my
 * messages, QR payments, and YueBao deposits. Where a test needs server data, it writes into the
 * members' records and amounts while holding the State.class lock, before logging in. The QR
 * payment test reads the API router's private "exact" map by reflection. It wraps the history
 * handler so that the first request for page 2 fails, and restores the handler in a finally block.
 * The helpers selectPage, findClickable, scrolled and findList move pagers, find views and feign
 * scrolling for these checks.
 */
package net.soldevel.Fragment;

import static net.soldevel.Fragment.FragmentJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import net.soldevel.IntroduceFeedBackDetailActivity;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.YueBaoBalanceSwitchActivity;
import net.soldevel.YueBaoDepositRecordFragment;
import net.soldevel.YueBaoDepositsWithdrawalsFragment;
import net.soldevel.presenter.activities.IntroducerSwitchActivity;
import net.soldevel.presenter.activities.MyMessageActivity;
import net.soldevel.presenter.activities.MyMessageContentActivity;
import net.soldevel.presenter.activities.QrCodePaymentDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.server.Member;
import standin.server.Router;
import standin.server.StandInServers;
import standin.server.State;
import standin.server.UtilsServerSwitches;

/** Screens the wallet opens: introducer rebates and QR code, my messages, QR payments, YueBao. */
@RunWith(RobolectricTestRunner.class)
public class WalletLinksJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once for the class because of @BeforeClass.
        servers();
    }

    private static void selectPage(android.app.Activity activity, int pager, int page) {
        ((ViewPager) activity.findViewById(pager)).setCurrentItem(page, false);
        idle();
    }

    @Test
    public void introducerSeesRebatesClaimsThemAndReadsTheReportAndReferralCode() throws Exception {
        Member introducer = trader("WalletLinks_introducer", 0);
        Member friend = trader("WalletLinks_friend", 0);
        // The friend link, the rebate record and the claimable amount are all written under the
        // one lock.
        synchronized (State.class) {
            friend.introducer = introducer.account;
            // What the stand-in books for the introducer when the friend finishes an order of 1000.
            JsonObject rebate = new JsonObject();
            // LocalDate.toString gives the ISO year-month-day form, the same text the detail
            // intent's "date" extra is compared with further down.
            rebate.addProperty("date", LocalDate.now().toString());
            rebate.addProperty("nickname", friend.nick);
            rebate.addProperty("depositQuantity", 1000);
            rebate.addProperty("introduceBackQuantity", new BigDecimal("1.00"));
            // computeIfAbsent creates the "rebates" array on first use, and the record is then
            // appended to it.
            introducer.records.computeIfAbsent("rebates", k -> new com.google.gson.JsonArray()).add(rebate);
            // Claiming this 1.00 is what should raise the introducer's G balance from 0 to 1, as
            // checked after the claim.
            introducer.amounts.put("rebateToClaim", new BigDecimal("1.00"));
        }
        login(introducer.account);
        IntroducerSwitchActivity activity = Robolectric.buildActivity(IntroducerSwitchActivity.class).setup().get();
        View rebates = page(activity.getSupportFragmentManager(), IntroduceRebateMoneyFragment.class).getView();
        // waitText returns the text it matched, so the assertion holds once the wait has passed.
        assertEquals("1", waitText(rebates.findViewById(R.id.introducer_total_text_view), "1"));
        waitText(rebates.findViewById(R.id.rebate_total_text_view), "1");

        rebates.findViewById(R.id.claim_button).performClick();
        RecyclerView receipts = rebates.findViewById(R.id.recyclerView);
        // After the claim, the receipts list must hold at least one row.
        rows(receipts, 1);
        assertTrue(rowTexts(receipts, 0).contains("1"));
        assertEquals(0, coin(introducer, "G", "balance").compareTo(BigDecimal.ONE));

        selectPage(activity, R.id.introducer_switch_view_pager, 1);
        RecyclerView report = page(activity.getSupportFragmentManager(), IntroduceRebateMoneyReportFragment.class)
                .getView().findViewById(R.id.recyclerView);
        rows(report, 1);
        // Laid out first, so that findViewHolderForAdapterPosition can return a holder for row 0.
        layout(report);
        View detail = findClickable(report.findViewHolderForAdapterPosition(0).itemView);
        detail.performClick();
        Intent next = nextStarted(activity);
        assertEquals(IntroduceFeedBackDetailActivity.class.getName(), next.getComponent().getClassName());
        // The row's date reaches the detail screen unchanged as the "date" extra.
        assertEquals(LocalDate.now().toString(), next.getStringExtra("date"));

        selectPage(activity, R.id.introducer_switch_view_pager, 2);
        View code = page(activity.getSupportFragmentManager(), IntroducerQrCodeFragment.class).getView();
        // A drawable being set shows that the QR code image was produced.
        assertNotNull(((ImageView) code.findViewById(R.id.introducer_qr_code_image_view)).getDrawable());
        assertTrue(((TextView) code.findViewById(R.id.my_introduce_code_text_view)).getText().length() > 0);
    }

    /** The first clickable view under the row (its "detail" button). */
    private static View findClickable(View v) {
        // Searches children before the view itself and in child order. It returns the first view
        // found with a click listener, and the row view only when none of its descendants has one.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findClickable(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return v.hasOnClickListeners() ? v : null;
    }

    @Test
    public void myMessagesAreListedPerTabAndOpenTheirContent() throws Exception {
        Member m = trader("WalletLinks_reader", 0);
        login(m.account);
        MyMessageActivity activity = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        RecyclerView list = TestHost.waitFor(() -> activity.findViewById(R.id.list_recycler_view), 10_000);
        // The first tab must list at least two messages, the first containing "Welcome".
        rows(list, 2);
        assertTrue(rowTexts(list, 0).contains("Welcome"));

        TabLayout tabs = activity.findViewById(R.id.my_message_tab_layout);
        // Selecting tab 1 swaps the list, and idle lets that run.
        tabs.getTabAt(1).select();
        idle();
        RecyclerView personal = TestHost.waitFor(() -> {
            RecyclerView l = activity.findViewById(R.id.list_recycler_view);
            // The lookup by id could still find the old list, so the wait accepts only a different
            // instance whose adapter holds exactly one item.
            return l != list && l != null && l.getAdapter() != null && l.getAdapter().getItemCount() == 1 ? l : null;
        }, 10_000);
        assertTrue(rowTexts(personal, 0).contains("Your account"));
        clickRow(personal, 0);
        // The click only records the intent to open the message content, which is checked by
        // class.
        assertEquals(MyMessageContentActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** Tells the list's scroll listeners that it was scrolled to its end. */
    @SuppressWarnings("unchecked")
    private static void scrolled(RecyclerView list) throws Exception {
        // Laid out first, so the listeners see a list with its rows in place.
        layout(list);
        // Reflection reads RecyclerView's private list of scroll listeners.
        Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        listeners.setAccessible(true);
        // Iterating over a copy means a listener that adds or removes listeners inside onScrolled
        // cannot break the loop.
        for (RecyclerView.OnScrollListener listener : new ArrayList<>((List<RecyclerView.OnScrollListener>) listeners.get(list))) {
            // dx 0 and dy 1 report a downward scroll of one pixel.
            listener.onScrolled(list, 0, 1);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void qrPaymentTabShowsTheReceiveCodeAndThePaymentHistory() throws Exception {
        Member m = trader("WalletLinks_payee", 0);
        Member payer = trader("WalletLinks_payer", 0);
        synchronized (State.class) {
            // What the stand-in books for the payee when the payer remits 25, twelve times: two pages.
            for (int i = 0; i < 12; i++) {
                JsonObject remit = new JsonObject();
                remit.addProperty("id", "R-WalletLinks" + i);
                remit.addProperty("trade_type", "receive");
                remit.addProperty("trader_id", payer.uid);
                remit.addProperty("trader_nickname", payer.nick);
                remit.addProperty("quantity", "25");
                remit.addProperty("fee", "0");
                // Times are truncated to whole seconds and spaced one second apart: i = 0 is 60 s
                // ago and i = 11 is 71 s ago, so no two are equal.
                remit.addProperty("create_date", Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60 + i).toString());
                m.records.computeIfAbsent("remits", k -> new com.google.gson.JsonArray()).add(remit);
            }
        }
        // The first request for the second page fails; the next scroll asks for it again.
        Router app = UtilsServerSwitches.router(StandInServers.API);
        // Reflection reads the router's private "exact" map to get the current handler for this
        // path, so it can be wrapped now and put back later.
        Field exact = Router.class.getDeclaredField("exact");
        exact.setAccessible(true);
        Router.Endpoint remits = ((Map<String, Router.Endpoint>) exact.get(app)).get("/member/remit/list-finish");
        AtomicBoolean failed = new AtomicBoolean();
        // The failed flag is false only the first time. The first request where c.p("page") is "2"
        // gets error 10301, and every later request goes to the original handler.
        app.on("/member/remit/list-finish", c -> "2".equals(c.p("page")) && !failed.getAndSet(true)
                ? Router.Reply.error(10301, "History is paused") : remits.handle(c));
        login(m.account);
        MainActivity main = main(FragmentType.qrCodePayment, null);
        QrCodeSwitchFragment tab = shown(main, QrCodeSwitchFragment.class);
        View payee = page(tab.getChildFragmentManager(), PayeeQrCodeFragment.class).getView();
        assertNotNull(((ImageView) payee.findViewById(R.id.payee_qrcode_image_view)).getDrawable());

        ViewPager pager = tab.getView().findViewById(R.id.qr_code_switch_view_pager);
        // getCount() - 1 selects the last page, where the payment history is.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        RecyclerView history = page(tab.getChildFragmentManager(), QrCodePaymentRecordFragment.class).getView().findViewById(R.id.recyclerView);
        try {
            // First page of 10 rows. The first scroll asks for page 2, which fails with the
            // dialog. The second scroll asks again and brings the list to 12.
            rows(history, 10);
            scrolled(history);
            confirm("History is paused");
            scrolled(history);
            assertEquals(12, rows(history, 12));
        } finally {
            // Restoring in finally means later requests reach the original handler even when an
            // assertion above fails.
            app.on("/member/remit/list-finish", remits);
        }
        // Row 0 must name the payer.
        assertTrue(rowTexts(history, 0).contains(payer.nick));
        clickRow(history, 0);
        assertEquals(QrCodePaymentDetailActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void yueBaoDepositIsCheckedThenMovesCoinsAndIsRecorded() throws Exception {
        // The saver starts with 500 main coins.
        Member m = trader("WalletLinks_saver", 500);
        login(m.account);
        YueBaoBalanceSwitchActivity activity = Robolectric.buildActivity(YueBaoBalanceSwitchActivity.class).setup().get();
        View view = page(activity.getSupportFragmentManager(), YueBaoDepositsWithdrawalsFragment.class).getView();
        EditText number = view.findViewById(R.id.number_edit_text);
        TextView error = view.findViewById(R.id.custom_amount_range_error_text_view);
        ((EditText) view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);

        // Below the minimum and above the balance are refused on the screen.
        TestHost.waitFor(() -> {
            number.setText("50");
            return error.getText().toString().trim().isEmpty() ? null : Boolean.TRUE;
        }, 10_000);
        // 50 is below the minimum of 100, which fills the deposit_min message.
        assertEquals(ResourceUtil.getString(R.string.deposit_min, 100), error.getText().toString());
        number.setText("600");
        // 600 is more than the 500 held.
        assertEquals(ResourceUtil.getString(R.string.Insufficient_quantity), error.getText().toString());

        number.setText("200");
        view.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        confirm(ResourceUtil.getString(R.string.successful_operation));
        // 200 moved out of 500 leaves 300. compareTo ignores scale.
        assertEquals(0, coin(m, "G", "balance").compareTo(new BigDecimal(300)));

        // Opened again, the record tab lists the deposit.
        YueBaoBalanceSwitchActivity again = Robolectric.buildActivity(YueBaoBalanceSwitchActivity.class).setup().get();
        selectPage(again, R.id.yuebao_balance_switch_view_pager, 1);
        View record = page(again.getSupportFragmentManager(), YueBaoDepositRecordFragment.class).getView();
        // Polls until the record fragment's view holds a RecyclerView.
        RecyclerView list = TestHost.waitFor(() -> findList(record), 10_000);
        rows(list, 1);
        assertTrue(rowTexts(list, 0).contains("200"));
    }

    /**
     * Depth-first search in child order for the first RecyclerView, the view itself included. It
     * returns null when there is none or when v is null.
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
}
