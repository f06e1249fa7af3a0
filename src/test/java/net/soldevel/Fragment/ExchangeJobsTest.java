package net.soldevel.Fragment;

import net.soldevel.presenter.activities.ScreenJobsSupport;

import static net.soldevel.Fragment.FragmentJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.ViewsUtilsTestSupport;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.activities.ExchangeBuyActivity;
import net.soldevel.presenter.activities.LockOrderInfoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import standin.server.Member;

/** Order market, publishing an order, my orders, and a whole trade between two members. */
@RunWith(RobolectricTestRunner.class)
// ExchangeBuyActivity counts its 40 s down with SystemClock.sleep on a thread of its own
@Config(shadows = ScreenJobsSupport.RealSleepClock.class)
public class ExchangeJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        servers();
    }

    /** Fills the sell form of ExchangeOrderFragment and sends it through the fee trial. */
    private static void postSellOrder(MainActivity main, String quantity) throws Exception {
        ExchangeOrderFragment form = shown(main, ExchangeOrderFragment.class);
        android.view.View root = form.getView();
        TextView unit = root.findViewById(R.id.fragment_exchange_order_unit_text_view);
        // The form fills its unit label only after it has loaded, so the wait keeps the test from
        // typing into an empty form.
        TestHost.waitFor(() -> unit.getText().length() > 0 ? Boolean.TRUE : null, 10_000);
        EditText quantityView = root.findViewById(R.id.order_quantity);
        quantityView.requestFocus();
        quantityView.setText(quantity);
        // The form copies the typed quantity into the amount field. For "1000" the amount must
        // read "1000".
        assertEquals(quantity, ((EditText) root.findViewById(R.id.order_amount)).getText().toString());
        root.findViewById(R.id.pay_type_btn).performClick();
        // Picks the first pay type and completes the picker.
        pick(0);
        ((EditText) root.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);
        root.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        // After idling, the fee-trial dialog is showing; each caller completes it.
        idle();
    }

    @Test
    public void sellOrderIsLockedPaidAndConfirmedAndBothWalletsChange() throws Exception {
        // trader creates a member only once and sets its coins only then: the seller gets 5000,
        // the buyer 0.
        Member seller = trader("ExchangeJobs_seller", 5000);
        Member buyer = trader("ExchangeJobs_buyer", 0);
        // Members are changed under the State class lock, as the support helpers do, because the
        // servers read the same objects.
        synchronized (standin.server.State.class) {
            // Bound to a platform (as after scanning a bind code): only such members may buy.
            buyer.settings.addProperty("platformBinding", true);
            buyer.settings.addProperty("platformBindingOnce", true);
        }

        // The seller posts 1000 through the order form: fee trial, then order added → market.
        login(seller.account);
        MainActivity sellerMain = main(FragmentType.exchangeOrder, null);
        postSellOrder(sellerMain, "1000");
        // With no positions, pick only taps the trial dialog's complete button.
        pick();
        confirm(ResourceUtil.getString(R.string.order_add_success));
        shown(sellerMain, ExchangeFragment.class);

        // The buyer finds it on the market's buy tab and locks all of it.
        login(buyer.account);
        // The "sell" bundle opens the market on the tab listing sell orders, which is where a
        // buyer looks.
        MainActivity buyerMain = main(FragmentType.exchange, ExchangeFragment.newBundle("sell"));
        RecyclerView market = shown(buyerMain, ExchangeFragment.class).getView().findViewById(net.soldevel.gplayer_a.R.id.recyclerView);
        // Each payment-type filter shows its own icon.
        Set<Integer> icons = new HashSet<>();
        for (int id : new int[] {R.id.fragment_exchange_bank_check_image_view, R.id.fragment_exchange_wechat_check_image_view,
                R.id.fragment_exchange_alipay_check_image_view, R.id.fragment_exchange_unionpayapp_check_image_view, R.id.fragment_exchange_ecny_check_image_view}) {
            // Reads the fill colour of each filter icon. The set reaches five only if no two
            // filters share a colour.
            icons.add(((GradientDrawable) buyerMain.<ImageView>findViewById(id).getDrawable()).getColor().getDefaultColor());
        }
        assertEquals(5, icons.size());
        // Polls until the row holding the seller's nick (its account) is found, returning its
        // index. null, while the list is empty or the row is missing, keeps the wait going.
        int row = TestHost.waitFor(() -> {
            for (int i = 0; market.getAdapter() != null && i < market.getAdapter().getItemCount(); i++) {
                if (rowTexts(market, i).contains(seller.nick)) {
                    return i;
                }
            }
            return null;
        }, 10_000);
        clickRow(market, row);
        Intent toBuy = nextStarted(buyerMain);
        assertEquals(ExchangeBuyActivity.class.getName(), toBuy.getComponent().getClassName());
        ExchangeBuyActivity buy = Robolectric.buildActivity(ExchangeBuyActivity.class, toBuy).setup().get();
        // Buying all locks the whole 1000 in one order.
        buy.findViewById(R.id.buy_all_btn).performClick();
        ((EditText) buy.findViewById(net.soldevel.gplayer_a.R.id.transaction_password_edit_text)).setText(TRANSPASS);
        buy.findViewById(net.soldevel.gplayer_a.R.id.send_button).performClick();
        Intent toLock = nextStarted(buy);
        assertEquals(LockOrderInfoActivity.class.getName(), toLock.getComponent().getClassName());

        // The buyer attaches a payment proof and marks the order paid.
        LockOrderInfoActivity payerScreen = Robolectric.buildActivity(LockOrderInfoActivity.class, toLock).setup().get();
        TextView payButton = payerScreen.findViewById(net.soldevel.gplayer_a.R.id.send_button);
        // The same send button later carries the seller's receipt action. Waiting for its label
        // shows the locked order has loaded.
        waitText(payButton, ResourceUtil.getString(R.string.payment_completed));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] proof = proofImage();
        // Any read of the picked URI now returns the PNG bytes. The click below starts a picker,
        // and receiveResult answers it with that URI as RESULT_OK.
        shadowOf(payerScreen.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(proof));
        payerScreen.findViewById(R.id.payment_proof_image_view).performClick();
        shadowOf(payerScreen).receiveResult(shadowOf(payerScreen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        payButton.performClick();
        confirm(ResourceUtil.getString(R.string.confirm_whether_paid));
        // Payment success is shown as a toast, so the latest toast text is polled.
        TestHost.waitFor(() -> ResourceUtil.getString(R.string.order_payment_success).equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null, 10_000);

        // The seller opens the paid order from "my orders" and confirms the payment reached.
        login(seller.account);
        MainActivity orders = main(FragmentType.exchangeOrderList, null);
        android.view.View ordersRoot = shown(orders, ExchangeOrderListFragment.class).getView();
        // "My order" lists only orders nobody locked; the paid lock sits under the "paid" filter.
        ordersRoot.findViewById(R.id.fragment_exchange_order_list_paid_button)
                .findViewById(R.id.exchange_order_list_filter_button_button).performClick();
        RecyclerView list = ordersRoot.findViewById(R.id.recyclerView);
        // Waits for at least one row, then lays the list out so a view holder exists for position
        // 0.
        rows(list, 1);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relativelayout).performClick();
        LockOrderInfoActivity sellerScreen = Robolectric.buildActivity(LockOrderInfoActivity.class, nextStarted(orders)).setup().get();
        TextView reachedButton = sellerScreen.findViewById(net.soldevel.gplayer_a.R.id.send_button);
        waitText(reachedButton, ResourceUtil.getString(R.string.confirm_payment_token));
        reachedButton.performClick();
        confirm(ResourceUtil.getString(R.string.confirm_receipt_payment));
        // Confirming receipt takes the seller back to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(sellerScreen).getComponent().getClassName());

        // Both wallet screens show the 1000 coins moved from the seller to the buyer.
        assertEquals("4,000", walletTotal(seller.account, "4,000"));
        assertEquals("1,000", walletTotal(buyer.account, "1,000"));
    }

    /** A sell order published and deleted from "my orders" gives its fee-free coins back: the next trial asks no fee. */
    @Test
    public void deletedSellOrderGivesItsCoinsBackFeeFree() throws Exception {
        // setCoin marks all 1000 coins fee-free, so posting all 1000 is expected to cost a fee of
        // "0 ", as the fee view shows it.
        Member seller = trader("ExchangeJobs_deleter", 1000);
        login(seller.account);
        postSellOrder(main(FragmentType.exchangeOrder, null), "1000");
        assertEquals("0 ", trialFee());
        pick();
        confirm(ResourceUtil.getString(R.string.order_add_success));

        MainActivity orders = main(FragmentType.exchangeOrderList, null);
        RecyclerView list = shown(orders, ExchangeOrderListFragment.class).getView().findViewById(R.id.recyclerView);
        rows(list, 1);
        layout(list);
        // Deletes the only listed order. Its completion is shown as a toast.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_delete).performClick();
        TestHost.waitFor(() -> ResourceUtil.getString(R.string.order_delete_complete).equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null, 10_000);

        postSellOrder(main(FragmentType.exchangeOrder, null), "1000");
        // A fee of 0 again shows the deleted order's coins came back as fee-free rather than as
        // charged coins.
        assertEquals("0 ", trialFee());
    }

    /** The fee the showing order trial dialog asks. */
    private static String trialFee() throws Exception {
        // Reads the fee text from the first row of the showing dialog.
        return ViewsUtilsTestSupport.text(ViewsUtilsTestSupport.dialogRow(0), R.id.fee_percent_amount_text_view);
    }

    /** The total the member's wallet screen shows once it has loaded, waiting for {@code expected}. */
    private static String walletTotal(String account, String expected) throws Exception {
        login(account);
        MainActivity main = main(FragmentType.switchWallet, SwitchWalletFragment.newBundle());
        // The wallet is a child page of SwitchWalletFragment, so the page is looked up in that
        // fragment's own manager.
        TextView total = page(shown(main, SwitchWalletFragment.class).getChildFragmentManager(), WalletFragment.class)
                .getView().findViewById(R.id.total_asset_text);
        try {
            waitText(total, expected);
        } catch (AssertionError e) {
            return total.getText().toString();
        }
        return total.getText().toString();
    }

    private static byte[] proofImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40×40 bitmap is enough to stand in for the proof photo; PNG is lossless, so the
        // quality value does not change it.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
