/*
 * Drives the confirmation dialogs shown before money moves, and the receiving-account picker of a
 * sell order, through the screens that open them, with members and balances set up through the
 * ViewsUtilsTestSupport helpers. Each money test signs a member in, fills the form, presses send,
 * reads the first row of the select dialog that opens, then closes it by tapping its background
 * and checks through coin() or the member's records that nothing changed. The account-picker test
 * taps rows in a set order to hit the three-bank and one-Alipay limits, closes the picker, and
 * reopens it over the earlier choice.
 */
package net.soldevel.Dialog;

import static net.soldevel.ViewsUtilsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import net.soldevel.Fragment.ExchangeOrderFragment;
import net.soldevel.Fragment.UsdtExchangeFragment;
import net.soldevel.Fragment.UsdtTransactionOutFragment;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.activities.CouponExchangeActivity;
import net.soldevel.presenter.activities.CouponMallActivity;
import net.soldevel.presenter.activities.QrCodePaymentActivity;
import net.soldevel.presenter.activities.UsdtActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/**
 * The confirmations shown before money moves (USDT exchange and withdrawal, QR payment, voucher)
 * and the receiving-account picker of a sell order, driven through the screens that open them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialDialogsJobsTest {

    /**
     * Started once for the class; every test signs in and reads balances against these servers.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Closes a trial the way a tap outside its content would, by clicking the dialog's root
     * layout, and asserts it closed, so nothing was confirmed.
     */
    private static void dismiss(Dialog dialog) {
        dialog.findViewById(R.id.dialog_select_root_linear_layout).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Opens the USDT screen and switches its pager without animation to the given page (0 for
     * exchange and 2 for withdrawal in these tests); idling lets the page's fragment attach before
     * it is looked up.
     */
    private static UsdtActivity usdt(int page) {
        UsdtActivity activity = Robolectric.buildActivity(UsdtActivity.class,
                UsdtActivity.newIntent(RuntimeEnvironment.getApplication(), "0")).setup().get();
        ((ViewPager) activity.findViewById(R.id.usdt_view_pager)).setCurrentItem(page, false);
        idle();
        return activity;
    }

    // The exchange trial shows what comes in, what goes out, the rate and the time; closing it exchanges nothing.
    @Test
    public void usdtExchangeTrialShowsBothSidesAndClosingItExchangesNothing() throws Exception {
        // The 1000 passed to trader() is the G balance the screen must show as 1,000 before the
        // form is filled.
        Member m = trader("TrialDialogs_exchange", 1000);
        login(m.account);
        View view = page(usdt(0).getSupportFragmentManager(), UsdtExchangeFragment.class).getView();
        // The balance text carries a thousands separator, so the wait matches 1,000 rather than
        // 1000.
        TestHost.waitFor(() -> text(view, R.id.available_balance_text_view).contains("1,000") ? true : null, 10_000);
        ((EditText) view.findViewById(R.id.out_amount)).setText("500");
        ((EditText) view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);
        view.findViewById(R.id.transform_button).performClick();
        // A remind_transfer_wallet alert comes first, and only its OK leads to the trial.
        alertWith(ResourceUtil.getString(R.string.remind_transfer_wallet)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog trial = selectDialog();
        View row = dialogRow(0);
        // 500 G coins at a rate of 0.14 give 70 USDT (500 × 0.14).
        assertEquals("70USDT", text(row, net.soldevel.gplayer_a.R.id.buy_price_text_view));
        assertEquals("500G coins", text(row, net.soldevel.gplayer_a.R.id.deduction_amount_text_view));
        assertEquals("0.14", text(row, net.soldevel.gplayer_a.R.id.tran_rate_text_view));
        // The time is a date with hour and minute, seconds optional.
        assertTrue(text(row, net.soldevel.gplayer_a.R.id.time_text_view).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}(:\\d{2})?"));
        dismiss(trial);
        // After closing, the G balance is still 1000 and USDT still zero.
        assertEquals(0, coin(m, "G", "balance").compareTo(new BigDecimal(1000)));
        assertEquals(0, coin(m, "USDT", "balance").signum());
    }

    // The withdrawal trial shows amount, amount after the fee, the fee and the address; closing it sends nothing.
    @Test
    public void usdtWithdrawalTrialShowsTheFeeAndClosingItSendsNothing() throws Exception {
        Member m = trader("TrialDialogs_out", 0);
        // The USDT balance is set to 50 directly, as the member is made with none.
        setCoin(m, "USDT", 50);
        login(m.account);
        View view = page(usdt(2).getSupportFragmentManager(), UsdtTransactionOutFragment.class).getView();
        TestHost.waitFor(() -> text(view, R.id.title_out_amount_text_view).contains("50") ? true : null, 10_000);
        String address = "0x52908400098527886E0F7030069857D2E4169EE7";
        ((EditText) view.findViewById(R.id.address_edit_text)).setText(address);
        ((EditText) view.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);
        EditText amount = view.findViewById(R.id.out_amount_edit_text);
        // The field is cleared and 20 is typed one character at a time; each append fires the
        // field's text-change callbacks separately, as typing does.
        amount.setText("");
        for (char c : "20".toCharArray()) {
            amount.append(String.valueOf(c));
        }
        view.findViewById(R.id.send_button).performClick();
        Dialog trial = selectDialog();
        View row = dialogRow(0);
        assertEquals("USDT", text(row, net.soldevel.gplayer_a.R.id.coin_type_text_view));
        // 20 USDT with a 1 USDT fee leaves 19 to arrive at the address.
        assertEquals("20", text(row, net.soldevel.gplayer_a.R.id.amount_text_view));
        assertEquals("19", text(row, R.id.actual_amount_text_view));
        assertEquals("1USDT", text(row, net.soldevel.gplayer_a.R.id.fee_text_view));
        assertEquals(address, text(row, net.soldevel.gplayer_a.R.id.address_text_view));
        dismiss(trial);
        // The USDT balance stays at 50.
        assertEquals(0, coin(m, "USDT", "balance").compareTo(new BigDecimal(50)));
    }

    // The payment trial shows amount, fee, total, the payee and the balance left; closing it pays nothing.
    @Test
    public void qrPaymentTrialShowsTotalAndBalanceLeftAndClosingItPaysNothing() throws Exception {
        Member payer = trader("TrialDialogs_payer", 1000);
        login(payer.account);
        // trader02 is a member the server already holds; their G balance is read now to compare
        // after closing.
        Member payee = State.get().byAccount("trader02");
        BigDecimal before = coin(payee, "G", "balance");
        // The screen is opened naming the payee and its uid; the other values are passed as they
        // stand.
        QrCodePaymentActivity pay = Robolectric.buildActivity(QrCodePaymentActivity.class, QrCodePaymentActivity.newIntent(
                RuntimeEnvironment.getApplication(), "Market Two", payee.uid, "1000", "20000", "10")).setup().get();
        ((EditText) pay.findViewById(R.id.out_amount_edit_text)).setText("100");
        pay.findViewById(R.id.send_button).performClick();
        Dialog trial = selectDialog();
        View row = dialogRow(0);
        // 100 paid with a fee of 0.1 makes a total of 100.1 (100 + 0.1), and the balance of 1000
        // less 100.1 leaves 899.9.
        assertTrue(text(row, R.id.payment_amount_text_view), text(row, R.id.payment_amount_text_view).equals("100 G coins"));
        assertTrue(text(row, R.id.handling_fee_amount_text_view).equals("0.1 G coins"));
        assertTrue(text(row, R.id.payment_total_amount_text_view).equals("100.1 G coins"));
        assertEquals("Market Two", text(row, R.id.payee_nickname_text_view));
        assertEquals(payee.uid, text(row, R.id.payee_id_text_view));
        assertTrue(text(row, R.id.balance_after_payment_text_view).equals("899.9 G coins"));
        dismiss(trial);
        // Neither the payee's G balance nor the payer's noCharged 1000 has moved.
        assertEquals(0, coin(payee, "G", "balance").compareTo(before));
        assertEquals(0, coin(payer, "G", "noCharged").compareTo(new BigDecimal(1000)));
    }

    // The voucher summary shows face value × count and the price × count; closing it redeems nothing.
    @Test
    public void voucherTrialShowsAmountAndTotalForTheCountAndClosingItRedeemsNothing() throws Exception {
        Member m = trader("TrialDialogs_coupon", 1000);
        login(m.account);
        CouponMallActivity mall = Robolectric.buildActivity(CouponMallActivity.class).setup().get();
        RecyclerView categories = mall.findViewById(R.id.mall_category_recycler_view);
        // Categories come from the server, so the mall waits until the list holds at least one.
        TestHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() > 0 ? true : null, 10_000);
        row(categories, 0).performClick();
        // The exchange screen is built from the intent the mall started when category 0 was
        // tapped.
        CouponExchangeActivity exchange = Robolectric.buildActivity(CouponExchangeActivity.class,
                shadowOf(mall).getNextStartedActivity()).setup().get();
        // Voucher types load asynchronously; getTypeOptions() stays empty until they arrive.
        TestHost.waitFor(() -> exchange.getTypeOptions().isEmpty() ? null : true, 10_000);
        // Each pair is a field to open and the picker row to tap: type row 0, face value row 1,
        // count row 1.
        int[][] picks = {{R.id.coupon_type_text_view, 0}, {R.id.coupon_amount_text_view, 1}, {R.id.coupon_count_text_view, 1}};
        for (int[] pick : picks) {
            exchange.findViewById(pick[0]).performClick();
            Dialog d = selectDialog();
            dialogRow(pick[1]).performClick();
            // Some pickers close on a tap and others only on complete, so complete is pressed only
            // if the picker is still open.
            if (d.isShowing()) {
                d.findViewById(R.id.dialog_select_complete_text_view).performClick();
            }
            idle();
        }
        ((EditText) exchange.findViewById(R.id.transaction_password_edit_text)).setText(TRANSPASS);
        exchange.findViewById(R.id.send_button).performClick();
        Dialog trial = selectDialog();
        View row = dialogRow(0);
        // Two vouchers of 100 at 98 coins each.
        assertEquals("100", text(row, net.soldevel.gplayer_a.R.id.denomination_text_view));
        // Two vouchers of face value 100 make 200, and two at 98 coins make 196 (2 × 98), followed
        // by the coin type shown in the same row.
        assertEquals("200", text(row, net.soldevel.gplayer_a.R.id.amount_text_view));
        assertEquals("2" + ResourceUtil.getString(R.string.sheets), text(row, R.id.count_text_view));
        assertEquals("196" + text(row, net.soldevel.gplayer_a.R.id.coin_type_text_view), text(row, R.id.total_text_view));
        dismiss(trial);
        // Closing left no coupons record on the member, and available G stays at 1000.
        assertNull(m.records.get("coupons"));
        assertEquals(0, coin(m, "G", "available").compareTo(new BigDecimal(1000)));
    }

    // Receiving accounts of a sell order — at most three bank cards and one Alipay code, also when the
    // picker is opened again over an earlier choice; account numbers are masked.
    @Test
    public void sellOrderTakesAtMostThreeBanksAndOneAlipayAlsoOnReopening() throws Exception {
        Member m = trader("TrialDialogs_accounts", 1000);
        synchronized (State.class) {
            // Banks and QR codes are added only when the member has no banks, so a member that
            // already holds them is not given duplicates.
            if (m.banks.size() == 0) {
                for (String name : new String[]{"Bank A", "Bank B", "Bank C", "Bank D"}) {
                    JsonObject bank = new JsonObject();
                    // Each account number is 62220000, then 1111 times its position (1111 for Bank
                    // A up to 4444 for Bank D), then 2222; Bank A's is 6222000011112222, shown
                    // masked as 6222********2222.
                    bank.addProperty("account", "62220000" + (1111 * (m.banks.size() + 1)) + "2222");
                    bank.addProperty("bankno", "1");
                    bank.addProperty("bid", "B-" + name);
                    bank.addProperty("branch", "Main");
                    bank.addProperty("deprecation", false);
                    bank.addProperty("name", name);
                    bank.addProperty("username", m.account);
                    m.banks.add(bank);
                }
                for (String id : new String[]{"Q-pay1", "Q-pay2"}) {
                    // The two Alipay codes are deep copies of trader01's first QR code with new
                    // ids, so trader01's own entry is not changed.
                    JsonObject qr = State.get().byAccount("trader01").qrCodes.get(0).getAsJsonObject().deepCopy();
                    qr.addProperty("qrCodeID", id);
                    m.qrCodes.add(qr);
                }
            }
        }
        login(m.account);
        MainActivity main = main(FragmentType.exchangeOrder, null);
        View form = shown(main, ExchangeOrderFragment.class).getView();
        form.findViewById(R.id.sale_button).performClick();
        idle();
        form.findViewById(R.id.pay_type_btn).performClick();
        Dialog picker = selectDialog();
        RecyclerView list = picker.findViewById(R.id.dialog_select_recycler_view);
        // Six rows: the four banks at 0 to 3, then the two codes at 4 and 5.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).contains("6222********2222"));
        // Banks A, B and C are picked, a fourth bank is refused with bank_three, the first code is
        // picked, a second is refused with other_payment_one, then C is tapped again to unpick it,
        // leaving A, B and the first code.
        tap(list, 0, 1, 2);
        tap(list, 3);
        refused(R.string.bank_three);
        tap(list, 4);
        tap(list, 5);
        refused(R.string.other_payment_one);
        tap(list, 2);
        picker.findViewById(R.id.dialog_select_complete_text_view).performClick();
        idle();

        // Again over Bank A, Bank B and the first Alipay code: a third bank is still allowed, a second Alipay is not.
        form.findViewById(R.id.pay_type_btn).performClick();
        picker = selectDialog();
        list = picker.findViewById(R.id.dialog_select_recycler_view);
        // Reopened, the picker starts from A, B and the first code, so Bank D can still be the
        // third bank but the second code is refused and stays unchecked.
        tap(list, 3);
        assertTrue(selected(list, 3));
        tap(list, 5);
        refused(R.string.other_payment_one);
        assertFalse(selected(list, 5));
        picker.findViewById(R.id.dialog_select_complete_text_view).performClick();
        idle();
        String chosen = ((TextView) form.findViewById(R.id.pay_type_text)).getText().toString();
        // The summary names A, B and D but not C.
        assertTrue(chosen, chosen.contains("Bank A") && chosen.contains("Bank B") && chosen.contains("Bank D") && !chosen.contains("Bank C"));
    }

    /**
     * Taps each row in turn and idles after each, so a refusal alert from one tap shows before the
     * next.
     */
    private static void tap(RecyclerView list, int... positions) throws Exception {
        for (int position : positions) {
            row(list, position).performClick();
            idle();
        }
    }

    /** The row's check mark, as the user sees it. */
    private static boolean selected(RecyclerView list, int position) throws Exception {
        // Read from the drawable's creating resource: order_btn_select_1 is the checked mark.
        android.widget.ImageView check = row(list, position).findViewById(R.id.account_check);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.order_btn_select_1;
    }

    /**
     * Expects the alert with the given message and presses OK to close it before the next tap.
     */
    private static void refused(int message) throws Exception {
        AlertDialog error = alertWith(ResourceUtil.getString(message));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
