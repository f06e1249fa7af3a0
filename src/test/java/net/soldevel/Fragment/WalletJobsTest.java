/*
 * Robolectric tests of the wallet tab in MainActivity, run against the servers started once by
 * servers(). wallet and the USDT card test reach fragments that are pages inside
 * SwitchWalletFragment's child fragment manager. coins formats every expected amount with the
 * main-coin wallet formatting, so the expected text matches what the screen shows. scan stands in
 * for the QR scanner by answering its started activity with RESULT_OK and the code under
 * "key_result". The tests cover balances and privacy masking, then deposit, foreign and bind codes
 * together with the settings record list, and last the USDT card opening UsdtActivity.
 */
package net.soldevel.Fragment;

import static net.soldevel.Fragment.FragmentJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.activities.DepositAndWithdrawalRecordActivity;
import net.soldevel.presenter.activities.SettingActivity;
import net.soldevel.presenter.activities.UsdtActivity;
import net.soldevel.presenter.activities.UseSettingActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.server.Member;

/** The wallet tab: main-coin wallet home, scanning a deposit code, the USDT wallet card. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once per class because of @BeforeClass.
        servers();
    }

    private static WalletFragment wallet(MainActivity main) throws Exception {
        // shown returns the SwitchWalletFragment that MainActivity displays, and WalletFragment is
        // then looked up among its child fragments.
        return page(shown(main, SwitchWalletFragment.class).getChildFragmentManager(), WalletFragment.class);
    }

    private static String coins(double amount) {
        // For example, coins(0) yields the formatted zero that the in-transaction label is
        // compared with.
        return EditUtil.decimalFormat(amount, WalletUtil.WalletType.Main);
    }

    @Test
    public void walletHomeShowsBalancesAndMasksThemInPrivacyMode() throws Exception {
        Member m = trader("WalletJobs_home", 2500);
        login(m.account);
        MainActivity main = main(FragmentType.switchWallet, SwitchWalletFragment.newBundle());
        android.view.View view = wallet(main).getView();
        TextView total = view.findViewById(R.id.total_asset_text);
        // Once the total has loaded, the two labels below are read without any further waiting.
        waitText(total, coins(2500));
        assertEquals(coins(2500), ((TextView) view.findViewById(R.id.visible_balance_text_view)).getText().toString());
        assertEquals(coins(0), ((TextView) view.findViewById(R.id.in_transaction_balance_text_view)).getText().toString());

        // With privacy mode on, amounts are masked; tapping the total shows them for a while.
        SharedPreferencesManager.getInstance().putBoolean("key_privacy_model", true);
        // This one gets a null bundle, unlike the first, which was given
        // SwitchWalletFragment.newBundle().
        MainActivity privateMain = main(FragmentType.switchWallet, null);
        TextView privateTotal = wallet(privateMain).getView().findViewById(R.id.total_asset_text);
        waitText(privateTotal, "****");
        // The unmasked total is asserted straight after the click, with no idle in between.
        privateTotal.performClick();
        assertEquals(coins(2500), privateTotal.getText().toString());
    }

    @Test
    public void scannedDepositCodeIsConfirmedAndCreditsTheWallet() throws Exception {
        Member m = trader("WalletJobs_deposit", 0);
        login(m.account);
        MainActivity main = main(FragmentType.switchWallet, SwitchWalletFragment.newBundle());
        WalletFragment wallet = wallet(main);
        TextView total = wallet.getView().findViewById(R.id.total_asset_text);
        // Confirms the start value of zero, so the later wait for 1000 can only pass after the
        // deposit.
        waitText(total, coins(0));

        scan(main, wallet, "goubao://applink?action=deposit&id=DEP-1000");
        // The first dialog to confirm shows the formatted deposit amount. The success message
        // follows it.
        confirm(coins(1000));
        confirm(ResourceUtil.getString(R.string.deposit_success));
        waitText(total, coins(1000));

        // With the merchant record switch on, the Settings row opens the records: the deposit is a receipt.
        wallet.getView().findViewById(R.id.setting_background).performClick();
        // The controller is kept rather than just the activity, because the test later pauses and
        // resumes it.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, nextStarted(main)).setup();
        settings.get().findViewById(R.id.setting_use_setting_view).performClick();
        UseSettingActivity use = Robolectric.buildActivity(UseSettingActivity.class, nextStarted(settings.get())).setup().get();
        use.findViewById(R.id.merchant_record_view_switch).performClick();
        // Polls until GlobalVars reports the merchant record switch as on.
        TestHost.waitFor(() -> GlobalVars.getMerchantRecordSwitchStatus() ? true : null, 10_000);
        // Pausing and resuming runs SettingActivity's resume path again after the switch changed,
        // and the visibility check below depends on that.
        settings.pause().resume();
        View recordRow = settings.get().findViewById(R.id.setting_record_view);
        assertEquals(View.VISIBLE, recordRow.getVisibility());
        recordRow.performClick();
        Activity records = Robolectric.buildActivity(DepositAndWithdrawalRecordActivity.class, nextStarted(settings.get())).setup().get();
        RecyclerView list = records.findViewById(R.id.record_recycler_view);
        rows(list, 1);
        String row = rowTexts(list, 0);
        // The row must carry both the receipt label and the "+ " sign in front of the formatted
        // 1000.
        assertTrue(row, row.contains(ResourceUtil.getString(R.string.receipt)) && row.contains("+ " + coins(1000)));

        // A code from elsewhere is refused by the app itself.
        scan(main, wallet, "https://example.org/not-ours");
        // This code is refused with a dialog, and nothing is asked of the servers.
        confirm(ResourceUtil.getString(R.string.unable_distinguish_other_qr));

        // A bind code binds the platform account, then the wallet moves on to the market.
        scan(main, wallet, "goubao://applink?action=bind&id=BIND-1");
        confirm(ResourceUtil.getString(R.string.wallet_successs));
        // shown is used here to check that MainActivity now displays ExchangeFragment.
        shown(main, ExchangeFragment.class);
    }

    /** Taps the scan icon and hands back what the scanner read. */
    private static void scan(MainActivity main, WalletFragment wallet, String code) {
        // The click starts the scanner activity, and getNextStartedActivity takes its recorded
        // intent.
        wallet.getView().findViewById(R.id.fragment_wallet_scan_qr_image_view).performClick();
        // receiveResult hands the result to main as if the scanner had finished, with the code
        // under "key_result". idle then lets the wallet handle it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("key_result", code));
        idle();
    }

    @Test
    public void usdtCardShowsUsdtBalanceAndOpensTheUsdtWallet() throws Exception {
        Member m = trader("WalletJobs_usdt", 100);
        // The member holds 100 main coins and 42 USDT, so the card has to show the USDT amount and
        // not the main one.
        setCoin(m, "USDT", 42);
        login(m.account);
        MainActivity main = main(FragmentType.switchWallet, SwitchWalletFragment.newBundle());
        USDTWalletFragment card = page(shown(main, SwitchWalletFragment.class).getChildFragmentManager(), USDTWalletFragment.class);
        TextView usdt = card.getView().findViewById(R.id.usdt_balance);
        // waitText returns the matched text, which is kept to compare with the intent extra.
        String shown = waitText(usdt, EditUtil.decimalFormat(42d, WalletUtil.WalletType.USDT));

        card.getView().findViewById(R.id.usdt_background).performClick();
        // The intent is only recorded and not launched, so the test checks its target class and
        // its extra directly.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UsdtActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries exactly the string the card displayed.
        assertEquals(shown, next.getStringExtra("key_available_usdt"));
    }
}
