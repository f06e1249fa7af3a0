package net.soldevel.presenter.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.SystemInfo;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.Member;
import standin.server.State;

/** Shared steps of activity job tests: members, login as the app does it, dialogs. */
public final class ScreenJobsSupport {
    private ScreenJobsSupport() {
    }

    /**
     * SystemClock.sleep that takes real time. Robolectric's clock returns at once, so a screen
     * whose thread sleeps through a countdown (ExchangeBuyActivity's 40 s) would close as it opens.
     */
    @Implements(SystemClock.class)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The member with this account in the stand-in's state, made once (nick = account). */
    static Member member(String account, String password, String transpass) {
        synchronized (State.class) {
            State s = State.get();
            Member m = s.byAccount(account);
            if (m == null) {
                m = new Member(s.newUid(), account, password, account, "normal");
                m.transpass = transpass;
                s.members.put(m.uid, m);
            }
            return m;
        }
    }

    /** Puts {@code amount} main coins (G) on the member's wallet, available and fee-free. */
    static void fund(Member m, int amount) {
        for (com.google.gson.JsonElement w : m.wallets) {
            com.google.gson.JsonObject wallet = w.getAsJsonObject();
            if ("G".equals(wallet.get("coinType").getAsString())) {
                wallet.addProperty("balance", amount);
                wallet.addProperty("available", amount);
                wallet.addProperty("noCharged", amount);
            }
        }
    }

    /** Taps row {@code position} of a laid-out list. */
    static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The state the launcher leaves behind (AppStartTest): the server domains read from the flag
     * server by LoginActivity's DOMAIN step, and GlobalVars.sIsLife, so later screens stay open.
     */
    static void appStarted() throws Exception {
        GlobalVars.sIsLife = true;
        Activity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        AtomicReference<Boolean> done = new AtomicReference<>();
        net.soldevel.Utils.DomainUtil.INSTANCE.init(host, new net.soldevel.presenter.Callback.IpAddressCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFail(String errorCode) {
                done.set(false);
            }
        });
        if (!TestHost.waitFor(done::get, 10_000)) {
            throw new AssertionError("domains not loaded");
        }
        host.finish();
    }

    /** Logs in as LoginActivity does, then loads member info (as WalletFragment) and system info. */
    static void login(String account, String password) throws Exception {
        Activity host = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        AtomicReference<Boolean> done = new AtomicReference<>();
        PostAPI.getInstance().memberLogin(account, password, "", "0", new ApiCallback(host, APItype.memberLogin) {
            @Override
            public void onValidResponse(Object login) {
                UserUtil.loginValidResponse(login, account);
                PostAPI.getInstance().memberInfo(new ApiCallback(host, APItype.memberInfo) {
                    @Override
                    public void onValidResponse(Object info) {
                        UserUtil.memberInfoValidResponse(info);
                        PostAPI.getInstance().systemInfo(new ApiCallback(host, APItype.systemInfo, PostAPI.HttpMethod.GET) {
                            @Override
                            public void onValidResponse(Object system) {
                                GlobalVars.setSystemInfo((SystemInfo) system);
                                done.set(true);
                            }
                        });
                    }
                });
            }
        });
        TestHost.waitFor(done::get, 10_000);
        host.finish();
    }

    /** The next activity the screen starts, waiting for the stand-in's answer. */
    static Intent nextStarted(Activity activity) throws Exception {
        try {
            return TestHost.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 10_000);
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError("no screen started; latest dialog: "
                    + (d == null ? "none" : textsOf(d.getWindow().getDecorView())), e);
        }
    }

    /** A shown dialog (the latest) whose texts contain {@code text}. */
    static Dialog dialogWith(String text) throws Exception {
        return TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && textsOf(d.getWindow().getDecorView()).contains(text) ? d : null;
        }, 10_000);
    }

    static String textsOf(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.append(textsOf(g.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Picks row {@code position} (none when negative) in the showing SelectDialog and taps its complete button. */
    static void pickInSelectDialog(int position) throws Exception {
        Dialog d = TestHost.waitFor(() -> {
            Dialog x = ShadowDialog.getLatestDialog();
            return x != null && x.isShowing() && x.findViewById(R.id.dialog_select_recycler_view) != null ? x : null;
        }, 10_000);
        if (position >= 0) {
            RecyclerView list = d.findViewById(R.id.dialog_select_recycler_view);
            list.scrollToPosition(position);
            clickRow(list, position);
        }
        d.findViewById(R.id.dialog_select_complete_text_view).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A 400×300 white PNG picture whose centre square (300×300) has the colour. */
    static byte[] png(int centre) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, x >= 50 && x < 350 ? centre : 0xFFFFFF);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Whether the stored picture is the colour from corner to corner (within what scaling and compression change). */
    public static boolean allOfColour(byte[] picture, int rgb) throws Exception {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture));
        int w = image.getWidth() - 1, h = image.getHeight() - 1, l = w / 50, t = h / 50;
        for (int[] p : new int[][]{{l, t}, {w / 2, h / 2}, {w - l, h - t}, {l, h - t}, {w - l, t}}) {
            int c = image.getRGB(p[0], p[1]);
            for (int shift = 0; shift <= 16; shift += 8) {
                if (Math.abs((c >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A GET (no pairs) or form POST (name, value pairs) to a stand-in server; the body of its answer. */
    static String http(String url, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
