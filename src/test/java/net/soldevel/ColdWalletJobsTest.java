package net.soldevel;

import static net.soldevel.CoreJobsSupport.dialog;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.Utils.GlobalVars;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ColdWallet, the key-card screen without a card reader: finding a card waits, a refused Bluetooth step fails. */
@RunWith(RobolectricTestRunner.class)
public class ColdWalletJobsTest {

    @Test
    public void findCardWaitsAndRefusedStepsShowConnectionFailed() throws Exception {
        // A new process has no progress dialog yet; an earlier test's one (of a finished screen) stays.
        Field progress = CustomProgressDialog.class.getDeclaredField("sProgressDialog");
        progress.setAccessible(true);
        progress.set(null, null);
        GlobalVars.sIsLife = true;
        ColdWallet screen = Robolectric.buildActivity(ColdWallet.class).setup().get();

        screen.findViewById(R.id.cod_wallet_find_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest instanceof ProgressDialog && latest.isShowing());

        screen.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        dialog(text(R.string.error_server_connection_failed)).dismiss();

        // The Bluetooth-enable request (1001) the card search makes, refused by the user.
        Intent enable = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        screen.startActivityForResult(enable, 1001);
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertNotNull(dialog(text(R.string.error_server_connection_failed)));
    }
}
