/*
 * Robolectric tests that drive LockOrderInfoActivity, and the FinishOrderActivity and
 * PayQrCodeInfoActivity screens it leads to, against servers started by StandInServers.start().
 * Each test logs in under its own account and locks a fresh order with lockTraderSellOrder. It
 * then opens the lock screen and acts through its buttons and dialogs. Results are checked in
 * three places: on screen, in the toast or next started intent, and on the server through
 * orderDetail. Switching the login between the buyer and trader01 inside a test changes which
 * side's view the next screen loads. Server replies arrive asynchronously, so every wait goes
 * through TestHost.waitFor with a ten-second limit.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.alert;
import static net.soldevel.presenter.activities.DialogJobsSupport.call;
import static net.soldevel.presenter.activities.DialogJobsSupport.confirm;
import static net.soldevel.presenter.activities.DialogJobsSupport.lockTraderSellOrder;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.message;
import static net.soldevel.presenter.activities.DialogJobsSupport.orderDetail;
import static net.soldevel.presenter.activities.DialogJobsSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.entities.OrderCancel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServers;
import standin.server.State;

/**
 * A locked order on LockOrderInfoActivity (pay with proof, confirm receipt, extend,
 * cancel with a reason, status changes), the finished order and the payee's QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class LockOrderJobsTest {

    /**
     * Runs once for the class, so all tests share one server state; the distinct login names keep
     * each test on its own member.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned, so
        // its views exist and its first requests are already sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the lock screen and returns only once the order detail has loaded from the server. The
     * quantity of the order lockTraderSellOrder locks reads "100", and until then the other fields
     * would still be empty.
     */
    private static LockOrderInfoActivity openLock(String[] order) throws Exception {
        LockOrderInfoActivity a = open(LockOrderInfoActivity.class, LockOrderInfoActivity.newIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), order[0], order[1], FragmentType.exchange));
        TextView quantity = a.findViewById(R.id.quantity_text);
        // The lambda returns null to keep polling and true to stop; every wait in these tests
        // follows that convention.
        TestHost.waitFor(() -> "100".equals(quantity.getText().toString()) ? true : null, 10_000);
        return a;
    }

    /**
     * Any id passed here must belong to a TextView, or the cast throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until a toast has been shown; each test here reads at most one toast, so the latest is
     * the one its last action raised.
     */
    private static String toast() throws Exception {
        return TestHost.waitFor(ShadowToast::getTextOfLatestToast, 10_000).toString();
    }

    @Test
    public void buyerNeedsAProofImageThenPaysWithIt() throws Exception {
        // The empty second argument is passed as the password for this login.
        login("LockOrderJobs1", "");
        String[] order = lockTraderSellOrder(false);
        LockOrderInfoActivity a = openLock(order);
        assertEquals("Market One", text(a, R.id.receive_user_name_text));
        assertEquals("62220000000000001", text(a, R.id.bank_account_no_text));
        assertEquals("Payment completed", text(a, net.soldevel.gplayer_a.R.id.send_button));

        // The first attempt has no proof image yet, so after the confirmation the screen shows the
        // error and sends nothing, as the server-side check below confirms.
        a.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        confirm(alert());
        assertEquals("Not pick image", text(a, R.id.payment_proof_error_text_view));
        assertFalse(orderDetail(order).getOrder().isPaid());

        Uri picked = Uri.parse("content://media/external/images/media/1");
        byte[] png = State.get().files.get("advert1");
        // Makes the screen's ContentResolver return these bytes when it opens the picked Uri; the
        // bytes are the server state's "advert1" file.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        a.findViewById(R.id.payment_proof_image_view).performClick();
        // Takes the gallery request the click started; receiveResult needs that same intent to
        // route the result back to the screen's onActivityResult.
        Intent gallery = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        a.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        confirm(alert());

        // Only the second attempt, which has the image, succeeds, and the order then counts as
        // paid with its proof complete.
        assertEquals("Order payment success", toast());
        assertTrue(orderDetail(order).getOrder().isPaid());
        assertTrue(orderDetail(order).getOrder().isPaymentProofComplete());
    }

    @Test
    public void sellerConfirmsReceiptAndTheFinishedOrderShowsTheBuyer() throws Exception {
        login("LockOrderJobs2", "");
        String[] order = lockTraderSellOrder(false);
        // Marks the order paid through the API directly, as the buyer, so the seller's screen
        // opens on a paid order.
        call(APItype.ordersetpaid, PostAPI.HttpMethod.POST, cb -> PostAPI.getInstance().ordersetpaid(order[0], order[1], cb));

        // The seller's session makes the same screen offer payment confirmation instead of
        // "Payment completed".
        login("trader01", "");
        LockOrderInfoActivity a = openLock(order);
        assertEquals("Confirm payment token", text(a, net.soldevel.gplayer_a.R.id.send_button));
        a.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        confirm(alert());

        assertEquals("Transaction complete", toast());
        // After a completed transaction the screen goes on to MainActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(orderDetail(order).isFinishOrder());

        // Back as the buyer, the finished order shows the seller's name, bank and card number.
        login("LockOrderJobs2", "");
        FinishOrderActivity finished = open(FinishOrderActivity.class,
                FinishOrderActivity.newIntent(a, order[0], order[1]));
        // An empty seller name means the detail has not arrived yet.
        TestHost.waitFor(() -> text(finished, R.id.sale_name_text).isEmpty() ? null : true, 10_000);
        assertEquals("Market One", text(finished, R.id.sale_name_text));
        assertEquals("Bank of Test One", text(finished, R.id.depositary_bank_text));
        assertEquals("62220000000000001", text(finished, R.id.bank_card_number_text));
    }

    @Test
    public void extendingOnceMovesTheDeadlineAndDisablesTheButton() throws Exception {
        login("LockOrderJobs3", "");
        String[] order = lockTraderSellOrder(false);
        LockOrderInfoActivity a = openLock(order);
        // Extending needs no confirmation dialog; one click sends the request.
        a.findViewById(R.id.activity_order_info_extend_button).performClick();

        assertEquals("Extend success", toast());
        // The button is disabled afterwards, so an order can be extended only once from this
        // screen.
        assertFalse(a.findViewById(R.id.activity_order_info_extend_button).isEnabled());
        assertTrue(orderDetail(order).getOrder().isExtended());
    }

    @Test
    public void cancellingNeedsAReasonAndSendsItsCode() throws Exception {
        login("LockOrderJobs4", "");
        String[] order = lockTraderSellOrder(false);
        LockOrderInfoActivity a = openLock(order);
        a.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        // Polls until the latest dialog is the one holding confirm_cancel, that is, the
        // cancel-reason dialog.
        Dialog reasons = TestHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancel) != null
                ? ShadowDialog.getLatestDialog() : null, 10_000);

        // Confirming before a reason is picked only shows the null_error view.
        reasons.findViewById(R.id.confirm_cancel).performClick();
        assertEquals(android.view.View.VISIBLE, reasons.findViewById(R.id.null_error).getVisibility());

        reasons.findViewById(R.id.reason_type_btn).performClick();
        // Entry 1 is shown as "Third-party payment limit" and is sent as the code "qrcodeQuota",
        // as the assertions below check.
        pick(1); // third-party payment limit
        assertEquals("Third-party payment limit", ((TextView) reasons.findViewById(R.id.reason_type_text)).getText().toString());
        ((CheckBox) reasons.findViewById(R.id.check)).setChecked(true);
        reasons.findViewById(R.id.confirm_cancel).performClick();

        Intent next = TestHost.waitFor(() -> shadowOf(a).getNextStartedActivity(), 10_000);
        assertEquals(CancelOrderActivity.class.getName(), next.getComponent().getClassName());
        // The OrderCancel travels in the intent as a Serializable under "key_order_cancel_data";
        // its serial number is order[1].
        OrderCancel cancel = (OrderCancel) next.getSerializableExtra("key_order_cancel_data");
        assertEquals("qrcodeQuota", cancel.getCancelReason());
        assertEquals(order[1], cancel.getSerialNumber());
    }

    @Test
    public void anOrderCancelledByTheOtherSideShowsStatusUpdatedAndGoesToTheExchange() throws Exception {
        login("LockOrderJobs5", "");
        String[] order = lockTraderSellOrder(false);
        // The order is cancelled through the API before its screen opens, as if by the other side.
        call(APItype.orderCancel, PostAPI.HttpMethod.POST, cb -> PostAPI.getInstance().orderCancel(order[0], order[1], "personal", "false", cb));

        // Opened directly rather than through openLock, because this test waits for the status
        // alert, not the quantity.
        LockOrderInfoActivity a = open(LockOrderInfoActivity.class, LockOrderInfoActivity.newIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), order[0], order[1], FragmentType.exchange));
        android.app.AlertDialog updated = alert();
        assertEquals("Order status updated", message(updated));
        // Confirming the alert sends the user to MainActivity.
        confirm(updated);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theQrCodeScreenShowsThePayeesCode() throws Exception {
        login("LockOrderJobs6", "");
        // With true, the locked order offers the payee's QR code, and the link below is visible.
        String[] order = lockTraderSellOrder(true);
        LockOrderInfoActivity lock = openLock(order);
        assertEquals(android.view.View.VISIBLE, lock.findViewById(R.id.qe_code_text_view).getVisibility());
        lock.findViewById(R.id.qe_code_text_view).performClick();
        Intent toQr = shadowOf(lock).getNextStartedActivity();

        // Opens the QR screen with the very intent the click started, so it gets the same extras.
        PayQrCodeInfoActivity qr = open(PayQrCodeInfoActivity.class, toQr);
        ImageView image = qr.findViewById(R.id.qr_code_image_view);
        // The drawable stays null until the QR image has loaded.
        assertNotNull(TestHost.waitFor(image::getDrawable, 10_000));
    }
}
