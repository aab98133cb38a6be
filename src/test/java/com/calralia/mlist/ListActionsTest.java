/*
 * Robolectric tests for the actions on one list's items: checking by tap or long press, selecting
 * and deleting, switching between a single list and a side-by-side split, and sharing as text.
 * startWithMarket seeds Bread, Milk and Eggs as pending items and, optionally, Soap as checked,
 * then waits for loading. Assertions read the shared totals: pendingItems rendered as rows with
 * "|" at dividerPosition, summaryItems for the second list view, the counts and the footers.
 * Database rows written by an action are often checked through waitFor rather than at once, while
 * the UI is asserted directly.
 */
package com.calralia.mlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check and uncheck, delete, view mode and share, on a list of four items, Soap checked. */
public class ListActionsTest extends AppTest {
    /**
     * Id of the seeded list, set by startWithMarket or directly by the empty-list test.
     */
    private int listId;

    /**
     * viewMode 1 opens the list split over two list views, and 0 keeps it in one.
     */
    private MainActivity startWithMarket(int viewMode, boolean soapChecked) {
        listId = addList("Market", viewMode, 0);
        addItem(listId, "Bread", "Bakery", 0, 0, 0);
        addItem(listId, "Milk", "Dairy", 0, 1, 2);
        addItem(listId, "Eggs", "Dairy", 0, 12, 0.25);
        // Soap is the only item seeded with type 1, which the tests treat as checked; Eggs are 12
        // at 0.25 and Milk is 1 at 2.00.
        if (soapChecked) addItem(listId, "Soap", "Home", 1, 1, 1.5);
        MainActivity activity = start();
        // The expected count follows whether Soap was added.
        waitFor(() -> MedApplication.getItemTotals().itemCount == (soapChecked ? 4 : 3));
        return activity;
    }

    private static String pending() {
        // Pending rows include a divider row, rendered as "|", between the unchecked and checked
        // items.
        return rows(MedApplication.getItemTotals().pendingItems);
    }

    private ListView listA() {
        return main.get().findViewById(R.id.list_view_a);
    }

    private String footerChecked() {
        return text(main.get().findViewById(R.id.footer_checked));
    }

    private AlertDialog confirm() {
        // "DDI" is the fragment tag of the delete confirmation dialog.
        return dialog("DDI");
    }

    private static String sharedText(MainActivity activity) {
        // Share wraps the send intent in a chooser; this unwraps it, fails if either action
        // differs, and returns the plain text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTapChecksAndUnchecksAnItem() {
        startWithMarket(0, true);
        // Row indices here are [Bakery] 0, Bread 1, [Dairy] 2, Eggs 3, Milk 4, divider 5, [Home]
        // 6, Soap 7.
        assertEquals("[Bakery] Bread [Dairy] Eggs Milk | [Home] Soap", pending());

        // Tapping row 4, Milk, checks it.
        tap(listA(), 4);
        // Milk moves below the divider under its own copy of the Dairy header, so a category can
        // have one header on each side.
        assertEquals("[Bakery] Bread [Dairy] Eggs | [Dairy] Milk [Home] Soap", pending());
        // The divider now sits at row 4, right after Eggs.
        assertEquals(4, MedApplication.getItemTotals().dividerPosition);
        // 2.00 for Milk plus 1 × 1.50 for Soap gives 3.50.
        assertEquals("Checked: 2 - $ 3.50", footerChecked());
        waitFor(() -> count("item", "name = 'Milk' AND type = 1") == 1);

        // After the move Milk is at row 6: divider 4, [Dairy] 5, Milk 6.
        tap(listA(), 6);
        assertEquals("[Bakery] Bread [Dairy] Eggs Milk | [Home] Soap", pending());
        // Unchecking drops the checked Dairy header and puts Milk back after Eggs, so the divider
        // returns to row 5.
        assertEquals(5, MedApplication.getItemTotals().dividerPosition);
        assertEquals("Checked: 1 - $ 1.50", footerChecked());
        waitFor(() -> count("item", "name = 'Milk' AND type = 0") == 1);
    }

