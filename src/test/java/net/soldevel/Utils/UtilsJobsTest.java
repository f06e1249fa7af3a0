/*
 * Exercises the app's utility and callback classes end to end against the local test servers, from
 * the API client and domain discovery to uploads, version checks, QR links and encrypted
 * preferences. A single member account is added to the shared server state once per class, and
 * setUp gives each test a fresh bare Activity and runs domain discovery only if no app-server URL
 * is known yet. Asynchronous results are caught in AtomicReferences and polled through
 * TestHost.waitFor, which idles the main looper between checks. Tests that change server routes,
 * flags or the app context restore them in finally blocks so that later tests see the normal
 * setup.
 */
package net.soldevel.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.soldevel.LoginActivity;
import net.soldevel.MainApplication;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FileUploadType;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.Callback.IpAddressCallback;
import net.soldevel.presenter.entities.FileUpload;
import net.soldevel.presenter.entities.MemberLogin;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import standin.server.Member;
import standin.server.Router;
import standin.server.StandInServers;
import standin.server.State;
import standin.server.UtilsServerSwitches;

/**
 * Jobs of net.soldevel.Utils and presenter/Callback against the stand-in servers: the API client
 * (request format, checksums, response parsing and error mapping, maintenance check), domain
 * discovery, crypto registration, log upload, version check, image upload, QR deep links, wallet
 * helpers and the encrypted preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest {
    /**
     * Every test signs in as this account; startServers registers it in the server state under
     * these credentials.
     */
    private static final String ACCOUNT = "utilsjobs01";
    private static final String PASSWORD = "UtilsJobs1";
    /**
     * Rebuilt before each test and passed to each ApiCallback, so error dialogs and activities
     * started from them belong to it.
     */
    private Activity activity;

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
        // Server threads read State, so it is changed only under its class lock; the null check
        // keeps a repeat run of this setup in the same process from adding a duplicate member.
        synchronized (State.class) {
            if (State.get().byAccount(ACCOUNT) == null) {
                Member m = new Member(State.get().newUid(), ACCOUNT, PASSWORD, "UtilsJobs", "normal");
                // The first two wallets get distinct balances so the wallet test can tell the main
                // balance from the USDT one.
                m.wallets.get(0).getAsJsonObject().addProperty("balance", 1234.5);
                m.wallets.get(1).getAsJsonObject().addProperty("balance", 7.25);
                State.get().members.put(m.uid, m);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Discovered domains outlive a single test, so discovery runs only while the app-server
        // URL is still empty, and a failure there fails the test at once.
        if (DomainUtil.INSTANCE.getUrlAppServer().isEmpty()) {
            assertEquals("ok", discoverDomains());
        }
    }

    // Job: API client + session state + wallet helpers (memberLogin, then memberInfo signed with the token).
    @Test
    public void loginAndMemberInfoFillTheSessionAndWallets() throws Exception {
        login();
        assertEquals(ACCOUNT, GlobalVars.account);
        // The token the app keeps must equal the one the server issued, which shows that
        // loginValidResponse stored it.
        assertEquals(State.get().byAccount(ACCOUNT).token, GlobalVars.access_token);
        Object info = call(cb -> PostAPI.getInstance().memberInfo(cb), APItype.memberInfo);
        // Feeds the response through the same handler the app uses, which fills the wallet values
        // WalletUtil reads back.
        UserUtil.memberInfoValidResponse(info);
        assertEquals(1234.5, WalletUtil.getMainBalance(), 0.001);
        assertEquals(7.25, WalletUtil.getUsdtBalance(), 0.001);
    }

    // Job: response parsing and error mapping — the local text for a code, the server's own text, no code for a non-JSON answer.
    @Test
    public void refusalsShowTheMappedOrServerTextInAnErrorDialog() throws Exception {
        // The wrong token makes the server refuse with 10202, and the dialog joins "Error", the
        // code and the server's text.
        failMemberInfoWithBadChecksum();
        AlertDialog dialog = waitForDialog("Error 10202: Checksum does not match.");
        assertEquals("Error", String.valueOf(shadowOf(dialog).getTitle()));

        // Signs in again because failMemberInfoWithBadChecksum left a wrong token in GlobalVars.
        login();
        try {
            // The upload-token route is made to refuse with 10301, so the dialog must carry the
            // server's own text with the code.
            UtilsServerSwitches.router(StandInServers.API).on("/member/upload-avatar-token",
                    c -> Router.Reply.error(10301, "Uploads are paused"));
            upload();
            waitForDialog("Error 10301: Uploads are paused");
            // With the handler returning null the reply carries no error code, and the whole
            // dialog message is just "Unknown error.".
            UtilsServerSwitches.router(StandInServers.API).on("/member/upload-avatar-token", c -> null);
            upload();
            dialog = waitForDialog("Unknown error.");
            assertEquals("Unknown error.", String.valueOf(shadowOf(dialog).getMessage()));
        } finally {
            // Puts the profile routes back even if an assertion fails, so later uploads reach the
            // normal handler.
            UtilsServerSwitches.restoreProfileArea();
        }
    }

    // Job: service-maintenance check after a failed call (flag 0 → maintenance notice instead of the error).
    @Test
    public void failedCallUnderMaintenanceShowsTheMaintenanceNotice() throws Exception {
        // A flag of 0 with a time window marks maintenance; after a failed call the client shows a
        // Notice with that window, its dashes turned into slashes, instead of the error.
        JsonObject flag = new JsonObject();
        flag.addProperty("flag", 0);
        flag.addProperty("starttime", "2024-06-01T10:00:00Z");
        flag.addProperty("endtime", "2024-06-01T12:00:00Z");
        JsonArray message = new JsonArray();
        message.add(flag);
        synchronized (State.class) {
            State.get().data.add("serviceFlag", message);
        }
        try {
            failMemberInfoWithBadChecksum();
            AlertDialog dialog = waitForDialog("The trading system is under maintenance from 2024/06/0");
            assertEquals("Notice", String.valueOf(shadowOf(dialog).getTitle()));
        } finally {
            synchronized (State.class) {
                // Restores flag 1 with empty times so later failures show the ordinary error
                // dialog again.
                State.get().data.add("serviceFlag", JsonParser.parseString("[{\"flag\":1,\"starttime\":\"\",\"endtime\":\"\"}]"));
            }
        }
    }

    // Job: diagnostic log capture and upload (a failed call's line reaches the log server, the file is then deleted).
    @Test
    public void failedCallIsLoggedAndUploaded() throws Exception {
        // The uploaded-log list is shared by all tests, so only entries added after this point are
        // searched.
        int before = State.get().uploadedLogs.size();
        failMemberInfoWithBadChecksum();
        String log = TestHost.waitFor(() -> {
            synchronized (State.class) {
                for (String text : State.get().uploadedLogs.subList(before, State.get().uploadedLogs.size())) {
                    if (text.contains("/member/info/" + ACCOUNT) && text.contains("10202")) {
                        return text;
                    }
                }
            }
            return null;
        }, 15_000);
        // The uploaded line is tab-separated and carries the platform and the app version 3.11.0
        // among its fields.
        assertTrue(log.contains("\tandroid\tgb\t3.11.0\tprd\t"));
        File folder = new File(MainApplication.getAppContext().getCacheDir().getPath() + "log/");
        // After the upload the log folder is emptied; a missing folder counts as done as well.
        TestHost.waitFor(() -> folder.list() == null || folder.list().length == 0 ? Boolean.TRUE : null, 10_000);
    }

    // Job: domain discovery — a refusing flag server gives way to its spare, a way whose key server
    // does not answer is dropped for the built-in way, and with every flag server refusing the built-in way is used.
    @Test
    public void domainDiscoveryFallsBackToSpareFlagServersAndTheBuiltInWay() throws Exception {
        // Read before the switches so the fallback can be compared with the URL built into the
        // resources.
        String builtInAvatar = ResourceUtil.getString(R.string.domain_avatar);
        try {
            // The main flag server refuses, and the first spare answers with one line whose URLs
            // all point at a local port where the key server cannot be reached.
            UtilsServerSwitches.router(StandInServers.FLAG).on("/api/getDomain", c -> Router.Reply.code(10202));
            UtilsServerSwitches.router(StandInServers.FLAG_FIRST_SPARE).on("/api/getDomain", c -> {
                JsonObject urls = new JsonObject();
                for (String key : new String[]{"domain_license_server", "domain_key_server", "domain_key_secure_proxy",
                        "domain_customer_service", "domain_version", "domain_avatar", "domain_custom_proxy",
                        "domain_log", "domain_download", "domain_official"}) {
                    urls.addProperty(key, "http://127.0.0.1:9");
                }
                return JsonParser.parseString("{\"errorCode\":0,\"lines\":[{\"source\":\"dead\",\"urls\":" + urls + "}]}");
            });
            assertEquals("ok", discoverDomains());
            // The answering spare moves to the head of the flag-server list, yet the unreachable
            // line is dropped and the avatar URL stays the built-in one.
            assertEquals(ResourceUtil.getString(R.string.domain_flag_server_first_spare), DomainUtil.INSTANCE.getUrlFlagServer().get(0));
            assertEquals(builtInAvatar, PostAPI.DomainUrl.AVATAR.getPureUrl());

            // With all three flag servers refusing, discovery still reports "ok"; the second spare
            // heads the list and the built-in URLs are used.
            UtilsServerSwitches.router(StandInServers.FLAG_FIRST_SPARE).on("/api/getDomain", c -> Router.Reply.code(10202));
            UtilsServerSwitches.router(StandInServers.FLAG_SECOND_SPARE).on("/api/getDomain", c -> Router.Reply.code(10202));
            assertEquals("ok", discoverDomains());
            assertEquals(ResourceUtil.getString(R.string.domain_flag_server_second_spare), DomainUtil.INSTANCE.getUrlFlagServer().get(0));
            assertEquals(builtInAvatar, PostAPI.DomainUrl.AVATAR.getPureUrl());
            assertEquals(ResourceUtil.getString(R.string.domain_api), PostAPI.DomainUrl.APP_SERVER.getPureUrl());
        } finally {
            // Restores the flag routes; the discovery after the finally block then puts the main
            // flag server back first for the tests that follow.
            UtilsServerSwitches.restoreFlagServers();
        }
        assertEquals("ok", discoverDomains());
        assertEquals(ResourceUtil.getString(R.string.domain_flag_server), DomainUtil.INSTANCE.getUrlFlagServer().get(0));
    }

    // Job: crypto registration. With enable_crypto false encrypted calls go out plain (the other tests);
    // with it true the R2 registration through the key-server SDK must report failure (no licence), not pass.
    @Test
    public void r2RegistrationReportsFailureAndLeadsToLogin() throws Exception {
        login();
        // MainApplication's static context is swapped by reflection, and the real one is kept so
        // the finally block can put it back.
        Field appContext = MainApplication.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        Context real = (Context) appContext.get(null);
        Resources base = real.getResources();
        Resources crypto = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Reports true for enable_crypto and keeps every other flag's real value.
                return id == R.bool.enable_crypto || super.getBoolean(id);
            }
        };
        // The wrapper changes only the resources and passes every other call to the real context.
        appContext.set(null, new ContextWrapper(real) {
            @Override
            public Resources getResources() {
                return crypto;
            }
        });
        AtomicReference<Object> valid = new AtomicReference<>();
        try {
            PostAPI.getInstance().memberInfo(new ApiCallback(activity, APItype.memberInfo) {
                @Override
                public void onValidResponse(Object ret) {
                    valid.set(ret);
                }
            });
            // Registration fails, so the connection-failed dialog appears and its message starts
            // with "Error " and a code.
            AlertDialog dialog = waitForDialog(ResourceUtil.getString(R.string.error_server_connection_failed));
            assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Error "));
            // Confirming the dialog starts LoginActivity from the test activity once the looper
            // has run.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // Restored even on failure, or every later test in the process would run with crypto
            // switched on.
            appContext.set(null, real);
        }
        // The request must never have reached onValidResponse.
        assertNull(valid.get());
    }

    // Job: version check at start-up (LoginActivity) and the update rule it rests on.
    @Test
    public void newerServerVersionAsksForUpdateAndOlderOneDoesNot() throws Exception {
        // The server advertises 3.12.0 while the app is at 3.11.0, so LoginActivity's start-up
        // check shows an update dialog titled with that version and with its negative button
        // hidden.
        synchronized (State.class) {
            State.get().data.addProperty("version", "3.12.0");
        }
        try {
            Robolectric.buildActivity(LoginActivity.class).setup();
            AlertDialog dialog = TestHost.waitFor(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).equals("Version 3.12.0 is available. Please update.") ? d : null;
            }, 20_000);
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        } finally {
            synchronized (State.class) {
                State.get().data.addProperty("version", "3.11.0");
            }
        }
        // Against the app's 3.11.0 a patch bump only reminds and a major bump forces; an equal or
        // lower version needs nothing, even when its minor number is higher, as with 2.12.0.
        assertEquals(VersionUtil.UpdateType.REMIND, VersionUtil.getUpdateType("3.11.1"));
        assertEquals(VersionUtil.UpdateType.FORCE, VersionUtil.getUpdateType("4.0.0"));
        assertEquals(VersionUtil.UpdateType.NO_UPDATE, VersionUtil.getUpdateType("3.11.0"));
        assertEquals(VersionUtil.UpdateType.NO_UPDATE, VersionUtil.getUpdateType("3.10.9"));
        assertEquals(VersionUtil.UpdateType.NO_UPDATE, VersionUtil.getUpdateType("2.12.0"));
    }

    // Job: avatar/photo upload (token, then /api/file-upload) and the resource download (/res/{id}).
    @Test
    public void uploadedAvatarIsStoredAndComesBackFromTheResourceServer() throws Exception {
        login();
        AtomicReference<FileUpload> uploaded = upload();
        // The id is polled because the upload callback runs asynchronously.
        String fileId = TestHost.waitFor(() -> uploaded.get() == null ? null : uploaded.get().getFileId(), 15_000);
        assertNotNull(State.get().files.get(fileId));
        AtomicReference<Bitmap> image = new AtomicReference<>();
        // onFailure does nothing, so a failed download shows up as a waitFor timeout.
        ImageUtil.getResourceManagerSystem(fileId, new GenericCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                image.set(result);
            }

            @Override
            public void onFailure() {
            }
        });
        Bitmap bitmap = TestHost.waitFor(image::get, 10_000);
        // The 40 by 30 size matches the bitmap that upload() sends, so the image survived the
        // round trip.
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    // Job: QR-code deep links (old goubao:// link, new https link carrying it in base64, other links ignored).
    @Test
    public void qrCodeLinksAreSavedAsTheirOldFormAndTyped() {
        // The saved link lives on across calls, so it is cleared first to start from NULL.
        QrCodeInfoUtil.removeUri();
        QrCodeInfoUtil.saveUri(new Intent(Intent.ACTION_VIEW, Uri.parse("goubao://applink?action=deposit&id=DEP-1000")));
        assertEquals(QrCodeInfoUtil.QrCodeInfoType.DEPOSIT, QrCodeInfoUtil.QrCodeInfoType.getType());
        assertEquals("DEP-1000", QrCodeInfoUtil.QrCodeInfoType.DEPOSIT.getParameter());

        // The newer link carries the older link as unwrapped base64 in its link parameter,
        // URL-encoded because base64 may contain characters such as plus and slash.
        String link = android.util.Base64.encodeToString("goubao://applink?action=bind&id=BIND-1".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        Intent scanned = new Intent().putExtra("key_result", "https://app.example/handleUriApp?platform=x&link=" + Uri.encode(link));
        assertTrue(QrCodeInfoUtil.isValidQrCodeUri(scanned));
        QrCodeInfoUtil.saveUri(scanned);
        assertEquals(QrCodeInfoUtil.QrCodeInfoType.BIND, QrCodeInfoUtil.QrCodeInfoType.getType());
        assertEquals("BIND-1", QrCodeInfoUtil.QrCodeInfoType.BIND.getParameter());

        // A link without that form is rejected, and saving it leaves the earlier BIND type in
        // place.
        Intent other = new Intent().putExtra("key_result", "https://example.org/page");
        assertFalse(QrCodeInfoUtil.isValidQrCodeUri(other));
        QrCodeInfoUtil.saveUri(other);
        assertEquals(QrCodeInfoUtil.QrCodeInfoType.BIND, QrCodeInfoUtil.QrCodeInfoType.getType());
        QrCodeInfoUtil.removeUri();
        assertEquals(QrCodeInfoUtil.QrCodeInfoType.NULL, QrCodeInfoUtil.QrCodeInfoType.getType());
    }

    // Job: encrypted preferences — values come back, the file holds neither the key nor the value in plain text.
    @Test
    public void preferencesAreStoredEncrypted() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        prefs.putString("utilsjobs_secret_key", "utilsjobs-plain-value");
        prefs.putInt("utilsjobs_number", 42);
        assertEquals("utilsjobs-plain-value", prefs.getString("utilsjobs_secret_key"));
        assertEquals(42, prefs.getInt("utilsjobs_number"));
        // A missing integer key reads back as -1.
        assertEquals(-1, prefs.getInt("utilsjobs_missing"));
        // The file under the encryption: the manager is made once per process, so read it through the manager.
        Field encrypted = SharedPreferencesManager.class.getDeclaredField("sSharedPreferences");
        encrypted.setAccessible(true);
        Object preferences = encrypted.get(prefs);
        Field plain = preferences.getClass().getDeclaredField("mSharedPreferences");
        plain.setAccessible(true);
        Map<String, ?> raw = ((android.content.SharedPreferences) plain.get(preferences)).getAll();
        // The non-empty check keeps the loop below from passing with nothing to inspect.
        assertFalse(raw.isEmpty());
        for (Map.Entry<String, ?> e : raw.entrySet()) {
            assertFalse(e.getKey().contains("utilsjobs"));
            assertFalse(String.valueOf(e.getValue()).contains("utilsjobs-plain-value"));
        }
        prefs.remove("utilsjobs_secret_key");
        assertNull(prefs.getString("utilsjobs_secret_key"));
    }

    // --- helpers ---

    private interface Caller {
        /**
         * Lets each test pass the PostAPI method to call as a lambda taking the prepared callback.
         */
        void call(ApiCallback callback);
    }

    /**
     * Only onValidResponse fills the result, so a refused call ends in waitFor's timeout
     * AssertionError after 15 seconds.
     */
    private Object call(Caller caller, APItype type) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        caller.call(new ApiCallback(activity, type) {
            @Override
            public void onValidResponse(Object ret) {
                result.set(ret);
            }
        });
        return TestHost.waitFor(result::get, 15_000);
    }

    /** As LoginActivity.Login: memberLogin, then UserUtil.loginValidResponse. */
    private void login() throws Exception {
        Object login = call(cb -> PostAPI.getInstance().memberLogin(ACCOUNT, PASSWORD, "", "0", cb), APItype.memberLogin);
        // The account passed on is the one from the login response, not the constant.
        UserUtil.loginValidResponse(login, ((MemberLogin) login).getAccount());
    }

    private void failMemberInfoWithBadChecksum() throws Exception {
        login();
        // The checksum is built from this wrong token, so the server refuses with 10202; the empty
        // success handler leaves the error handling to ApiCallback.
        GlobalVars.access_token = "not-the-token";
        PostAPI.getInstance().memberInfo(new ApiCallback(activity, APItype.memberInfo) {
            @Override
            public void onValidResponse(Object ret) {
            }
        });
    }

    private AtomicReference<FileUpload> upload() {
        AtomicReference<FileUpload> uploaded = new AtomicReference<>();
        // A 40 by 30 bitmap filled with one colour; its size is checked again after download.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // The Kotlin callbacks must return Unit; the success one stores the result and the failure
        // one does nothing.
        UploadImageUtil.upload(activity, bitmap, "", FileUploadType.AVATAR, fileUpload -> {
            uploaded.set(fileUpload);
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE);
        return uploaded;
    }

    private static AlertDialog waitForDialog(String messagePart) throws Exception {
        return TestHost.waitFor(() -> {
            // Requires a showing dialog whose message contains the text, so dialogs from earlier
            // tests do not match.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(messagePart) ? d : null;
        }, 20_000);
    }

    /** DomainUtil.init as LoginActivity.check(DOMAIN) runs it; "ok" or "fail:<code>". */
    private String discoverDomains() throws Exception {
        // The outcome is set only by the callback, as "ok" or "fail:" followed by the status code.
        AtomicReference<String> outcome = new AtomicReference<>();
        DomainUtil.INSTANCE.init(activity, new IpAddressCallback() {
            @Override
            public void onSuccess() {
                outcome.set("ok");
            }

            @Override
            public void onFail(String statusCode) {
                outcome.set("fail:" + statusCode);
            }
        });
        return TestHost.waitFor(outcome::get, 20_000);
    }
}
