package net.soldevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** Shared steps of the core job tests: members on the stand-in server, login through the screen, dialogs. */
public final class CoreJobsSupport {
    private CoreJobsSupport() {
    }

    /** A member on the stand-in server, as a finished registration leaves it. */
    public static Member member(String account, String password, String transpass, String nick) {
        synchronized (State.class) {
            State s = State.get();
            Member m = s.byAccount(account);
            if (m == null) {
                m = new Member(s.newUid(), account, password, nick, "normal");
                s.members.put(m.uid, m);
            }
            m.password = password;
            m.transpass = transpass;
            m.failedLogins = 0;
            return m;
        }
    }

    /**
     * The login screen once its start checks are answered (the version check comes last), as its
     * progress dialog keeps a user waiting until then: meanwhile the server domains are reloaded.
     */
    public static LoginActivity loginScreen() throws Exception {
        int asked = versionChecks();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.waitFor(() -> versionChecks() > asked ? true : null, 20_000);
        return login;
    }

    private static int versionChecks() {
        synchronized (State.class) {
            return State.get().versionChecks;
        }
    }

    /** Signs in on the login screen by account and returns the screen it opens. */
    public static Intent login(String account, String password) throws Exception {
        LoginActivity login = loginScreen();
        signIn(login, account, password);
        return nextStarted(login);
    }

    public static void signIn(LoginActivity login, String account, String password) {
        login.<EditText>findViewById(R.id.account).setText(account);
        login.<EditText>findViewById(R.id.password).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    public static Intent nextStarted(Activity activity) throws Exception {
        return TestHost.waitFor(() -> shadowOf(activity).getNextStartedActivity(), 15_000);
    }

    /** Waits for a showing dialog whose message contains the text. */
    public static AlertDialog dialog(String text) throws Exception {
        return TestHost.waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                    TextView message = shown.get(i).findViewById(android.R.id.message);
                    if (message != null && message.getText().toString().contains(text)) {
                        return (AlertDialog) shown.get(i);
                    }
                }
            }
            return null;
        }, 15_000);
    }

    public static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(int resId, Object... args) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(resId, args);
    }

    /** A form POST (or a GET when form is null) to a stand-in server, e.g. the agent side of the chat. */
    public static String http(String url, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                        .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8.name()));
            }
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Signs in on another device (pmid: its registration id), as the app there sends it; gives the access token. */
    public static String signInOnDevice(String account, String password, String device) throws Exception {
        return JsonParser.parseString(http("http://127.0.0.1:" + StandInServers.API + "/member/login",
                "account", account, "password", password, "device", "Android", "authType", "0", "pmid", device,
                "deviceID", device)).getAsJsonObject().get("access_token").getAsString();
    }

    /** A call of the stand-in app server's back office (its reviewers and operators), e.g. "member/kyc"; it must be taken. */
    public static void backOffice(String call, String... form) throws Exception {
        String reply = http("http://127.0.0.1:" + StandInServers.API + "/backoffice/" + call, form);
        if (!reply.startsWith("{\"errorCode\":0")) {
            throw new AssertionError(reply);
        }
    }

    /** The back office approves the member's real name and KYC stage 1, both sent for review: the member may trade. */
    public static void approve(String account) {
        try {
            backOffice("member/real-name", "account", account, "status", "Approved");
            backOffice("member/kyc", "account", account, "stage", "1", "approved", "true");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
