package net.soldevel.Utils.Push;

import static net.soldevel.CoreJobsSupport.http;
import static net.soldevel.CoreJobsSupport.login;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.soldevel.BaseActivity;
import net.soldevel.LoginActivity;
import net.soldevel.LogoActivity;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.MarkUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.Callback.ApiCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.jpush.android.api.JPushInterface;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/**
 * Push messages as the push service hands them over (the push client stand-in fetches them for
 * this device's registration id → PushMessageReceiver → PushTypeFactory): the server's order-lock
 * push, and the forced logout a sign-in on another device raises.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /** Starts the app from its launcher, whose splash registers this device with the push service. */
    private static void launch() throws Exception {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestHost.waitFor(() -> shadowOf(logo).getNextStartedActivity(), 10_000);
    }

    private static List<String> titles() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /** The id of trader01's first sell order of data.json "marketOrders" (the server's Trade is package-private). */
    private static String traderSellOrderId() throws Exception {
        Object trade = State.get().orders.get(0);
        Field orderId = trade.getClass().getDeclaredField("orderId");
        orderId.setAccessible(true);
        return (String) orderId.get(trade);
    }

    /** The signed-in member locks 100 of the order as a buyer, paying to trader01's bank card. */
    private static void lock(String orderId) throws Exception {
        AtomicBoolean locked = new AtomicBoolean();
        PostAPI.getInstance().orderlock(orderId, "sell", "", "{\"bid\":\"B-trader01\"}", "", "", "", "100", "trade1a",
                new ApiCallback(APItype.orderlock) {
                    @Override
                    public void onValidResponse(Object ret) {
                        locked.set(true);
                    }

                    @Override
                    public boolean isToUiThread() {
                        return false;
                    }
                });
        TestHost.waitFor(() -> locked.get() ? true : null, 15_000);
    }

    @Test
    public void orderLockPushReachesTheSellersApp() throws Exception {
        Member locker = member("pushjobslock", "Passw0rd", "trade1a", "PushLock");
        State.takePushes("trader01");
        launch();
        login("trader01", "Trader01");
        String orderId = traderSellOrderId();

        // A buyer on another device signs in and locks the seller's order, as the app there sends it.
        String api = "http://127.0.0.1:" + StandInServers.API;
        JsonObject signedIn = JsonParser.parseString(http(api + "/member/login", "account", "pushjobslock",
                "password", "Passw0rd", "device", "Android", "authType", "0", "pmid", "", "deviceID", "buyer-device")).getAsJsonObject();
        String bank = "{\"bid\":\"B-trader01\"}";
        http(api + "/order/orderlock", "uid", locker.uid, "orderID", orderId, "orderType", "sell", "trialID", "",
                "adderBank", bank, "adderQrcode", "", "lockerBankID", "", "lockerQrcodeID", "", "quantity", "100",
                "device", "Android", "transpass", "trade1a", "checksum", BaseActivity.sha256Hex(locker.uid + orderId + "sell"
                        + bank + "100" + "Android" + signedIn.get("access_token").getAsString()));

        String title = text(R.string.push_title_order_lock, locker.nick, text(R.string.buy), "G");
        TestHost.waitFor(() -> titles().contains(title) ? true : null, 15_000);

        assertTrue(MarkUtil.getMark().contains(orderId));
        boolean lockBroadcast = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            lockBroadcast |= "order_lock_broadcast".equals(sent.getAction()) && orderId.equals(sent.getStringExtra("key_order_id"));
        }
        assertTrue(lockBroadcast);
    }

    @Test
    public void pushForAnotherMemberOfThisDeviceIsDropped() throws Exception {
        member("pushjobsdrop", "Passw0rd", "trade1a", "PushDrop");
        State.takePushes("trader01");
        launch();
        login("trader01", "Trader01");
        login("pushjobsdrop", "Passw0rd");
        // trader01 signed in on this device before, so the lock's push for it comes here.
        lock(traderSellOrderId());

        TestHost.waitFor(() -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (JPushInterface.ACTION_RECEIVE_MESSAGE.equals(sent.getAction())) {
                    return true;
                }
            }
            return null;
        }, 15_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, titles().size());
    }

    @Test
    public void signInOnAnotherDeviceTakesTheOpenScreenBackToLogin() throws Exception {
        member("pushjobsout", "Passw0rd", "trade1a", "PushOut");
        launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("pushjobsout", "Passw0rd")).setup().get();
        TestHost.waitFor(() -> GlobalVars.getUpperTradeAmount() > 0 ? true : null, 15_000);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();

        // The same member signs in on a second device, as the app there sends it.
        http("http://127.0.0.1:" + StandInServers.API + "/member/login", "account", "pushjobsout", "password", "Passw0rd",
                "device", "Android", "authType", "0", "pmid", "", "deviceID", "second-device");

        Intent next = TestHost.waitFor(() -> shadowOf(main).getNextStartedActivity(), 15_000);
        assertTrue(titles().contains(text(R.string.account_already_logged)));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
