package net.soldevel.Fragment;

import net.soldevel.ViewsUtilsTestSupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.soldevel.CoreJobsSupport;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.DomainUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.IpAddressCallback;
import net.soldevel.presenter.activities.AboutUsActivity;
import net.soldevel.presenter.entities.SystemInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** Shared steps of the fragment job tests: trading members, login, hosts, dialogs, lists. */
final class FragmentJobsSupport {
    static final String PASSWORD = "Passw0rd1";
    static final String TRANSPASS = "123456";

    private FragmentJobsSupport() {
    }

    /** Starts the stand-in servers, waiting while another test JVM on this machine still holds their ports. */
    static void servers() throws Exception {
        long end = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                StandInServers.start();
                return;
            } catch (IllegalStateException taken) {
                if (System.currentTimeMillis() > end) {
                    throw taken;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * A member who may trade (real name approved, KYC stage 1 verified, one bank card), made once,
     * with {@code coins} main coins available (nick = account).
     */
    static Member trader(String account, int coins) {
        Member m;
        synchronized (State.class) {
            State s = State.get();
            m = s.byAccount(account);
            if (m == null) {
                m = new Member(s.newUid(), account, PASSWORD, account, "normal");
                m.transpass = TRANSPASS;
                // Real name and KYC stage 1 sent, as their uploads leave them; the back office approves both below.
                m.realNameStatus = "Review";
                m.realName = account;
                m.kycSet[0] = true;
                JsonObject bank = new JsonObject();
                bank.addProperty("account", "6222" + m.uid);
                bank.addProperty("bankno", "1");
                bank.addProperty("bid", "B-" + account);
                bank.addProperty("branch", "Main");
                bank.addProperty("deprecation", false);
                bank.addProperty("name", "Bank of Test One");
                bank.addProperty("username", account);
                m.banks.add(bank);
                s.members.put(m.uid, m);
                setCoin(m, "G", coins);
            }
        }
        if (!m.kycVerified[0]) {
            CoreJobsSupport.approve(account);
        }
        return m;
    }

    /** Sets the member's wallet of this coin to {@code amount}, all available and fee-free. */
    static void setCoin(Member m, String coin, int amount) {
        synchronized (State.class) {
            for (com.google.gson.JsonElement w : m.wallets) {
                JsonObject wallet = w.getAsJsonObject();
                if (coin.equals(wallet.get("coinType").getAsString())) {
                    wallet.addProperty("balance", amount);
                    wallet.addProperty("available", amount);
                    wallet.addProperty("noCharged", amount);
                }
            }
        }
    }

    /** A value of the member's wallet of this coin in the stand-in ("balance", "available", ...). */
    static BigDecimal coin(Member m, String coin, String key) {
        synchronized (State.class) {
            for (com.google.gson.JsonElement w : m.wallets) {
                JsonObject wallet = w.getAsJsonObject();
                if (coin.equals(wallet.get("coinType").getAsString())) {
                    return wallet.get(key).getAsBigDecimal();
                }
            }
            return null;
        }
    }

    /**
     * Logs in as LoginActivity does (memberLogin, then system info) and loads member info as the
     * wallet does. The walkthrough overlays are marked seen, as after a first use.
     */
    static void login(String account) throws Exception {
        ViewsUtilsTestSupport.login(account);
    }

    /** MainActivity on this tab, as LoginActivity and the other screens open it. */
    static MainActivity main(FragmentType tab, android.os.Bundle bundle) {
        return ViewsUtilsTestSupport.main(tab, bundle);
    }

    /** The fragment shown in MainActivity's frame. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(FragmentActivity host, Class<T> type) throws Exception {
        return TestHost.waitFor(() -> {
            Fragment f = host.getSupportFragmentManager().findFragmentById(R.id.main_frame);
            return type.isInstance(f) && f.getView() != null ? (T) f : null;
        }, 10_000);
    }

    /** The resumed child page of this type, in an activity's or fragment's pager. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(androidx.fragment.app.FragmentManager fm, Class<T> type) throws Exception {
        return TestHost.waitFor(() -> {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isResumed()) {
                    return (T) f;
                }
            }
            return null;
        }, 10_000);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view's text, read on the main looper, contains {@code text}. */
    static String waitText(TextView view, String text) throws Exception {
        return TestHost.waitFor(() -> view.getText().toString().contains(text) ? view.getText().toString() : null, 10_000);
    }

    /** The showing AlertDialog whose message contains {@code text}. */
    static AlertDialog alertWith(String text) throws Exception {
        try {
            return waitAlert(text);
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError("no dialog with \"" + text + "\"; latest: " + (d == null ? null : texts(d.getWindow().getDecorView())));
        }
    }

    private static AlertDialog waitAlert(String text) throws Exception {
        return ViewsUtilsTestSupport.alertWith(text);
    }

    /** Confirms the showing AlertDialog whose message contains {@code text}. */
    static void confirm(String text) throws Exception {
        alertWith(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The showing SelectDialog (pickers and fee-trial dialogs). */
    static Dialog selectDialog() throws Exception {
        return TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_select_recycler_view) != null ? d : null;
        }, 10_000);
    }

    /** Taps rows of the showing SelectDialog, then its complete button. */
    static void pick(int... positions) throws Exception {
        Dialog d = selectDialog();
        RecyclerView list = d.findViewById(R.id.dialog_select_recycler_view);
        for (int position : positions) {
            clickRow(list, position);
        }
        d.findViewById(R.id.dialog_select_complete_text_view).performClick();
        idle();
    }

    /** Lays the list out and taps row {@code position}. */
    static void clickRow(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** Waits until the list has at least {@code count} rows, and returns the row count. */
    static int rows(RecyclerView list, int count) throws Exception {
        return TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count
                ? list.getAdapter().getItemCount() : null, 10_000);
    }

    /** The texts of a view tree, one per line. */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.append(texts(g.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The row's texts after laying the list out. */
    static String rowTexts(RecyclerView list, int position) {
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : texts(holder.itemView);
    }

    /** The next activity the screen starts, waiting for the stand-in's answer. */
    static Intent nextStarted(Activity activity) throws Exception {
        try {
            return TestHost.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 10_000);
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                shown.append(d.isShowing()).append(':').append(texts(d.getWindow().getDecorView()).replace('\n', '|')).append("; ");
            }
            throw new AssertionError("nothing started; dialogs: " + shown);
        }
    }
}
