/*
 * Walks the account screens under Robolectric against servers started once for the class. It
 * covers the overview of what a member has bound and the guest-to-regular upgrade. It also checks
 * that the old mobile is verified by a sent code before a new one can be bound, and that the three
 * KYC stages open in turn as a backOffice call approves each one before. Member data is changed
 * directly under the State class lock, and the test logs in again where a screen must see such a
 * change. Clicks are checked through the intent each screen starts, read with next, and the test
 * builds the next screen from that intent when it carries on there.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.CoreJobsSupport.backOffice;
import static net.soldevel.presenter.activities.FormJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.soldevel.LoginActivity;
import net.soldevel.R;
import net.soldevel.presenter.activities.camera.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.server.Member;
import standin.server.State;
import standin.server.StandInServers;

/** Account overview and guest upgrade, verifying the old mobile, and the three KYC stages. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobsTest {

    /**
     * Shared by every test in the class. Each test uses its own account, so changes made to one
     * member don't reach another test.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /** A member with the mobile +86 139001390nn (nn: the account's last two digits). */
    private static Member withMobile(String account) {
        Member m = member(account);
        synchronized (State.class) {
            m.countryCode = "86";
            // Appends the account's last two characters, so a3uiview11 gets 13900139011 and
            // a3uioldmob12 gets 13900139012. An account shorter than two characters makes
            // substring throw.
            m.mobile = "139001390" + account.substring(account.length() - 2);
        }
        return m;
    }

    /**
     * Checks the overview first for a member with an email and a mobile bound, then for one with
     * no mobile, and where the mobile and mail buttons lead in each case.
     */
    @Test
    public void overviewShowsWhatIsBoundAndWhereEachButtonLeads() throws Exception {
        Member m = withMobile("a3uiview11");
        synchronized (State.class) {
            m.email = "a3uiview11@mail.example";
        }
        login(m.account);
        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Each label is its heading string, a newline, then the value, and the mobile shows as
        // (+countryCode)number.
        assertEquals(a.getString(R.string.mailbox_verification) + "\na3uiview11@mail.example", text(a, R.id.mail_text_view));
        assertEquals(a.getString(R.string.phone_verification) + "\n(+86)13900139011", text(a, R.id.mobile_text_view));
        assertEquals(a.getString(R.string.real_verified_not), text(a, R.id.realname_setting_button));
        // The register line is today's date followed by the months string for 0, since the member
        // was only just created.
        assertEquals(java.time.LocalDate.now() + a.getString(R.string.months, 0), text(a, R.id.register_info));
        assertEquals(View.GONE, a.findViewById(R.id.upgrade_button).getVisibility());

        a.findViewById(R.id.mobile_setting_button).performClick();
        assertEquals(VerifyOldMobileActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.mail_setting_button).performClick();
        assertEquals(SettingMailForRegisteredActivity.class.getName(), next(a).getComponent().getClassName());

        // A second member without a mobile gets the not-bound label, and the same button then
        // leads to binding a mobile instead of verifying the old one.
        login(member("a3uiview02").account);
        Activity noMobile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals(noMobile.getString(R.string.mobile_phone_not_yet_bound), text(noMobile, R.id.mobile_setting_button));
        noMobile.findViewById(R.id.mobile_setting_button).performClick();
        assertEquals(SettingMobileForRegisteredActivity.class.getName(), next(noMobile).getComponent().getClassName());
    }

    /**
     * A guest's first upgrade click, with no security answers or real name set, leaves the member
     * a guest. With both set, the confirmation dialog completes the upgrade and sends the app back
     * to login with the task cleared.
     */
    @Test
    public void guestUpgradesOnceEverythingIsSet() throws Exception {
        Member m = withMobile("a3uiguest13");
        synchronized (State.class) {
            m.role = "guest";
        }
        login(m.account);
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).setup();
        Activity a = c.get();
        assertEquals(a.getString(R.string.become_regular), text(a, R.id.titleTextView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade_button).getVisibility());
        a.findViewById(R.id.upgrade_button).performClick();
        frames();
        assertTrue(m.isGuest());

        synchronized (State.class) {
            m.questions.put("1", "Lincoln");
            m.questions.put("2", "Paris");
            m.realName = "Guest One";
        }
        // Logging in again after the server-side change, then pausing and resuming, makes the
        // screen reload before the second click.
        login(m.account);
        c.pause().resume();
        a.findViewById(R.id.upgrade_button).performClick();
        press(dialogWith(a.getString(R.string.becoming_member)), DialogInterface.BUTTON_POSITIVE);
        assertFalse(m.isGuest());
        Intent toLogin = next(a);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is tested as a single bit, since other flags may be set
        // alongside it.
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * The send button only moves on to binding a new mobile once the code sent to the old one is
     * entered. A wrong code shows a dialog and starts nothing.
     */
    @Test
    public void oldMobileIsVerifiedBeforeBindingANewOne() throws Exception {
        Member m = withMobile("a3uioldmob12");
        login(m.account);
        Activity a = Robolectric.buildActivity(VerifyOldMobileActivity.class).setup().get();
        // The prompt takes the country code and the mobile as separate arguments, 86 and
        // 13900139012 for a3uioldmob12.
        assertEquals(a.getString(R.string.system_send_verification_code, "86", "13900139012"), text(a, R.id.send_to_text_view));
        a.findViewById(R.id.verification_button).performClick();
        // sentCode reads the code issued under the key account|verifyOldMobile, which is the code
        // the screen must accept.
        String code = FormJobsSupport.sentCode(m.account + "|verifyOldMobile");
        until(() -> !a.findViewById(R.id.verification_button).isEnabled());
        frames();
        assertTrue(text(a, R.id.verification_button).startsWith(a.getString(R.string.send_verification_code) + "("));

        // Picks a code sure to differ from the sent one: 111111 if the sent code is 000000, and
        // 000000 otherwise.
        fill(a, R.id.verification_text_view, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.send_button).performClick();
        press(dialogWith("10122"), DialogInterface.BUTTON_POSITIVE);
        // The rejected code started no screen at all.
        assertNull(shadowOf(a).getNextStartedActivity());

        fill(a, R.id.verification_text_view, code);
        a.findViewById(R.id.send_button).performClick();
        assertEquals(SettingMobileForRegisteredActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Takes the KYC photo: the camera screen returns the path of the JPEG it wrote. A path with no
     * file behind it leaves the button opening the camera.
     */
    private static void takePhoto(Activity stage, String step) throws Exception {
        // The first result points to a file that doesn't exist, so the second click must still go
        // to the camera. Only the second result returns a real JPEG.
        stage.findViewById(R.id.take_pic_button).performClick();
        File missing = new File(stage.getCacheDir(), "missing_" + step + ".jpg");
        shadowOf(stage).receiveResult(shadowOf(stage).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", missing.getAbsolutePath()));
        stage.findViewById(R.id.take_pic_button).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(stage).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        assertEquals(step, toCamera.intent.getStringExtra("authenticationStep"));
        File jpeg = new File(stage.getCacheDir(), "authentication_" + step + ".jpg");
        // An 80 by 60 RGB image written as JPEG is enough for the stage to take the path, after
        // which the button reads as upload.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(stage).receiveResult(toCamera.intent, Activity.RESULT_OK, new Intent().putExtra("result", jpeg.getAbsolutePath()));
        assertEquals(stage.getString(R.string.upload), text(stage, R.id.take_pic_button));
    }

    /**
     * Stage 1 is open and stage 2 shut at first. A submitted stage shows as under review and stays
     * locked until the back office decides. A decline reopens it, and an approval opens the next
     * stage.
     */
    @Test
    public void kycStagesOpenOneAfterAnother() throws Exception {
        Member m = withMobile("a3uikyc14");
        login(m.account);
        ActivityController<UserAuthenticationMenuActivity> c = Robolectric.buildActivity(UserAuthenticationMenuActivity.class).setup();
        Activity menu = c.get();
        until(() -> menu.getString(R.string.not_verified).equals(text(menu, R.id.authentication_1st_status_text)));
        assertTrue(menu.findViewById(R.id.authentication_1st_view).isEnabled());
        assertFalse(menu.findViewById(R.id.authentication_2st_view).isEnabled());

        menu.findViewById(R.id.authentication_1st_view).performClick();
        Activity first = Robolectric.buildActivity(UserAuthentication1stActivity.class, next(menu)).setup().get();
        // A name of only spaces counts as blank. A name with spaces around it is trimmed, so "
        // KycOne " with id K123456 is stored as K123456/KycOne.
        fill(first, R.id.user_name, "  ");
        first.findViewById(R.id.authentication_button).performClick();
        assertEquals(first.getString(R.string.name_blank), text(first, R.id.user_name_error_msg));
        fill(first, R.id.user_name, " KycOne ");
        fill(first, R.id.user_id, "K123456");
        first.findViewById(R.id.authentication_button).performClick();
        until(first::isFinishing);
        assertEquals("K123456/KycOne", m.kycData[0]);
        frames();
        // Resuming the same menu makes it show the stage-1 status it gets after the submission.
        c.pause().resume();
        assertEquals(menu.getString(R.string.under_review), text(menu, R.id.authentication_1st_status_text));
        assertFalse(menu.findViewById(R.id.authentication_1st_view).isEnabled());

        // The reviewers decline stage 1: a new menu offers it again; sent once more, they approve it.
        backOffice("member/kyc", "account", m.account, "stage", "1", "approved", "false");
        Activity declined = Robolectric.buildActivity(UserAuthenticationMenuActivity.class).setup().get();
        until(() -> declined.findViewById(R.id.authentication_1st_view).isEnabled());
        assertEquals(declined.getString(R.string.not_verified), text(declined, R.id.authentication_1st_status_text));
        declined.findViewById(R.id.authentication_1st_view).performClick();
        Activity again = Robolectric.buildActivity(UserAuthentication1stActivity.class, next(declined)).setup().get();
        fill(again, R.id.user_name, "KycOne");
        fill(again, R.id.user_id, "K654321");
        again.findViewById(R.id.authentication_button).performClick();
        until(again::isFinishing);
        // The second submission replaces the stage-1 data stored by the first.
        assertEquals("K654321/KycOne", m.kycData[0]);
        backOffice("member/kyc", "account", m.account, "stage", "1", "approved", "true");
        ActivityController<UserAuthenticationMenuActivity> c2 = Robolectric.buildActivity(UserAuthenticationMenuActivity.class).setup();
        Activity menu2 = c2.get();
        until(() -> menu2.findViewById(R.id.authentication_2st_view).isEnabled());
        assertEquals(menu2.getString(R.string.verified), text(menu2, R.id.authentication_1st_status_text));
        // Stage 3 stays shut while stage 2 is unapproved, even with stage 1 verified.
        assertFalse(menu2.findViewById(R.id.authentication_3st_view).isEnabled());
        menu2.findViewById(R.id.authentication_2st_view).performClick();
        Activity second = Robolectric.buildActivity(UserAuthentication2stActivity.class, next(menu2)).setup().get();
        takePhoto(second, "2st");
        // With a photo taken, the same button now uploads it, and stage 2 is recorded at index 1
        // of kycSet.
        second.findViewById(R.id.take_pic_button).performClick();
        until(second::isFinishing);
        assertTrue(m.kycSet[1]);

        backOffice("member/kyc", "account", m.account, "stage", "2", "approved", "true");
        Activity menu3 = Robolectric.buildActivity(UserAuthenticationMenuActivity.class).setup().get();
        until(() -> menu3.findViewById(R.id.authentication_3st_view).isEnabled());
        menu3.findViewById(R.id.authentication_3st_view).performClick();
        Activity third = Robolectric.buildActivity(UserAuthentication3stActivity.class, next(menu3)).setup().get();
        takePhoto(third, "3st");
        third.findViewById(R.id.take_pic_button).performClick();
        until(third::isFinishing);
        // Stage 3 is recorded at index 2, which also holds its non-empty data.
        assertTrue(m.kycSet[2]);
        assertFalse(m.kycData[2].isEmpty());
        frames();
    }
}
