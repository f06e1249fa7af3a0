package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.Activities3TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.soldevel.Fragment.PayeeData;
import net.soldevel.R;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;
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

/** The transaction-password gate of scan-to-pay and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Shows the text as a QR code to the scanner's camera, as one NV21 preview frame. */
    private static void showToCamera(ScanQRActivity a, String text) throws Exception {
        QRCodeReaderView reader = a.findViewById(R.id.qrdecoderview);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frame(text, size.width, size.height);
        // A camera keeps delivering frames until the screen reacts to one it read.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100; i++) {
            reader.onPreviewFrame(frame, camera);
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null
                    || (latest != null && latest != before && latest.isShowing())) {
                return;
            }
        }
    }

    /** The text as a QR code in an NV21 preview frame (white, the code at the left, full height). */
    private static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    frame[y * width + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Whether a QR reader reads the text back from its frame (about one code in 15 isn't read). */
    private static boolean readable(String text) throws Exception {
        java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.DecodeHintType.class);
        hints.put(com.google.zxing.DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return text.equals(new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.PlanarYUVLuminanceSource(
                            frame(text, 640, 480), 640, 480, 0, 0, 640, 480, false))), hints).getText());
        } catch (com.google.zxing.ReaderException e) {
            return false;
        }
    }

    /** The app ships a placeholder QR key (not an AES key length); the tests use a 16-byte one. */
    private static final String QR_KEY = "0123456789abcdef";

    private static String payeeCode(Member payee) throws Exception {
        GlobalVars.qrCodePublicKey = QR_KEY;
        // Each code has a fresh IV; a payee shows one that a QR reader reads.
        while (true) {
            String code = "goubao:///?action=qrCodePayment&data=" + QrCodeInfoUtil.encrypt(GsonUtil.toJson(new PayeeData()
                    .setAccount(payee.account).setNickName(payee.nick).setUid(payee.uid).setCreateDate("2024-01-01 00:00:00.000")));
            if (readable(code)) {
                return code;
            }
        }
    }

    private static ScanQRActivity scanner(ScanQRActivity.ScanQRMode mode) {
        return Robolectric.buildActivity(ScanQRActivity.class,
                ScanQRActivity.newIntent(RuntimeEnvironment.getApplication(), mode)).setup().get();
    }

    @Test
    public void transactionPasswordOpensTheScannerAndPassesItsResultBack() throws Exception {
        Member m = member("a3scgate01");
        login(m.account);
        Activity a = Robolectric.buildActivity(ScanTransactionPasswordActivity.class).setup().get();
        a.findViewById(R.id.send_button).performClick();
        press(dialogWith(a.getString(R.string.input_transaction_password)), DialogInterface.BUTTON_POSITIVE);

        fill(a, R.id.transaction_password_edit_text, "wrong1");
        a.findViewById(R.id.send_button).performClick();
        press(dialogWith("10310"), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        fill(a, R.id.transaction_password_edit_text, TRANSPASS);
        a.findViewById(R.id.send_button).performClick();
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toScanner = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanQRActivity.class.getName(), toScanner.intent.getComponent().getClassName());
        assertEquals(ScanQRActivity.ScanQRMode.MAIN.getKey(), toScanner.intent.getStringExtra(ScanQRActivity.KEY_SCAN_QR_MODE));

        shadowOf(a).receiveResult(toScanner.intent, Activity.RESULT_OK, new Intent().putExtra(ScanQRActivity.KEY_RESULT, "https://shop.example/pay"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("https://shop.example/pay", shadowOf(a).getResultIntent().getStringExtra(ScanQRActivity.KEY_RESULT));
    }

    @Test
    public void scannedPayeeCodeOpensThePaymentScreen() throws Exception {
        Member payee = member("a3scpayee01");
        Member m = member("a3scpayer01");
        login(m.account);
        ScanQRActivity a = scanner(ScanQRActivity.ScanQRMode.MAIN);
        showToCamera(a, payeeCode(payee));

        Intent toPay = next(a);
        assertEquals(QrCodePaymentActivity.class.getName(), toPay.getComponent().getClassName());
        assertEquals(payee.nick, toPay.getStringExtra("key_payee_nickname"));
        assertEquals(payee.uid, toPay.getStringExtra("key_payee_id"));
        assertEquals("10", toPay.getStringExtra("key_day_count"));
        assertTrue(a.isFinishing());
        assertFalse(QrCodeInfoUtil.hasInfo());
    }

    @Test
    public void ownPayeeCodeIsRefused() throws Exception {
        Member m = member("a3scself01");
        login(m.account);
        ScanQRActivity a = scanner(ScanQRActivity.ScanQRMode.MAIN);
        showToCamera(a, payeeCode(m));

        press(dialogWith(a.getString(R.string.not_interchangeable_itself)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void otherTextIsReturnedToTheCaller() throws Exception {
        login(member("a3scother01").account);
        ScanQRActivity main = scanner(ScanQRActivity.ScanQRMode.MAIN);
        showToCamera(main, "https://shop.example/pay?id=7");
        until(main::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("https://shop.example/pay?id=7", shadowOf(main).getResultIntent().getStringExtra(ScanQRActivity.KEY_RESULT));

        // The introducer scan returns any text, a payee code too.
        ScanQRActivity introduce = scanner(ScanQRActivity.ScanQRMode.INTRODUCE);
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
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanQRActivity back = scanner(ScanQRActivity.ScanQRMode.INTRODUCE);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
