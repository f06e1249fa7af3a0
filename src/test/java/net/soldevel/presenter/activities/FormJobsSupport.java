package net.soldevel.presenter.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.DomainUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.IpAddressCallback;
import net.soldevel.presenter.entities.SystemInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import standin.server.Member;
import standin.server.State;

/** Members, a login as LoginActivity does it, and looks at dialogs, for the jobs tests of this package. */
final class FormJobsSupport {
    static final String PASSWORD = "Passw0rd1";
    static final String TRANSPASS = "trade123";

    private FormJobsSupport() {
    }

    /** A registered member on the stand-in server (nick = account), with a transaction password. */
    static Member member(String account) {
        synchronized (State.class) {
            State s = State.get();
            Member m = s.byAccount(account);
            if (m == null) {
                m = new Member(s.newUid(), account, PASSWORD, account, "normal");
                m.transpass = TRANSPASS;
                s.members.put(m.uid, m);
            }
            return m;
        }
    }

    /** Logs in as LoginActivity does (memberLogin, systemInfo) and loads the member info as the main screen does. */
    static void login(String account) throws Exception {
        GlobalVars.initMember();
        GlobalVars.sIsLife = true;
        ActivityController<UserContractActivity> host = Robolectric.buildActivity(UserContractActivity.class).setup();
        Activity a = host.get();
        if (DomainUtil.INSTANCE.getUrlAppServer().isEmpty()) {
            AtomicReference<Boolean> done = new AtomicReference<>();
            DomainUtil.INSTANCE.init(a, new IpAddressCallback() {
                @Override
                public void onSuccess() {
                    done.set(true);
                }
            });
            TestHost.waitFor(done::get, 10_000);
        }
        Object login = call(a, APItype.memberLogin, (api, cb) -> api.memberLogin(account, PASSWORD, "", "0", cb));
        UserUtil.loginValidResponse(login, account);
        GlobalVars.setSystemInfo((SystemInfo) call(a, APItype.systemInfo, PostAPI.HttpMethod.GET, PostAPI::systemInfo));
        UserUtil.memberInfoValidResponse(call(a, APItype.memberInfo, (api, cb) -> api.memberInfo(cb)));
        host.pause().stop().destroy();
    }

    static Object call(Activity host, APItype type, BiConsumer<PostAPI, ApiCallback> request) throws Exception {
        return call(host, type, PostAPI.HttpMethod.POST, (api, cb) -> request.accept(api, cb));
    }

    /** Sends one request through PostAPI with the app's callback and returns the valid response. */
    static Object call(Activity host, APItype type, PostAPI.HttpMethod method, BiConsumer<PostAPI, ApiCallback> request) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        request.accept(PostAPI.getInstance(), new ApiCallback(host, type, method) {
            @Override
            public void onValidResponse(Object response) {
                got.set(response);
            }

            @Override
            public void showInvalidResponseDialog(String errorCode, String detail, Object o) {
                got.set(new AssertionError(type + " refused: " + errorCode + " " + detail));
            }
        });
        Object result = TestHost.waitFor(got::get, 10_000);
        if (result instanceof AssertionError) {
            throw (AssertionError) result;
        }
        return result;
    }

    static void fill(Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next started activity's intent once one is started. */
    static Intent next(Activity a) throws Exception {
        return TestHost.waitFor(() -> shadowOf(a).getNextStartedActivity(), 10_000);
    }

    /** Waits for a showing dialog that shows this text and returns it. */
    static Dialog dialogWith(String text) throws Exception {
        return TestHost.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.getWindow() != null && hasText(d.getWindow().getDecorView(), text)) {
                    return d;
                }
            }
            return null;
        }, 10_000);
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first shown view under v whose text is exactly this. */
    static View viewWithText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets frames and short delays pass (layout of dialogs, 200 ms press highlights). */
    static void frames() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** Waits for the latest shown dialog to show this text, then taps the row (or view) showing it. */
    static void tapRow(String text) throws Exception {
        Dialog d = dialogWith(text);
        frames();
        View v = viewWithText(d.getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to tap for \"" + text + "\"");
        }
        v.performClick();
        frames();
    }

    /** Presses a dialog's button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE) and runs what it starts. */
    static void press(Dialog d, int which) {
        ((android.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The one-time code the stand-in server sent under this key (account|purpose), once it is sent. */
    static String sentCode(String key) throws Exception {
        return TestHost.waitFor(() -> {
            synchronized (State.class) {
                return State.get().sentCodes.get(key);
            }
        }, 10_000);
    }

    /** Waits until the condition holds. */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        TestHost.waitFor(() -> condition.call() ? Boolean.TRUE : null, 10_000);
    }
}
