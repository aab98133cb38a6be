/*
 * Robolectric tests for creating and editing shopping-list items, and for how the main screen's
 * rows and footer follow those changes. Each test seeds lists and items through the AppTest
 * helpers, starts MainActivity and waits until the shared item totals report the seeded count. It
 * then drives ItemActivity by typing into its fields, picking spinner entries and pressing save.
 * finishInto hands the finished item screen back to the main activity, and the test checks the
 * stored rows with count, the rendered rows from MedApplication.getItemTotals().pendingItems and
 * the footer text.
 */
package com.calralia.mlist;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.calralia.mlist.model.ListItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ItemsTest extends AppTest {
    /**
     * Id of the seeded Market list, set by startWithMarket and used to check the list_id that a
     * new item is stored under.
     */
    private int listId;

    /** A list with Bread (Bakery, no price) and 1 Milk (Dairy) at 2.00. */
    private MainActivity startWithMarket() {
        listId = addList("Market", 0, 0);
        addItem(listId, "Milk", "Dairy", 0, 1, 2);
        addItem(listId, "Bread", "Bakery", 0, 0, 0);
        MainActivity activity = start();
        // Items load after start returns, so the helper blocks until both seeded items are
        // counted; asserting earlier could see an empty list.
        waitFor(() -> MedApplication.getItemTotals().itemCount == 2);
        return activity;
    }

    private static void type(ItemActivity item, int id, String text) {
        ((EditText) item.findViewById(id)).setText(text);
        // Lets pending work run so derived fields, such as the total price, are updated before the
        // next assertion.
        idle();
    }

    private static void choose(ItemActivity item, int spinnerId, int position) {
        ((Spinner) item.findViewById(spinnerId)).setSelection(position);
        // Lets the spinner's selection callback run before the caller reads any value that depends
        // on it.
        idle();
    }

    private static String rows() {
        // Renders the pending rows as one string with headers in brackets, as in "[Bakery] Bread
        // [Dairy] Milk".
        return rows(MedApplication.getItemTotals().pendingItems);
    }

    private String footer() {
        return text(main.get().findViewById(R.id.footer_total));
    }

    @Test
    public void addItemStoresItAndShowsItSortedWithTheTotals() {
        startWithMarket();
        ItemActivity item = openNewItem();
        // Request code 1 marks the item-screen request; the settings screen in SettingsTest uses
        // 2.
        assertEquals(1, request.requestCode);
        assertEquals(listId, request.intent.getIntExtra("list_id", 0));
        // Save stays disabled until a name is typed.
        assertFalse(menuItem(item, R.id.action_save).isEnabled());

        type(item, R.id.edit_text_name, "Apples");
        type(item, R.id.edit_text_category, "Fruit");
        type(item, R.id.edit_text_quantity, "500");
        choose(item, R.id.spinner_measure_qty, 5);
        type(item, R.id.edit_text_price, "1000");
        // The price field reformats the typed digits, so 1000 is shown as 10.00.
        assertEquals("10.00", text(item.findViewById(R.id.edit_text_price)));
        choose(item, R.id.spinner_measure_price, 0);
        // With quantity 500, quantity measure entry 5 and price measure entry 0, a 10.00 price
        // gives a total of $ 5.00, and that figure reaches the footer.
        assertEquals("$ 5.00", text(item.findViewById(R.id.text_total_price)));
        assertTrue(menuItem(item, R.id.action_save).isEnabled());
        menu(item, R.id.action_save);
        finishInto(item);

        // Quantity spinner entry 5 is stored as measure_quantity 5, but price spinner entry 0 is
        // stored as measures_price 4, so a spinner position and its stored code can differ.
        assertEquals(1, count("item", "list_id = " + listId + " AND name = 'Apples' AND category = 'Fruit'"
                + " AND quantity = 500 AND price_base = 10 AND measure_quantity = 5 AND measures_price = 4"));
        // Apples opens a new Fruit header after Dairy because categories are kept in alphabetical
        // order.
        assertEquals("[Bakery] Bread [Dairy] Milk [Fruit] Apples", rows());
        // 7.00 is Milk's 2.00 plus Apples' 5.00; Bread has no price, so it counts as an item but
        // adds nothing to the sum.
        assertEquals("Items: 3 - $ 7.00", footer());
    }

    @Test
    public void editItemUpdatesTheRowAndMovesTheTotals() {
        MainActivity activity = startWithMarket();
        ListView list = activity.findViewById(R.id.list_view_a);
        // Row 3 is Milk, because each category header takes a row: [Bakery] 0, Bread 1, [Dairy] 2,
        // Milk 3.
        longPress(list, 3);
        // The long press starts the selection action mode, and with this one item selected its
        // edit action is visible.
        assertTrue(fragment().actionMode.getMenu().findItem(R.id.action_item_edit).isVisible());
        fragment().actionMode.getMenu().performIdentifierAction(R.id.action_item_edit, 0);
        ItemActivity item = open(ItemActivity.class);
        assertEquals("Edit item", item.getTitle().toString());
        assertEquals("Milk", text(item.findViewById(R.id.edit_text_name)));
        // The edit screen is preloaded with Milk's data: quantity 1 at 2.00 shows $ 2.00.
        assertEquals("$ 2.00", text(item.findViewById(R.id.text_total_price)));

        type(item, R.id.edit_text_quantity, "3");
        // Quantity 3 at 2.00 is recalculated to $ 6.00 before anything is saved.
        assertEquals("$ 6.00", text(item.findViewById(R.id.text_total_price)));
        menu(item, R.id.action_save);
        finishInto(item);

        assertEquals(1, count("item", "name = 'Milk' AND quantity = 3"));
        // Only the quantity changed, so the row order is unchanged.
        assertEquals("[Bakery] Bread [Dairy] Milk", rows());
        // The row object's total reads 6000 while the footer shows $ 6.00.
        assertEquals(6000, MedApplication.getItemTotals().pendingItems.get(3).total);
        assertEquals("Items: 2 - $ 6.00", footer());
    }

    @Test
    public void theFirstItemOfAnEmptyListHidesTheEmptyMessage() {
        addList("Empty", 0, 0);
        View status = start().findViewById(R.id.status_text);
        // The empty message appears only after loading finishes, so the test waits for it instead
        // of checking at once.
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("This list is empty", text(status));

        ItemActivity item = openNewItem();
        type(item, R.id.edit_text_name, "Milk");
        menu(item, R.id.action_save);
        finishInto(item);
        // Saving the first item hides the status text without restarting the activity.
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void clearingThePriceTakesTheItemOutOfTheTotals() {
        MainActivity activity = startWithMarket();
        longPress(activity.findViewById(R.id.list_view_a), 3);
        fragment().actionMode.getMenu().performIdentifierAction(R.id.action_item_edit, 0);
        ItemActivity item = open(ItemActivity.class);
        // A price of 0 is saved as no price.
        type(item, R.id.edit_text_price, "0");
        menu(item, R.id.action_save);
        finishInto(item);

        assertEquals(0, MedApplication.getItemTotals().pendingItems.get(3).total);
        // With no priced item left, the footer drops the price part and shows only the count.
        assertEquals("Items: 2", footer());
    }

    @Test
    public void aNameAlreadyInTheListIsRefusedInAnyCaseButAnEditMayChangeItsCase() {
        MainActivity activity = startWithMarket();
        ItemActivity item = openNewItem();
        type(item, R.id.edit_text_name, "MILK");
        menu(item, R.id.action_save);

        // MILK matches the stored Milk regardless of case, so the save is refused with a toast.
        assertEquals("This item is already in the list", ShadowToast.getTextOfLatestToast());
        // The item screen stays open, and nothing is stored, so only the two seeded rows remain.
        assertFalse(item.isFinishing());
        assertEquals(2, count("item", null));

        longPress(activity.findViewById(R.id.list_view_a), 3);
        fragment().actionMode.getMenu().performIdentifierAction(R.id.action_item_edit, 0);
        item = open(ItemActivity.class);
        // Renaming Milk to milk is accepted even though it matches Milk in another case, so the
        // item being edited does not count as its own duplicate.
        type(item, R.id.edit_text_name, "milk");
        menu(item, R.id.action_save);
        assertTrue(item.isFinishing());
        assertEquals(1, count("item", "name = 'milk'"));
    }

    @Test
    public void aTotalThatWouldOverflowTheListSumIsRefused() {
        startWithMarket();
        ItemActivity item = openNewItem();
        type(item, R.id.edit_text_name, "Gold");
        type(item, R.id.edit_text_quantity, "9999999999");
        type(item, R.id.edit_text_price, "99999999999999");
        // The product of this quantity and price is refused when saving.
        menu(item, R.id.action_save);

        assertEquals("The total price is too large", ShadowToast.getTextOfLatestToast());
        assertFalse(item.isFinishing());
        // The check runs before anything is written, so no Gold row exists.
        assertEquals(0, count("item", "name = 'Gold'"));
    }

    @Test
    public void insertionKeepsCategoriesSortedUnderOneHeaderEach() {
        startWithMarket();
        // selectorA backs list view A; its addItem inserts a ListItem into the rows directly,
        // without the item screen.
        ListSelectionHelper selector = fragment().selectorA;
        ListItem cheese = new ListItem(0);
        cheese.name = "Cheese";
        cheese.category = "Dairy";
        ListItem flour = new ListItem(0);
        flour.name = "Flour";
        flour.category = "Baking";
        ListItem salt = new ListItem(0);
        salt.name = "Salt";
        salt.category = "";

        // The returned values match the rows each insertion adds: Cheese joins the existing Dairy
        // header (1), Flour needs a new Baking header plus its own row (2), and Salt, with an
        // empty category, gets no header (1).
        assertEquals(1, selector.addItem(cheese));
        assertEquals(2, selector.addItem(flour));
        assertEquals(1, selector.addItem(salt));
        // The empty category sorts first and has no header, Baking falls between Bakery and Dairy,
        // and Cheese precedes Milk within Dairy.
        assertEquals("Salt [Bakery] Bread [Baking] Flour [Dairy] Cheese Milk", rows());
    }
}
