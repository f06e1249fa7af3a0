/*
 * Checks several single-purpose screens under Robolectric. Each is built with
 * Robolectric.buildActivity and, where needed, an intent from the screen's own newIntent or
 * Companion.newInstance factory. Tests that need a member log in through FormJobsSupport against
 * StandInServers, which start once for the class; the others only set GlobalVars.sIsLife.
 * Assertions read views, started intents, toasts and, for the survey, the server's State. The
 * nested Gallery provider answers the MediaStore calls made when an image is saved, so the saved
 * bytes land in a stream the test can measure.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.FormJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.CustomViews.Crop.CropView;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Fragment.UsdtTransactionInFragment;
import net.soldevel.presenter.Transaction;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.Exchange;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.server.StandInServers;
import standin.server.State;

/** Result, contract, image, USDT record and satisfaction screens, and the register receive-type step. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensJobsTest {
    /**
     * Base64 text handed to GlobalVars.setTempBase64Image as the image that SourceImageActivity
     * shows and saves.
     */
    private static final String PNG_1X1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC";

    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    @Test
    public void satisfactionNeedsAStarAndAShortComment() throws Exception {
        login(member("a3dsrate01").account);
        // This activity is only a host context, used for the customerService call and for building
        // the survey intent.
        Activity host = Robolectric.buildActivity(UserContractActivity.class).setup().get();
        // The room comes from the app's own API call, so the survey opens for a room that exists
        // in the server's State.
        CustomerService room = (CustomerService) call(host, APItype.customerService,
                (api, cb) -> api.customerService(PostAPI.AnonymousMode.DISABLE, cb));
        Activity a = Robolectric.buildActivity(SatisfactionSurveyActivity.class,
                SatisfactionSurveyActivity.newIntent(host, room)).setup().get();
        // Sending with no star chosen and no comment typed brings up the fill_in_comment dialog.
        a.findViewById(R.id.send_button).performClick();
        dialogWith(a.getString(R.string.fill_in_comment));

        a.findViewById(R.id.star_four_image_view).performClick();
        // 101 characters is one over the limit named by one_hundred_characters. The error text
        // shows and the screen stays open.
        char[] long101 = new char[101];
        Arrays.fill(long101, 'x');
        fill(a, R.id.content_edit_text, new String(long101));
        a.findViewById(R.id.send_button).performClick();
        assertEquals(a.getString(R.string.one_hundred_characters), text(a, R.id.content_error_msg));
        assertFalse(a.isFinishing());

        // A short comment passes, the rating is sent, and the screen finishes.
        fill(a, R.id.content_edit_text, "Quick and kind");
        a.findViewById(R.id.send_button).performClick();
        until(a::isFinishing);
        Object chatRoom = State.get().chatRooms.get(room.getRoomId());
        // The rating is read by reflection off the server's chat room. Everything from the "time"
        // key on is cut, so star four and the comment compare as score 4 with that text, whenever
        // it was sent.
        java.lang.reflect.Field rating = chatRoom.getClass().getDeclaredField("rating");
        rating.setAccessible(true);
        assertEquals("{\"score\":4,\"comment\":\"Quick and kind\"", rating.get(chatRoom).toString().replaceAll(",\"time\".*", ""));

        // feedback_text opens the feedback screen with isStartBySatisfactionSurveyActivity set.
        // FeedbackJobsTest shows that this flag makes the feedback thanks close the screen.
        a.findViewById(R.id.feedback_text).performClick();
        Intent toFeedback = next(a);
        assertTrue(toFeedback.getBooleanExtra("isStartBySatisfactionSurveyActivity", false));
    }

    @Test
    public void sendResultShowsSuccessOrFailure() {
        GlobalVars.sIsLife = true;
        // The is_result_ok extra picks between the success and failure text and image. shadowOf on
        // the drawable tells which resource it was created from.
        Activity ok = Robolectric.buildActivity(SendResultActivity.class, new Intent().putExtra("is_result_ok", true)).setup().get();
        assertEquals(ok.getString(R.string.successful_currency), text(ok, R.id.result_prompt));
        assertEquals(R.drawable.send_img_succeess_0, shadowOf(((ImageView) ok.findViewById(R.id.result_image)).getDrawable()).getCreatedFromResId());
        Activity failed = Robolectric.buildActivity(SendResultActivity.class, new Intent().putExtra("is_result_ok", false)).setup().get();
        assertEquals(ok.getString(R.string.fail_currency), text(failed, R.id.result_prompt));
        assertEquals(R.drawable.send_img_failed_0, shadowOf(((ImageView) failed.findViewById(R.id.result_image)).getDrawable()).getCreatedFromResId());
        // With no extra at all, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(SendResultActivity.class).setup().get().isFinishing());
    }

    @Test
    public void contractMenuOpensTheAgreementAndThePrivacyPolicy() throws Exception {
        GlobalVars.sIsLife = true;
        Activity menu = Robolectric.buildActivity(ServiceContractActivity.class).setup().get();
        // Each menu row starts its own screen. next takes the recorded intent, so the two clicks
        // are checked in order.
        menu.findViewById(R.id.user_contract_view).performClick();
        Intent toContract = next(menu);
        assertEquals(UserContractActivity.class.getName(), toContract.getComponent().getClassName());
        menu.findViewById(R.id.private_view).performClick();
        assertEquals(PrivatePolicyActivity.class.getName(), next(menu).getComponent().getClassName());
        frames();

        Activity contract = Robolectric.buildActivity(UserContractActivity.class, toContract).setup().get();
        // The contract screen shows the raw user_agreement_content resource unchanged. The
        // non-empty check keeps an empty resource from passing the equality on its own.
        String agreement = ResourceUtil.getStringFromRaw(R.raw.user_agreement_content);
        assertFalse(agreement.isEmpty());
        assertEquals(agreement, text(contract, R.id.contract_text));
    }

    @Test
    public void chatImageIsShownAndSaved() throws Exception {
        GlobalVars.sIsLife = true;
        // A null temp image makes SourceImageActivity finish at once.
        GlobalVars.setTempBase64Image(null);
        assertTrue(Robolectric.buildActivity(SourceImageActivity.class).setup().get().isFinishing());

        GlobalVars.setTempBase64Image(PNG_1X1);
        // Gallery is registered under the MediaStore authority, and the output stream for its
        // image URI is routed to saved. Saving the image therefore writes there.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Gallery.IMAGE, saved);
        Activity a = Robolectric.buildActivity(SourceImageActivity.class).setup().get();
        frames();
        assertNotNull(((CropView) a.findViewById(R.id.source_crop_view)).getDrawable());
        // The action bar's right icon saves the shown image. The toast checks the message, and the
        // non-empty stream checks that bytes were written.
        a.findViewById(R.id.action_bar_right_icon_image_view).performClick();
        frames();
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
    }

    /** Stands in for the system's MediaStore provider: one image, whose bytes go to the stream the test registers. */
    public static class Gallery extends ContentProvider {
        /**
         * insert always returns this URI, which is the one the test registers its output stream
         * for.
         */
        static final Uri IMAGE = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return IMAGE;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    @Test
    public void usdtRecordDetailsShowTheRecordAndLinkTheExplorer() throws Exception {
        login(member("a3dsusdt01").account);
        Activity host = Robolectric.buildActivity(UserContractActivity.class).setup().get();
        // An exchange of 100 USDT into 710 coins at a ratio of 7.1.
        Exchange exchange = GsonUtil.fromJson(Exchange.class,
                "{\"from_coin_type\":\"USDT\",\"to_coin_type\":\"G\",\"from_amount\":\"100\",\"to_amount\":\"710\",\"approve_ratio\":7.1,\"create_date\":\"2024-03-04T05:06:07Z\"}");
        Activity ex = Robolectric.buildActivity(UsdtExchangeDetailActivity.class, UsdtExchangeDetailActivity.Companion.newInstance(host, exchange)).setup().get();
        // The bought amount shows as to_amount, then the main coin type, then the coin word. The
        // deducted amount shows as from_amount plus from_coin_type, e.g. "100USDT".
        assertEquals("710" + GlobalVars.getMainCoinType() + ex.getString(R.string.coin), text(ex, R.id.buy_price_text_view));
        assertEquals("100USDT", text(ex, R.id.deduction_amount_text_view));
        assertEquals("7.1", text(ex, R.id.tran_rate_text_view));

        // The in and out screens below share this finished transaction. Its amount of 12.3456789
        // shows as 12.345678: six decimals, with the seventh dropped, not rounded.
        Transaction in = transaction("finish", "0xabc");
        Activity inDetail = Robolectric.buildActivity(UsdtTransactionInDetailActivity.class,
                UsdtTransactionInDetailActivity.Companion.newInstance(host, in, UsdtTransactionInFragment.ChainType.TRC)).setup().get();
        assertEquals("12.345678", text(inDetail, R.id.amount_text_view));
        assertEquals("T-1", text(inDetail, R.id.order_id_text_view));
        // Tapping the tx id starts an ACTION_VIEW of the explorer domain plus "/" and the txid.
        // TRC uses domain_trons_scan here, and ERC below uses domain_ether_scan.
        inDetail.findViewById(R.id.tx_id_text_view).performClick();
        Intent browse = next(inDetail);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(inDetail.getString(R.string.domain_trons_scan) + "/0xabc", browse.getDataString());

        Activity outDone = Robolectric.buildActivity(UsdtTransactionOutDetailActivity.class,
                UsdtTransactionOutDetailActivity.Companion.newInstance(host, in, UsdtTransactionInFragment.ChainType.ERC)).setup().get();
        assertEquals("0xabc", text(outDone, R.id.tx_id_text_view));
        assertFalse("-".equals(text(outDone, R.id.time__text_view)));
        assertEquals("TAddr1", text(outDone, R.id.address_text_view));
        outDone.findViewById(R.id.tx_id_text_view).performClick();
        assertEquals(outDone.getString(R.string.domain_ether_scan) + "/0xabc", next(outDone).getDataString());

        // A "wait" status shows dashes for both time and tx id, and tapping the tx id starts
        // nothing.
        Activity outWaiting = Robolectric.buildActivity(UsdtTransactionOutDetailActivity.class,
                UsdtTransactionOutDetailActivity.Companion.newInstance(host, transaction("wait", "0xdef"), UsdtTransactionInFragment.ChainType.ERC)).setup().get();
        assertEquals("-", text(outWaiting, R.id.time__text_view));
        assertEquals(outWaiting.getString(R.string.dash), text(outWaiting, R.id.tx_id_text_view));
        outWaiting.findViewById(R.id.tx_id_text_view).performClick();
        assertNull(shadowOf(outWaiting).getNextStartedActivity());
    }

    private static Transaction transaction(String status, String txId) {
        // Builds a Transaction from JSON with a fixed id, amount, fee, address and timestamps.
        // Only status and txid vary between callers.
        return GsonUtil.fromJson(Transaction.class, "{\"id\":\"T-1\",\"amount\":12.3456789,\"fee\":1,\"status\":\"" + status
                + "\",\"txid\":\"" + txId + "\",\"trans_address\":\"TAddr1\",\"create_date\":\"2024-03-04T05:06:07Z\",\"update_date\":\"2024-03-04T05:08:07Z\"}");
    }

    @Test
    public void receiveTypeStepAfterGuestRegistrationLeavesForTheWallet() throws Exception {
        login(member("a3dsrecv01").account);
        // With a member logged in, pressing back on the receive-type step starts MainActivity and
        // finishes the step.
        Activity a = Robolectric.buildActivity(RegisterReceiveTypeActivity.class).setup().get();
        a.onBackPressed();
        Intent toMain = next(a);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
