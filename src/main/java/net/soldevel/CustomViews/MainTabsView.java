/*
 * A bottom tab bar of six tabs, each an icon plus a label inside a LinearLayout, that marks one
 * tab as selected and reports it to a MainTabsViewListener as a FragmentType. Every tab click
 * first resets all tabs through setAllTabUnselected, then highlights its own icon and text, then
 * calls the listener. Two tabs are gated: the transform tab acts only after a dialog reports
 * success, and the QR payment tab first checks payment setup and guest status. performClick lets
 * code select a tab by type through these same click handlers, so the gates and dialogs apply
 * there too.
 */
package net.soldevel.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.soldevel.R;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.Callback.SimpleCallback;
import net.soldevel.presenter.activities.ReceiveTypeActivity;
import net.soldevel.presenter.activities.UserInfoActivity;

public class MainTabsView extends RelativeLayout {

    private LinearLayout tabsViewWallet;
    private ImageView imgTabsViewWallet;
    private TextView txtTabsViewWallet;

    private LinearLayout tabsViewOrder;
    private ImageView imgTabsViewOrder;
    private TextView txtTabsViewOrder;

    private LinearLayout tabsViewOrderList;
    private ImageView imgTabsViewOrderList;
    private TextView txtTabsViewOrderList;

    private LinearLayout tabsViewExchange;
    private ImageView imgTabsViewExchange;
    private TextView txtTabsViewExchange;

    private LinearLayout tabsViewTransform;
    private ImageView imgTabsViewTransform;
    private TextView txtTabsViewTransform;

    private LinearLayout tabsViewQrCodePayment;
    private ImageView imgTabsViewQrCodePayment;
    private TextView txtTabsViewQrCodePayment;

    /**
     * Called from each click handler that completes; set it through setTabsViewListener before any
     * tab is clicked.
     */
    private MainTabsViewListener mMainTabsViewListener;

    public MainTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root adds the layout's views as children of this RelativeLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_main_tabs, this);

        tabsViewWallet = view.findViewById(R.id.tabs_view_wallet);
        imgTabsViewWallet = view.findViewById(R.id.img_tabs_view_wallet);
        txtTabsViewWallet = view.findViewById(R.id.txt_tabs_view_wallet);

        tabsViewOrder = view.findViewById(R.id.tabs_view_order);
        imgTabsViewOrder = view.findViewById(R.id.img_tabs_view_order);
        txtTabsViewOrder = view.findViewById(R.id.txt_tabs_view_order);

        tabsViewOrderList = view.findViewById(R.id.tabs_view_order_list);
        imgTabsViewOrderList = view.findViewById(R.id.img_tabs_view_order_list);
        txtTabsViewOrderList = view.findViewById(R.id.txt_tabs_view_order_list);

        tabsViewExchange = view.findViewById(R.id.tabs_view_exchange);
        imgTabsViewExchange = view.findViewById(R.id.img_tabs_view_exchange);
        txtTabsViewExchange = view.findViewById(R.id.txt_tabs_view_exchange);

        tabsViewTransform = view.findViewById(R.id.tabs_view_usdt);
        imgTabsViewTransform = view.findViewById(R.id.img_tabs_view_usdt);
        txtTabsViewTransform = view.findViewById(R.id.txt_tabs_view_usdt);

        tabsViewQrCodePayment = view.findViewById(R.id.tabs_view_qr_code_payment);
        imgTabsViewQrCodePayment = view.findViewById(R.id.img_tabs_view_qr_code_payment);
        txtTabsViewQrCodePayment = view.findViewById(R.id.txt_tabs_view_qr_code_payment);

        // The transform tab appears only when the enable_usdt boolean resource is true; when
        // hidden it still exists, so setAllTabUnselected can still reset it.
        tabsViewTransform.setVisibility(ResourceUtil.getBoolean(R.bool.enable_usdt) ? View.VISIBLE : View.GONE);

