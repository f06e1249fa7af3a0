/*
 * Drives the custom views through the screens that host them, against servers started once for the
 * class. Each test signs a member in with the ViewsUtilsTestSupport helpers, opens the wallet,
 * market or FAQ screen, and checks what the view shows after clicks or drawing. The wallet is
 * reached as a page inside the switch-wallet fragment through wallet(), and an overlay attached
 * outside that page is found by searching the window's whole view tree. Checks that depend on
 * server replies or image loading poll with TestHost.waitFor instead of reading once.
 */
package net.soldevel.CustomViews;

import static net.soldevel.ViewsUtilsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.soldevel.Fragment.ExchangeFragment;
import net.soldevel.Fragment.SwitchWalletFragment;
import net.soldevel.Fragment.WalletFragment;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.activities.AskedQuestionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** The custom views as their screens use them: tutorial overlay, avatar badge, pay-type toggles, FAQ web page, advert carousel. */
@RunWith(RobolectricTestRunner.class)
public class ViewsJobsTest {

    /**
     * Started once before any test here, since sign-in, balances and pictures are all served by
     * these servers.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Opens the main screen on the switch-wallet tab, takes its shown SwitchWalletFragment, and
     * returns the root view of the WalletFragment page held by that fragment's child fragment
     * manager.
     */
    private static View wallet() throws Exception {
        return page(shown(main(FragmentType.switchWallet, SwitchWalletFragment.newBundle()), SwitchWalletFragment.class)
                .getChildFragmentManager(), WalletFragment.class).getView();
    }

    /**
     * Depth-first search from v, including v itself; returns the first view of the type in child
     * order, or null when the tree has none, and that null keeps waitFor polling until the overlay
     * is attached.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void draw(View v) {
        // Width and height are raised to at least 1 because Bitmap.createBitmap rejects a zero
        // size, which a view not yet laid out has; the draw pass runs the view's onDraw, and idle
        // then runs whatever that posted.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
        idle();
    }

    // The wallet's first-use walkthrough shows its four steps in turn, then goes away for good.
    @Test
    public void walletWalkthroughStepsThroughItsTextsAndThenHides() throws Exception {
        Member m = trader("ViewsJobs_tour", 0);
        login(m.account);
        // Clearing the flag makes the wallet treat the walkthrough as not yet seen, so it is shown
        // even if an earlier test finished it.
        SharedPreferencesManager.getInstance().putBoolean("key_wallet_unmask_create_complete", false);
        View root = wallet();
        // The overlay sits in the window's root view rather than under the wallet page, so the
        // search starts from getRootView().
        PartUnmaskView tour = TestHost.waitFor(() -> find(root.getRootView(), PartUnmaskView.class), 10_000);
        // The flag is already true while the walkthrough is still on screen: showing it marks it
        // done, not finishing it.
        assertTrue(SharedPreferencesManager.getInstance().getBoolean("key_wallet_unmask_create_complete"));
        // Only the first two steps have their texts checked; both show the next label, step three
        // is clicked through unchecked, and step four must show finish.
        String[] steps = {ResourceUtil.getString(R.string.set_account_information_description),
                ResourceUtil.getString(R.string.balance_description)};
        for (String step : steps) {
            // Each step is drawn before it is read, so the overlay's drawing work for that step
            // has run.
            draw(tour);
            assertEquals(View.VISIBLE, tour.getVisibility());
            assertEquals(step, text(tour, R.id.description_text_view));
            assertEquals(ResourceUtil.getString(R.string.next), text(tour, R.id.next_button));
            tour.performClick();
        }
        draw(tour);
        tour.performClick();
        draw(tour);
        assertEquals(ResourceUtil.getString(R.string.finish), text(tour, R.id.next_button));
        tour.performClick();
        draw(tour);
        // After the fourth click the overlay is GONE rather than removed, so the same reference
        // can still be checked.
        assertEquals(View.GONE, tour.getVisibility());
    }

    // The badge shows the nick's first letter, or the member's picture from the resource server.
    @Test
    public void avatarBadgeShowsTheInitialOrThePicture() throws Exception {
        Member plain = trader("ViewsJobs_letter", 0);
        login(plain.account);
        AvatarTextView badge = wallet().findViewById(R.id.fragment_wallet_mug_shot_image_view);
        // The expected letter is the initial of the nick that trader() gave this member; with no
        // avatarId the badge keeps its text.
        assertEquals("V", badge.getText().toString());

        Member pictured = trader("ViewsJobs_picture", 0);
        // The avatar id is set under the State.class lock, as every State access in these tests is
        // made.
        synchronized (State.class) {
            pictured.avatarId = "advert1";
        }
        login(pictured.account);
        AvatarTextView photo = wallet().findViewById(R.id.fragment_wallet_mug_shot_image_view);
        // The picture arrives asynchronously, so the test polls until the background becomes a
        // BitmapDrawable.
        Drawable picture = TestHost.waitFor(() -> photo.getBackground() instanceof BitmapDrawable ? photo.getBackground() : null, 10_000);
        // 96 is the width asserted for the image served for advert1, and the initial is cleared to
        // an empty string once the picture is set.
        assertEquals(96, ((BitmapDrawable) picture).getBitmap().getWidth());
        assertEquals("", photo.getText().toString());
    }

    // Pay-type toggles on the market switch their mark; with none checked the search is refused.
    @Test
    public void payTypeTogglesSwitchTheirMarkAndOneMustStayChecked() throws Exception {
        Member m = trader("ViewsJobs_filter", 0);
        login(m.account);
        View market = shown(main(FragmentType.exchange, null), ExchangeFragment.class).getView();
        // The five pay-type toggles of the market filter; the bank toggle starts checked.
        int[] ids = {R.id.fragment_exchange_bank_check_image_view, R.id.fragment_exchange_wechat_check_image_view,
                R.id.fragment_exchange_alipay_check_image_view, R.id.fragment_exchange_unionpayapp_check_image_view,
                R.id.fragment_exchange_ecny_check_image_view};
        CheckableImageView bank = market.findViewById(ids[0]);
        assertTrue(bank.isChecked());
        assertEquals(R.drawable.order_btn_select_1, mark(bank));
        for (int id : ids) {
            CheckableImageView toggle = market.findViewById(id);
            // Only enabled toggles that are checked are clicked, so every enabled toggle ends
            // unchecked and disabled ones are left as they are.
            if (toggle.isEnabled() && toggle.isChecked()) {
                toggle.performClick();
            }
        }
        assertFalse(bank.isChecked());
        assertEquals(R.drawable.order_btn_select_0, mark(bank));
        // With nothing checked the search is refused with the check_the_payment alert instead of
        // running.
        market.findViewById(R.id.fragment_exchange_search_view).performClick();
        idle();
        assertEquals(ResourceUtil.getString(R.string.check_the_payment),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The alert is dismissed so it is not left over the later clicks.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        bank.performClick();
        assertTrue(bank.isChecked());
        assertEquals(R.drawable.order_btn_select_1, mark(bank));
    }

    /**
     * The background is a StateListDrawable whose current child follows the view's checked state;
     * Robolectric's shadow records the resource it was created from, so a checked toggle gives
     * order_btn_select_1 and an unchecked one order_btn_select_0, as the asserts use it.
     */
    private static int mark(View toggle) {
        Drawable current = ((StateListDrawable) toggle.getBackground()).getCurrent();
        return shadowOf(current).getCreatedFromResId();
    }

