package net.soldevel.Utils.Push;

import static net.soldevel.CoreJobsSupport.backOffice;
import static net.soldevel.CoreJobsSupport.http;
import static net.soldevel.CoreJobsSupport.login;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.signInOnDevice;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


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
import net.soldevel.presenter.entities.OrderLock;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.jpush.android.api.JPushInterface;

import standin.server.LockClock;
import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/**
 * Push messages as the push service hands them over (the push client stand-in fetches them for
 * this device's registration id → PushMessageReceiver → PushTypeFactory): the server's order-lock
 * push, the forced logout a sign-in on another device raises, the reviewers' real-name decisions,
 * and locks ended by their deadline or by an operator.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private static final String API = "http://127.0.0.1:" + StandInServers.API;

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

    /** The title or text (Notification.EXTRA_TITLE, EXTRA_TEXT) of each message's notification (not the group's summary). */
    private static List<String> shown(String extra) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                shown.add(String.valueOf(n.extras.getCharSequence(extra)));
            }
        }
        return shown;
    }

    /** The member signed in with this token locks 100 of trader01's sell order (the first of the list) from its device. */
    private static void lockOnItsDevice(Member locker, String token) throws Exception {
        String orderId = LockClock.orderId(0), bank = "{\"bid\":\"B-trader01\"}";
        http(API + "/order/orderlock", "uid", locker.uid, "orderID", orderId, "orderType", "sell", "trialID", "",
                "adderBank", bank, "adderQrcode", "", "lockerBankID", "", "lockerQrcodeID", "", "quantity", "100",
                "device", "Android", "transpass", "trade1a", "checksum", BaseActivity.sha256Hex(locker.uid + orderId + "sell"
                        + bank + "100" + "Android" + token));
    }

    /** The signed-in member locks this much of the order as a buyer, paying to the trader's bank card; gives the lock's serial. */
    private static String lock(String orderId, String trader, String quantity) throws Exception {
        AtomicReference<String> serial = new AtomicReference<>();
        PostAPI.getInstance().orderlock(orderId, "sell", "", "{\"bid\":\"B-" + trader + "\"}", "", "", "", quantity, "trade1a",
                new ApiCallback(APItype.orderlock) {
                    @Override
                    public void onValidResponse(Object ret) {
                        serial.set(((OrderLock) ret).getOrder().getOrderSerial());
                    }

                    @Override
                    public boolean isToUiThread() {
                        return false;
                    }
                });
        return TestHost.waitFor(serial::get, 15_000);
    }

    @Test
    public void orderLockPushReachesTheSellersApp() throws Exception {
        Member locker = member("pushjobslock", "Passw0rd", "trade1a", "PushLock");
        Member before = member("pushjobsbefore", "Passw0rd", "trade1a", "PushBefore");
        // A lock while the seller is signed in on another device: its push is that device's alone.
        signInOnDevice("trader01", "Trader01", "seller-old-device");
        lockOnItsDevice(before, signInOnDevice("pushjobsbefore", "Passw0rd", "before-device"));
        launch();
        login("trader01", "Trader01");
        String orderId = LockClock.orderId(0);

        // A buyer on another device signs in and locks the seller's order, as the app there sends it.
        lockOnItsDevice(locker, signInOnDevice("pushjobslock", "Passw0rd", "buyer-device"));

        String title = text(R.string.push_title_order_lock, locker.nick, text(R.string.buy), "G");
        TestHost.waitFor(() -> shown(Notification.EXTRA_TITLE).contains(title) ? true : null, 15_000);
        assertFalse(shown(Notification.EXTRA_TITLE).contains(text(R.string.push_title_order_lock, before.nick, text(R.string.buy), "G")));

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
        launch();
        login("trader01", "Trader01");
        login("pushjobsdrop", "Passw0rd");
        // trader01 signed in on this device before, so the lock's push for it comes here.
        lock(LockClock.orderId(0), "trader01", "100");

        TestHost.waitFor(() -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (JPushInterface.ACTION_RECEIVE_MESSAGE.equals(sent.getAction())) {
                    return true;
                }
            }
            return null;
        }, 15_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown(Notification.EXTRA_TITLE).size());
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
        signInOnDevice("pushjobsout", "Passw0rd", "second-device");

        Intent next = TestHost.waitFor(() -> shadowOf(main).getNextStartedActivity(), 15_000);
        assertTrue(shown(Notification.EXTRA_TITLE).contains(text(R.string.account_already_logged)));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void realNameDecisionsReachTheMembersApp() throws Exception {
        Member m = member("pushjobsreal", "Passw0rd", "trade1a", "PushReal");
        launch();
        login("pushjobsreal", "Passw0rd");
        for (String status : new String[]{"NotApproved", "Approved"}) {
            synchronized (State.class) {
                m.realNameStatus = "Review"; // sent, as the real-name upload leaves it
            }
            backOffice("member/real-name", "account", m.account, "status", status);
            String shows = text("Approved".equals(status) ? R.string.pass_real_name : R.string.not_pass_real_name);
            TestHost.waitFor(() -> shown(Notification.EXTRA_TEXT).contains(shows) ? true : null, 15_000);
        }
        assertEquals(Collections.nCopies(2, text(R.string.real_name_verification)), shown(Notification.EXTRA_TITLE));
    }

    /** Locks that end without their parties: unpaid past the deadline, a handshake not answered, an operator's cancel. */
    @Test
    public void locksEndedByTheClockOrAnOperatorReachBothParties() throws Exception {
        member("pushjobsend", "Passw0rd", "trade1a", "PushEnd");
        launch();
        login("pushjobsend", "Passw0rd");
        signInOnDevice("trader01", "Trader01", "seller-one-device");
        signInOnDevice("trader02", "Trader02", "seller-two-device");
        int offered = LockClock.remaining(0);
        String timedOut = text(R.string.jporder_auto_cancel_timeout_title);

        String serial = lock(LockClock.orderId(0), "trader01", "100");
        LockClock.passDeadline(LockClock.orderId(0), serial);
        TestHost.waitFor(() -> shown(Notification.EXTRA_TITLE).contains(timedOut) ? true : null, 15_000);
        assertEquals(offered, LockClock.remaining(0));
        assertTrue(State.takePushes("trader01").stream().anyMatch(p -> p.contains("orderAutoCancel") && p.contains(serial)));

        // trader02's order waits for its adder's handshake, which never comes.
        String waiting = lock(LockClock.orderId(2), "trader02", "2000");
        LockClock.passDeadline(LockClock.orderId(2), waiting);
        TestHost.waitFor(() -> shown(Notification.EXTRA_TITLE).contains(text(R.string.order_notification)) ? true : null, 15_000);
        assertEquals(2000, LockClock.remaining(2));
        assertTrue(State.takePushes("trader02").stream().anyMatch(p -> p.contains("orderAutoAckCancel") && p.contains(waiting)));

        String cancelled = lock(LockClock.orderId(0), "trader01", "100");
        backOffice("order/cancel", "orderId", LockClock.orderId(0), "serialNo", cancelled);
        TestHost.waitFor(() -> Collections.frequency(shown(Notification.EXTRA_TITLE), timedOut) == 2 ? true : null, 15_000);
        assertEquals(offered, LockClock.remaining(0));
        assertTrue(State.takePushes("trader01").stream().anyMatch(p -> p.contains("orderForceCancel") && p.contains(cancelled)));
    }
}
