/*
 * Holds the shared steps the views and utils job tests build on. It creates a trading member in
 * the shared State once and gives it a wallet balance. It logs in the way the login screen chains
 * its calls, then opens MainActivity and waits for fragments, dialogs and list rows. Direct State
 * edits are made under a lock on State.class. Anything asynchronous is polled through
 * TestHost.waitFor with a 10_000 limit, and returns the first non-null result. Login must run
 * before screens that need a member, because it fills GlobalVars and marks the first-use pop-ups
 * seen.
 */
package net.soldevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.server.Member;
import standin.server.State;

/** Steps shared by the views/utils job tests: members, login as LoginActivity does, screens, dialogs, lists. */
public final class ViewsUtilsTestSupport {
    /**
     * The login password given to every member that trader creates. login signs in with it, so an
     * account made any other way must share it.
     */
    public static final String PASSWORD = "Passw0rd1";
    public static final String TRANSPASS = "123456";
    /** The walkthroughs and pop-ups a first use shows, marked seen unless a test wants them. */
    public static final String[] FIRST_USE_KEYS = {"key_wallet_unmask_create_complete",
            "key_exchange_list_unmask_description_complete", "key_exchange_order_unmask_description_complete",
            "key_exchange_order_list_option_unmask_description_complete",
            "key_exchange_order_list_item_unmask_description_complete", "key_wallet_lock_order_dialog_complete"};

    private ViewsUtilsTestSupport() {
    }

    /** A member who may trade (real name approved, KYC stage 1 verified), made once, with {@code coins} main coins. */
    public static Member trader(String account, int coins) {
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
                s.members.put(m.uid, m);
                setCoin(m, "G", coins);
            }
        }
        // Approval runs outside the lock and is skipped once stage 1 shows as verified. Repeated
        // calls therefore approve only once.
        if (!m.kycVerified[0]) {
            CoreJobsSupport.approve(account);
        }
        return m;
    }

    /** Sets the member's wallet of this coin to {@code amount}, all available and fee-free. */
    public static void setCoin(Member m, String coin, int amount) {
        synchronized (State.class) {
            for (JsonElement w : m.wallets) {
                JsonObject wallet = w.getAsJsonObject();
                if (coin.equals(wallet.get("coinType").getAsString())) {
                    wallet.addProperty("balance", amount);
                    wallet.addProperty("available", amount);
                    wallet.addProperty("noCharged", amount);
                }
            }
        }
    }

    /**
     * Returns the field named by key from the first wallet of that coin as a BigDecimal, or null
     * when the member has no such wallet.
     */
    public static BigDecimal coin(Member m, String coin, String key) {
        synchronized (State.class) {
            for (JsonElement w : m.wallets) {
                JsonObject wallet = w.getAsJsonObject();
                if (coin.equals(wallet.get("coinType").getAsString())) {
                    return wallet.get(key).getAsBigDecimal();
                }
            }
            return null;
        }
    }

    /** LoginActivity's DOMAIN step (once), memberLogin, system info and member info; first-use pop-ups marked seen. */
    public static void login(String account) throws Exception {
        GlobalVars.sIsLife = true;
        // The activity serves only as the context for the callbacks and is finished once the chain
        // completes.
        Activity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        // The domain step runs only while no app server URL is known. Later logins in the same
        // process skip it.
        if (DomainUtil.INSTANCE.getUrlAppServer().isEmpty()) {
            DomainUtil.INSTANCE.init(host, new IpAddressCallback() {
                @Override
                public void onSuccess() {
                    done.set(true);
                }

                @Override
                public void onFail(String statusCode) {
                    throw new AssertionError("domains " + statusCode);
                }
            });
            TestHost.waitFor(() -> done.get() ? Boolean.TRUE : null, 10_000);
            // Reset so the wait after the login chain cannot be satisfied by the flag the domain
            // step set.
            done.set(false);
        }
        PostAPI.getInstance().memberLogin(account, PASSWORD, "", "0", new ApiCallback(host, APItype.memberLogin) {
            @Override
            public void onValidResponse(Object login) {
                UserUtil.loginValidResponse(login, account);
                PostAPI.getInstance().systemInfo(new ApiCallback(host, APItype.systemInfo, PostAPI.HttpMethod.GET) {
                    @Override
                    public void onValidResponse(Object system) {
                        GlobalVars.setSystemInfo((SystemInfo) system);
                        PostAPI.getInstance().memberInfo(new ApiCallback(host, APItype.memberInfo) {
                            @Override
                            public void onValidResponse(Object info) {
                                UserUtil.memberInfoValidResponse(info);
                                done.set(true);
                            }
                        });
                    }
                });
            }
        });
        TestHost.waitFor(() -> done.get() ? Boolean.TRUE : null, 10_000);
        host.finish();
        // Written after login so that screens opened later skip their walkthroughs and dialogs.
        for (String key : FIRST_USE_KEYS) {
            SharedPreferencesManager.getInstance().putBoolean(key, true);
        }
        // Stores the current time under the cover-ad key, the same way the first-use keys are
        // marked.
        SharedPreferencesManager.getInstance().putLong("KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP", System.currentTimeMillis());
    }

    /** MainActivity opened on this tab. */
    public static MainActivity main(FragmentType tab, android.os.Bundle bundle) {
        // Chooses the newInstance overload by whether a bundle was given. The looper is then idled
        // so that work posted during setup has run before the caller looks at the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, bundle == null
                ? MainActivity.newInstance(RuntimeEnvironment.getApplication(), tab)
                : MainActivity.newInstance(RuntimeEnvironment.getApplication(), tab, bundle)).setup().get();
        idle();
        return main;
    }

    /** The fragment shown in MainActivity's frame. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(FragmentActivity host, Class<T> type) throws Exception {
        return TestHost.waitFor(() -> {
            Fragment f = host.getSupportFragmentManager().findFragmentById(R.id.main_frame);
            return type.isInstance(f) && f.getView() != null ? (T) f : null;
        }, 10_000);
    }

    /** The resumed child page of this type. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(FragmentManager fm, Class<T> type) throws Exception {
        return TestHost.waitFor(() -> {
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isResumed()) {
                    return (T) f;
                }
            }
            return null;
        }, 10_000);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing SelectDialog (pickers and trial confirmations). */
    public static Dialog selectDialog() throws Exception {
        return TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_select_recycler_view) != null ? d : null;
        }, 10_000);
    }

    /** The showing AlertDialog whose message contains {@code text}. */
    public static AlertDialog alertWith(String text) throws Exception {
        return TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView message = d.findViewById(android.R.id.message);
                if (message != null && message.getText().toString().contains(text)) {
                    return (AlertDialog) d;
                }
            }
            return null;
        }, 10_000);
    }

    /**
     * Fixes the width at 1080 px and lets the height grow up to 6000 px, so list rows get bound
     * without a real window.
     */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** Row {@code position} of a list, laid out. */
    public static View row(RecyclerView list, int position) throws Exception {
        // Each poll scrolls first and lays out again, because a holder exists only after layout
        // has bound the row at that position.
        return TestHost.waitFor(() -> {
            list.scrollToPosition(position);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }, 10_000);
    }

    /** The row of the showing SelectDialog at {@code position}. */
    public static View dialogRow(int position) throws Exception {
        return row(selectDialog().findViewById(R.id.dialog_select_recycler_view), position);
    }

    /**
     * The view under id must be a TextView, or the cast throws.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
