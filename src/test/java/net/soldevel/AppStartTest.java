package net.soldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.soldevel.Utils.SharedPreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServers;

/**
 * Starts the app as its launcher does: MainApplication, then LogoActivity, which opens
 * LoginActivity; LoginActivity's start-up checks then run against the stand-in servers.
 * `mvn -B test -Dtest=AppStartTest` starts the app this way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServers() {
        // The stand-in servers run for the whole test JVM; a second start does nothing.
        StandInServers.start();
    }

    @Test
    public void launcherReachesLoginWithItsChecksPassed() throws Exception {
        assertTrue(MainApplication.getAppContext() != null);
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        Intent toLogin = TestHost.waitFor(() -> shadowOf(logo.get()).getNextStartedActivity(), 10_000);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        // The chain ends by dismissing the progress dialog that its DOMAIN step showed.
        TestHost.waitFor(() -> SharedPreferencesManager.getInstance()
                .getBoolean("key_google_analytics_first_execute") ? Boolean.TRUE : null, 15_000);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing() ? Boolean.TRUE : null, 15_000);
    }
}
