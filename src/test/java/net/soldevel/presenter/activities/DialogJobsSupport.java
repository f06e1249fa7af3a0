package net.soldevel.presenter.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.DomainUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.IpAddressCallback;
import net.soldevel.presenter.entities.OrderDetail;
import net.soldevel.presenter.entities.OrderLock;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Member;
import standin.server.State;

/**
 * Shared steps of activity job tests: a member made on the stand-in server and logged in
 * through the app's own calls (login, system info, member info), and driving the app's dialogs.
 */
final class DialogJobsSupport {
    static final String PASSWORD = "Passw0rd1";
    static final String TRANSPASS = "trans01";

    private DialogJobsSupport() {
    }

    /** A new member on the stand-in server with a login and a transaction password. */
    static Member member(String account, String mobile) {
        synchronized (State.class) {
            State s = State.get();
            Member m = s.byAccount(account);
            if (m == null) {
                m = new Member(s.newUid(), account, PASSWORD, account + "N", "normal");
                m.transpass = TRANSPASS;
                m.countryCode = "86";
                m.mobile = mobile;
                s.members.put(m.uid, m);
            }
            return m;
        }
    }

    /** Logs the member in as LoginActivity does, then loads system and member info into GlobalVars. */
    static Member login(String account, String mobile) throws Exception {
        Member m = member(account, mobile);
        if (DomainUtil.INSTANCE.getUrlAppServer().isEmpty()) {
            // The built-in domains, as LoginActivity's DOMAIN step sets them when no flag server answers.
            CompletableFuture<Boolean> domains = new CompletableFuture<>();
            DomainUtil.INSTANCE.forDebug(new IpAddressCallback() {
                @Override
                public void onSuccess() {
                    domains.complete(true);
                }

                @Override
                public void onFail(String statusCode) {
                    domains.completeExceptionally(new AssertionError("domains " + statusCode));
                }
            });
            domains.get(10, TimeUnit.SECONDS);
        }
        Object login = call(APItype.memberLogin, PostAPI.HttpMethod.POST,
                cb -> PostAPI.getInstance().memberLogin(account, m.password, "", "0", cb));
        UserUtil.loginValidResponse(login, account);
        GlobalVars.setSystemInfo((net.soldevel.presenter.entities.SystemInfo) call(APItype.systemInfo,
                PostAPI.HttpMethod.GET, cb -> PostAPI.getInstance().systemInfo(cb)));
        refreshMemberInfo();
        GlobalVars.sIsLife = true;
        return m;
    }

    /**
     * The logged-in member locks 100 coins of trader01's sell order 200001 (data.json), paying
     * trader01's bank card or, with {@code qrCode}, its Alipay QR code; gives {orderId, serial}.
     */
    static String[] lockTraderSellOrder(boolean qrCode) throws Exception {
        String adderBank = qrCode ? "" : "{\"bid\":\"B-trader01\"}";
        String adderQr = qrCode ? "{\"qrCodeID\":\"Q-trader01\"}" : "";
        OrderLock lock = (OrderLock) call(APItype.orderlock, PostAPI.HttpMethod.POST, cb -> PostAPI.getInstance()
                .orderlock("200001", "sell", "", adderBank, adderQr, "", "", "100", TRANSPASS, cb));
        return new String[]{lock.getOrder().getOrderId(), lock.getOrder().getOrderSerial()};
    }

    static OrderDetail orderDetail(String[] order) throws Exception {
        return (OrderDetail) call(APItype.orderdetail, PostAPI.HttpMethod.POST,
                cb -> PostAPI.getInstance().orderdetail(order[0], order[1], cb));
    }

    static void refreshMemberInfo() throws Exception {
        UserUtil.memberInfoValidResponse(call(APItype.memberInfo, PostAPI.HttpMethod.POST,
                cb -> PostAPI.getInstance().memberInfo(cb)));
    }

    /** One app call answered off the main thread; fails on an error reply. */
    static Object call(APItype type, PostAPI.HttpMethod method, Consumer<ApiCallback> send) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        send.accept(new ApiCallback(null, type, method) {
            @Override
            public boolean isToUiThread() {
                return false;
            }

            @Override
            public void onValidResponse(Object ret) {
                done.complete(ret);
            }

            @Override
            public void onInvalidResponse() {
                done.completeExceptionally(new AssertionError(type + " refused"));
            }

            @Override
            public void showConnectionFailedReLogin() {
                done.completeExceptionally(new AssertionError(type + " failed"));
            }
        });
        Object result = done.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The latest dialog once it is showing. */
    static Dialog shownDialog() throws Exception {
        return TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }, 10_000);
    }


    /** The latest AlertDialog (DefaultDialog, SysInfoDialog) once it is showing and is not {@code before}. */
    static AlertDialog alert(AlertDialog before) throws Exception {
        return TestHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // CustomProgressDialog's ProgressDialog is an AlertDialog too; it is not an answer.
            return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
        }, 10_000);
    }

    static AlertDialog alert() throws Exception {
        return alert(null);
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the dialog's confirm button and runs what it posts. */
    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the rows of the showing SelectDialog at these positions, then its confirm text if shown. */
    static void pick(int... positions) throws Exception {
        Dialog dialog = TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_select_recycler_view) != null ? d : null;
        }, 10_000);
        RecyclerView list = dialog.findViewById(R.id.dialog_select_recycler_view);
        for (int position : positions) {
            layout(list);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            if (row == null) {
                list.scrollToPosition(position);
                layout(list);
                row = list.findViewHolderForAdapterPosition(position);
            }
            clickable(row.itemView).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View complete = dialog.findViewById(R.id.dialog_select_complete_text_view);
        if (dialog.isShowing() && complete.getVisibility() == View.VISIBLE) {
            complete.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and taps the row at this position. */
    static void tapRow(RecyclerView list, int position) {
        layout(list);
        clickable(list.findViewHolderForAdapterPosition(position).itemView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** The view itself when it has a click listener, else its first descendant that has one. */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i));
                if (found != null && found.hasOnClickListeners()) {
                    return found;
                }
            }
        }
        return view;
    }

    /** Every text shown in a view tree, joined by new lines. */
    static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

}
