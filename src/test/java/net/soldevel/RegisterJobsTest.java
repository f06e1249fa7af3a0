/*
 * Walks registration from LoginActivity through RegisterInfoActivity and checks both what the
 * screens do and what StandInServers' State recorded. form opens the form from one of the login
 * screen's register links, and fill types every field, including the captcha answer that answer
 * works out from the question. sendWithMobile submits, moves to
 * SettingMobileForUnregisterActivity, reads the SMS code logged in State.sentCodes and returns the
 * next intent. The normal path ends in ImportantInfoActivity, then MainActivity. The guest path
 * has no mobile step and goes to RegisterReceiveTypeActivity. Other tests cover the referral QR
 * read by the scanner, the form's own refusals, and an account the server already has.
 */
package net.soldevel;

import static net.soldevel.CoreJobsSupport.confirm;
import static net.soldevel.CoreJobsSupport.dialog;
import static net.soldevel.CoreJobsSupport.loginScreen;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.nextStarted;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.soldevel.Fragment.IntroducerQrCodeFragment;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.activities.IntroducerSwitchActivity;
import net.soldevel.presenter.activities.RegisterReceiveTypeActivity;
import net.soldevel.presenter.activities.ScanJobsTest;
import net.soldevel.presenter.activities.SettingMobileForUnregisterActivity;
import net.soldevel.presenter.activities.camera.ScanQRActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/**
 * Registration from the login screen: the form (RegisterInfoActivity), the mobile number
 * (SettingMobileForUnregisterActivity), ImportantInfoActivity's login; guest registration; the form's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * registerViewId picks the normal or the guest register link; the intent it starts is built
     * into a live RegisterInfoActivity.
     */
    private static RegisterInfoActivity form(int registerViewId) throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(registerViewId).performClick();
        return Robolectric.buildActivity(RegisterInfoActivity.class, nextStarted(login)).setup().get();
    }

    /**
     * Each password and its confirm field get the same value, so only the rules tested elsewhere
     * can fail the form.
     */
    private static void fill(Activity form, String nick, String account, String password, String transpass) {
        form.<EditText>findViewById(R.id.nickname).setText(nick);
        form.<EditText>findViewById(net.soldevel.gplayer_a.R.id.account_edit_text).setText(account);
        form.<EditText>findViewById(R.id.password).setText(password);
        form.<EditText>findViewById(R.id.password_confirm).setText(password);
        form.<EditText>findViewById(R.id.activity_regist_transaction_password).setText(transpass);
        form.<EditText>findViewById(R.id.activity_regist_transaction_password_confirm).setText(transpass);
        // The captcha answer comes from the question shown, so the right sum is entered unless a
        // test changes it.
        form.<EditText>findViewById(R.id.activity_register_answer_edit_text).setText(answer(form));
    }

    /** The sum the captcha "a+b=" asks for. */
    private static String answer(Activity form) {
        String question = form.<TextView>findViewById(R.id.activity_register_question_text_view).getText().toString();
        // E.g. "3+4=" becomes "3+4", splits into "3" and "4", and yields "7"; parseInt throws if a
        // part is not a plain integer.
        String[] parts = question.replace("=", "").split("\\+");
        return String.valueOf(Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]));
    }

    /** Sends the filled form, then sets the mobile number with its SMS code; the intent that follows. */
    private static Intent sendWithMobile(RegisterInfoActivity form, String account, String number) throws Exception {
        // On success the form starts the mobile step and finishes itself.
        form.findViewById(R.id.regist_button).performClick();
        Intent toMobile = nextStarted(form);
        assertEquals(SettingMobileForUnregisterActivity.class.getName(), toMobile.getComponent().getClassName());
        assertTrue(form.isFinishing());
        Activity mobile = Robolectric.buildActivity(SettingMobileForUnregisterActivity.class, toMobile).setup().get();
        // The country text is set directly; the sent code is filed under country code 86.
        mobile.<TextView>findViewById(R.id.country_code_text_view).setText("China+86");
        mobile.<EditText>findViewById(R.id.mobile_edit_text).setText(number);
        mobile.findViewById(R.id.verification_button).performClick();
        // Waits for the verification button to go disabled, taken as the sign the code request was
        // made, before the code is read.
        TestHost.waitFor(() -> mobile.findViewById(R.id.verification_button).isEnabled() ? null : true, 15_000);
        // Codes are keyed account|mobile|code.number, e.g. "registernormal|mobile|86.13900000002".
        String code = State.get().sentCodes.get(account + "|mobile|86." + number);
        mobile.<EditText>findViewById(R.id.verification_text_view).setText(code);
        mobile.findViewById(R.id.send_button).performClick();
        return nextStarted(mobile);
    }

    @Test
    public void registrationSetsMobileRegistersAndLogsIntoMainScreen() throws Exception {
        RegisterInfoActivity form = form(R.id.activity_login_register_text_view);
        // The referral hint must have its placeholder filled in, so no "%" may remain.
        assertFalse(form.<EditText>findViewById(R.id.referral_code).getHint().toString().contains("%"));
        fill(form, "RegNormal", "registernormal", "Passw0rd", "trade1a");

        Intent toInfo = sendWithMobile(form, "registernormal", "13900000002");
        assertEquals(ImportantInfoActivity.class.getName(), toInfo.getComponent().getClassName());
        // The server kept the nickname, the trade password and the mobile number with its country
        // code.
        Member m = State.get().byAccount("registernormal");
        assertEquals("RegNormal", m.nick);
        assertEquals("trade1a", m.transpass);
        assertEquals("86", m.countryCode);
        assertEquals("13900000002", m.mobile);

        ImportantInfoActivity info = Robolectric.buildActivity(ImportantInfoActivity.class, toInfo).setup().get();
        assertEquals(text(R.string.important_information),
                info.<TextView>findViewById(net.soldevel.gplayer_a.R.id.titleTextView).getText().toString());
        // Confirming the important-information page logs the new member in and opens the wallet
        // tab.
        info.findViewById(R.id.understand_button).performClick();

        Intent toMain = nextStarted(info);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(FragmentType.switchWallet, toMain.getSerializableExtra("key_display_fragment"));
        assertEquals(m.uid, GlobalVars.memberUid);
        assertTrue(GlobalVars.isIsLogin());
    }

    /** A member's referral page shows its code; its QR, scanned on the form, books the new member under that member. */
    @Test
    public void referralQrCodeScannedOnTheFormBooksTheNewMemberUnderTheIntroducer() throws Exception {
        // The introducer is signed in first so its referral page can load its own code.
        Member introducer = ViewsUtilsTestSupport.trader("registerintroducer", 0);
        ViewsUtilsTestSupport.login(introducer.account);
        IntroducerSwitchActivity referral = Robolectric.buildActivity(IntroducerSwitchActivity.class).setup().get();
        // Page index 2 of the referral pager holds the QR code fragment read below.
        referral.<ViewPager>findViewById(R.id.introducer_switch_view_pager).setCurrentItem(2, false);
        View page = ViewsUtilsTestSupport.page(referral.getSupportFragmentManager(), IntroducerQrCodeFragment.class).getView();
        // The referral code is the usdtUID in the member's info; it must be non-empty and match
        // the page's text.
        String code = introducer.info().getAsJsonObject("data").get("usdtUID").getAsString();
        assertFalse(code.isEmpty());
        assertEquals(text(R.string.my_referral_code, code), page.<TextView>findViewById(R.id.my_introduce_code_text_view).getText().toString());
        // The bitmap shown on the page is the frame later shown to the scanner.
        Bitmap qr = ((BitmapDrawable) page.<ImageView>findViewById(R.id.introducer_qr_code_image_view).getDrawable()).getBitmap();

        RegisterInfoActivity form = form(R.id.activity_login_register_text_view);
        // The scan icon starts ScanQRActivity; camera permission is granted before it is built.
        form.findViewById(R.id.scan_qr_image_view).performClick();
        Intent toScanner = shadowOf(form).getNextStartedActivity();
        ScanJobsTest.backCameraGranted();
        ScanQRActivity scanner = Robolectric.buildActivity(ScanQRActivity.class, toScanner).setup().get();
        ScanJobsTest.showToCamera(scanner, ScanJobsTest.frame(qr));
        // The scanner finishes once it decodes the frame, within 10 seconds; its result code and
        // intent are then passed back to the form as an activity result.
        TestHost.waitFor(() -> scanner.isFinishing() ? true : null, 10_000);
        shadowOf(form).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The decoded code lands in the referral field.
        assertEquals(code, form.<EditText>findViewById(R.id.referral_code).getText().toString());

        fill(form, "RegRefer", "registerrefer", "Passw0rd", "trade1a");
        sendWithMobile(form, "registerrefer", "13900000005");
        // The server books the new member under the introducer's code.
        assertEquals(code, State.get().byAccount("registerrefer").introducer);
    }

    @Test
    public void guestRegistrationLogsInAndAsksForReceiveTypes() throws Exception {
        // The guest link opens the same form, titled as quick registration.
        RegisterInfoActivity form = form(R.id.activity_login_guest_register_text_view);
        assertEquals(text(R.string.quick_registration),
                form.<TextView>findViewById(net.soldevel.gplayer_a.R.id.titleTextView).getText().toString());
        fill(form, "RegGuest", "registerguest", "Passw0rd", "trade1a");
        // The guest path has no mobile step: success shows a dialog, and confirming it leads on.
        form.findViewById(R.id.regist_button).performClick();

        confirm(dialog(text(R.string.register_succeed)));

        assertEquals(RegisterReceiveTypeActivity.class.getName(), nextStarted(form).getComponent().getClassName());
        Member m = State.get().byAccount("registerguest");
        // The new member is a guest and is already signed in.
        assertTrue(m.isGuest());
        assertEquals(m.uid, GlobalVars.memberUid);
    }

    @Test
    public void formRefusesSameTradeAndLoginPasswordAndAWrongSum() throws Exception {
        RegisterInfoActivity form = form(R.id.activity_login_register_text_view);
        // The trade password equals the login password, and a digit appended to the right sum
        // makes it wrong, e.g. "7" becomes "79"; both errors must show at once.
        fill(form, "RegRules", "registerrules", "Passw0rd", "Passw0rd");
        EditText answer = form.findViewById(R.id.activity_register_answer_edit_text);
        answer.setText(answer.getText() + "9");
        form.findViewById(R.id.regist_button).performClick();
        // Idles so both error texts are posted before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(text(R.string.password_cannot_same),
                form.<TextView>findViewById(R.id.activity_regist_transaction_password_error_msg).getText().toString());
        assertEquals(text(R.string.wrong_answer),
                form.<TextView>findViewById(R.id.activity_register_question_error_msg).getText().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
        // Nothing was registered on the server.
        assertNull(State.get().byAccount("registerrules"));
    }

    @Test
    public void takenAccountIsRefusedByTheServer() throws Exception {
        // The account already exists, so only the server can refuse it; its dialog appears and no
        // screen starts.
        member("registertaken", "Passw0rd", "trade1a", "RegTaken");
        RegisterInfoActivity form = form(R.id.activity_login_register_text_view);
        fill(form, "RegOther", "registertaken", "Passw0rd", "trade1a");
        form.findViewById(R.id.regist_button).performClick();

        assertNotNull(dialog(text(R.string.error_the_member_account_is_already_registered)));
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
