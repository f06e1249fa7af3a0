/*
 * Drives the voucher screens under Robolectric against StandInServers. A member is made and logged
 * in through ScreenJobsSupport, and each later screen is built by hand from the intent the
 * previous screen started. Assertions check both the views and the member's records and wallets
 * kept on the server. The servers start once for the class, while the @Before hook sets up the app
 * again before every test. Lists fill from server replies, so each step polls with
 * TestHost.waitFor before tapping.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.ScreenJobsSupport.clickRow;
import static net.soldevel.presenter.activities.ScreenJobsSupport.dialogWith;
import static net.soldevel.presenter.activities.ScreenJobsSupport.fund;
import static net.soldevel.presenter.activities.ScreenJobsSupport.login;
import static net.soldevel.presenter.activities.ScreenJobsSupport.member;
import static net.soldevel.presenter.activities.ScreenJobsSupport.nextStarted;
import static net.soldevel.presenter.activities.ScreenJobsSupport.pickInSelectDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Utils.ResourceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.Member;
import standin.server.StandInServers;

/** Voucher mall, redeeming, history and detail. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {
    /**
     * Accounts are built as PREFIX plus a role, so each test here gets a member with a distinct
     * account name.
     */
    private static final String PREFIX = "CouponJobs";

    @BeforeClass
    public static void startServers() {
        // Runs once before any test in the class. Every test then logs in and calls the app's APIs
        // against these servers.
        StandInServers.start();
    }

    @Before
    public void appStarted() throws Exception {
        // Runs before every test, so each starts from the app state that
        // ScreenJobsSupport.appStarted sets up.
        ScreenJobsSupport.appStarted();
    }

    /** A category picked in the mall, a voucher redeemed, the history opened. */
    @Test
    public void mallCategoryThenRedeemVoucher() throws Exception {
        // member takes an account, a login password and a transaction password. The third value is
        // the one typed into the exchange form later on.
        Member m = member(PREFIX + "buyer", "Passw0rd1", "trade77");
        // Funds 1000 coins so the redeem can be paid. The final assertion subtracts the cost from
        // this same figure.
        fund(m, 1000);
        login(m.account, "Passw0rd1");
        CouponMallActivity mall = Robolectric.buildActivity(CouponMallActivity.class).setup().get();
        RecyclerView categories = mall.findViewById(R.id.mall_category_recycler_view);
        // The adapter is set only after the category reply arrives, so the wait checks both for a
        // non-null adapter and for the two expected rows. Returning null keeps it polling for up
        // to 10 seconds.
        TestHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 2 ? true : null, 10_000);
        clickRow(categories, 0);
        // Robolectric records started activities instead of launching them. The intent is taken
        // from the shadow and used to build the next screen.
        Intent toExchange = shadowOf(mall).getNextStartedActivity();
        assertEquals(CouponExchangeActivity.class.getName(), toExchange.getComponent().getClassName());

        CouponExchangeActivity exchange = Robolectric.buildActivity(CouponExchangeActivity.class, toExchange).setup().get();
        // The type picker needs its options loaded from the server first. An empty list means the
        // reply has not come in yet.
        TestHost.waitFor(() -> exchange.getTypeOptions().isEmpty() ? null : true, 10_000);
        exchange.findViewById(R.id.coupon_type_text_view).performClick();
        // Each pickInSelectDialog call chooses a row in the dialog opened by the click before it.
        // Type, then amount, then count are chosen, in that order.
        pickInSelectDialog(0);
        exchange.findViewById(R.id.coupon_amount_text_view).performClick();
        pickInSelectDialog(1);
        exchange.findViewById(R.id.coupon_count_text_view).performClick();
        // Position 1 in the count list gives a count of "2", as the assertion below checks.
        pickInSelectDialog(1);
        assertEquals("Phone top-up", ((TextView) exchange.findViewById(R.id.coupon_type_text_view)).getText().toString());
        assertEquals("2", ((TextView) exchange.findViewById(R.id.coupon_count_text_view)).getText().toString());
        ((EditText) exchange.findViewById(R.id.transaction_password_edit_text)).setText("trade77");
        exchange.findViewById(R.id.send_button).performClick();
        // Sending brings up a further dialog, answered with position -1 before the history screen
        // is started.
        pickInSelectDialog(-1);

        Intent toHistory = nextStarted(exchange);
        assertEquals(CouponHistoryActivity.class.getName(), toHistory.getComponent().getClassName());
        // The server keeps one record per voucher. Two vouchers therefore give two entries, each
        // with amount 100.
        JsonArray coupons = m.records.get("coupons");
        assertEquals(2, coupons.size());
        assertEquals("100", coupons.get(0).getAsJsonObject().get("amount").getAsString());
        // 2 vouchers of 100 at 98 coins each.
        assertEquals(1000 - 196, m.wallets.get(0).getAsJsonObject().get("available").getAsInt());
    }

    /** The redeeming checks: a value before a type, and sending without a transaction password. */
    @Test
    public void redeemAsksForTypeBeforeValueAndForPassword() throws Exception {
        // This member is never funded, and no transaction password is typed before sending.
        Member m = member(PREFIX + "careless", "Passw0rd1", "trade77");
        login(m.account, "Passw0rd1");
        CouponMallActivity mall = Robolectric.buildActivity(CouponMallActivity.class).setup().get();
        RecyclerView categories = mall.findViewById(R.id.mall_category_recycler_view);
        TestHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 2 ? true : null, 10_000);
        // Row 1 is the second category, opened the same way as in the first test.
        clickRow(categories, 1);
        CouponExchangeActivity exchange = Robolectric.buildActivity(CouponExchangeActivity.class,
                shadowOf(mall).getNextStartedActivity()).setup().get();
        // Tapping the value before a type is chosen brings up the choose_merchant prompt instead
        // of the value list. dialogWith finds that prompt, and it is then dismissed.
        exchange.findViewById(R.id.coupon_amount_text_view).performClick();
        dialogWith(ResourceUtil.getString(R.string.choose_merchant)).dismiss();
        exchange.findViewById(R.id.send_button).performClick();
        // Sending with no password leaves a dialog showing. Only its showing is checked, not its
        // text.
        TestHost.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() ? true : null, 5_000);
        // No next screen and no voucher records show that the send stopped before any redeem
        // reached the server.
        assertNull(shadowOf(exchange).getNextStartedActivity());
        assertNull(m.records.get("coupons"));
    }

    /** The history lists redeemed vouchers; a row opens its detail with serial and password. */
    @Test
    public void historyRowOpensDetail() throws Exception {
        Member m = member(PREFIX + "holder", "Passw0rd1", "trade77");
        // The voucher record is written straight into the member's records, using the field names
        // the history and detail screens read. This way no redeem call is needed.
        JsonObject coupon = new JsonObject();
        coupon.addProperty("cpname", "Shopping card");
        coupon.addProperty("sn", "SN-0001");
        coupon.addProperty("cpw", "pw-0001");
        coupon.addProperty("amount", "200");
        coupon.addProperty("exdate", "2024-05-01T10:00:00Z");
        coupon.addProperty("ctype", "card");
        coupon.addProperty("endAt", "2025-05-01T10:00:00Z");
        coupon.addProperty("exid", "X-1");
        JsonArray records = new JsonArray();
        records.add(coupon);
        m.records.put("coupons", records);
        login(m.account, "Passw0rd1");

        CouponHistoryActivity history = Robolectric.buildActivity(CouponHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.list_recycler_view);
        // Exactly one row appears once the history reply is bound to the list.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1 ? true : null, 10_000);
        // no_data_list_layout is hidden when the list has rows.
        assertEquals(View.GONE, history.findViewById(R.id.no_data_list_layout).getVisibility());
        clickRow(list, 0);
        Intent toDetail = shadowOf(history).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), toDetail.getComponent().getClassName());

        // The detail screen is built from the intent the history row started. The name, serial and
        // password it shows therefore come from that row's record.
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, toDetail).setup().get();
        assertEquals("Shopping card", ((TextView) detail.findViewById(R.id.name_text_view)).getText().toString());
        assertEquals("SN-0001", ((TextView) detail.findViewById(R.id.serial_no_text_view)).getText().toString());
        assertEquals("pw-0001", ((TextView) detail.findViewById(R.id.password_text_view)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.copy_serial_no_button).getVisibility());
    }
}
