/*
 * Builds MainActivity from the intent a real login starts and checks its tabs. The screen opens on
 * the wallet fragment, swaps the fragment in main_frame on a tab tap and keeps it on a repeat tap.
 * It also gates the USDT tab on the member's account details. mainAfterLogin waits for
 * GlobalVars.getUpperTradeAmount to turn positive, taken as the sign the wallet's member info has
 * loaded, then idles the main looper. shown idles again before each look at main_frame, since
 * fragment work is queued on the main looper.
 */
package net.soldevel;

import static net.soldevel.CoreJobsSupport.dialog;
import static net.soldevel.CoreJobsSupport.login;
import static net.soldevel.CoreJobsSupport.member;
import static net.soldevel.CoreJobsSupport.nextStarted;
import static net.soldevel.CoreJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.soldevel.Fragment.ExchangeOrderFragment;
import net.soldevel.Fragment.SwitchWalletFragment;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.activities.UsdtActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.server.Member;
import standin.server.StandInServers;

/** MainActivity after a login: the wallet tab first, switching tabs, and the USDT "transform" tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /** MainActivity as the login opens it, once the wallet tab has loaded the member's info. */
    private static MainActivity mainAfterLogin(String account) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(account, "Passw0rd")).setup().get();
        // Polled for up to 15 seconds; null keeps waiting.
        TestHost.waitFor(() -> GlobalVars.getUpperTradeAmount() > 0 ? true : null, 15_000);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        // The current tab's fragment is the one attached to main_frame, or null if none is.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @Test
    public void mainScreenOpensAtWalletAndSwitchesTabs() throws Exception {
        member("mainjobstabs", "Passw0rd", "trade1a", "MainTabs");
        MainActivity main = mainAfterLogin("mainjobstabs");
        assertTrue(shown(main) instanceof SwitchWalletFragment);

        main.findViewById(R.id.tabs_view_order).performClick();
        Fragment order = shown(main);
        assertTrue(order instanceof ExchangeOrderFragment);
        // Six titled tabs; each Buy/Sell segment's text stands out from its background.
        Set<String> titles = new HashSet<>();
        // A set of 6 with no blank entry shows every tab has its own non-empty title.
        for (int id : new int[] {R.id.txt_tabs_view_wallet, R.id.txt_tabs_view_order, R.id.txt_tabs_view_order_list,
                R.id.txt_tabs_view_exchange, R.id.txt_tabs_view_usdt, R.id.txt_tabs_view_qr_code_payment}) {
            titles.add(main.<TextView>findViewById(id).getText().toString());
        }
        assertEquals(6, titles.size());
        assertFalse(titles.contains(""));
        for (int id : new int[] {R.id.buy_button, R.id.sale_button}) {
            TextView segment = order.getView().findViewById(id);
            // Compares each segment's solid background colour with its text colour; the cast
            // requires the background to be a GradientDrawable.
            assertNotEquals(((GradientDrawable) segment.getBackground()).getColor().getDefaultColor(), segment.getCurrentTextColor());
        }

        // A tap on the tab already shown keeps its fragment.
        main.findViewById(R.id.tabs_view_order).performClick();
        // assertSame, not equals: the very same fragment instance must remain.
        assertSame(order, shown(main));
    }

    @Test
    public void transformTabAsksForAccountInformationUntilAllIsSet() throws Exception {
        // Unlike the bound member below, this one gets no email, mobile, real name or security
        // answers, so the tab only shows the set-account-information dialog and starts nothing.
        member("mainjobsunbound", "Passw0rd", "trade1a", "MainUnbnd");
        MainActivity main = mainAfterLogin("mainjobsunbound");

        main.findViewById(R.id.tabs_view_usdt).performClick();

        assertNotNull(dialog(text(R.string.set_account_information_description)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void transformTabOpensUsdtScreenForABoundAccount() throws Exception {
        // Email, mobile with country code, real name and two security answers are all set here, so
        // the tab starts UsdtActivity.
        Member m = member("mainjobsbound", "Passw0rd", "trade1a", "MainBound");
        m.email = "mainjobsbound@example.com";
        m.countryCode = "86";
        m.mobile = "13700000003";
        m.realName = "Tester";
        m.questions.put("1", "school1");
        m.questions.put("2", "city1");
        MainActivity main = mainAfterLogin("mainjobsbound");

        main.findViewById(R.id.tabs_view_usdt).performClick();

        assertEquals(UsdtActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