    @Test
    public void inInvertedTapModeALongPressChecksAndATapSelects() {
        // Set before start, so the first screen already uses the swapped gestures.
        MedApplication.getSettingsStore().setTapMode(true);
        startWithMarket(0, true);

        tap(listA(), 4);
        assertEquals("[Bakery] Bread [Dairy] Eggs Milk | [Home] Soap", pending());
        // The action mode title is the number of selected items.
        assertEquals("1", fragment().actionMode.getTitle().toString());
        tap(listA(), 4);
        // A second tap deselects the only selected item and ends the action mode.
        assertEquals(null, fragment().actionMode);

        longPress(listA(), 4);
        assertEquals("[Bakery] Bread [Dairy] Eggs | [Dairy] Milk [Home] Soap", pending());
        waitFor(() -> count("item", "name = 'Milk' AND type = 1") == 1);
    }

    @Test
    public void uncheckingTheOnlyCheckedItemDropsItsHeaderAndTheDivider() {
        startWithMarket(0, true);
        // Row 7 is Soap, the only checked item.
        tap(listA(), 7);

        // With no checked item left, both the divider and the checked Home header vanish and Home
        // rejoins the unchecked rows.
        assertEquals("[Bakery] Bread [Dairy] Eggs Milk [Home] Soap", pending());
        // dividerPosition then equals the row count, 7, one past the last row.
        assertEquals(7, MedApplication.getItemTotals().dividerPosition);
        // The checked footer is blank when nothing is checked.
        assertEquals("", footerChecked());
    }

    @Test
    public void sideBySideATapMovesTheItemToTheCheckedList() {
        MainActivity activity = startWithMarket(1, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_view_b).getVisibility());

