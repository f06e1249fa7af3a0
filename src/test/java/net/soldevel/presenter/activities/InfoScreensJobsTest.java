/*
 * Robolectric tests for screens that mostly display data or take one action, each after logging in
 * a new account against servers started once for the class. Activities are built straight from
 * their intents, and asynchronous loads are awaited by polling. Effects on the server are checked
 * in the Member's records under the State lock. The tutorial test replaces one route on the API
 * router with an error reply and then a reordered reply. It restores the routes in a finally block
 * so later tests meet the normal server. Alerts are read and confirmed through the shared helpers.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.alert;
import static net.soldevel.presenter.activities.DialogJobsSupport.confirm;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.message;
import static net.soldevel.presenter.activities.DialogJobsSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.presenter.entities.MyMessage;
import net.soldevel.presenter.entities.Remit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Member;
import standin.server.Router;
import standin.server.StandInServers;
import standin.server.State;
import standin.server.UtilsServerSwitches;

/**
 * Member-level rules, reading a message and claiming its reward, tutorials,
 * the privacy policy, one QR payment record and the legacy recharge screens.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensJobsTest {

    /**
     * Runs once before any test in the class, since each test logs in against these servers.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * setup carries the activity through create, start and resume before returning it.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Parses a fresh unread message with a reward of 10 on every call, so each screen gets its own
     * copy.
     */
    private static MyMessage giftMessage() {
        return new Gson().fromJson("{\"messageID\":\"M2\",\"subject\":\"A gift\",\"createDate\":\"2024-01-02T00:00:00Z\","
                + "\"reward\":\"10\",\"rewardStatus\":\"1\",\"readStatus\":false,\"top\":false}", MyMessage.class);
    }

    /**
     * Searches the record's JSON text for the id in quotes, so "M2" does not match inside "M20".
     */
    private static boolean recorded(Member m, String kind, String id) {
        synchronized (State.class) {
            return m.records.containsKey(kind) && m.records.get(kind).toString().contains("\"" + id + "\"");
        }
    }

    @Test
    public void memberLevelRulesAreListed() throws Exception {
        login("InfoScreensJobs1", "");
        MemberLevelActivity a = open(MemberLevelActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.member_level_recycler_view);
        // The level rows arrive asynchronously, so the wait ends once the adapter has at least
        // one.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() > 0 ? true : null, 10_000);
        // An explicit measure and layout, 1080 wide and at most 4000 tall, lets the RecyclerView
        // create and bind its rows so texts can read them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Finish 10 orders") && shown.contains("Trade for 3 months"));
    }

    @Test
    public void aMessageIsShownMarkedReadAndItsRewardClaimedOnce() throws Exception {
        Member m = login("InfoScreensJobs2", "");
        MyMessageContentActivity a = open(MyMessageContentActivity.class,
                MyMessageContentActivity.newInstance(Robolectric.buildActivity(Activity.class).setup().get(), giftMessage()));
        assertEquals("A gift", text(a, R.id.cell_my_message_content_title));
        WebView web = a.findViewById(R.id.fragment_my_message_content_web_view);
        // Opening the message marks it read on the server; that call is asynchronous, so the
        // record is polled for.
        TestHost.waitFor(() -> recorded(m, "readMessages", "M2") ? true : null, 10_000);
        // The web view is loaded with the message body through loadDataWithBaseURL.
        assertEquals("Claim 10 coins with the button above.", shadowOf(web).getLastLoadDataWithBaseURL().data);

        TextView claim = a.findViewById(R.id.action_bar_right_icon_text_view);
        assertEquals("Receive gift", claim.getText().toString());
        // One tap claims the reward: the alert names the 10, the button turns into a disabled
        // "Received gift", RESULT_OK is set and the server records the claim.
        claim.performClick();
        AlertDialog gift = alert();
        assertTrue(message(gift), message(gift).startsWith("Congratulations! You received 10"));
        assertEquals("Received gift", claim.getText().toString());
        assertFalse(claim.isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(recorded(m, "claimedRewards", "M2"));

        // The list still offers the gift: the server refuses it as already received and the screen closes.
        MyMessageContentActivity stale = open(MyMessageContentActivity.class,
                MyMessageContentActivity.newInstance(a, giftMessage()));
        // This second claim reaches a server that has already recorded M2.
        stale.findViewById(R.id.action_bar_right_icon_text_view).performClick();
        confirm(alert(gift));
        // After the refusal alert is confirmed, the screen finishes and still returns RESULT_OK.
        assertTrue(stale.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stale).getResultCode());
    }

    @Test
    public void tutorialsHideMissingOnesAndOpenTheChosenImage() throws Exception {
        login("InfoScreensJobs3", "");
        // The API router lets this test replace one route's reply. restoreProfileArea sits in
        // finally so it runs even when an assertion fails.
        Router app = UtilsServerSwitches.router(StandInServers.API);
        try {
            // A row tapped after the list failed opens the image screen without an id.
            app.on("/settings/tutorial/list", c -> Router.Reply.error(10301, "Tutorials are paused"));
            NoviceTeachingActivity failed = open(NoviceTeachingActivity.class, new Intent());
            // The error reply raises an alert, which is confirmed before the row is tapped.
            confirm(alert());
            failed.findViewById(R.id.sell_g_coin_view).performClick();
            // With no list loaded, the row passes an empty image id rather than leaving the extra
            // out.
            assertEquals("", shadowOf(failed).getNextStartedActivity().getStringExtra("key_image_id"));
            // The rows keep their own images when the server sends the list in another order.
            app.on("/settings/tutorial/list", c -> {
                JsonObject reply = Router.Reply.ok();
                // Reverses the server's fixed tutorial list, so rows matched by position would get
                // the wrong image.
                JsonArray all = State.get().fixed("tutorials").getAsJsonArray();
                JsonArray reversed = new JsonArray();
                for (int i = all.size() - 1; i >= 0; i--) {
                    reversed.add(all.get(i));
                }
                reply.add("list", reversed);
                return reply;
            });
            tutorials();
        } finally {
            UtilsServerSwitches.restoreProfileArea();
        }
    }

    /**
     * Checks the screen against the reversed list: the transfer-in row hides, each row keeps its
     * own title, and the sell row opens its own image.
     */
    private void tutorials() throws Exception {
        NoviceTeachingActivity a = open(NoviceTeachingActivity.class, new Intent());
        View usdtIn = a.findViewById(R.id.usdt_transfer_in_view);
        // The transfer-in row ending GONE marks that the list has been applied.
        TestHost.waitFor(() -> usdtIn.getVisibility() == View.GONE ? true : null, 10_000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sell_g_coin_view).getVisibility());
        int[] rows = {R.id.important_information_view, R.id.recharge_view, R.id.withdrawal_view, R.id.buy_g_coin_view,
                R.id.sell_g_coin_view, R.id.order_view, R.id.usdt_transfer_out_view, R.id.usdt_transfer_in_view, R.id.kyc_in_view};
        int[] titles = {R.string.important_information, R.string.recharge_teaching, R.string.withdrawal_teaching,
                R.string.buy_g_teaching, R.string.selling_g_teaching, R.string.tutorial_pending_order,
                R.string.u_transfer_out_teaching, R.string.u_transfer_teaching, R.string.digital_rmb_upload_teaching};
        // rows[i] pairs with titles[i], so the two arrays must keep the same order.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(a.getString(titles[i]), texts(a.findViewById(rows[i])));
        }

        a.findViewById(R.id.sell_g_coin_view).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Even with the list reversed, the sell row still opens "tutorial2" and passes its own
        // title as the name.
        assertEquals("tutorial2", next.getStringExtra("key_image_id"));
        assertEquals(a.getString(R.string.selling_g_teaching), next.getStringExtra("key_teaching_name"));

        NoviceTeachingImageActivity image = open(NoviceTeachingImageActivity.class, next);
        assertEquals(next.getStringExtra("key_teaching_name"), text(image, R.id.title_view));
        ImageView view = image.findViewById(R.id.novice_teaching_image);
        // The image loads asynchronously; a non-null drawable shows it arrived.
        assertNotNull(TestHost.waitFor(view::getDrawable, 10_000));
    }

    @Test
    public void privacyPolicyClosesWithBack() throws Exception {
        login("InfoScreensJobs4", "");
        PrivatePolicyActivity a = open(PrivatePolicyActivity.class, new Intent());
        // This back view's id comes from the gplayer_a R class, unlike the other ids used here.
        a.findViewById(net.soldevel.gplayer_a.R.id.backTextView).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPaymentRecordShowsFeeAndPayeeAndAReceiptHidesThem() throws Exception {
        login("InfoScreensJobs5", "");
        Gson gson = new Gson();
        // trade_type "pay" selects the payment layout, with order id, fee and payee shown.
        Remit pay = gson.fromJson("{\"id\":\"R1\",\"trade_type\":\"pay\",\"trader_id\":\"100009\",\"trader_nickname\":\"Shop\","
                + "\"quantity\":\"12.5\",\"fee\":\"0.5\",\"create_date\":\"2024-01-02T00:00:00Z\"}", Remit.class);
        QrCodePaymentDetailActivity a = open(QrCodePaymentDetailActivity.class,
                QrCodePaymentDetailActivity.newIntent(RuntimeEnvironment.getApplication(), pay));
        assertEquals("Payment complete", text(a, R.id.titleTextView));
        assertEquals("R1", text(a, R.id.order_id_text));
        // Only the prefix of each amount is checked, so any text after the number is left free.
        assertTrue(text(a, R.id.amount_text).startsWith("12.5"));
        assertTrue(text(a, R.id.handling_fee_text).startsWith("0.5"));
        assertEquals("Shop", text(a, R.id.nickname_text));
        assertEquals("100009", text(a, R.id.id_text));

        Remit receipt = gson.fromJson("{\"id\":\"R2\",\"trade_type\":\"receive\",\"trader_id\":\"100010\",\"trader_nickname\":\"Payer\","
                + "\"quantity\":\"3\",\"fee\":\"0\",\"create_date\":\"2024-01-02T00:00:00Z\"}", Remit.class);
        QrCodePaymentDetailActivity r = open(QrCodePaymentDetailActivity.class,
                QrCodePaymentDetailActivity.newIntent(RuntimeEnvironment.getApplication(), receipt));
        // A "receive" record gets its own title and hides the order id and fee rows, but still
        // shows the other party's name.
        assertEquals("Receive completed", text(r, R.id.titleTextView));
        assertEquals(View.GONE, r.findViewById(R.id.order_id_view).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.handling_fee_view).getVisibility());
        assertEquals("Payer", text(r, R.id.nickname_text));
    }

    @Test
    public void rechargeScreensWarnCountDownAndCloseOnOk() throws Exception {
        login("InfoScreensJobs6", "");
        // All three recharge screens get the same checks in turn.
        for (Class<? extends Activity> type : java.util.Arrays.asList(RechargeByAlipay.class, RechargeByBank.class, RechargeByWechat.class)) {
            Activity a = open(type, new Intent());
            // The warning alert appears as soon as the screen opens.
            AlertDialog warning = alert();
            assertEquals("Please pay from an account in your own name.", message(warning));
            TextView countdown = a.findViewById(R.id.countdown_time_text);
            // The countdown shows minutes and seconds in the app's units ("14m59s").
            TestHost.waitFor(() -> countdown.getText().toString().matches("\\d\\dm\\d\\ds") ? true : null, 5_000);
            // Confirming the warning closes the screen; the simple class name labels a failure.
            confirm(warning);
            assertTrue(type.getSimpleName(), a.isFinishing());
        }
    }
}
