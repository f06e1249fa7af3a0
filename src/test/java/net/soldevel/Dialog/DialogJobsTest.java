/*
 * Opens each dialog and custom view the way its caller does, either through the real screen
 * (login, recharge) or through DialogUtil, a builder or a constructor on a bare Activity made
 * fresh before each test, then taps rows and buttons and checks what reaches the caller. Select
 * dialogs are found among Robolectric's shown dialogs by their recycler view, and their rows are
 * laid out by hand when the list has not been measured, since findViewHolderForAdapterPosition
 * only knows laid-out rows. Alerts come from ShadowAlertDialog, and most clicks are followed by
 * idling the main looper so posted work runs before the asserts. MilliSecondFormatter and
 * EventAdvertList are checked on parsed JSON alone.
 */
package net.soldevel.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.CustomViews.MainTabsView;
import net.soldevel.CustomViews.Crop.CropView;
import net.soldevel.Dialog.DialogItem.OrderTrialSelectDialogItem;
import net.soldevel.LoginActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.activities.RechargeByBank;
import net.soldevel.presenter.activities.ReceiveTypeActivity;
import net.soldevel.presenter.entities.BankItem;
import net.soldevel.presenter.entities.EventAdvertList;
import net.soldevel.presenter.entities.MemberInfo;
import net.soldevel.presenter.entities.MilliSecondFormatter;
import net.soldevel.presenter.entities.OrderTrial;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServers;

