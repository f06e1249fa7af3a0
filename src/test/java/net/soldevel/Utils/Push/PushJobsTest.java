package net.soldevel.Utils.Push;

import static net.soldevel.CoreJobsSupport.login;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.soldevel.LoginActivity;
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

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/**
 * Push messages as the push service hands them over (JPushInterface.deliverCustomMessage →
 * PushMessageReceiver → PushTypeFactory): the server's order-lock push, and the forced logout.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    private static void deliver(List<String> payloads) {
        Application app = RuntimeEnvironment.getApplication();
        for (String payload : payloads) {
            CustomMessage message = new CustomMessage();
            message.extra = payload;
            JPushInterface.deliverCustomMessage(app, message);
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void orderLockPushReachesOnlyTheOrderOwner() throws Exception {
        Member locker = member("pushjobslock", "Passw0rd", "trade1a", "PushLock");
        State.takePushes("trader01");
        login("pushjobslock", "Passw0rd");
        String orderId = traderSellOrderId();
        PostAPI.getInstance().orderlock(orderId, "sell", "", "{\"bid\":\"B-trader01\"}", "", "", "", "100", "trade1a",
                new ApiCallback(APItype.orderlock) {
                    @Override
                    public void onValidResponse(Object ret) {
                    }

                    @Override
                    public boolean isToUiThread() {
                        return false;
                    }
                });
        List<String> pushes = TestHost.waitFor(() -> {
            List<String> taken = State.takePushes("trader01");
            return taken.isEmpty() ? null : taken;
        }, 15_000);

        // Still signed in as the locker: a push for another user is dropped.
        deliver(pushes);
        assertEquals(0, titles().size());

        login("trader01", "Trader01");
        deliver(pushes);

        assertEquals(text(R.string.push_title_order_lock, locker.nick, text(R.string.buy), "G"), titles().get(0));
        assertTrue(MarkUtil.getMark().contains(orderId));
        boolean lockBroadcast = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            lockBroadcast |= "order_lock_broadcast".equals(sent.getAction()) && orderId.equals(sent.getStringExtra("key_order_id"));
        }
        assertTrue(lockBroadcast);
    }

    @Test
    public void forcedLogoutPushTakesTheOpenScreenBackToLogin() throws Exception {
        Member m = member("pushjobsout", "Passw0rd", "trade1a", "PushOut");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("pushjobsout", "Passw0rd")).setup().get();
        TestHost.waitFor(() -> GlobalVars.getUpperTradeAmount() > 0 ? true : null, 15_000);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();

        List<String> pushes = new ArrayList<>();
        pushes.add("{\"type\":\"userForcedLogout\",\"userId\":\"" + m.uid + "\"}");
        deliver(pushes);

        assertTrue(titles().contains(text(R.string.account_already_logged)));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
