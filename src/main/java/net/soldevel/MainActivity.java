/*
 * Hosts the main screen: a bottom tab bar (MainTabsView) above the main_frame container, whose
 * fragment is chosen by FragmentType. showFragment asks the tab view to perform a click on a tab,
 * and onClickTab, the listener installed in onCreate, decides what is shown. That listener skips a
 * tab whose fragment class is already displayed, opens UsdtActivity for the transform tab, and
 * otherwise builds a new fragment. An optional argument bundle waits as an intent extra, is given
 * to the next fragment built, and is then removed, so it is used once.
 */
package net.soldevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.soldevel.CustomViews.MainTabsView;
import net.soldevel.CustomViews.MainTabsViewListener;
import net.soldevel.Fragment.ExchangeFragment;
import net.soldevel.Fragment.ExchangeOrderFragment;
import net.soldevel.Fragment.ExchangeOrderListFragment;
import net.soldevel.Fragment.QrCodeSwitchFragment;
import net.soldevel.Fragment.SwitchWalletFragment;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.activities.UsdtActivity;

public class MainActivity extends BaseActivity {
    private static final String KEY_DISPLAY_FRAGMENT = "key_display_fragment";
    private static final String KEY_DISPLAY_FRAGMENT_BUNDLE = "key_display_fragment_bundle";
    private MainTabsView mainTabsView;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the task, so
     * the requested tab opens on the main screen instead of stacking a second copy.
     */
    public static Intent newInstance(Context context, FragmentType fragmentType) {
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(KEY_DISPLAY_FRAGMENT, fragmentType);
    }

    /**
     * The bundle is read only when onClickTab next builds a fragment, and is removed from the
     * intent at that point.
     */
    public static Intent newInstance(Context context, FragmentType fragmentType, Bundle bundle) {
        return newInstance(context, fragmentType).putExtra(KEY_DISPLAY_FRAGMENT_BUNDLE, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivity = this;

        // The tab view and its listener must be set before showFragment below, because
        // showFragment works through mainTabsView.
        mainTabsView = findViewById(R.id.main_tabs_view);
        mainTabsView.setTabsViewListener(newMainTabsViewListener());

        FragmentType displayFragment;

        // Without the extra, as on a plain launch, the switch-wallet tab is opened.
        if (getIntent().hasExtra(KEY_DISPLAY_FRAGMENT)) {
            displayFragment = (FragmentType) getIntent().getSerializableExtra(KEY_DISPLAY_FRAGMENT);
        } else {
            displayFragment = FragmentType.switchWallet;
        }
        showFragment(displayFragment);
        // Removed after use, so later reads of this intent no longer carry the requested tab.
        getIntent().removeExtra(KEY_DISPLAY_FRAGMENT);
    }

    private MainTabsViewListener newMainTabsViewListener() {
        return new MainTabsViewListener() {
            @Override
            public void onClickTab(FragmentType fragmentType) {
                // getShowFragment always creates a new instance, so the class is compared: tapping
                // the tab whose fragment already fills main_frame does nothing. For transform,
                // getShowFragment gives null, so this check passes and the branch below handles
                // it.
                Fragment currentFragment = getCurrentFragment();
                Fragment nextFragment = getShowFragment(fragmentType);
                if (currentFragment != null && nextFragment != null
                        && currentFragment.getClass() == nextFragment.getClass()) {
                    return;
                }
                if (fragmentType == FragmentType.transform) {
                    // Passes the current USDT balance, formatted for the USDT wallet type, to
                    // UsdtActivity; the fragment on screen is left unchanged.
                    startActivity(UsdtActivity.newIntent(mActivity, EditUtil.decimalFormat(WalletUtil.getUsdtCoin(), WalletUtil.WalletType.USDT)));
                    return;
                }
                // A pending bundle from newInstance or showFragment(type, bundle) becomes this
                // fragment's arguments; with none pending the arguments are null.
                nextFragment.setArguments(getShowFragmentBundle());
                showFragment(nextFragment);
            }
        };
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /**
     * Returns a fresh fragment for each tab type, and null for a type without a case, such as
     * transform.
     */
    private Fragment getShowFragment(FragmentType nextFragmentType) {
        Fragment fragment = null;

        switch (nextFragmentType) {
            case switchWallet:
                fragment = new SwitchWalletFragment();
                break;

            case exchangeOrder:
                fragment = new ExchangeOrderFragment();
                break;

            case exchangeOrderList:
                fragment = new ExchangeOrderListFragment();
                break;

            case exchange:
                fragment = new ExchangeFragment();
                break;

            case qrCodePayment:
                fragment = new QrCodeSwitchFragment();
                break;

            default:
                break;
        }

        return fragment;
    }

    /**
     * Consumes the pending bundle: it is removed once read, so the following tab switch gets null
     * arguments.
     */
    private Bundle getShowFragmentBundle() {
        Intent intent;
        Bundle bundle = null;

        intent = getIntent();
        if (intent.hasExtra(KEY_DISPLAY_FRAGMENT_BUNDLE)) {
            bundle = intent.getBundleExtra(KEY_DISPLAY_FRAGMENT_BUNDLE);
            intent.removeExtra(KEY_DISPLAY_FRAGMENT_BUNDLE);
        }

        return bundle;
    }

    public void showFragment(FragmentType fragmentType) {
        mainTabsView.performClick(fragmentType);
    }

    /**
     * If the requested tab is already shown, onClickTab returns early and this bundle stays
     * pending until the next switch that builds a fragment.
     */
    public void showFragment(FragmentType fragmentType, Bundle bundle) {
        getIntent().putExtra(KEY_DISPLAY_FRAGMENT_BUNDLE, bundle);
        mainTabsView.performClick(fragmentType);
    }

    public void showBottomTab() {
        mainTabsView.setVisibility(View.VISIBLE);
    }

    public void hideBottomTab() {
        // GONE, unlike INVISIBLE, also frees the bar's layout space for the fragment frame.
        mainTabsView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so this activity stays in
        // its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
