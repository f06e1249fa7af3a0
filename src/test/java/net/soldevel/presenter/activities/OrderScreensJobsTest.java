/*
 * Robolectric tests of market trading on trader01's orders, whose nick is "Market One". They cover
 * buying and paying, quantity checks on a buy, selling into a buy order through the fee trial and
 * a cancelled lock, the cancelled-order screen, and the trade blacklist. Each test gets a funded
 * member with a bank card from trader(), which logs it in. marketItem() fetches the current market
 * order through the API, and buy() drives ExchangeBuyActivity up to the lock screen's intent.
 * Logins switch between the member and trader01 so each side can act. The class runs with
 * ScreenJobsSupport.RealSleepClock as a shadow.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.CoreJobsSupport.signInOnDevice;
import static net.soldevel.presenter.activities.ScreenJobsSupport.clickRow;
import static net.soldevel.presenter.activities.ScreenJobsSupport.dialogWith;
import static net.soldevel.presenter.activities.ScreenJobsSupport.fund;
import static net.soldevel.presenter.activities.ScreenJobsSupport.login;
import static net.soldevel.presenter.activities.ScreenJobsSupport.member;
import static net.soldevel.presenter.activities.ScreenJobsSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.ViewsUtilsTestSupport;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.ExchangeItem;
import net.soldevel.presenter.entities.Order;
import net.soldevel.presenter.entities.OrderCancel;
import net.soldevel.presenter.entities.OrderQueryFilter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.Member;
import standin.server.State;
import standin.server.StandInServers;

/**
 * Taking a market order (data.json's traders), paying it on
 * the coin supplier's page, the finished and cancelled order details, the trade blacklist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenJobsSupport.RealSleepClock.class)
public class OrderScreensJobsTest {
    /**
     * Prefixes the accounts this class creates, apart from those MemberScreensJobsTest creates
     * under its own prefix.
     */
    private static final String PREFIX = "OrderScreensJobs";

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @Before
    public void appStarted() throws Exception {
        ScreenJobsSupport.appStarted();
    }

    /** A member with a bank card of the kind trader01's sell order takes, logged in. */
    private static Member trader(String name) throws Exception {
        // Login password "Passw0rd1" and trade password "trade77"; the buy screens type "trade77"
        // as the transaction password.
        Member m = member(PREFIX + name, "Passw0rd1", "trade77");
        // The card is added only when the member has no bank yet, so a member that already has
        // banks keeps them unchanged.
        if (m.banks.size() == 0) {
            JsonObject bank = new JsonObject();
            bank.addProperty("account", "62220000000009999");
            bank.addProperty("bankno", "1");
            // The bid is built from the member's uid, so each member's card id differs.
            bank.addProperty("bid", "B-" + m.uid);
            bank.addProperty("branch", "West");
            bank.addProperty("deprecation", false);
            bank.addProperty("name", "Bank of Test One");
            bank.addProperty("username", m.nick);
            m.banks.add(bank);
        }
        // fund runs before login, and login comes last, so the session belongs to this member.
        fund(m, 5000);
        login(m.account, "Passw0rd1");
        return m;
    }

    /** The market order of this type posted by "Market One", as ExchangeFragment lists it. */
    private static ExchangeItem marketItem(String orderType) throws Exception {
        // ApiCallback needs an Activity, so a plain AboutUsActivity is built just to host the
        // reply.
        android.app.Activity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        AtomicReference<ExchangeItem> item = new AtomicReference<>();
        // Each call queries the server again, so later calls see the order's current quantity; the
        // sell test relies on this.
        PostAPI.getInstance().orderqueryFilter(orderType, "1", "10", "", "", "", "", "", "", "",
                new ApiCallback(host, APItype.orderqueryFilter) {
                    @Override
                    public void onValidResponse(Object o) {
                        for (Order order : ((OrderQueryFilter) o).getOrders()) {
                            if ("Market One".equals(order.getOriginPlatformUserNick())) {
                                // If several orders by "Market One" came back, the last one in the
                                // list would win.
                                item.set(new ExchangeItem(order, false));
                            }
                        }
                    }
                });
        // Waits until the reply set the item; with no matching order, the wait would run out.
        return TestHost.waitFor(item::get, 10_000);
    }

    /** Buy side: locks 100 coins of trader01's sell order and opens the lock. */
    private static Intent buy(Member m) throws Exception {
        ExchangeItem item = marketItem("sell");
        ExchangeBuyActivity screen = Robolectric.buildActivity(ExchangeBuyActivity.class,
                ExchangeBuyActivity.newInstance(org.robolectric.RuntimeEnvironment.getApplication(), item, null, "sell")).setup().get();
        ((EditText) screen.findViewById(R.id.xcoin_buy_amount)).setText("100");
        ((EditText) screen.findViewById(R.id.transaction_password_edit_text)).setText("trade77");
        screen.findViewById(R.id.send_button).performClick();
        Intent lock = nextStarted(screen);
        assertEquals(LockOrderInfoActivity.class.getName(), lock.getComponent().getClassName());
        return lock;
    }

    /**
     * Presses the positive button of whichever AlertDialog is showing latest; a dialog that is not
     * an AlertDialog, or one already closed, is not taken.
     */
    private static void confirm() throws Exception {
        AlertDialog dialog = TestHost.waitFor(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        }, 10_000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Buy from the market, say "I have paid", and see the order once the seller confirmed. */
    @Test
    public void buyPayAndSeeFinishedOrder() throws Exception {
        Member m = trader("buyer");
        Intent lock = buy(m);
        // The lock intent's extras identify the order for the pay and finish screens.
        String orderId = lock.getStringExtra("key_order_id");
        String serial = lock.getStringExtra("key_order_serial");
        // The seller is signed in on its own device, which the push service hands its pushes.
        signInOnDevice("trader01", "Trader01", "seller-device");

        CoinSuppliersBankInfoActivity pay = Robolectric.buildActivity(CoinSuppliersBankInfoActivity.class,
                CoinSuppliersBankInfoActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                        "", orderId, serial, FragmentType.exchange)).setup().get();
        // Saying "payment completed" asks for confirmation first; confirm() answers it.
        pay.findViewById(R.id.activity_payment_information_payment_completed_button).performClick();
        confirm();
        // Paid: its finish goes on to the final goal, the exchange tab of MainActivity.
        assertEquals(net.soldevel.MainActivity.class.getName(), nextStarted(pay).getComponent().getClassName());
        // The seller's pushes must include one naming orderPaid and this order's serial.
        assertTrue(State.takePushes("trader01").stream().anyMatch(p -> p.contains("orderPaid") && p.contains(serial)));

        // The seller confirms the payment from its own app.
        login("trader01", "Trader01");
        // Set only by a valid reply; the wait below ends as soon as it is non-null.
        AtomicReference<Boolean> reached = new AtomicReference<>();
        android.app.Activity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // trader01 confirms receipt through the API directly while logged in, standing in for the
        // seller's own app.
        PostAPI.getInstance().ordersetreached(orderId, serial, new ApiCallback(host, APItype.ordersetreached) {
            @Override
            public void onValidResponse(Object o) {
                reached.set(true);
            }
        });
        TestHost.waitFor(reached::get, 10_000);
        // The member logs back in, so the finished order is shown from the buyer's side.
        login(m.account, "Passw0rd1");

        FinishOrderActivity finished = Robolectric.buildActivity(FinishOrderActivity.class,
                FinishOrderActivity.newIntent(host, orderId, serial)).setup().get();
        TextView id = finished.findViewById(R.id.order_id_text);
        // The order id text filling in marks the detail as loaded, and the other fields are read
        // after it.
        TestHost.waitFor(() -> orderId.equals(id.getText().toString()) ? true : null, 10_000);
        assertEquals(serial, ((TextView) finished.findViewById(R.id.order_serial_text)).getText().toString());
        // The amount is the locked quantity followed by the R.string.renminbi unit, here "100"
        // plus that string.
        assertEquals("100" + ResourceUtil.getString(R.string.renminbi),
                ((TextView) finished.findViewById(R.id.order_amount_text)).getText().toString());
        assertEquals("Market One", ((TextView) finished.findViewById(R.id.sale_name_text)).getText().toString());
        assertEquals("Bank of Test One", ((TextView) finished.findViewById(R.id.depositary_bank_text)).getText().toString());
    }

    /** The market order's checks on the quantity: below the order's lower bound, not a multiple of its increment. */
    @Test
    public void buyRefusesQuantitiesOutsideTheOrder() throws Exception {
        trader("picky");
        ExchangeItem item = marketItem("sell");
        ExchangeBuyActivity screen = Robolectric.buildActivity(ExchangeBuyActivity.class,
                ExchangeBuyActivity.newInstance(org.robolectric.RuntimeEnvironment.getApplication(), item, null, "sell")).setup().get();
        EditText quantity = screen.findViewById(R.id.xcoin_buy_amount);
        TextView error = screen.findViewById(R.id.xcoin_buy_amount_error_msg);
        ((EditText) screen.findViewById(R.id.transaction_password_edit_text)).setText("trade77");
        // 50 is below the lower bound of 100, and the error repeats that bound.
        quantity.setText("50");
        screen.findViewById(R.id.send_button).performClick();
        assertEquals(ResourceUtil.getString(R.string.number_cannot_less_than_one, "100"), error.getText().toString());
        // 150 clears the lower bound but fails the increment check, which names
        // item.getIncrementBase().
        quantity.setText("150");
        screen.findViewById(R.id.send_button).performClick();
        assertEquals(ResourceUtil.getString(R.string.number_needs_times, item.getIncrementBase()), error.getText().toString());
        // Neither refusal started another screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Sends 200 coins to trader01's buy order from its sell screen; returns the screen once the fee trial shows. */
    private static ExchangeBuyActivity sellTwoHundred(ExchangeItem item) throws Exception {
        ExchangeBuyActivity screen = Robolectric.buildActivity(ExchangeBuyActivity.class,
                ExchangeBuyActivity.newInstance(org.robolectric.RuntimeEnvironment.getApplication(), item, null, "buy")).setup().get();
        ((EditText) screen.findViewById(R.id.xcoin_buy_amount)).setText("200");
        ((EditText) screen.findViewById(R.id.transaction_password_edit_text)).setText("trade77");
        screen.findViewById(R.id.send_button).performClick();
        // All 200 of the seller's coins are fee-free, so the trial asks no fee.
        assertEquals("0 ", ViewsUtilsTestSupport.text(ViewsUtilsTestSupport.dialogRow(0), R.id.fee_percent_amount_text_view));
        return screen;
    }

    /**
     * Sell side: selling into trader01's buy order goes through the fee trial dialog, then the
     * lock; the buyer cancelling the lock gives the order its quantity back, and the seller its fee-free coins.
     */
    @Test
    public void sellIntoBuyOrderThroughFeeTrialThenTheBuyerCancels() throws Exception {
        Member m = trader("seller");
        // The extra 200 are the coins this member sells.
        fund(m, 200);
        ExchangeItem item = marketItem("buy");
        ExchangeBuyActivity screen = sellTwoHundred(item);
        // Picking row 0 of the fee trial goes on to the lock.
        ScreenJobsSupport.pickInSelectDialog(0);
        Intent lock = nextStarted(screen);
        assertEquals(LockOrderInfoActivity.class.getName(), lock.getComponent().getClassName());
        // Locking takes exactly 200 off the buy order's quantity; a zero delta means exact
        // equality.
        assertEquals(item.getQuantity() - 200, marketItem("buy").getQuantity(), 0);

        // trader01 owns the buy order, so it can cancel the lock from its side.
        login("trader01", "Trader01");
        LockOrderInfoActivity locked = Robolectric.buildActivity(LockOrderInfoActivity.class, lock).setup().get();
        TextView quantity = locked.findViewById(R.id.quantity_text);
        // "200" shows that the lock's detail has loaded.
        TestHost.waitFor(() -> "200".equals(quantity.getText().toString()) ? true : null, 10_000);
        locked.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        android.app.Dialog reasons = dialogWith(ResourceUtil.getString(R.string.cancell_reason));
        reasons.findViewById(R.id.reason_type_btn).performClick();
        // Reason 0 is picked; with a reason set, confirming goes straight to CancelOrderActivity.
        DialogJobsSupport.pick(0);
        reasons.findViewById(R.id.confirm_cancel).performClick();
        assertEquals(CancelOrderActivity.class.getName(), nextStarted(locked).getComponent().getClassName());
        // The cancel gives the buy order back its full earlier quantity.
        assertEquals(item.getQuantity(), marketItem("buy").getQuantity(), 0);

        login(m.account, "Passw0rd1");
        // Selling 200 again as the member, the fee trial still asks no fee, so the seller's
        // fee-free coins came back with the cancel.
        sellTwoHundred(marketItem("buy"));
    }

    /** A cancelled order shows its counterpart, figures and the reason the code names. */
    @Test
    public void cancelledOrderShowsReason() {
        String json = "{\"orderId\":\"200001\",\"serialNumber\":\"20000107\",\"orderType\":\"sell\",\"traderNickname\":\"Market One\","
                + "\"isOwner\":false,\"lockQuantity\":300,\"lockAmount\":300,\"price\":1.0,\"paymentType\":\"Bank\","
                + "\"reason\":\"qrcodeQuota\",\"lockDate\":\"2024-03-01T08:30:00Z\"}";
        // The OrderCancel is built locally with Gson from JSON, not fetched from a server.
        OrderCancel cancel = new Gson().fromJson(json, OrderCancel.class);
        CancelOrderActivity screen = Robolectric.buildActivity(CancelOrderActivity.class,
                CancelOrderActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), cancel)).setup().get();
        // The reason code "qrcodeQuota" is shown as the text of R.string.third_limit.
        assertEquals(ResourceUtil.getString(R.string.third_limit), ((TextView) screen.findViewById(R.id.cancel_reason_text)).getText().toString());
        assertEquals("Market One", ((TextView) screen.findViewById(R.id.sale_name_text)).getText().toString());
        assertEquals("20000107", ((TextView) screen.findViewById(R.id.order_serial_text)).getText().toString());
        // The lockAmount of 300 is shown followed by the R.string.renminbi unit.
        assertEquals("300" + ResourceUtil.getString(R.string.renminbi), ((TextView) screen.findViewById(R.id.order_amount_text)).getText().toString());
        // The screen sets RESULT_OK as its result once it is open.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** A past trading partner is put on the blacklist, then taken off it. */
    @Test
    public void blacklistPastPartnerAndRemoveAgain() throws Exception {
        Member m = trader("banner");
        // The buy gives the member trader01 as a past trading partner, which the blacklist screen
        // then lists.
        buy(m);
        Member market = State.get().byAccount("trader01");

        BlacklistSettingActivity screen = Robolectric.buildActivity(BlacklistSettingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The one row is trader01, the only partner this member has traded with.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1 ? true : null, 10_000);
        clickRow(list, 0);
        screen.findViewById(R.id.addDeleteButton).performClick();
        // Only waits for the warning that blacklisted partners cannot trade; confirm() then
        // presses its positive button.
        dialogWith(ResourceUtil.getString(R.string.Blacklist_not_able_to_trade));
        confirm();
        // The server's banned set gains trader01's uid once the confirmation went through.
        TestHost.waitFor(() -> m.banned.contains(market.uid) ? true : null, 10_000);

        screen.findViewById(R.id.blacklistButton).performClick();
        // Switching to the blacklist view reloads the list; the wait ends when no dialog shows and
        // the one banned partner is listed.
        TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getItemCount() == 1 ? true : null, 10_000);
        assertEquals(ResourceUtil.getString(R.string.remove_blacklist),
                ((TextView) screen.findViewById(R.id.addDeleteButton)).getText().toString());
        // In this view the same button removes, and its label reads R.string.remove_blacklist.
        clickRow(list, 0);
        screen.findViewById(R.id.addDeleteButton).performClick();
        confirm();
        // Removing empties the banned set on the server.
        TestHost.waitFor(() -> m.banned.isEmpty() ? true : null, 10_000);
        // The list then shows no rows.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 0 ? true : null, 10_000);
    }
}
