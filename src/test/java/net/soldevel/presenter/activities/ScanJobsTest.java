/*
 * Tests the scan-to-pay transaction-password gate and ScanQRActivity under Robolectric by feeding
 * synthetic camera preview frames to the scanner's reader view. frame turns a bitmap into a
 * 640×480 NV21 frame, and showToCamera pushes that frame repeatedly until the screen reacts.
 * payeeCode builds an encrypted payee link that a ZXing reader can decode. The tests cover wrong
 * and right gate passwords, paying a payee from both camera and gallery, refusing one's own code,
 * returning other text to the caller, and cancelling on a denied camera or on back. Each test
 * relies on backCameraGranted having run first.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.FormJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;

import net.soldevel.Fragment.PayeeData;
import net.soldevel.Fragment.PayeeQrCodeFragment;
import net.soldevel.Fragment.QrCodeSwitchFragment;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.FragmentType;
import net.soldevel.ViewsUtilsTestSupport;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.QrCodeEncoder;
import net.soldevel.Utils.QrCodeInfoUtil;
import net.soldevel.Utils.qrcode.QRCodeReaderView;
import net.soldevel.presenter.activities.camera.ScanQRActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** The transaction-password gate of scan-to-pay and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * Runs once, before any test, so scans and payments have servers to answer them.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Runs before each test, so every scanner finds a back camera at index 0 and the CAMERA
     * permission granted.
     */
    @Before
    public void backCamera() {
        backCameraGranted();
    }

    /** The device has a back camera, and the app may use it. */
    public static void backCameraGranted() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera index 0 is the one showToCamera later opens.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Shows the text as a QR code to the scanner's camera, as one NV21 preview frame. */
    private static void showToCamera(ScanQRActivity a, String text) throws Exception {
        showToCamera(a, frame(text));
    }

    /** Shows the scanner's camera this 640×480 NV21 preview frame. */
    public static void showToCamera(ScanQRActivity a, byte[] frame) throws Exception {
        QRCodeReaderView reader = a.findViewById(R.id.qrdecoderview);
        // The camera passed to onPreviewFrame carries the 640×480 preview size that the frame's
        // byte layout assumes.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        // A camera keeps delivering frames until the screen reacts to one it read.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Sends up to 100 frames, 20 ms apart, idling the main looper after each, so up to about 2
        // s of real time. The loop stops once the screen finishes, starts an activity or shows a
        // new dialog. If none of these happens it simply returns, and the caller's assertions then
        // fail.
        for (int i = 0; i < 100; i++) {
            reader.onPreviewFrame(frame, camera);
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // A dialog only counts if it differs from the one already shown before the loop and is
            // showing, so an older dialog doesn't end the loop.
            if (a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null
                    || (latest != null && latest != before && latest.isShowing())) {
                return;
            }
        }
    }

    /** The text as a QR code, as the app's encoder draws it, in a 640×480 NV21 preview frame (the code at the left, full height). */
    private static byte[] frame(String text) throws Exception {
        // A 480×480 code spans the frame's full 480-pixel height at its left edge.
        return frame(QrCodeEncoder.encodeAsBitmap(text, BarcodeFormat.QR_CODE, 480, 480));
    }

    /** The picture (a code the app shows) in a 640×480 NV21 preview frame: white, the picture at the top left. */
    public static byte[] frame(Bitmap picture) {
        // NV21 is a full Y plane of 640×480 = 307200 bytes followed by interleaved VU bytes half
        // that size, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma 0xff everywhere makes the background white.
        java.util.Arrays.fill(frame, (byte) 0xff);
        // Chroma bytes of 128 are neutral, so only the Y plane carries the picture.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        // Any part of the picture beyond 640×480 is clipped.
        for (int y = 0; y < Math.min(480, picture.getHeight()); y++) {
            for (int x = 0; x < Math.min(640, picture.getWidth()); x++) {
                int c = picture.getPixel(x, y);
                // Luma weights of 0.299, 0.587 and 0.114 in integer thousandths: white (255, 255,
                // 255) gives 255000 / 1000 = 255, and black gives 0.
                frame[y * 640 + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        return frame;
    }

    /** Whether a QR reader reads the text back from its frame (about one code in 15 isn't read). */
    private static boolean readable(String text) throws Exception {
        // TRY_HARDER makes ZXing search more thoroughly, so a miss means this frame is hard to
        // read.
        java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.DecodeHintType.class);
        hints.put(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // Decodes exactly the frame the camera would receive, as a full-frame luminance source
            // that is not mirrored. A ReaderException counts as unreadable.
            return text.equals(new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.PlanarYUVLuminanceSource(
                            frame(text), 640, 480, 0, 0, 640, 480, false))), hints).getText());
        } catch (com.google.zxing.ReaderException e) {
            return false;
        }
    }

    private static String payeeCode(Member payee) throws Exception {
        // Each code has a fresh IV; a payee shows one that a QR reader reads.
        while (true) {
            // The data part is the encrypted JSON of the payee's account, nick and uid with a
            // fixed creation date. Retrying until the code decodes keeps the scan tests from
            // depending on one unlucky encryption.
            String code = "goubao:///?action=qrCodePayment&data=" + QrCodeInfoUtil.encrypt(GsonUtil.toJson(new PayeeData()
                    .setAccount(payee.account).setNickName(payee.nick).setUid(payee.uid).setCreateDate("2024-01-01 00:00:00.000")));
            if (readable(code)) {
                return code;
            }
        }
    }

    private static ScanQRActivity scanner(ScanQRActivity.ScanQRMode mode) {
        // Builds the scanner through its own newIntent, so the mode reaches it as the screen
        // expects.
        return Robolectric.buildActivity(ScanQRActivity.class,
                ScanQRActivity.newIntent(RuntimeEnvironment.getApplication(), mode)).setup().get();
    }

    @Test
    public void transactionPasswordOpensTheScannerAndPassesItsResultBack() throws Exception {
        Member m = member("a3scgate01");
        login(m.account);
        Activity a = Robolectric.buildActivity(ScanTransactionPasswordActivity.class).setup().get();
        // Sending with no password must raise the input-transaction-password prompt, dismissed
        // here with its positive button.
        a.findViewById(R.id.send_button).performClick();
        press(dialogWith(a.getString(R.string.input_transaction_password)), DialogInterface.BUTTON_POSITIVE);

        fill(a, R.id.transaction_password_edit_text, "wrong1");
        a.findViewById(R.id.send_button).performClick();
        // A wrong password must bring a dialog containing 10310 and start nothing.
        press(dialogWith("10310"), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        fill(a, R.id.transaction_password_edit_text, TRANSPASS);
        a.findViewById(R.id.send_button).performClick();
        // The right password must start the scanner for a result, in MAIN mode.
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toScanner = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanQRActivity.class.getName(), toScanner.intent.getComponent().getClassName());
        assertEquals(ScanQRActivity.ScanQRMode.MAIN.getKey(), toScanner.intent.getStringExtra(ScanQRActivity.KEY_SCAN_QR_MODE));

        // Delivering the scanner's result back must make the gate finish with RESULT_OK and the
        // same KEY_RESULT text.
        shadowOf(a).receiveResult(toScanner.intent, Activity.RESULT_OK, new Intent().putExtra(ScanQRActivity.KEY_RESULT, "https://shop.example/pay"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("https://shop.example/pay", shadowOf(a).getResultIntent().getStringExtra(ScanQRActivity.KEY_RESULT));
    }

    /** Pays the payee on the payment screen the scanner opened, and confirms the trial. */
    private static void pay(Intent toPay, String amount) throws Exception {
        // The scanner must have opened QrCodePaymentActivity. Sending the amount is followed by a
        // pick and a success alert, which is then confirmed.
        assertEquals(QrCodePaymentActivity.class.getName(), toPay.getComponent().getClassName());
        QrCodePaymentActivity pay = Robolectric.buildActivity(QrCodePaymentActivity.class, toPay).setup().get();
        fill(pay, R.id.out_amount_edit_text, amount);
        pay.findViewById(R.id.send_button).performClick();
        DialogJobsSupport.pick();
        AlertDialog done = DialogJobsSupport.alert();
        assertEquals("Payment successful", DialogJobsSupport.message(done));
        DialogJobsSupport.confirm(done);
    }

    /** A member's payee code, as the QR-payment tab shows it, read by another member's camera and from a gallery picture. */
    @Test
    public void payeeCodeScannedByCameraAndFromGalleryPaysThePayee() throws Exception {
        Member payee = ViewsUtilsTestSupport.trader("a3scpayee01", 0);
        Member payer = ViewsUtilsTestSupport.trader("a3scpayer01", 1000);
        synchronized (State.class) {
            // The QR-payment tab opens for a member with a receiving bank card.
            payee.banks.add(State.get().byAccount("trader02").banks.get(0).deepCopy());
        }
        ViewsUtilsTestSupport.login(payee.account);
        MainActivity main = ViewsUtilsTestSupport.main(FragmentType.qrCodePayment, null);
        QrCodeSwitchFragment tab = ViewsUtilsTestSupport.shown(main, QrCodeSwitchFragment.class);
        ImageView shown = ViewsUtilsTestSupport.page(tab.getChildFragmentManager(), PayeeQrCodeFragment.class)
                .getView().findViewById(R.id.payee_qrcode_image_view);
        // Scans the bitmap the tab actually displays, so the test reads the app's own rendering of
        // the code.
        Bitmap code = ((BitmapDrawable) shown.getDrawable()).getBitmap();

        // Switching to the payer keeps the scan from being refused as one's own code.
        ViewsUtilsTestSupport.login(payer.account);
        ScanQRActivity camera = scanner(ScanQRActivity.ScanQRMode.MAIN);
        showToCamera(camera, frame(code));
        Intent toPay = next(camera);
        // The payment intent carries the payee's nick and uid under these keys.
        assertEquals(payee.nick, toPay.getStringExtra("key_payee_nickname"));
        assertEquals(payee.uid, toPay.getStringExtra("key_payee_id"));
        assertTrue(camera.isFinishing());
        pay(toPay, "100");

        ScanQRActivity gallery = scanner(ScanQRActivity.ScanQRMode.MAIN);
        // Tapping the gallery icon starts a picker for a result. The PNG of the same bitmap is
        // served for the content URI through the shadow content resolver.
        gallery.findViewById(R.id.scan_gallery_image_view).performClick();
        Uri picture = Uri.parse("content://media/external/images/media/17");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        code.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(picture, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(gallery).getNextStartedActivity(); // the pick, off the started list, where next() would find it until the payment opens
        // Returning the URI as the picker's data makes the scanner decode the picture and open the
        // payment screen.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        pay(next(gallery), "50");

        // compareTo is used because BigDecimal.equals also compares scale. The expected 150 is the
        // 100 plus the 50 paid, and there are two remit records, one per payment.
        assertEquals(0, ViewsUtilsTestSupport.coin(payee, "G", "balance").compareTo(new java.math.BigDecimal(150)));
        synchronized (State.class) {
            assertEquals(2, payee.records.get("remits").size());
        }
    }

    @Test
    public void ownPayeeCodeIsRefused() throws Exception {
        Member m = member("a3scself01");
        login(m.account);
        ScanQRActivity a = scanner(ScanQRActivity.ScanQRMode.MAIN);
        // Scanning one's own payee code must show the not-interchangeable dialog. Confirming it
        // finishes the scanner without starting a payment.
        showToCamera(a, payeeCode(m));

        press(dialogWith(a.getString(R.string.not_interchangeable_itself)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void otherTextIsReturnedToTheCaller() throws Exception {
        login(member("a3scother01").account);
        ScanQRActivity main = scanner(ScanQRActivity.ScanQRMode.MAIN);
        // A plain URL is neither a payee code nor an app link, so MAIN mode returns it as
        // KEY_RESULT with RESULT_OK.
        showToCamera(main, "https://shop.example/pay?id=7");
        until(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("https://shop.example/pay?id=7", shadowOf(main).getResultIntent().getStringExtra(ScanQRActivity.KEY_RESULT));
        // An app link whose link value is not Base64 is other text too.
        ScanQRActivity badLink = scanner(ScanQRActivity.ScanQRMode.MAIN);
        showToCamera(badLink, "https://app.example/handleUriApp?platform=x&link=abcde");
        until(badLink::isFinishing);
        assertEquals("https://app.example/handleUriApp?platform=x&link=abcde",
                shadowOf(badLink).getResultIntent().getStringExtra(ScanQRActivity.KEY_RESULT));

        // The introducer scan returns any text, a payee code too.
        ScanQRActivity introduce = scanner(ScanQRActivity.ScanQRMode.INTRODUCE);
        // In INTRODUCE mode even a readable payee code comes back as text, and no payment screen
        // starts.
        String code = payeeCode(member("a3scother02"));
        showToCamera(introduce, code);
        until(introduce::isFinishing);
        assertEquals(code, shadowOf(introduce).getResultIntent().getStringExtra(ScanQRActivity.KEY_RESULT));
        assertNull(shadowOf(introduce).getNextStartedActivity());
    }

    @Test
    public void deniedCameraOrBackCancels() throws Exception {
        login(member("a3scdeny01").account);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanQRActivity denied = scanner(ScanQRActivity.ScanQRMode.MAIN);
        // The result callback is called directly with a -1 (denied) grant, which must finish the
        // scanner as RESULT_CANCELED.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        // The permission is granted again, so on the INTRODUCE scanner it is back, not the
        // permission, that cancels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanQRActivity back = scanner(ScanQRActivity.ScanQRMode.INTRODUCE);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
