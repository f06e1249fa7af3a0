/*
 * Robolectric tests for member screens: adding an e-CNY receiving method, a customer-service chat
 * that the agent ends, the merchant deposit and withdrawal records with their filter, and the
 * avatar. Before each test, ScreenJobsSupport.appStarted runs, and each test then creates and logs
 * in its own member through loggedIn. The tests drive the screens by clicks and by answers to
 * gallery and filter requests. To check what the app sent, they read the member's server-side
 * record (qrCodes, records, avatarId, banned rooms) directly. Gallery picks are simulated by
 * pickPicture with generated PNGs, and the chat test plays the agent over HTTP through agent().
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.ScreenJobsSupport.dialogWith;
import static net.soldevel.presenter.activities.ScreenJobsSupport.login;
import static net.soldevel.presenter.activities.ScreenJobsSupport.member;
import static net.soldevel.presenter.activities.ScreenJobsSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/**
 * Adding an e-CNY receiving method, the chat's end by the
 * agent, the merchant deposit/withdrawal records and their filter, a first avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensJobsTest {
    /**
     * Prefixes every member account this class creates, apart from those OrderScreensJobsTest
     * creates under its own prefix.
     */
    private static final String PREFIX = "MemberScreensJobs";
    /**
     * Counts picked pictures for the whole class so that each picture gets its own Uri; it is
     * incremented before use, so the first Uri ends in "image%3A1", the second in "%3A2".
     */
    private static int pictures;

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @Before
    public void appStarted() throws Exception {
        ScreenJobsSupport.appStarted();
    }

    private static Member loggedIn(String name) throws Exception {
        // Creates the member with login password "Passw0rd1" and third argument "trade77"; the
        // e-CNY test types "trade77" into the passwd field.
        Member m = member(PREFIX + name, "Passw0rd1", "trade77");
        login(m.account, "Passw0rd1");
        return m;
    }

    /** Answers the screen's gallery request (the latest one) with a picture, as the media provider hands it over. */
    private static void pickPicture(Activity screen, int colour) throws Exception {
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (++pictures));
        // The PNG is generated in the given 0xRRGGBB colour, which the avatar test later checks in
        // the stored file.
        byte[] png = ScreenJobsSupport.png(colour);
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picture, () -> new java.io.ByteArrayInputStream(png));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Runs the main looper's pending tasks, so the screen has handled the picture before the
        // test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** An e-CNY wallet with its bank note from the bank list and two proof pictures is sent for review. */
    @Test
    public void addEcnyReceivingMethod() throws Exception {
        Member m = loggedIn("ecny");
        // Built with setup(), so the screen is resumed and ready for input.
        ReceiveTypeAddECNYActivity screen = Robolectric.buildActivity(ReceiveTypeAddECNYActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReceiveTypeAddECNYActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.name)).setText("Wang Wu");
        ((EditText) screen.findViewById(R.id.ecny_code)).setText("1234");
        // A four-digit wallet code is refused with the re-enter dialog, which is dismissed so that
        // the next tries start clean.
        screen.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        dialogWith(ResourceUtil.getString(R.string.digital_rmb_reenter)).dismiss();

        ((EditText) screen.findViewById(R.id.ecny_code)).setText("1234567890123456");
        screen.findViewById(R.id.bank_name_edit_text).performClick();
        // Entry 1 of the bank list becomes the bank note, "Bank of Test Two".
        ScreenJobsSupport.pickInSelectDialog(1);
        assertEquals("Bank of Test Two", ((EditText) screen.findViewById(R.id.bank_name_edit_text)).getText().toString());
        ((EditText) screen.findViewById(net.soldevel.gplayer_a.R.id.passwd)).setText("trade77");
        screen.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        // Without the real-name proof the screen marks it and sends nothing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ecny_realname_error_msg).getVisibility());

        screen.findViewById(R.id.ecny_realname_image_view).performClick();
        // Each image view click starts its own gallery request, answered at once by pickPicture in
        // a distinct colour.
        pickPicture(screen, 0x3366CC);
        screen.findViewById(R.id.ecny_walletResID_image_view).performClick();
        pickPicture(screen, 0xCC9933);
        screen.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
        // The review dialog appears only after the request has been sent; the test reads the
        // member's stored QR code right after it.
        AlertDialog review = (AlertDialog) dialogWith(ResourceUtil.getString(R.string.wait_review));
        JsonObject qr = m.qrCodes.get(0).getAsJsonObject();
        assertEquals("E-CNY", qr.get("qrType").getAsString());
        assertEquals("Wang Wu", qr.get("name").getAsString());
        assertEquals("Bank of Test Two", qr.get("bankNote").getAsString());
        // The wallet code is stored under eCNYData.walletID, not at the top level.
        assertEquals("1234567890123456", qr.getAsJsonObject("eCNYData").get("walletID").getAsString());
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button finishes the screen.
        TestHost.waitFor(() -> screen.isFinishing() ? true : null, 10_000);
    }

    /** A member's chat that the agent finishes ends, on "finish", with the socket closed and the survey. */
    @Test
    public void agentFinishesChatAndSurveyFollows() throws Exception {
        Member m = loggedIn("chat");
        // The intent carries the first message, "Where is my order?", with anonymous mode
        // disabled, so the room is tied to the member's uid.
        CustomerServiceActivity chat = Robolectric.buildActivity(CustomerServiceActivity.class,
                CustomerServiceActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                        PostAPI.AnonymousMode.DISABLE, "Where is my order?")).setup().get();
        // Polls the agent's room list for up to 15 seconds until a connected room belongs to this
        // member, then takes its room_id.
        String roomId = TestHost.waitFor(() -> {
            for (JsonElement e : agent("/agent/rooms").getAsJsonArray("rooms")) {
                JsonObject room = e.getAsJsonObject();
                if (m.uid.equals(room.get("uid").getAsString()) && room.get("connected").getAsBoolean()) {
                    return room.get("room_id").getAsString();
                }
            }
            return null;
        }, 15_000);
        // The device reports the chat as the task's top screen.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = chat.getComponentName();
        // With the chat as the reported top task, the screen handles the agent's finish as the
        // screen in front.
        shadowOf((ActivityManager) chat.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // Sent as form pairs: room_id and action=finish_room.
        agent("/agent/send", "room_id", roomId, "action", "finish_room");
        // Known by its buttons: the host's clock may already have run the countdown's next tick.
        AlertDialog ending = (AlertDialog) dialogWith(ResourceUtil.getString(R.string.finish_dialogue));
        ending.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The positive button starts the satisfaction survey and finishes the chat.
        assertEquals(SatisfactionSurveyActivity.class.getName(), nextStarted(chat).getComponent().getClassName());
        assertTrue(chat.isFinishing());
        // The room turns disconnected on the agent's side once the app closes its socket; the wait
        // ends on connected=false.
        TestHost.waitFor(() -> agent("/agent/messages?room_id=" + roomId).getAsJsonObject("room")
                .get("connected").getAsBoolean() ? null : true, 15_000);
    }

    /** The records are listed newest first; a filter on the order number narrows them; none found shows the empty layout. */
    @Test
    public void merchantRecordsListAndFilter() throws Exception {
        Member m = loggedIn("records");
        // The records are written while holding State.class's monitor, as the server threads read
        // this member's state.
        synchronized (State.class) {
            m.records.put("merchantRecords", JsonParser.parseString("["
                    + "{\"date\":\"2024-03-01T08:00:00Z\",\"action\":\"deposit\",\"amount\":120.5,\"orderID\":\"D-1001\"},"
                    + "{\"date\":\"2024-03-02T08:00:00Z\",\"action\":\"withdraw\",\"amount\":80,\"orderID\":\"W-2002\"}]").getAsJsonArray());
        }
        // The controller is kept so the test can pause and resume the screen around each filter
        // result.
        ActivityController<DepositAndWithdrawalRecordActivity> controller =
                Robolectric.buildActivity(DepositAndWithdrawalRecordActivity.class).setup();
        DepositAndWithdrawalRecordActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.record_recycler_view);
        // Both seeded records must arrive before rows can be read.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2 ? true : null, 10_000);
        // The withdrawal is dated a day after the deposit, so it comes first, at row 0.
        assertEquals("W-2002", orderNumberOfRow(list, 0));
        // Row 1 is the deposit, and its status title is R.string.payment.
        assertEquals(ResourceUtil.getString(R.string.payment), textOfRow(list, 1, R.id.title_status));

        screen.findViewById(R.id.filter_image_view).performClick();
        // The filter screen is asked for a result; the test does not run that screen but answers
        // with its own FilterInfo.
        Intent toFilter = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MerchantRecordFilterActivity.class.getName(), toFilter.getComponent().getClassName());
        MerchantRecordFilterActivity.FilterInfo filter = new MerchantRecordFilterActivity.FilterInfo();
        // "D-10" is only the start of "D-1001", and just that row remains, so the order number
        // filter matches partial numbers.
        filter.setOrderNumber("D-10");
        // Pausing before the result and resuming after it follows the order the screen sees when
        // the filter screen returns.
        controller.pause();
        shadowOf(screen).receiveResult(toFilter, Activity.RESULT_OK, new Intent().putExtra("data", filter));
        controller.resume();
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 1 ? true : null, 10_000);
        assertEquals("D-1001", orderNumberOfRow(list, 0));

        // The same FilterInfo is reused with a number that matches no record.
        filter.setOrderNumber("X-none");
        controller.pause();
        shadowOf(screen).receiveResult(toFilter, Activity.RESULT_OK, new Intent().putExtra("data", filter));
        controller.resume();
        // When nothing matches, the no-data layout shows and the adapter holds zero rows.
        TestHost.waitFor(() -> screen.findViewById(R.id.no_data_list_layout).getVisibility() == View.VISIBLE ? true : null, 10_000);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static String orderNumberOfRow(RecyclerView list, int position) {
        return textOfRow(list, position, R.id.order_number);
    }

    private static String textOfRow(RecyclerView list, int position, int id) {
        // RecyclerView binds rows only during layout, and findViewHolderForAdapterPosition returns
        // null for unbound positions. This gives the list a 1000 by up-to-4000 pixel size, so both
        // rows are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The gallery opens at once; the picked picture, cropped, becomes the member's avatar, a second one replaces it. */
    @Test
    public void firstAvatarFromGallery() throws Exception {
        Member m = loggedIn("avatar");
        // Two rounds: the first sets the member's first avatar, the second replaces it, and each
        // must be stored in its own colour.
        for (int colour : new int[]{0xCC3333, 0x33AA55}) {
            EditAvatarActivity screen = Robolectric.buildActivity(EditAvatarActivity.class).setup().get();
            // peek leaves the pick request queued, so pickPicture can still take it; the screen
            // asks for ACTION_PICK as soon as it is set up.
            assertEquals(Intent.ACTION_PICK, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
            pickPicture(screen, colour);
            screen.findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view).performClick();
            TestHost.waitFor(() -> screen.isFinishing() ? true : null, 10_000);
            // The new avatar id is both stored on the server member and kept locally in
            // GlobalVars.
            assertFalse(m.avatarId.isEmpty());
            assertEquals(m.avatarId, GlobalVars.getAvatarId());
            // The stored avatar is the picture's centre square, in its colour from corner to corner.
            assertTrue(ScreenJobsSupport.allOfColour(State.get().files.get(m.avatarId), colour));
        }

        // Cancelling the gallery closes the screen.
        EditAvatarActivity cancelled = Robolectric.buildActivity(EditAvatarActivity.class).setup().get();
        // With RESULT_CANCELED and no data, the screen finishes at once.
        Intent pick = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    /** A call to the stand-in's agent side of the customer-service server (GET, or POST with form pairs). */
    private static JsonObject agent(String path, String... form) throws Exception {
        return JsonParser.parseString(ScreenJobsSupport.http("http://127.0.0.1:" + StandInServers.CUSTOMER_SERVICE + path, form))
                .getAsJsonObject();
    }
}
