/*
 * Ties each screen kind to the class that implements it. equals(Fragment) tells whether a fragment
 * is exactly of that class by comparing fully qualified class names, so a subclass never matches
 * and null gives false. The method overloads rather than overrides Object.equals, so it is only
 * chosen when the argument's static type is Fragment.
 */
package net.soldevel.Type;

import androidx.fragment.app.Fragment;

import net.soldevel.Fragment.ExchangeFragment;
import net.soldevel.Fragment.ExchangeOrderFragment;
import net.soldevel.Fragment.ExchangeOrderListFragment;
import net.soldevel.Fragment.QrCodeSwitchFragment;
import net.soldevel.Fragment.SwitchWalletFragment;
import net.soldevel.presenter.activities.UsdtActivity;

public enum FragmentType {
    switchWallet(SwitchWalletFragment.class),
    exchangeOrder(ExchangeOrderFragment.class),
    exchangeOrderList(ExchangeOrderListFragment.class),
    exchange(ExchangeFragment.class),
    transform(UsdtActivity.class),
    qrCodePayment(QrCodeSwitchFragment.class),
    ;

    private Class mFragmentClass;

    FragmentType(Class fragment) {
        mFragmentClass = fragment;
    }

    // 以類別名稱比對是否為此類型的 Fragment
    public boolean equals(Fragment fragment) {
        if (fragment == null) {
            return false;
        }

        return mFragmentClass.getName().equals(fragment.getClass().getName());
    }
}
