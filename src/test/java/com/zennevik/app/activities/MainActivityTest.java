/*
 * Drives MainActivity under Robolectric against a JbsStandIn server started for each test: the
 * menu, add and detail fragments, refresh, sorting, bidding and removal. Work posted to the paused
 * main looper runs only when the test idles it. Helpers therefore idle after each click and use
 * waitFor when a server reply is needed. ItemManager is a singleton, so start builds a new
 * activity that reloads it from the cache file, which is how tests check that state was saved.
 */
package com.zennevik.app.activities;

import static com.zennevik.app.StandInSupport.startStandIn;
import static com.zennevik.app.StandInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennevik.app.beta.R;
import com.zennevik.app.biz.ItemManager;
import com.zennevik.app.model.Item;
import com.zennevik.stubs.JbsStandIn;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WATCH = "110000000001";   // ends in 30 minutes, USD 25.0
    private static final String CAMERA = "110000000002";  // ends in 12 minutes, USD 40.0
    private static final String PEN = "110000000004";     // ended
    private JbsStandIn standIn;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        standIn = startStandIn();
        start();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void start() {
        // setup drives the activity through creation and resume, so onCreate reloads ItemManager
        // from the cache each time start runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    /** The screen turns: the activity and its fragments are built anew. */
    private void recreate() {
        // Unlike start, recreate restores the fragment back stack, so an open add or detail screen
        // is rebuilt too.
        activity = controller.recreate().get();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    private static void idle() {
        // Runs everything already posted to the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Fragment transactions commit asynchronously, so idling is what makes the chosen screen
        // appear.
        idle();
    }

    /** Types the numbers into the add screen and presses add. */
    private void addNumbers(String numbers) {
        ((EditText) activity.findViewById(R.id.item_numbers)).setText(numbers);
        // No idle here: callers either check the toast at once or use waitFor for the server round
        // trip.
        activity.findViewById(R.id.button_add_items).performClick();
    }

    /** Adds the items and waits until the list is back. */
    private void add(String... ids) throws Exception {
        menu(R.id.action_add);
        addNumbers(String.join("\n", ids));
        // The back stack empties only when onAddComplete pops the add screen, which happens after
        // the reply.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    private View row(int position) {
        // Builds a fresh row view each call, so it reflects current data without a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private Item item(int position) {
        return (Item) list.getItemAtPosition(position);
    }

    private View detail(int id) {
        // Searches inside the fragment container, so ids that also occur in the row layout, such
        // as bids, resolve to the detail's views.
        return activity.findViewById(R.id.fragment_container).findViewById(id);
    }

    private void open(int position) {
        // The click reaches onListItemClick, which commits the detail transaction that idle then
        // runs.
        list.performItemClick(row(position), position, 0);
        idle();
    }

    private void scheduleBid(String bid, String leadSeconds) {
        ((EditText) detail(R.id.max_bid)).setText(bid);
        ((EditText) detail(R.id.lead_seconds)).setText(leadSeconds);
        detail(R.id.schedule_bid_button).performClick();
        idle();
    }

    @Test
    public void startShowsTheSavedItemsByEndTime() throws Exception {
        add(WATCH, CAMERA);
        // A new activity reloads the saved items. Sorted by end time, CAMERA (12 minutes) comes
        // before WATCH (30 minutes), so row 1 shows WATCH's "USD 25.0".
        start();
        assertEquals(2, list.getCount());
        assertEquals("Film camera, 35 mm", rowText(0, R.id.description));
        assertEquals("USD 25.0", rowText(1, R.id.price));
    }

    @Test
    public void addByNumbersChecksEachNumberFirst() throws Exception {
        menu(R.id.action_add);
        // Empty input and a short number are refused with a toast, and no dialog has been shown by
        // then.
        addNumbers("");
        assertEquals(activity.getString(R.string.invalid_item_found, ""), ShadowToast.getTextOfLatestToast());
        addNumbers("12345");
        assertEquals(activity.getString(R.string.invalid_item_found, "12345"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Three numbers separated by a newline and a comma; only the two known items end up in the
        // list.
        addNumbers(WATCH + "\n" + CAMERA + ",999999999999");
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(2, list.getCount());
        assertEquals(activity.getString(R.string.add_successful), ShadowToast.getTextOfLatestToast());

        menu(R.id.action_add);
        addNumbers(PEN);
        // Rebuilds the activity while the add request is in flight; the item must still reach the
        // ItemManager singleton.
        recreate();
        waitFor(() -> ItemManager.getInstance().getItem(PEN) != null);
    }

    @Test
    public void importAddsTheUsersOwnItems() throws Exception {
        menu(R.id.action_add);
        activity.findViewById(R.id.button_import_my_ebay).performClick();
        // The import fetches the user's own items from the server; two come back, with "Vinyl
        // record lot" sorted first.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Vinyl record lot", rowText(0, R.id.description));
    }

    @Test
    public void refreshUpdatesRowsAndKeepsTheSniperBid() throws Exception {
        add(WATCH);
        // Local bids are set to 0 and a sniper bid of 30 is added. The reply's 4 bids prove that
        // the merge happened, the sniper bid must survive it, and 30 > 0 on an open item gives
        // BIDDING.
        item(0).setBids(0);
        item(0).setMySniperBid(30f);
        menu(R.id.action_refresh);
        waitFor(() -> rowText(0, R.id.bids).equals("4 bids"));
        assertEquals(30f, item(0).getMySniperBid(), 0);
        assertEquals("BIDDING", rowText(0, R.id.state));
    }

    @Test
    public void sortByPrice() throws Exception {
        add(WATCH, CAMERA);
        menu(R.id.action_sort_price);
        // 25.0 for WATCH is below 40.0 for CAMERA, so the price sort puts WATCH first.
        assertEquals(WATCH, item(0).getId());
    }

    @Test
    public void tapOpensTheDetail() throws Exception {
        add(WATCH, PEN);
        // In end-time order the ended PEN is row 0, so row 1 is WATCH.
        open(1);
        assertEquals("Brass pocket watch", ((TextView) detail(R.id.title)).getText().toString());
        assertEquals("4", ((TextView) detail(R.id.bids)).getText().toString());
        // The hint asks for at least USD 26.0 against a price of 25.0. With no sniper bid, cancel
        // stays disabled.
        assertEquals(">=USD 26.0", ((EditText) detail(R.id.max_bid)).getHint().toString());
        assertFalse(detail(R.id.cancel_bid_button).isEnabled());
        ImageView image = (ImageView) detail(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        // The image arrives asynchronously; the check is on the width of the decoded bitmap.
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        activity.onBackPressed();
        idle();
        // Row 0 is the ended PEN: the detail table is hidden and both bid buttons are disabled.
        open(0);
        assertEquals(View.GONE, detail(R.id.detail_table).getVisibility());
        assertFalse(detail(R.id.schedule_bid_button).isEnabled());
        assertFalse(detail(R.id.cancel_bid_button).isEnabled());
    }

    @Test
    public void scheduleBidNeedsCreditAndAValidBid() throws Exception {
        add(WATCH);
        open(0);
        // With no credit yet, scheduling shows need_more_credit, and that dialog's positive button
        // opens the credit help dialog.
        scheduleBid("30", "10");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.need_more_credit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.credit_help),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After the server grants credit, a refresh brings it into ItemManager and canBid turns
        // true.
        standIn.giveCredit(5f, 0);
        menu(R.id.action_refresh);
        waitFor(() -> ItemManager.getInstance().canBid());
        int shown = ShadowDialog.getShownDialogs().size();
        // A bid of 20 is below the 26.0 minimum, and a lead time of 4 is rejected while 10 is
        // accepted. Each rejection sets a field error and shows no dialog. The first error is
        // cleared so the second check sees a new one.
        scheduleBid("20", "10");
        assertNotNull(((EditText) detail(R.id.max_bid)).getError());
        ((EditText) detail(R.id.max_bid)).setError(null);
        scheduleBid("30", "4");
        assertNotNull(((EditText) detail(R.id.max_bid)).getError());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        scheduleBid("30", "10");
        // Cancel turns on once the server confirms the bid. start then reloads from the cache to
        // prove that the bid of 30 and the lead time of 10 were saved.
        waitFor(() -> detail(R.id.cancel_bid_button).isEnabled());
        start();
        Item item = ItemManager.getInstance().getItem(WATCH);
        assertEquals(30f, item.getMySniperBid(), 0);
        assertEquals(10, item.getLeadTime());
    }

    @Test
    public void cancelBidClearsTheSniperBid() throws Exception {
        add(WATCH);
        open(0);
        // the item is gone when the detail is built anew: there is nothing to cancel
        ItemManager.getInstance().getItems().clear();
        ItemManager.getInstance().saveCache();
        recreate();
        // With the item gone, pressing cancel must show no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        detail(R.id.cancel_bid_button).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Leaves the detail, adds WATCH again and sets a local sniper bid so that cancel is
        // enabled. After the server confirms, the button turns off and the bid is back to 0.
        activity.onBackPressed();
        add(WATCH);
        item(0).setMySniperBid(30f);
        open(0);
        assertTrue(detail(R.id.cancel_bid_button).isEnabled());
        detail(R.id.cancel_bid_button).performClick();
        waitFor(() -> !detail(R.id.cancel_bid_button).isEnabled());
        assertEquals(0f, ItemManager.getInstance().getItem(WATCH).getMySniperBid(), 0);
    }

    @Test
    public void longPressSelectsRowsForRemoval() throws Exception {
        add(WATCH, CAMERA);
        ActionBarContextView modeBar = (ActionBarContextView) activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        // A long press starts the action mode with one checked row. Tapping that only checked row
        // unchecks it and ends the mode, returning the choice mode to NONE.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        assertEquals("1 selected", modeBar.getTitle().toString());
        list.performItemClick(row(0), 0, 0);
        idle();
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());

        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 0);
        idle();
        ArrayList<View> remove = new ArrayList<View>();
        // Finds the Remove action by its text in the context bar. Row 1 in end-time order is
        // WATCH, so CAMERA is what remains.
        activity.getWindow().getDecorView().findViewsWithText(remove, "Remove", View.FIND_VIEWS_WITH_TEXT);
        remove.get(0).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals(CAMERA, item(0).getId());
    }
}