        // In split mode list A holds only unchecked rows, so row 1 is Bread, and tapping it moves
        // Bread into the second list.
        tap(listA(), 1);
        assertEquals("[Dairy] Eggs Milk", pending());
        assertEquals("[Bakery] Bread [Home] Soap", rows(MedApplication.getItemTotals().summaryItems));
        // Here dividerPosition is 3, the number of rows left in list A: [Dairy], Eggs and Milk.
        assertEquals(3, MedApplication.getItemTotals().dividerPosition);
    }

    @Test
    public void deleteSelectedItemsAfterConfirmation() {
        MainActivity activity = startWithMarket(0, true);
        // Rows 1 and 3 are Bread and Eggs.
        longPress(listA(), 1);
        longPress(listA(), 3);
        assertEquals("2", fragment().actionMode.getTitle().toString());

        // While items are selected, the add button opens the delete confirmation.
        activity.findViewById(R.id.button_add_item).performClick();
        AlertDialog dialog = confirm();
        assertEquals("Delete 2 items?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The rows are now [Dairy] 0, Milk 1 and divider 2, which sets dividerPosition to 2.
        assertEquals("[Dairy] Milk | [Home] Soap", pending());
        assertEquals(2, MedApplication.getItemTotals().dividerPosition);
        assertEquals(0, count("item", "name IN ('Bread', 'Eggs')"));
        assertEquals(2, count("item", null));
        // Confirming the deletion also ends the selection.
        assertEquals(null, fragment().actionMode);
        // Milk's 2.00 plus Soap's 1.50; the deleted Eggs' 3.00 has left the sum.
        assertEquals("Items: 2 - $ 3.50", text(activity.findViewById(R.id.footer_total)));
    }

    @Test
    public void deleteCheckedFromTheActionModeRemovesOnlyCheckedItems() {
        startWithMarket(0, true);
        longPress(listA(), 1);
        // This deletes the checked items whatever is selected: Bread is selected but stays.
        fragment().actionMode.getMenu().performIdentifierAction(R.id.action_item_delete_checked, 0);
        AlertDialog dialog = confirm();
        assertEquals("Delete all checked items?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // No divider row remains once the only checked item is gone.
        assertEquals("[Bakery] Bread [Dairy] Eggs Milk", pending());
        assertEquals(0, count("item", "name = 'Soap'"));
        assertEquals(3, MedApplication.getItemTotals().itemCount);
        assertEquals(0, MedApplication.getItemTotals().checkedCount);
    }

    @Test
    public void deleteAllEmptiesTheListAndHidesTheListIcons() {
        MainActivity activity = startWithMarket(1, true);
        assertTrue(menuItem(activity, R.id.action_share_list).isVisible());
        longPress(listA(), 1);
        // Delete all is reached from the action mode, with any one item selected.
        fragment().actionMode.getMenu().performIdentifierAction(R.id.action_item_delete_all, 0);
        confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, count("item", null));
        assertEquals("This list is empty", text(activity.findViewById(R.id.status_text)));
        // With no items left, the share and switch-view icons are hidden.
        assertFalse(menuItem(activity, R.id.action_share_list).isVisible());
        assertFalse(menuItem(activity, R.id.action_switch_view).isVisible());
    }

    @Test
    public void switchViewSplitsTheListAndStoresTheMode() {
        MainActivity activity = startWithMarket(0, true);
        assertEquals(View.GONE, activity.findViewById(R.id.list_view_b).getVisibility());

        menu(activity, R.id.action_switch_view);
        // Switching reloads the list, so the test waits for all four items.
        waitFor(() -> MedApplication.getItemTotals().itemCount == 4);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_view_b).getVisibility());
        assertEquals("[Bakery] Bread [Dairy] Eggs Milk", pending());
        // In split mode the checked items go to summaryItems for the second view.
        assertEquals("[Home] Soap", rows(MedApplication.getItemTotals().summaryItems));
        assertEquals(1, MedApplication.getSettingsStore().getListViewMode());
        // The new mode is kept in the settings store and written to the list row as type 1.
        waitFor(() -> count("list", "type = 1") == 1);
        // The icon then offers the way back to a single list.
        assertEquals(R.drawable.ic_menu_view_single,
                shadowOf(menuItem(activity, R.id.action_switch_view).getIcon()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheListAsTextAtOnceWhenNoneIsChecked() {
        MainActivity activity = startWithMarket(0, false);
        menu(activity, R.id.action_share_list);

        // The text has the title between asterisks and categories in capitals, with pending items
        // marked "-"; only Eggs shows a quantity, (12), while Bread (0) and Milk (1) show none.
        assertEquals("** Market **\n\nBAKERY:\n- Bread\nDAIRY:\n- Eggs (12)\n- Milk\n\nSent from Shopping List",
                sharedText(activity));
    }

    @Test
    public void shareOfAMixedListAsksWhichItemsToSend() {
        MainActivity activity = startWithMarket(0, true);
        menu(activity, R.id.action_share_list);
        // Entry 1 of the "DSL" choice dialog sends only the unchecked items.
        shadowOf(dialog("DSL")).clickOnItem(1);
        assertEquals("** Market **\n\nBAKERY:\n- Bread\nDAIRY:\n- Eggs (12)\n- Milk\n\nSent from Shopping List",
                sharedText(activity));

        menu(activity, R.id.action_share_list);
        // Entry 0 sends every item; checked Soap follows in its own block, marked with "*".
        shadowOf(dialog("DSL")).clickOnItem(0);
        assertEquals("** Market **\n\nBAKERY:\n- Bread\nDAIRY:\n- Eggs (12)\n- Milk\n\nHOME:\n* Soap\n\nSent from Shopping List",
                sharedText(activity));
    }

    @Test
    public void shareOfAnEmptyListShowsAToast() {
        listId = addList("Empty", 0, 0);
        MainActivity activity = start();
        // Waits for loading to finish, so that share acts on a loaded empty list.
        waitFor(() -> text(activity.findViewById(R.id.status_text)).equals("This list is empty"));
        menu(activity, R.id.action_share_list);

        // Sharing a list with no items shows a toast.
        assertEquals("There are no items to share", ShadowToast.getTextOfLatestToast());
    }
}
