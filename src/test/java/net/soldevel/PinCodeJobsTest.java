/*
 * Checks the PIN lock by faking process lifecycle events. backToForeground drives
 * ProcessLifecycleOwner's registry through ON_STOP then ON_START and returns whatever activity the
 * app starts in reply. With no PIN saved, nothing starts. Once key_pin_code and
 * key_enable_pin_code_number are set, the return to the front starts pinCodeActivity with
 * FLAG_ACTIVITY_NEW_TASK. Digits are typed by finding keyboard buttons by their label, and pinOff
 * removes both preferences after every test so a saved PIN does not lock later tests.
 */
package net.soldevel;

import static net.soldevel.CoreJobsSupport.login;
import static net.soldevel.CoreJobsSupport.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.activities.CustomerServiceActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import standin.server.StandInServers;

/** The app PIN lock: AppLifecycleListener opens pinCodeActivity when the app comes to the front. */
@RunWith(RobolectricTestRunner.class)
public class PinCodeJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @After
    public void pinOff() {
        SharedPreferencesManager.getInstance().remove("key_pin_code");
        SharedPreferencesManager.getInstance().remove("key_enable_pin_code_number");
    }

    /** The process goes to the background and comes back, as the system reports it. */
    private static Intent backToForeground() {
        // The cast requires ProcessLifecycleOwner's lifecycle to be a LifecycleRegistry, which
        // lets the test post events to it directly.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing between stop and start leaves only what the return to the front starts; the
        // result is null if nothing was started.
        app.clearNextStartedActivities();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        return app.getNextStartedActivity();
    }

    /**
     * Walks the view tree depth-first and clicks every Button whose text equals key; with no match
     * it does nothing.
     */
    private static void press(View keyboard, String key) {
        if (keyboard instanceof Button && key.contentEquals(((Button) keyboard).getText())) {
            keyboard.performClick();
        } else if (keyboard instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) keyboard).getChildCount(); i++) {
                press(((ViewGroup) keyboard).getChildAt(i), key);
            }
        }
    }

    private static void type(pinCodeActivity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            press(pin.findViewById(R.id.sswkeyboard), String.valueOf(digit));
        }
        // Idles once after the whole entry so the page acts on the typed digits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinPageLocksTheAppUntilTheRightPin() throws Exception {
        // A new process is not in the chat's file chooser (an earlier test's chat may have left it so).
        CustomerServiceActivity.setIsFileChooser(false);
        member("pinjobsuser", "Passw0rd", "trade1a", "PinUser");
        login("pinjobsuser", "Passw0rd");
        // Logged in but with no PIN set, returning to the front starts nothing.
        assertNull(backToForeground());

        SharedPreferencesManager.getInstance().putString("key_pin_code", "1357");
        SharedPreferencesManager.getInstance().putBoolean("key_enable_pin_code_number", true);
        Intent lock = backToForeground();
        assertNotNull(lock);
        assertEquals(pinCodeActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        pinCodeActivity pin = Robolectric.buildActivity(pinCodeActivity.class, lock).setup().get();
        // A wrong PIN leaves the page open.
        type(pin, "1234");
        assertFalse(pin.isFinishing());
        // Lets one second of queued main-looper work run before the right PIN is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        type(pin, "1357");
        // The saved PIN finishes the page.
        assertTrue(pin.isFinishing());
    }

    @Test
    public void backOnThePinPageClosesTheApp() throws Exception {
        member("pinjobsback", "Passw0rd", "trade1a", "PinBack");
        login("pinjobsback", "Passw0rd");
        SharedPreferencesManager.getInstance().putString("key_pin_code", "1357");
        SharedPreferencesManager.getInstance().putBoolean("key_enable_pin_code_number", true);
        pinCodeActivity pin = Robolectric.buildActivity(pinCodeActivity.class, backToForeground()).setup().get();

        // Back on the lock page finishes it too.
        pin.onBackPressed();

        assertTrue(pin.isFinishing());
    }
}
