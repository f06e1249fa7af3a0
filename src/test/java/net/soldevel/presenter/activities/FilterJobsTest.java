/*
 * Robolectric tests drive FilterActivity against servers started once for the class. Each test
 * logs in its own account, opens the filter for an order type, and reads back labels, the result
 * intent and the member's favourites held on the server. Server state is read under the State
 * class lock, and dialog choices go through the shared pick and tapRow helpers. Polling waits
 * cover every step that loads asynchronously.
 */
package net.soldevel.presenter.activities;

import static net.soldevel.presenter.activities.DialogJobsSupport.lockTraderSellOrder;
import static net.soldevel.presenter.activities.DialogJobsSupport.login;
import static net.soldevel.presenter.activities.DialogJobsSupport.pick;
import static net.soldevel.presenter.activities.DialogJobsSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.soldevel.TestHost;
import net.soldevel.gplayer_a.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Member;
import standin.server.StandInServers;
import standin.server.State;

/** The exchange-list filter, its checks and the favourite traders kept inside it. */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {

    /**
     * Runs once before any test in the class, since every test logs in against these servers.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Builds the activity with an empty FilterInfo and the given order type, then waits until the
     * favourites label reads "Not selected". The lambda yields null until then, which keeps the
     * wait going, so tests start from that settled label.
     */
    private static FilterActivity open(String orderType) throws Exception {
        FilterActivity a = Robolectric.buildActivity(FilterActivity.class, FilterActivity.newIntent(
                RuntimeEnvironment.getApplication(), new FilterActivity.FilterInfo(), orderType)).setup().get();
        TestHost.waitFor(() -> "Not selected".equals(text(a, R.id.my_favourites_text_view)) ? true : null, 10_000);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Copies the set inside the State lock so later contains or isEmpty checks read a snapshot,
     * not the live set that other lock holders may change.
     */
    private static java.util.Set<String> favourites(Member m) {
        synchronized (State.class) {
            return new java.util.HashSet<>(m.favourites);
        }
    }

    /**
     * Fills both bounds, presses search and returns the two error labels joined by "|". For
     * example, "|" means both passed, and "Cannot be less than 10|" means only the minimum failed.
     */
    private static String search(FilterActivity a, String min, String max) {
        ((EditText) a.findViewById(R.id.minimal_edit_text)).setText(min);
        ((EditText) a.findViewById(R.id.maximum_edit_text)).setText(max);
        a.findViewById(R.id.search_button).performClick();
        return text(a, R.id.minimal_error_text_view) + "|" + text(a, R.id.maximum_error_text_view);
    }

    @Test
    public void theChosenFilterGoesBackToTheExchangeList() throws Exception {
        login("FilterJobs1", "");
        FilterActivity a = open("buy");
        // With order type "buy" the title offers selling, the opposite side of the type passed in.
        assertEquals("Search: I want to sell", text(a, R.id.titleTextView));
        a.findViewById(R.id.wait_time_type_text_view).performClick();
        pick(1); // enabled

        assertEquals("|", search(a, "100", "1000"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The chosen filter comes back as a serialized FilterInfo under "key_filter" in the result
        // intent.
        FilterActivity.FilterInfo result = (FilterActivity.FilterInfo) shadowOf(a).getResultIntent().getSerializableExtra("key_filter");
        assertEquals("100", result.getMMinimal());
        assertEquals("1000", result.getMMaximum());
        // The enabled wait-time choice picked at index 1 reaches the result as "y".
        assertEquals("y", result.getWaitTimeType());
        assertEquals("", result.getMemberLevelFilterCode()); // the whole level range
        assertEquals("All", result.getRegionFilterCode()); // every region
    }

    @Test
    public void quantitiesAndLevelsOutOfRuleKeepTheScreenOpen() throws Exception {
        login("FilterJobs2", "");
        FilterActivity a = open("sell");
        // Each rule fills its own label: 5 is under the minimum of 10, 150 is not a multiple of
        // 100, and 2000 against 1000 flags both sides.
        assertEquals("Cannot be less than 10|", search(a, "5", "100"));
        assertEquals("The quantity must be a multiple of 100.|", search(a, "150", "1000"));
        assertEquals("Cannot be greater|Max less than minimum", search(a, "2000", "1000"));

        a.findViewById(R.id.lowest_member_level_text_view).performClick();
        pick(2); // Level 3 as the lowest
        a.findViewById(R.id.highest_member_level_text_view).performClick();
        pick(2); // Level 1 as the highest
        // The levels are inverted (lowest 3, highest 1), so the search fails on the level check
        // even though 100 and 1000 pass the quantity rules.
        search(a, "100", "1000");
        assertEquals("Level cannot be higher", text(a, R.id.lowest_member_level_error_text_view));
        // No result was set, so the result code is still RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void aHistoryTraderIsAddedToFavouritesChosenAndDeleted() throws Exception {
        Member m = login("FilterJobs3", "");
        lockTraderSellOrder(false); // trader01 becomes a history trader
        String trader = State.get().byAccount("trader01").uid;
        FilterActivity a = open("buy");
        RecyclerView history = a.findViewById(R.id.history_traders_recycler_view);
        // The history list fills asynchronously; exactly one row, the trader behind the locked
        // sell order, is expected.
        TestHost.waitFor(() -> history.getAdapter().getItemCount() == 1 ? true : null, 10_000);

        // The selected row decides which trader the add button targets.
        tapRow(history, 0);
        a.findViewById(R.id.add_my_favourite_text_view).performClick();
        // The add is checked on the server's member record, not on the screen.
        TestHost.waitFor(() -> favourites(m).contains(trader) ? true : null, 10_000);

        // The favourites load again after the add; then one can be chosen.
        TestHost.waitFor(() -> {
            // Each poll opens the favourites dialog and runs the main looper. An empty list means
            // the reload has not arrived, so that dialog is dismissed and the next poll opens a
            // new one.
            a.findViewById(R.id.my_favourites_text_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (((RecyclerView) d.findViewById(R.id.dialog_select_recycler_view)).getAdapter().getItemCount() > 0) {
                return true;
            }
            d.dismiss();
            return null;
        }, 10_000);
        // Takes the first favourite from the dialog that the last poll left open.
        pick(0);
        // The label now shows the chosen favourite instead of "Not selected".
        assertEquals("Market One", text(a, R.id.my_favourites_text_view));

        a.findViewById(R.id.delete_my_favorite_text_view).performClick();
        // The delete raises a dialog, and its first choice is taken.
        pick(0);
        // The favourite must be gone on the server first; then the label must fall back to "Not
        // selected".
        TestHost.waitFor(() -> favourites(m).isEmpty() ? true : null, 10_000);
        TestHost.waitFor(() -> "Not selected".equals(text(a, R.id.my_favourites_text_view)) ? true : null, 10_000);
    }
}