/**
 * Jobs of net.soldevel.Dialog (+DialogItem), CustomViews (+Crop) and the entities with logic,
 * driven the way their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    /**
     * A plain host Activity, rebuilt in setUp so the dialogs and started intents of one test do
     * not carry into the next.
     */
    private Activity activity;

    @BeforeClass
    public static void startServers() {
        // Started once before any test; the screens opened here may call them while starting.
        StandInServers.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // List picker with a title — a tap marks the row, "complete" hands it to the caller (LoginActivity's country code).
    @Test
    public void countryCodePickedOnTheLoginScreenIsShown() throws Exception {
        // The login screen is opened without waiting for its start checks; only the country-code
        // picker is used.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView code = login.findViewById(net.soldevel.gplayer_a.R.id.country_code_text_view);
        code.performClick();
        Dialog dialog = waitForSelectDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_select_recycler_view);
        // The row's shown name is read before the tap, to compare with what the login screen shows
        // afterward.
        View row = row(list, 1);
        String title = ((TextView) row.findViewById(R.id.account_name_text)).getText().toString();
        row.performClick();
        // With a title set, a tap only marks the row; the dialog stays open until complete is
        // pressed.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_select_complete_text_view).performClick();
        assertFalse(dialog.isShowing());
        // Complete closes the dialog and the caller writes the row's name into the code field.
        assertEquals(title, code.getText().toString());
    }

    // Order fee trial — with a fee, "complete" does nothing until the fee box is ticked.
    @Test
    public void orderTrialWithAFeeNeedsTheTickBeforeComplete() throws Exception {
        // A want of 1000 splits into 600 charged and 400 not charged; the fee of 6 is taken from
        // it, leaving a quantity of 994 (1000 - 6).
        OrderTrial trial = GsonUtil.fromJson(OrderTrial.class,
                "{\"errorCode\":0,\"trialId\":\"T1\",\"want\":1000,\"charged\":600,\"noCharged\":400,\"fee\":6,\"quantity\":994}");
        AtomicReference<OrderTrialSelectDialogItem> confirmed = new AtomicReference<>();
        DialogUtil.showOrderTrial(activity, new OrderTrialSelectDialogItem(trial), confirmed::set);
        Dialog dialog = waitForSelectDialog();
        View row = row(dialog.findViewById(R.id.dialog_select_recycler_view), 0);
        TextView complete = dialog.findViewById(R.id.dialog_select_complete_text_view);
        // Gray complete text marks the dialog as not ready, and a click then leaves the callback
        // unset.
        assertEquals(ResourceUtil.getColor(R.color.gray_a2), complete.getCurrentTextColor());
        complete.performClick();
        assertNull(confirmed.get());
        // The sold quantity shows 994 followed by a space and a unit.
        assertTrue(((TextView) row.findViewById(R.id.actual_sales_quantity_value_text_view)).getText().toString().startsWith("994 "));

        // The fee tick is visible because the trial has a fee; ticking it turns complete to the
        // main color and lets it hand the item to the callback and close.
        View tick = row.findViewById(R.id.trial_item_required_image_view);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        assertEquals(ResourceUtil.getColor(R.color.main), complete.getCurrentTextColor());
        complete.performClick();
        assertEquals("T1", confirmed.get().getItem().getTrialId());
        assertFalse(dialog.isShowing());
    }

    // Bank picker search (ReceiveTypeAddBankActivity) — the filter narrows, an empty text restores; no title → a tap picks at once.
    @Test
    public void bankFilterNarrowsTheListAndATapPicks() throws Exception {
        // Two of the three names contain Test, so the filter narrows to two rows.
        List<BankItem> banks = new ArrayList<>(Arrays.asList(new BankItem("1", "Bank of Test One"),
                new BankItem("2", "Bank of Test Two"), new BankItem("3", "Other Savings")));
        AtomicReference<BankItem> picked = new AtomicReference<>();
        SelectDialog.show(new SelectDialog.Builder<BankItem>(activity)
                .setShowFilterView(true)
                .setItems(banks)
                .setOnClickListener(picked::set));
        Dialog dialog = waitForSelectDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_select_recycler_view);
        EditText filter = dialog.findViewById(R.id.filter_bank_edit_text);
        // The count is checked only after the filter button is clicked, so in this dialog the
        // button applies the filter text.
        filter.setText("Test");
        dialog.findViewById(R.id.filter_button).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        // An empty filter brings back all three banks.
        filter.setText("");
        dialog.findViewById(R.id.filter_button).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        // Without a title, a tap on row 2 (Other Savings, id 3) picks it and closes the dialog at
        // once, with no complete step.
        row(list, 2).performClick();
        assertEquals("3", picked.get().getBankId());
        assertFalse(dialog.isShowing());
    }

    // Text-input dialog (UseSettingActivity's password prompt) hands the typed text to the caller.
    @Test
    public void passwordPromptHandsTheTypedTextToTheCaller() throws Exception {
        AtomicReference<String> typed = new AtomicReference<>();
        // Builder with a title, a cancel button, masked input and an edit listener that receives
        // the typed text.
        DefaultDialog.show(new DefaultDialog.Builder(activity)
                .setTitleText(R.string.info_dialog_title)
                .setShowCancelButton()
                .setPasswordTransformationMethod()
                .setEditOnClickListener((d, which, text) -> typed.set(text)));
        AlertDialog dialog = TestHost.waitFor(ShadowAlertDialog::getLatestAlertDialog, 5_000);
        // The prompt can't be closed by back or an outside tap; only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        // The dialog's custom view is the EditText itself.
        EditText edit = (EditText) shadowOf(dialog).getView();
        edit.setText("Secret12");
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // OK hands the field's text to the listener; the looper is idled so anything the click
        // posted has run before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Secret12", typed.get());
    }

    // Event pop-up (WalletFragment) — "don't show today" stores now, which WalletFragment reads as today.
    @Test
    public void adNotShownTodayIsRememberedAndCloses() throws Exception {
        // The stored timestamp is removed first, so the value read afterward can only come from
        // this tap.
        SharedPreferencesManager.getInstance().remove("KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP");
        new AdDialog(activity).setImageResId("advert1").show();
        // Waits for the latest dialog that is showing and has the don't-show-today view, which
        // marks it as the AdDialog.
        Dialog dialog = TestHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.not_show_today_check_image_view) != null ? d : null;
        }, 5_000);
        dialog.findViewById(R.id.not_show_today_check_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        long stored = SharedPreferencesManager.getInstance().getLong("KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP");
        // The stored value must be within 60 seconds of now, as it is the tap's time in
        // milliseconds.
        assertTrue(Math.abs(Calendar.getInstance().getTimeInMillis() - stored) < 60_000);
    }

    // OK-only notice that closes its screen (RechargeByBank).
    @Test
    public void rechargeNoticeOkClosesTheScreen() throws Exception {
        GlobalVars.sIsLife = true; // set by LoginActivity's sign-in; without it the screen restarts the app
        RechargeByBank recharge = Robolectric.buildActivity(RechargeByBank.class).setup().get();
        // The notice opens by itself when the screen starts; polling covers it being shown after
        // start returns.
        AlertDialog dialog = TestHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        }, 5_000);
        assertEquals(ResourceUtil.getString(R.string.gold_flow_series), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK finishes the screen, which Robolectric reports through isFinishing().
        assertTrue(recharge.isFinishing());
    }

    // Only the latest toast is kept.
    @Test
    public void toastShowsTheLatestText() {
        // A string and then a resource id are shown; the latest toast reads Notice, the text of
        // info_dialog_title, so the second replaced the first.
        DefaultToast.show("first");
        DefaultToast.show(R.string.info_dialog_title);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notice", ShadowToast.getTextOfLatestToast());
    }

    // Bottom tabs report the tab; the QR-payment tab is refused without a payment method.
    @Test
    public void tabsReportTheirScreenAndQrPaymentNeedsAPaymentMethod() throws Exception {
        // Built directly with a null AttributeSet; the listener collects each tab the view
        // reports.
        MainTabsView tabs = new MainTabsView(activity, null);
        List<FragmentType> reported = new ArrayList<>();
        tabs.setTabsViewListener(reported::add);
        tabs.performClick(FragmentType.exchangeOrderList);
        tabs.performClick(FragmentType.switchWallet);
        assertEquals(Arrays.asList(FragmentType.exchangeOrderList, FragmentType.switchWallet), reported);

        // A member with no banks and no QR codes, which isInValidPayment() reports as having no
        // payment method.
        GlobalVars.setMemberInfo(GsonUtil.fromJson(MemberInfo.class,
                "{\"errorCode\":0,\"wallets\":[],\"qrCodes\":[],\"data\":{\"realNameStatus\":\"\",\"vipLevel\":\"normal\",\"banks\":[]}}"));
        assertTrue(GlobalVars.isInValidPayment());
        tabs.performClick(FragmentType.qrCodePayment);
        // The QR-payment tab is not reported: the count stays at the two earlier tabs.
        assertEquals(2, reported.size());
        AlertDialog dialog = TestHost.waitFor(ShadowAlertDialog::getLatestAlertDialog, 5_000);
        assertEquals(ResourceUtil.getString(R.string.set_payment_first), String.valueOf(shadowOf(dialog).getMessage()));
        // Confirming the set_payment_first alert starts ReceiveTypeActivity from the host
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiveTypeActivity.class.getName(), next.getComponent().getClassName());
    }

    // Avatar crop gives the square under the circle.
    @Test
    public void cropGivesTheSquareUnderTheCircle() {
        // The view is measured and laid out at 400 by 400 before an 800 by 600 bitmap is set, so
        // the crop circle has a size to cut with.
        CropView crop = new CropView(activity, null);
        crop.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        crop.layout(0, 0, 400, 400);
        crop.setImageBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        Bitmap cropped = crop.getCroppedBitmap();
        assertNotNull(cropped);
        // Width equals height even though the source is wider than tall.
        assertEquals(cropped.getWidth(), cropped.getHeight());
        assertTrue(cropped.getWidth() > 0);
    }

    // Countdown splitting and the advert carousel padding.
    @Test
    public void countdownSplitsAndCarouselWraps() {
        // 90,061,001 ms is 1 day (86,400,000) + 1 hour (3,600,000) + 1 minute (60,000) + 1 second
        // (1,000) + 1 ms, so each part is 1, with minute and second zero-padded to two digits.
        MilliSecondFormatter time = new MilliSecondFormatter(90_061_001L);
        assertEquals("1", time.getDay());
        assertEquals("1", time.getHour());
        assertEquals("01", time.getMinuteZeroPadding());
        assertEquals("01", time.getSecondZeroPadding());
        // equalUntilSecond ignores milliseconds: 90,061,999 falls in the same second, while
        // 90,062,000 is the next one.
        assertTrue(time.equalUntilSecond(new MilliSecondFormatter(90_061_999L)));
        assertFalse(time.equalUntilSecond(new MilliSecondFormatter(90_062_000L)));

        EventAdvertList adverts = GsonUtil.fromJson(EventAdvertList.class, "{\"errorCode\":0,\"eventAdverts\":["
                + "{\"resourceUploadID\":\"A\"},{\"resourceUploadID\":\"B\"},{\"resourceUploadID\":\"C\"}]}");
        List<String> ids = new ArrayList<>();
        // getLimitEventAdverts pads A, B, C with the last item in front and the first at the end,
        // giving C, A, B, C, A, a wrap-around order for a looping carousel.
        for (net.soldevel.presenter.entities.EventAdvert advert : adverts.getLimitEventAdverts()) {
            ids.add(advert.getMResourceUploadID());
        }
        assertEquals(Arrays.asList("C", "A", "B", "C", "A"), ids);
    }

    // --- helpers ---

    private static Dialog waitForSelectDialog() throws Exception {
        // Returns the first recorded dialog that is still showing and holds the select dialog's
        // recycler view; other dialogs and closed select dialogs from earlier in the test are
        // passed over.
        return TestHost.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.dialog_select_recycler_view) != null) {
                    return d;
                }
            }
            return null;
        }, 15_000);
    }

    private static View row(RecyclerView list, int position) throws Exception {
        return TestHost.waitFor(() -> {
            // A recycler in a dialog may not be laid out yet; measuring it at 1080 wide and at
            // most 1920 tall and laying it out makes it bind the rows that fit.
            if (list.getChildCount() == 0) {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 1080, list.getMeasuredHeight());
            }
            // findViewHolderForAdapterPosition returns null for a position with no bound row, so a
            // row below the laid-out area keeps the wait going until the timeout.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }, 5_000);
    }
}
