/*
 * Drives the usage-settings screen and the PIN entry screen under Robolectric against servers
 * started once for the class. The checks cover both the widgets and the values left in
 * SharedPreferencesManager. Each test logs in its own member before building any activity. Tests
 * that need a mobile or security answers set them on the member under the State class lock first.
 * A screen opened by a click is built from the intent its caller started, read with next, so any
 * extras reach it as in the app.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.FormJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.soldevel.R;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.SharedPreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import standin.server.Member;
import standin.server.State;
import standin.server.StandInServers;

/** Usage settings and the app PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class UseSettingJobsTest {

    /**
     * Runs once before any test in the class, so all the tests share the same servers and their
     * member data.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    private static SharedPreferencesManager prefs() {
        return SharedPreferencesManager.getInstance();
    }

    /**
     * Enters digits the way a user would: each character is looked up by its label inside the
     * brkeyboard view and clicked, so "1234" makes four clicks in order.
     */
    private static void type(Activity pinScreen, String digits) {
        ViewGroup keyboard = pinScreen.findViewById(R.id.brkeyboard);
        for (char digit : digits.toCharArray()) {
            FormJobsSupport.viewWithText(keyboard, String.valueOf(digit)).performClick();
        }
    }

    /**
     * The PIN has to be typed twice. A mismatched second entry shows the not-equal error, stores
     * nothing and starts over, so a fresh matching pair is needed afterwards.
     */
    @Test
    public void pinIsSetTwiceAndAMismatchStartsOver() throws Exception {
        login(member("a3uspin01").account);
        ActivityController<UseSettingActivity> settings = Robolectric.buildActivity(UseSettingActivity.class).setup();
        settings.get().findViewById(R.id.pin_setting_view).performClick();
        // SetPinActivity is built from the intent the settings click started, so whatever extras
        // that intent carries reach the PIN screen.
        Activity a = Robolectric.buildActivity(SetPinActivity.class, next(settings.get())).setup().get();
        assertEquals(a.getString(R.string.pin_code_setting), text(a, R.id.titleTextView));

        type(a, "1234");
        assertEquals(a.getString(R.string.confirm_pin_code), text(a, R.id.input_pin_prompt));
        // This differs from the first entry only in its last digit, which is enough to reject the
        // pair.
        type(a, "1235");
        assertEquals(a.getString(R.string.error_pin_code_not_equal), text(a, R.id.activity_tx_password_error_msg));
        assertTrue(android.text.TextUtils.isEmpty(prefs().getString(prefs().KEY_PIN_CODE)));

        // After the mismatch the screen asks for a first entry again, so two matching entries are
        // needed here, not one.
        type(a, "1234");
        type(a, "1234");
        assertTrue(a.isFinishing());
        assertEquals("1234", prefs().getString(prefs().KEY_PIN_CODE));
        until(() -> a.getString(R.string.pin_code_set_complete).equals(ShadowToast.getTextOfLatestToast()));

        // Pausing and resuming makes the settings screen read the stored PIN again, and its label
        // then offers to change the PIN rather than set one. A PIN screen built with no intent is
        // titled for a change as well.
        settings.pause().resume();
        assertEquals(settings.get().getString(R.string.change_pin_code), ((TextView) settings.get().findViewById(R.id.pin_setting_text)).getText().toString());
        Activity again = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        assertEquals(a.getString(R.string.change_pin_code), text(again, R.id.titleTextView));
    }

    /**
     * The number-PIN switch won't turn on while no PIN is stored. Once one is, turning on
     * biometric also turns on the number switch, and turning the number switch off takes biometric
     * down with it.
     */
    @Test
    public void pinSwitchesNeedAStoredPinAndGoTogether() throws Exception {
        login(member("a3uspinsw01").account);
        ActivityController<UseSettingActivity> c = Robolectric.buildActivity(UseSettingActivity.class).setup();
        Activity a = c.get();
        CompoundButton number = a.findViewById(R.id.pin_switch);
        CompoundButton biometric = a.findViewById(R.id.finger_print_switch);
        number.performClick();
        // The positive button closes the not-set dialog and leaves both the switch and its
        // preference off.
        press(dialogWith(a.getString(R.string.not_set_pin_code)), DialogInterface.BUTTON_POSITIVE);
        assertFalse(number.isChecked());
        assertFalse(prefs().getBoolean(prefs().KEY_ENABLE_PIN_CODE_NUMBER));

        // Writing the PIN straight into preferences skips the PIN screen, and the next click
        // already sees it without a resume.
        prefs().putString(prefs().KEY_PIN_CODE, "2468");
        biometric.performClick();
        assertTrue(number.isChecked());
        assertTrue(prefs().getBoolean(prefs().KEY_ENABLE_PIN_CODE_NUMBER));
        assertTrue(prefs().getBoolean(prefs().KEY_ENABLE_PIN_CODE_BIOMETRIC));
        number.performClick();
        assertFalse(biometric.isChecked());
        assertFalse(prefs().getBoolean(prefs().KEY_ENABLE_PIN_CODE_BIOMETRIC));
        assertFalse(prefs().getBoolean(prefs().KEY_ENABLE_PIN_CODE_NUMBER));

        ((CompoundButton) a.findViewById(R.id.balance_switch)).performClick();
        // The balance switch writes KEY_PRIVACY_MODEL, and resuming the screen reads it back into
        // the switch.
        assertTrue(prefs().getBoolean(prefs().KEY_PRIVACY_MODEL));
        c.pause().resume();
        assertTrue(((CompoundButton) a.findViewById(R.id.balance_switch)).isChecked());
    }

    /**
     * With biometrics reported as available the switch is shown, but turning it on first asks for
     * the login password. A wrong password leaves the switch off and the error names the tries
     * left.
     */
    @Test
    public void aWrongPasswordForBiometricLoginShowsTheAttemptsLeft() throws Exception {
        login(member("a3usbio01").account);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric shadow is set before the screen is built, so the switch is shown right
        // after setup.
        Activity a = Robolectric.buildActivity(UseSettingActivity.class).setup().get();
        CompoundButton biometric = a.findViewById(R.id.biometric_login_switch_view);
        assertTrue(biometric.isShown());
        biometric.performClick();
        AlertDialog prompt = (AlertDialog) dialogWith(a.getString(R.string.need_login_password_biometrics));
        ((EditText) shadowOf(prompt).getView()).setText("NotMyPassword");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // The stand-in allows five tries; this was the first wrong one.
        dialogWith(a.getString(R.string.error_user_password_error, "4"));
        assertFalse(biometric.isChecked());
    }

    /**
     * The confirmation dialog names the bound mobile by its last three digits, 765 from
     * 13800138765. Confirming turns the member's server flag on and GlobalVars follows it, and a
     * second click turns it off with no dialog.
     */
    @Test
    public void loginOtpSwitchIsConfirmedWithTheBoundMobile() throws Exception {
        Member m = member("a3usotp01");
        // Member fields are changed under the State class lock, the same lock the server-side
        // helpers take around their data.
        synchronized (State.class) {
            m.countryCode = "86";
            m.mobile = "13800138765";
            m.questions.put("1", "Lincoln");
            m.questions.put("2", "Paris");
        }
        login(m.account);
        Activity a = Robolectric.buildActivity(UseSettingActivity.class).setup().get();
        CompoundButton otp = a.findViewById(R.id.double_check_switch);
        otp.performClick();
        press(dialogWith(a.getString(R.string.login_with_other_device, "765")), DialogInterface.BUTTON_POSITIVE);
        // Polled with until rather than asserted at once, because the flag changes only after the
        // switch's request has been handled.
        until(() -> m.loginOTPSwitch);
        until(GlobalVars::getLoginOTPSwitchStatus);

        otp.performClick();
        until(() -> !m.loginOTPSwitch);
        assertFalse(otp.isChecked());
    }

    /**
     * A member with no mobile can't turn on login OTP: the switch stays off and the dialog sends
     * the user to UserInfoActivity. This screen finishes, and the server flag is never set.
     */
    @Test
    public void loginOtpSwitchWithoutMobileSendsToUserInfo() throws Exception {
        Member m = member("a3usotpnomob01");
        login(m.account);
        Activity a = Robolectric.buildActivity(UseSettingActivity.class).setup().get();
        CompoundButton otp = a.findViewById(R.id.double_check_switch);
        otp.performClick();
        assertFalse(otp.isChecked());
        press(dialogWith(a.getString(R.string.bind_phone_number_first)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(UserInfoActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(m.loginOTPSwitch);
    }
}