        // Each handler resets all six tabs before highlighting its own, so exactly one tab shows
        // the selected colour and icon after a click.
        tabsViewWallet.setOnClickListener(v -> {
            setAllTabUnselected();
            imgTabsViewWallet.setImageResource(R.drawable.all_tabbtn_wallet_1);
            txtTabsViewWallet.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_selected));
            // Reported after the visuals change, so the listener sees the tab already highlighted.
            mMainTabsViewListener.onClickTab(FragmentType.switchWallet);
        });

        tabsViewOrder.setOnClickListener(v -> {
            setAllTabUnselected();
            txtTabsViewOrder.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_selected));
            imgTabsViewOrder.setImageResource(R.drawable.all_tabbtn_order_1);
            mMainTabsViewListener.onClickTab(FragmentType.exchangeOrder);
        });

        tabsViewOrderList.setOnClickListener(v -> {
            setAllTabUnselected();
            txtTabsViewOrderList.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_selected));
            imgTabsViewOrderList.setImageResource(R.drawable.all_tabbtn_list_1);
            mMainTabsViewListener.onClickTab(FragmentType.exchangeOrderList);
        });

        // The click itself changes nothing; the tab is highlighted and reported only inside
        // onSuccess of the unbind dialog callback, so if that never fires the previous selection
        // stays.
        tabsViewTransform.setOnClickListener(v -> DialogUtil.showUnBindDialog(getContext(), new SimpleCallback() {
            @Override
            public void onSuccess() {
                setAllTabUnselected();
                txtTabsViewTransform.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_selected));
                imgTabsViewTransform.setImageResource(R.drawable.all_tabbtn_transfer_1);
                mMainTabsViewListener.onClickTab(FragmentType.transform);
            }
        }));

        tabsViewExchange.setOnClickListener(v -> {
            setAllTabUnselected();
            txtTabsViewExchange.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_selected));
            imgTabsViewExchange.setImageResource(R.drawable.all_tabbtn_transaction_1);
            mMainTabsViewListener.onClickTab(FragmentType.exchange);
        });

        tabsViewQrCodePayment.setOnClickListener(v -> {
            // Payment validity is checked before guest status, so a user failing both gets the
            // ReceiveTypeActivity prompt, and a guest with valid payment gets the UserInfoActivity
            // prompt. Either way the handler returns before any tab state changes.
            if (GlobalVars.isInValidPayment()) {
                DialogUtil.showGuestRestrictionDialog(context, R.string.set_payment_first, ReceiveTypeActivity.class, null);
                return;
            } else if (GlobalVars.isGuest()) {
                DialogUtil.showGuestRestrictionDialog(context, R.string.not_been_open, UserInfoActivity.class, null);
                return;
            }

            setAllTabUnselected();
            txtTabsViewQrCodePayment.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_selected));
            imgTabsViewQrCodePayment.setImageResource(R.drawable.all_tabbtn_transfer_1);
            mMainTabsViewListener.onClickTab(FragmentType.qrCodePayment);
        });
    }

    /**
     * Restores every tab to the unselected text colour and its _0 icon; the QR payment tab shares
     * the transfer icon with the transform tab.
     */
    private void setAllTabUnselected() {
        txtTabsViewOrder.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_unselected));
        txtTabsViewOrderList.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_unselected));
        txtTabsViewExchange.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_unselected));
        txtTabsViewTransform.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_unselected));
        txtTabsViewWallet.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_unselected));
        txtTabsViewQrCodePayment.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_view_text_unselected));

        imgTabsViewOrder.setImageResource(R.drawable.all_tabbtn_order_0);
        imgTabsViewOrderList.setImageResource(R.drawable.all_tabbtn_list_0);
        imgTabsViewExchange.setImageResource(R.drawable.all_tabbtn_transaction_0);
        imgTabsViewTransform.setImageResource(R.drawable.all_tabbtn_transfer_0);
        imgTabsViewWallet.setImageResource(R.drawable.all_tabbtn_wallet_0);
        imgTabsViewQrCodePayment.setImageResource(R.drawable.all_tabbtn_transfer_0);
    }

    /**
     * Goes through View.performClick on the matching tab, so the same reset, gates and listener
     * call run as for a user tap; types with no tab fall to default and do nothing.
     */
    public void performClick(FragmentType fragmentType) {
        switch (fragmentType) {
            case switchWallet:
                tabsViewWallet.performClick();
                break;
            case exchangeOrder:
                tabsViewOrder.performClick();
                break;
            case exchangeOrderList:
                tabsViewOrderList.performClick();
                break;
            case transform:
                tabsViewTransform.performClick();
                break;
            case exchange:
                tabsViewExchange.performClick();
                break;
            case qrCodePayment:
                tabsViewQrCodePayment.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public void setTabsViewListener(MainTabsViewListener mainTabsViewListener) {
        mMainTabsViewListener = mainTabsViewListener;
    }
}
