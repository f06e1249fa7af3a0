/*
 * Signs in through LoginActivity against the local StandInServers and checks what the app keeps
 * afterwards: the next screen, the GlobalVars session fields and the saved account. Each test
 * seeds its own Member through CoreJobsSupport.member under a unique account, so tests share no
 * server-side member. The Member object is read back after the screen acts, to see what the server
 * recorded, such as its token or failedLogins count. The wrong-password and lock cases confirm the
 * server's error dialog before checking which screen follows.
 */
package net.soldevel;

import static net.soldevel.CoreJobsSupport.confirm;
import static net.soldevel.CoreJobsSupport.dialog;
import static net.soldevel.CoreJobsSupport.login;
import static net.soldevel.CoreJobsSupport.loginScreen;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.nextStarted;
import static net.soldevel.CoreJobsSupport.signIn;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.activities.AccountActivity;
import net.soldevel.presenter.activities.ResetLoginPasswordForSafeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Member;
import standin.server.StandInServers;

/** LoginActivity's sign-in: by account, by mobile, and the server's password-retry and lock refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @Test
    public void signInByAccountOpensMainScreenAtWallet() throws Exception {
        // member seeds account, login password, trade password and nickname; login drives the
        // screen and returns the intent it starts.
        Member m = member("loginjobsok", "Passw0rd", "trade1a", "LoginOk");

        Intent next = login("loginjobsok", "Passw0rd");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is told to open at the wallet tab through the key_display_fragment
        // extra.
        assertEquals(FragmentType.switchWallet, next.getSerializableExtra("key_display_fragment"));
        assertTrue(GlobalVars.isIsLogin());
        assertEquals(m.uid, GlobalVars.memberUid);
        assertEquals(m.token, GlobalVars.access_token);
        // The account is saved under key_login_account for the next visit.
        assertEquals("loginjobsok", SharedPreferencesManager.getInstance().getString("key_login_account"));
    }

    @Test
    public void signInByMobileSendsCountryCodeAndNumberWithoutLeadingZero() throws Exception {
        Member m = member("loginjobsmob", "Passw0rd", "trade1a", "LoginMob");
        m.countryCode = "86";
        m.mobile = "13700000042";
        // The login method outlives the screen (GlobalVars): start from the account form.
        GlobalVars.setLoginMethod(LoginActivity.LoginMethod.ACCOUNT);
        LoginActivity login = loginScreen();

        // One tap switches the form from account to mobile entry.
        login.findViewById(R.id.changeLoginMethodTextView).performClick();
        // Typed with a leading 0 while the member is stored as 86 and 13700000042, so reaching
        // MainActivity as this member shows the zero was dropped and the country code sent.
        login.<EditText>findViewById(R.id.mobile_mail_edit_text).setText("013700000042");
        login.<EditText>findViewById(R.id.password).setText("Passw0rd");
        login.findViewById(R.id.sign_in_button).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(m.uid, GlobalVars.memberUid);
    }

    @Test
    public void blankPasswordIsRefusedOnTheScreen() throws Exception {
        Member m = member("loginjobsblank", "Passw0rd", "trade1a", "LoginBlank");
        LoginActivity login = loginScreen();

        // An empty password is refused by the screen itself: no activity starts and the member's
        // token stays empty, so no sign-in reached the server.
        signIn(login, "loginjobsblank", "");
        // Idles the main looper so the error text is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(text(R.string.password_error),
                login.<TextView>findViewById(net.soldevel.gplayer_a.R.id.passwd_error_msg).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", m.token);
    }

    @Test
    public void wrongPasswordShowsTriesLeftAndTheLastTryLeadsToAccountRecovery() throws Exception {
        Member m = member("loginjobswrong", "Passw0rd", "trade1a", "LoginWrong");
        LoginActivity login = loginScreen();

        // Four wrong tries count the tries-left message down from 4 to 1; each shows a dialog that
        // must be confirmed before the next try.
        for (int left = 4; left >= 1; left--) {
            signIn(login, "loginjobswrong", "Wrong" + left);
            confirm(dialog(text(R.string.error_user_password_error, left)));
            assertEquals(text(R.string.password_error),
                    login.<TextView>findViewById(net.soldevel.gplayer_a.R.id.passwd_error_msg).getText().toString());
            // Only the last confirmation moves on, so earlier rounds must start nothing.
            if (left > 1) {
                assertNull(shadowOf(login).getNextStartedActivity());
            }
        }

        // After the fourth failure the app opens AccountActivity, and the server has counted four
        // failures.
        assertEquals(AccountActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(4, m.failedLogins);
    }

    @Test
    public void lockedLoginIdLeadsToPasswordResetForThatAccount() throws Exception {
        Member m = member("loginjobslock", "Passw0rd", "trade1a", "LoginLock");
        // Five earlier failures put the login ID in the locked state, so even the right password
        // is refused.
        m.failedLogins = 5;
        LoginActivity login = loginScreen();

        signIn(login, "loginjobslock", "Passw0rd");
        confirm(dialog(text(R.string.error_login_id_locked)));

        // The account is handed on through GlobalVars.account for the password reset screen.
        assertEquals("loginjobslock", GlobalVars.account);
        assertEquals(ResetLoginPasswordForSafeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The test must not end signed in as this member.
        assertFalse(GlobalVars.isIsLogin() && m.uid.equals(GlobalVars.memberUid));
    }
}
