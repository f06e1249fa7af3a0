package com.ix.sdk.key;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.KeyClientSetting;
import com.ix.sdk.key.interfaces.KeyProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The key-card (R2) jobs through KeyProxyManager and KeyProxyHelper. The card is a BLE device:
 * Robolectric's Bluetooth adapter stands in for the radio, and a scanned device named like a card
 * stands in for the card where the scan needs one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyCardJobsTest {
    private Context context;
    private KeyProxyManager manager;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshDevice();
        SdkTestSupport.setStatic(KeyClientManager.class, "originKeyClient", null);
        SdkTestSupport.setStatic(KeyClientManager.class, "spareKeyClient", null);
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = KeyProxyManager.getInstance();
    }

    @Test
    public void discoveryReportsCardsByNameAndFinishesAfterTheScanPeriod() {
        final List<String> events = new ArrayList<>();
        final List<KeyProxy> found = new ArrayList<>();
        manager.startDiscovery(KeyProxy.Type.R2_KEY, new KeyProxy.DiscoveryCallback() {
            @Override
            public void onDiscoverStart() {
                events.add("start");
            }

            @Override
            public void onDiscovered(KeyProxy keyProxy) {
                found.add(keyProxy);
            }

            @Override
            public void onDiscoverFinished() {
                events.add("finished");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice card = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(card).setName("IX R2 0001");
        BluetoothDevice headset = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(headset).setName("Headset");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(card, -40, new byte[0]);
        scan.onLeScan(headset, -40, new byte[0]);
        scan.onLeScan(card, -42, new byte[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KeyClientSetting.DISCOVER_PERIOD_MS));

        assertEquals(1, found.size());
        assertEquals("IX R2 0001", found.get(0).getName());
        assertEquals(KeyProxy.Type.R2_KEY, found.get(0).getType());
        assertEquals("[start, finished]", events.toString());
    }

    @Test
    public void pairingAndSigningWithACardNeedAnAccountAndALogin() throws Exception {
        KeyProxy card = new R2KeyProxy("IX R2 0001", "AA:BB:CC:DD:EE:01", KeyProxy.Type.R2_SPARE_KEY);
        assertFalse(manager.pairKeyProxy(context, card, null));

        final SdkTestSupport.Result<Integer> result = new SdkTestSupport.Result<>();
        KeyProxyHelper.performLaunchAndSign(context, card, SdkTestSupport.launchToSignCallback(result));
        assertEquals(Integer.valueOf(KeyProxy.Error.NO_ACCOUNT), result.await());
    }
}