    // A file field on the FAQ page opens the picker, and the picked file goes back to the page.
    @Test
    public void faqPageFileFieldOpensThePickerAndGetsThePickedFile() throws Exception {
        // No member signs in here; the screen is opened with AnonymousMode.ENABLE.
        AskedQuestionActivity faq = Robolectric.buildActivity(AskedQuestionActivity.class,
                AskedQuestionActivity.newIntent(RuntimeEnvironment.getApplication(), PostAPI.AnonymousMode.ENABLE)).setup().get();
        CustomWebView web = faq.findViewById(R.id.activity_asked_question_web_view);
        AtomicReference<Boolean> told = new AtomicReference<>();
        // The callback sets told when the web view is asked for a file.
        web.setFileChooserCallback(() -> told.set(true));
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // Calls the screen's WebChromeClient directly, as the page's file input would, with params
        // for one image file; picked::set is the callback through which the page would get the
        // chosen URIs.
        shadowOf((WebView) web).getWebChromeClient().onShowFileChooser(web, picked::set, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT);
            }
        });
        assertTrue(told.get());
        // The file request is forwarded as an ACTION_CHOOSER intent started for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(faq).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Nothing goes back to the page until the picker returns.
        assertNull(picked.get());
        Uri file = Uri.parse("content://media/external/images/1");
        // Delivering RESULT_OK with the URI as data hands it to the page's callback as the first
        // array element.
        shadowOf(faq).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);
    }

    // Wallet adverts: each carousel page gets its picture, also a page whose picture is still being cached.
    @Test
    public void everyAdvertPageGetsItsPicture() throws Exception {
        Member m = trader("ViewsJobs_adverts", 0);
        login(m.account);
        View root = wallet();
        ViewGroup pager = root.findViewById(R.id.fragment_wallet_advert);
        // The carousel must hold at least three pages and every page must have a drawable; a page
        // still waiting for its cached picture keeps the wait going.
        TestHost.waitFor(() -> {
            if (pager.getChildCount() < 3) {
                return null;
            }
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ImageView) pager.getChildAt(i)).getDrawable() == null) {
                    return null;
                }
            }
            return true;
        }, 10_000);
        // 96 is the width asserted for the advert pictures the server holds.
        assertEquals(96, ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }
}
