/*
 * Drives the receive-type screens under Robolectric against StandInServers, then checks the member
 * record in State. openList waits until either the empty-state card or the list is shown before
 * tests tap rows. bank returns a deep copy of the first bound card, or null, read under the State
 * lock. The tests cover four paths. A card is added from the empty list after a refused number,
 * then unbound with the transaction password. A seeded card is edited while its bid stays. During
 * registration the card goes to GlobalVars and RegisterSafeQuestionActivity with no card stored. A
 * seeded QR code is edited through ReceiveTypeAddWechatActivity, and an upload that is no image is
 * refused.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.alert;
import static net.soldevel.presenter.activities.DialogJobsSupport.confirm;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.message;
import static net.soldevel.presenter.activities.DialogJobsSupport.pick;
import static net.soldevel.presenter.activities.DialogJobsSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.soldevel.Dialog.CustomProgressDialog;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Utils.GlobalVars;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** The receive-type list, adding, editing and unbinding a bank card, the card step of registration, editing a QR code. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTypeJobsTest {

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * The deep copy lets asserts read the card after the lock is released; null means the member
     * has no bound card.
     */
    private static JsonObject bank(Member m) {
        synchronized (State.class) {
            return m.banks.size() == 0 ? null : m.banks.get(0).getAsJsonObject().deepCopy();
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static ReceiveTypeActivity openList() throws Exception {
        ReceiveTypeActivity list = Robolectric.buildActivity(ReceiveTypeActivity.class, new Intent()).setup().get();
        // The lambda yields true once either view is visible and null until then, which waitFor
        // treats as not ready; 10_000 bounds the wait.
        TestHost.waitFor(() -> list.findViewById(R.id.cardView).getVisibility() == View.VISIBLE
                || list.findViewById(net.soldevel.gplayer_a.R.id.recyclerView).getVisibility() == View.VISIBLE ? true : null, 10_000);
        TestHost.waitFor(() -> true, 300);
        return list;
    }

    @Test
    public void addsABankCardFromTheEmptyListThenUnbindsIt() throws Exception {
        Member m = login("ReceiveTypeJobs1", "");
        ReceiveTypeActivity list = openList();
        // The empty-state card shows because this member has no receive type yet.
        assertEquals(View.VISIBLE, list.findViewById(R.id.cardView).getVisibility());

        // Without a real name or a card only a bank card can be added, so its page opens at once.
        list.findViewById(R.id.add_receive_type_btn).performClick();
        Intent toAdd = shadowOf(list).getNextStartedActivity();
        assertEquals(ReceiveTypeAddBankActivity.class.getName(), toAdd.getComponent().getClassName());

        ReceiveTypeAddBankActivity add = Robolectric.buildActivity(ReceiveTypeAddBankActivity.class, toAdd).setup().get();
        type(add, R.id.name_edit_text, "ZhangSan");
        add.findViewById(R.id.bank_name_edit_text).performClick();
        // pick(1) chooses the second bank in the picker, Bank of Test Two, which is stored with
        // bankno 2.
        pick(1);
        assertEquals("Bank of Test Two", ((EditText) add.findViewById(R.id.bank_name_edit_text)).getText().toString());
        type(add, R.id.bank_branch_name_edit_text, "East2");
        // A 12-digit account number, which the page refuses with the Banknumber error alert.
        type(add, R.id.bank_account_no_edit_text, "622200001234");
        type(add, R.id.passwd_edit_text, DialogJobsSupport.TRANSPASS);
        add.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        AlertDialog format = alert();
        assertEquals("Banknumber error", message(format));
        confirm(format);

        // The 16-digit number passes the format check, and the save goes through after the
        // confirmation alert.
        type(add, R.id.bank_account_no_edit_text, "6222000012345678");
        add.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        confirm(alert(format));
        assertEquals("Set bank account success", TestHost.waitFor(ShadowToast::getTextOfLatestToast, 10_000));
        JsonObject card = bank(m);
        // The server stored bankno 2 for the picked bank, and East2 was typed but East is kept.
        assertEquals("2", card.get("bankno").getAsString());
        assertEquals("East", card.get("branch").getAsString()); // digits are stripped from the branch
        assertEquals("ZhangSan", card.get("username").getAsString());

        ReceiveTypeActivity listed = openList();
        assertEquals(View.VISIBLE, listed.findViewById(net.soldevel.gplayer_a.R.id.recyclerView).getVisibility());
        // With one card, row 0 is that card; the row menu's second entry is Unbind, which opens a
        // dialog whose view is the password field.
        tapRow(listed.findViewById(net.soldevel.gplayer_a.R.id.recyclerView), 0);
        pick(1); // Edit, Unbind
        AlertDialog unbind = alert(format);
        ((EditText) shadowOf(unbind).getView()).setText(DialogJobsSupport.TRANSPASS);
        confirm(unbind);
        // String.valueOf turns a missing toast into the text null, so the comparison never throws
        // while waiting.
        TestHost.waitFor(() -> "Unbind success".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) ? true : null, 10_000);
        assertNull(bank(m));
        // After the unbind the same screen shows the empty-state card again.
        assertEquals(View.VISIBLE, listed.findViewById(R.id.cardView).getVisibility());
    }

    @Test
    public void aBoundCardOffersQrCodesAndItsEditKeepsTheCard() throws Exception {
        Member m = login("ReceiveTypeJobs2", "");
        synchronized (State.class) {
            // Seeded straight into the member's banks list, so the app finds a bound card on its
            // first load.
            m.banks.add(com.google.gson.JsonParser.parseString("{\"account\":\"6222000000009999\",\"bankno\":\"1\",\"bid\":\"B-rt2\","
                    + "\"branch\":\"Main\",\"deprecation\":false,\"name\":\"Bank of Test One\",\"username\":\"LiSi\"}"));
        }
        ReceiveTypeActivity list = openList();
        list.findViewById(R.id.add_receive_type_btn).performClick();
        android.app.Dialog types = DialogJobsSupport.shownDialog();
        RecyclerView offered = types.findViewById(R.id.dialog_select_recycler_view);
        // With a card bound, adding offers five types in a picker instead of opening the bank page
        // directly.
        assertEquals(5, offered.getAdapter().getItemCount()); // bank, Alipay, WeChat, UnionPay, e-CNY
        types.dismiss();

        tapRow(list.findViewById(net.soldevel.gplayer_a.R.id.recyclerView), 0);
        pick(0); // Edit
        Intent toEdit = shadowOf(list).getNextStartedActivity();
        ReceiveTypeAddBankActivity edit = Robolectric.buildActivity(ReceiveTypeAddBankActivity.class, toEdit).setup().get();
        // Edit mode prefills the stored account number.
        assertEquals("6222000000009999", ((EditText) edit.findViewById(R.id.bank_account_no_edit_text)).getText().toString());
        type(edit, R.id.bank_branch_name_edit_text, "North");
        type(edit, R.id.passwd_edit_text, DialogJobsSupport.TRANSPASS);
        edit.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        confirm(alert());
        TestHost.waitFor(() -> edit.isFinishing() ? true : null, 10_000);
        JsonObject card = bank(m);
        // The unchanged bid shows the edit updated the existing card rather than adding another.
        assertEquals("B-rt2", card.get("bid").getAsString());
        assertEquals("North", card.get("branch").getAsString());
    }

    @Test
    public void duringRegistrationTheCardGoesToTheNextStepWithoutACall() throws Exception {
        Member m = login("ReceiveTypeJobs3", "");
        // isRegister switches the page into registration mode, which shows the next button.
        ActivityController<ReceiveTypeAddBankActivity> c = Robolectric.buildActivity(ReceiveTypeAddBankActivity.class,
                new Intent().putExtra("isRegister", true)).setup();
        ReceiveTypeAddBankActivity add = c.get();
        assertEquals(View.VISIBLE, add.findViewById(R.id.next_button).getVisibility());
        type(add, R.id.name_edit_text, "WangWu");
        add.findViewById(R.id.bank_name_edit_text).performClick();
        pick(0);
        type(add, R.id.bank_branch_name_edit_text, "West");
        type(add, R.id.bank_account_no_edit_text, "6222000012340000");
        add.findViewById(R.id.next_button).performClick();
        confirm(alert());

        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(RegisterSafeQuestionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isRegister", false));
        // Registration keeps the account number and bank id in GlobalVars for a later step; id 1
        // matches pick(0), the first bank.
        assertEquals("6222000012340000", GlobalVars.getRegisterBankAccountNo());
        assertEquals("1", GlobalVars.getRegisterBankID());
        // No card on the server: this step saved nothing.
        assertNull(bank(m));
    }

    @Test
    public void aWeChatCodeIsEditedThroughItsUploadPage() throws Exception {
        Member m = login("ReceiveTypeJobs4", "");
        synchronized (State.class) {
            m.banks.add(com.google.gson.JsonParser.parseString("{\"account\":\"6222000000004444\",\"bankno\":\"1\",\"bid\":\"B-rt4\","
                    + "\"branch\":\"Main\",\"deprecation\":false,\"name\":\"Bank of Test One\",\"username\":\"ZhaoLiu\"}"));
            // The seeded code points at an existing resource through resID, so the edit page has
            // an image to load.
            m.qrCodes.add(com.google.gson.JsonParser.parseString("{\"qrCodeID\":\"Q-rt4\",\"bankNote\":\"\",\"qrType\":\"WeChat\",\"name\":\"ZhaoLiu\","
                    + "\"nameNote\":\"\",\"account\":\"\",\"resID\":\"advert1\",\"uploadDate\":\"2024-01-01T00:00:00Z\",\"status\":\"Approved\","
                    + "\"updateCount\":0,\"callbackURL\":\"\",\"expired\":false,\"currentReviewNote\":\"\",\"memberID\":\"" + m.uid + "\","
                    + "\"eCNYData\":{\"nick\":\"ZhaoLiu\",\"walletID\":\"\"}}"));
        }
        ReceiveTypeActivity list = openList();
        tapRow(list.findViewById(net.soldevel.gplayer_a.R.id.recyclerView), 1); // the QR code, after the card
        pick(0); // Edit
        Intent toEdit = shadowOf(list).getNextStartedActivity();
        assertEquals(ReceiveTypeAddWechatActivity.class.getName(), toEdit.getComponent().getClassName());

        ReceiveTypeAddWechatActivity edit = Robolectric.buildActivity(ReceiveTypeAddWechatActivity.class, toEdit).setup().get();
        android.widget.ImageView code = edit.findViewById(R.id.cardView);
        // Waits until the stored code image is drawn; getDrawable stays null until then.
        TestHost.waitFor(code::getDrawable, 10_000);
        assertEquals("ZhaoLiu", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        type(edit, net.soldevel.gplayer_a.R.id.passwd, DialogJobsSupport.TRANSPASS);
        edit.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();

        AlertDialog review = alert();
        assertEquals("Waiting for review", message(review));
        synchronized (State.class) {
            JsonObject qr = m.qrCodes.get(0).getAsJsonObject();
            assertEquals("Q-rt4", qr.get("qrCodeID").getAsString());
            // updateCount rising from 0 to 1 on the same qrCodeID shows the edit replaced the code
            // in place and sent it to review.
            assertEquals(1, qr.get("updateCount").getAsInt());
        }
        confirm(review);
        assertTrue(edit.isFinishing());

        // A picked file that is no image is refused with the spinner closed.
        ReceiveTypeAddWechatActivity add = Robolectric.buildActivity(ReceiveTypeAddWechatActivity.class).setup().get();
        type(add, R.id.name, "ZhaoLiu");
        type(add, net.soldevel.gplayer_a.R.id.passwd, DialogJobsSupport.TRANSPASS);
        add.findViewById(R.id.select_button).performClick();
        File notAnImage = new File(add.getCacheDir(), "not_an_image.png");
        // A file with a .png name but plain-text contents.
        Files.write(notAnImage.toPath(), "text".getBytes());
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(notAnImage)));
        add.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        AlertDialog refused = alert(review);
        // The unreadable file is reported with the connection-failed message.
        assertEquals(add.getString(R.string.error_server_connection_failed), message(refused));
        confirm(refused);
        // Reads the static sProgressDialog by reflection; null shows the spinner was dismissed and
        // its reference cleared after the failure.
        Field progress = CustomProgressDialog.class.getDeclaredField("sProgressDialog");
        progress.setAccessible(true);
        assertNull(progress.get(null));
    }
}
