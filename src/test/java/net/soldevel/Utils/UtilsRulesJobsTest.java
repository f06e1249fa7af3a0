/*
 * Tests the Utils helpers: the form input rules, the bank-card and e-CNY length checks and their
 * error dialog, per-order marks, the order cache read back through DatabaseManager, a QR image
 * decoded back to its text, and the countdown dialog a broadcast opens. The servers start once for
 * the class. Activities are built only to give views and callbacks a context. Asynchronous results
 * land in an AtomicReference that TestHost.waitFor polls. Main-looper idling runs the posted UI
 * work before each dialog assertion.
 */
package net.soldevel.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.soldevel.Database.DatabaseManager;
import net.soldevel.TestHost;
import net.soldevel.presenter.activities.ContactUsActivity;
import net.soldevel.presenter.entities.JsonOrderInfo;
import net.soldevel.presenter.entities.Order;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServers;

/** Input rules, order marks, the local order cache, the payee QR image and the match countdown dialog. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesJobsTest {

    /**
     * Runs once before any test, so every test in the class shares the started servers and the
     * GlobalVars flag.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
        GlobalVars.sIsLife = true;
    }

    /**
     * Builds a fresh ContactUsActivity on each call only to get a Context for the EditText,
     * because several CheckUtil rules take the field rather than a string.
     */
    private static EditText field(String text) {
        EditText e = new EditText(Robolectric.buildActivity(ContactUsActivity.class).setup().get());
        e.setText(text);
        return e;
    }

    /**
     * Each rule is tested by a passing and a failing input that differ in one respect: a capital
     * letter in the account, a missing capital or an over-long password, an all-digit transaction
     * password or nick, an e-mail without a top-level domain, a digit in the real name, or the
     * year-one placeholder date.
     */
    @Test
    public void formRulesAcceptWhatTheFormsAskAndRefuseTheRest() {
        assertTrue(CheckUtil.isValidAccount("utilsrules1"));
        assertFalse(CheckUtil.isValidAccount("Utilsrules1"));
        assertFalse(CheckUtil.isValidAccount("abc12"));
        assertTrue(CheckUtil.isValidPassword(field("Abc123")));
        assertFalse(CheckUtil.isValidPassword(field("abc123")));
        assertFalse(CheckUtil.isValidPassword(field("Abc1234567890")));
        assertTrue(CheckUtil.isValidTransactionPassword(field("abc123")));
        assertFalse(CheckUtil.isValidTransactionPassword(field("123456")));
        assertTrue(CheckUtil.isValidNick("nick1"));
        assertFalse(CheckUtil.isValidNick("12345"));
        assertTrue(CheckUtil.isValidEmail(field("a.b@mail.com")));
        assertFalse(CheckUtil.isValidEmail(field("a.b@mail")));
        assertTrue(CheckUtil.isValidRealName("Li\u00b7Ming"));
        assertFalse(CheckUtil.isValidRealName("Li 1"));
        assertFalse(CheckUtil.isValidDate("0001-01-01T00:00:00Z"));
        assertTrue(CheckUtil.isValidDate("2024-01-01T00:00:00Z"));
    }

    @Test
    public void badBankCardNumberShowsTheFormatErrorDialog() {
        // A 14-digit number passes the card check and a 13-digit one fails it. Only the failing
        // call is expected to leave a dialog behind once the looper is idled.
        assertFalse(CheckUtil.isBankCarNumberFormatError(field("12345678901234"), net.soldevel.R.string.error_dialog_title));
        assertTrue(CheckUtil.isBankCarNumberFormatError(field("1234567890123"), net.soldevel.R.string.error_dialog_title));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        // The e-CNY check returns true for 15 digits and false for 16. Its boolean has the
        // opposite sense to the card check above.
        assertTrue(CheckUtil.isECNYCodeFormat(field("123456789012345"), net.soldevel.R.string.error_dialog_title));
        assertFalse(CheckUtil.isECNYCodeFormat(field("1234567890123456"), net.soldevel.R.string.error_dialog_title));
    }

    @Test
    public void orderMarksAreAddedAndRemovedPerOrder() {
        // Two marks are added so that removing one can be shown to leave the other in place.
        MarkUtil.addMark("UtilsRules-o1");
        MarkUtil.addMark("UtilsRules-o2");
        assertTrue(MarkUtil.hasMark("UtilsRules-o1", MarkUtil.getMark()));
        MarkUtil.removeMark("UtilsRules-o1");
        assertFalse(MarkUtil.hasMark("UtilsRules-o1", MarkUtil.getMark()));
        assertTrue(MarkUtil.hasMark("UtilsRules-o2", MarkUtil.getMark()));
    }

    /**
     * Writes two orders as JSON rows, then reads them back inside the write's completion callback,
     * so the read starts only after the replace has finished.
     */
    @Test
    public void ordersCachedAsJsonRowsComeBackWithTheirFields() throws Exception {
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        Order a = GsonUtil.fromJson(Order.class, "{\"orderId\":\"UtilsRules-a\",\"serialNumber\":\"S1\",\"amount\":100}");
        Order b = GsonUtil.fromJson(Order.class, "{\"orderId\":\"UtilsRules-b\",\"serialNumber\":\"S2\",\"amount\":200}");
        // The callback runs on another path than the test thread, so the result is handed over
        // through an AtomicReference. waitFor returns its value once it is non-null, with a limit
        // of 10_000.
        AtomicReference<List<Order>> read = new AtomicReference<>();
        DatabaseManager db = DatabaseManager.getInstance();
        db.replaceData(JsonOrderInfo.TABLE_NAME_LOCK_ORDERS, JsonOrderInfo.toDatabaseFormat(Arrays.asList(a, b)), () ->
                db.getData(JsonOrderInfo.TABLE_NAME_LOCK_ORDERS, JsonOrderInfo.class, new DatabaseManager.DatabaseCallback<JsonOrderInfo>(activity) {
                    @Override
                    public void onResult(List<JsonOrderInfo> list) {
                        read.set(JsonOrderInfo.parseDatabaseFormat(Order.class, list));
                    }
                }));
        List<Order> orders = TestHost.waitFor(read::get, 10_000);
        assertEquals(2, orders.size());
        // Rows can come back in either order, so the order is picked by its id before its serial
        // is compared.
        Order first = orders.get(0).getOrderId().equals("UtilsRules-a") ? orders.get(0) : orders.get(1);
        assertEquals("S1", first.getOrderSerial());
    }

    /**
     * A round trip through zxing. The text mixes a custom URL scheme with non-ASCII characters, so
     * a failed character-set step would show up as a mismatch.
     */
    @Test
    public void payeeQrImageDecodesBackToItsText() throws Exception {
        String text = "goubao://qrCodePayment?data=\u4ed8\u6b3eabc";
        Bitmap bitmap = QrCodeEncoder.encodeAsBitmap(text, BarcodeFormat.QR_CODE, 300, 300);
        // getPixels fills one ARGB int per pixel, row by row with stride equal to the width.
        // RGBLuminanceSource takes exactly that layout.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(text, decoded);
    }

    /**
     * Builds the countdown broadcast for a fixed order whose deadline is the given epoch millis.
     * setPackage limits delivery to this app's package.
     */
    private static Intent countdown(long deadlineMillis) {
        // The XXX pattern writes the offset as +hh:mm, or Z for UTC. Locale.US keeps the digits
        // ASCII whatever the default locale is.
        String deadline = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(deadlineMillis));
        return new Intent("order_countdown").setPackage("net.soldevel")
                .putExtra("key_order_id", "UtilsRules-c").putExtra("key_serial_number", "S9")
                .putExtra("key_order_type", "Buy").putExtra("key_order_amount", "1000")
                .putExtra("key_order_deadline", deadline).putExtra("key_order_user_level", "VIP");
    }

    @Test
    public void matchCountdownDialogCountsDownFromAtMostThreeMinutes() throws Exception {
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // A deadline already a minute past must open no dialog at all.
        activity.sendBroadcast(countdown(System.currentTimeMillis() - 60_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Ten minutes remain, yet the expected title after 1.5 seconds is 2:58. The countdown
        // therefore starts from three minutes, not from the time left.
        activity.sendBroadcast(countdown(System.currentTimeMillis() + 10 * 60_000));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("VIP"));
        // idleFor advances the looper clock, so the dialog's scheduled ticks run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Waiting for a match 2:58", shadowOf(dialog).getTitle().toString());
    }
}
