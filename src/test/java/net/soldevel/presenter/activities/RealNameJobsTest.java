/*
 * Exercises SettingRealnameActivity end to end under Robolectric. open reaches it through
 * UserInfoActivity's button, fillForm enters the identity fields and transaction password, and
 * pick answers the gallery request with a generated one-colour PNG. The tests then read the
 * server-side Member and State. The ID-card route must store three photos, and the face route a
 * liveness record and a token. An underage birth date or an abandoned scan must store nothing, and
 * a pending review must block the screen at once. A server reply is switched with
 * UtilsServerSwitches and restored in a finally block, so later steps see normal behaviour.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.CoreJobsSupport.backOffice;
import static net.soldevel.presenter.activities.FormJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmeza.livingdetection.activity.FaceAuthActivity;

import net.soldevel.R;
import net.soldevel.Utils.GlobalVars;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.server.Member;
import standin.server.Router;
import standin.server.State;
import standin.server.StandInServers;
import standin.server.UtilsServerSwitches;

/** Real-name verification: ID photos with a photo holding the ID, or with face liveness. */
@RunWith(RobolectricTestRunner.class)
public class RealNameJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Logs in first, then starts SettingRealnameActivity with the intent UserInfoActivity fired,
     * so the screen receives whatever extras that entry point passes.
     */
    private static SettingRealnameActivity open(String account) throws Exception {
        login(account);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.realname_setting_button).performClick();
        return Robolectric.buildActivity(SettingRealnameActivity.class, next(info)).setup().get();
    }

    /**
     * The name carries a space before the middle dot and the ID a dash; the tests later expect
     * both stored without them, and month 5 and day 9 come back zero-padded in the birth date.
     */
    private static void fillForm(Activity a, String year) {
        fill(a, R.id.realname, "Wang \u00b7Li");
        fill(a, R.id.id_number, "A1234-56789");
        fill(a, R.id.year, year);
        fill(a, R.id.month, "5");
        fill(a, R.id.day, "9");
        fill(a, R.id.passwd, TRANSPASS);
    }

    /** Taps the photo and picks a PNG from the gallery. */
    private static void pick(Activity a, int imageView, String name) throws Exception {
        // Written to the activity's cache dir so Uri.fromFile yields a file URI the activity can
        // read back.
        File png = new File(a.getCacheDir(), name + ".png");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        // The single fill colour is what the later allOfColour check looks for in the stored
        // files, tying each upload to the picked image.
        paint.setColor(new java.awt.Color(0x3366CC));
        paint.fillRect(0, 0, 64, 48);
        ImageIO.write(image, "png", png);
        a.findViewById(imageView).performClick();
        // The tap must have started a pick request; its result is fed back with that same intent
        // so the activity matches it to the request it made.
        ShadowActivity.IntentForResult toGallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, toGallery.intent.getAction());
        shadowOf(a).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void idCardPhotosAreUploadedAndSentForReview() throws Exception {
        Member m = member("a3rnidcard01");
        SettingRealnameActivity a = open(m.account);
        fillForm(a, "1990");
        pick(a, R.id.front_idcard_image_view, "front");
        pick(a, R.id.reverse_idcard_image_view, "back");
        a.findViewById(R.id.send_button).performClick();
        // With only two photos the holding-photo error shows and the button stays enabled, so
        // nothing was submitted.
        assertEquals(View.VISIBLE, a.findViewById(R.id.holding_idcard_error_msg).getVisibility());
        assertTrue(a.findViewById(R.id.send_button).isEnabled());

        pick(a, R.id.holding_idcard_image_view, "holding");
        assertEquals(View.GONE, a.findViewById(R.id.holding_idcard_description_text_view).getVisibility());
        // The field asks for the transaction password: the login password is refused.
        fill(a, R.id.passwd, PASSWORD);
        a.findViewById(R.id.send_button).performClick();
        press(dialogWith(a.getString(R.string.error_invalid_transaction_password)), DialogInterface.BUTTON_POSITIVE);
        // realNameStatus still empty shows the wrong password left nothing stored.
        assertEquals("", m.realNameStatus);
        fill(a, R.id.passwd, TRANSPASS);
        // A failed photo upload gives the send button back.
        UtilsServerSwitches.router(StandInServers.API).on("/member/upload-avatar-token",
                c -> Router.Reply.error(10301, "Uploads are paused"));
        // The finally block restores the profile routes even when an assert fails, so later steps
        // and tests get normal replies.
        try {
            a.findViewById(R.id.send_button).performClick();
            press(dialogWith("Uploads are paused"), DialogInterface.BUTTON_POSITIVE);
            assertTrue(a.findViewById(R.id.send_button).isEnabled());
        } finally {
            UtilsServerSwitches.restoreProfileArea();
        }
        a.findViewById(R.id.send_button).performClick();
        // The button is disabled while the accepted submission is under way.
        assertFalse(a.findViewById(R.id.send_button).isEnabled());

        press(dialogWith(a.getString(R.string.setting_completed)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Both the client's GlobalVars and the server's member record now read Review.
        assertEquals("Review", GlobalVars.getRealNameStatus());
        assertEquals("Review", m.realNameStatus);
        assertEquals("Wang\u00b7Li", m.realName);
        assertEquals("A123456789", m.idCardNumber);
        assertEquals("1990-05-09", m.idCardBirthDate);
        // front, back and inHand are the keys under which the server keeps each upload's resource
        // id; every stored file must be entirely the fill colour.
        for (String photo : new String[]{"front", "back", "inHand"}) {
            assertTrue(photo, ScreenJobsSupport.allOfColour(State.get().files.get(m.realNameResources.get(photo)), 0x3366CC));
        }
        // The ID-card route leaves eSandToken empty, unlike the face route below.
        assertEquals("", m.realNameResources.get("eSandToken"));

        // The reviewers decline it: the form opens again, and the ID is sent once more.
        backOffice("member/real-name", "account", m.account, "status", "NotApproved");
        SettingRealnameActivity again = open(m.account);
        fillForm(again, "1991");
        pick(again, R.id.front_idcard_image_view, "front");
        pick(again, R.id.reverse_idcard_image_view, "back");
        pick(again, R.id.holding_idcard_image_view, "holding");
        again.findViewById(R.id.send_button).performClick();
        press(dialogWith(again.getString(R.string.setting_completed)), DialogInterface.BUTTON_POSITIVE);
        // The second submission overwrites the stored birth date with 1991.
        assertEquals("1991-05-09", m.idCardBirthDate);
        assertEquals("Review", m.realNameStatus);
    }

    @Test
    public void faceLivenessTakesThePlaceOfTheHoldingPhoto() throws Exception {
        Member m = member("a3rnface01");
        SettingRealnameActivity a = open(m.account);
        RadioButton face = a.findViewById(R.id.face_identify);
        // The face option is visible from the start, and choosing it hides the holding-photo
        // section.
        assertEquals(View.VISIBLE, face.getVisibility());
        face.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.holding_idcard_body_layout).getVisibility());
        a.findViewById(R.id.live_authentication_button).performClick();

        // The vendor SDK opens its camera screen once the app server handed out the token.
        Intent toFace = next(a);
        assertEquals(FaceAuthActivity.class.getName(), toFace.getComponent().getClassName());
        // Building the SDK activity with that intent runs its scan; until then waits for the
        // success marker on the form.
        Robolectric.buildActivity(FaceAuthActivity.class, toFace).setup();
        until(() -> a.findViewById(R.id.face_identify_success).getVisibility() == View.VISIBLE);
        // After a successful scan both method buttons stop taking clicks, so the chosen method
        // cannot change.
        assertFalse(face.isClickable());
        assertFalse(a.findViewById(R.id.id_card).isClickable());

        fillForm(a, "1990");
        pick(a, R.id.front_idcard_image_view, "front");
        pick(a, R.id.reverse_idcard_image_view, "back");
        a.findViewById(R.id.send_button).performClick();
        press(dialogWith(a.getString(R.string.setting_completed)), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Review", m.realNameStatus);
        // On the face route the inHand slot holds a liveness record id rather than a file, and
        // State maps that id and the token back to this member's uid.
        String recId = m.realNameResources.get("inHand");
        assertEquals(m.uid, State.get().livenessRecords.get(recId));
        String token = m.realNameResources.get("eSandToken");
        assertEquals(m.uid, State.get().livenessTokens.get(token));
    }

    @Test
    public void underageOrLeftLivenessIsNotSent() throws Exception {
        Member m = member("a3rnminor01");
        SettingRealnameActivity a = open(m.account);
        // A birth year ten years before the current one makes the member under eighteen; the check
        // refuses locally and leaves the button enabled.
        fillForm(a, String.valueOf(java.time.LocalDate.now().getYear() - 10));
        pick(a, R.id.front_idcard_image_view, "front");
        pick(a, R.id.reverse_idcard_image_view, "back");
        pick(a, R.id.holding_idcard_image_view, "holding");
        a.findViewById(R.id.send_button).performClick();
        assertEquals(a.getString(R.string.under_eighteen), text(a, R.id.birthday_error_msg));
        assertTrue(a.findViewById(R.id.send_button).isEnabled());

        // Leaving the vendor screen counts as a failed scan; the face method is still offered.
        a.findViewById(R.id.face_identify).performClick();
        a.findViewById(R.id.live_authentication_button).performClick();
        // Only create is run and back is then pressed, so the scan never completes.
        FaceAuthActivity faceScreen = Robolectric.buildActivity(FaceAuthActivity.class, next(a)).create().get();
        faceScreen.onBackPressed();
        press(dialogWith(a.getString(R.string.scanned_face_upload_failed_please_try_again)), DialogInterface.BUTTON_POSITIVE);
        // Unlike after a success, the face option stays clickable, so the user can retry.
        assertTrue(a.findViewById(R.id.face_identify).isClickable());
        assertEquals("", m.realNameStatus);
    }

    @Test
    public void aVerificationUnderReviewBlocksTheScreen() throws Exception {
        Member m = member("a3rnreview01");
        // The status is set directly under the State lock, skipping the form altogether.
        synchronized (State.class) {
            m.realNameStatus = "Review";
        }
        login(m.account);
        // Even opened without UserInfoActivity, the screen shows the review dialog and closes once
        // it is confirmed.
        SettingRealnameActivity a = Robolectric.buildActivity(SettingRealnameActivity.class).setup().get();
        press(dialogWith(a.getString(R.string.real_name_verification_review)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
