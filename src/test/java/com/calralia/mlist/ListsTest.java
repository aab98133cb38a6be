/*
 * Robolectric tests for managing lists through MainActivity's title spinner: creating, selecting,
 * renaming, deleting and reordering lists, plus the stored selection and a database upgrade. The
 * spinner's adapter places two entries before the lists, so list index i sits at adapter position
 * i + 2, and pick(0) opens the create dialog. Tests seed lists with addList and act through the
 * spinner, each row's options icon and dialogs found by fragment tag. They then check the stored
 * order with positions(), the title, the settings store's selected position and the shared totals.
 */
package com.calralia.mlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {

    private String title() {
        // The title is the text shown in the spinner's own view.
        return text(main.get().findViewById(R.id.spinner_title_seboso));
    }

    private String status() {
        return text(main.get().findViewById(R.id.status_text));
    }

    /** Taps the options icon of the list at index i in the spinner's dropdown. */
    private AlertDialog options(int i) {
        // i + 2 skips the two entries ahead of the lists; the row's icon opens the options dialog
        // tagged "DM".
        View row = spinner().getAdapter().getDropDownView(i + 2, null, spinner());
        row.findViewById(R.id.icon).performClick();
        return dialog("DM");
    }

    private static String positions() {
        StringBuilder order = new StringBuilder();
        // Ordering by position and joining the names means "MarketTools" is Market at position 0
        // and Tools at position 1.
        android.database.Cursor c = db().query("list", new String[]{"name"}, null, null, null, null, "position");
        while (c.moveToNext()) order.append(c.getString(0));
        c.close();
        return order.toString();
    }

    @Test
    public void createNewListStoresAndSelectsIt() {
        start();
        pick(0);
        AlertDialog dialog = dialog("DL");
        EditText name = dialog.findViewById(R.id.edit_text_name);
        // For the first list the name field is prefilled with List 1.
        assertEquals("List 1", name.getText().toString());
        name.setText("Groceries");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Creation ends with the new empty list loaded, as the status text shows.
        waitFor(() -> status().equals("This list is empty"));

        assertEquals(1, count("list", "name = 'Groceries' AND position = 0"));
        assertEquals("Groceries", title());
        // Two fixed entries plus the one list give 3.
        assertEquals(3, spinner().getAdapter().getCount());
    }

    @Test
    public void createIsRefusedPast99Lists() {
        // Positions 0 to 98 fill the limit.
        for (int i = 0; i < 99; i++) addList("L" + i, 0, i);
        start();
        pick(0);

        assertEquals("You can have at most 99 lists", ShadowToast.getTextOfLatestToast());
        // Once the limit is reached, only a toast appears and the create dialog is never shown.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("DL"));
    }

    @Test
    public void pickingAListLoadsItAndARestartSelectsItAgain() {
        int first = addList("Market", 0, 0);
        addItem(first, "Milk", "", 0, 1, 2);
        addList("Hardware", 0, 1);
        start();
        assertEquals("Hardware", title());

        // Adapter position 2 is the first list, Market.
        pick(2);
        assertEquals("Market", title());
        assertEquals(1, MedApplication.getItemTotals().itemCount);
        // The stored selection is the list index 0, not the adapter position 2.
        assertEquals(0, MedApplication.getSettingsStore().getSelectedPosition());

        leave();
        // After leaving and starting again, the stored index reselects Market; the wait is for its
        // single item to load.
        start();
        waitFor(() -> MedApplication.getItemTotals().itemCount == 1);
        assertEquals("Market", title());
    }

    @Test
    public void renameUpdatesTheRowAndTheTitle() {
        addList("Market", 0, 0);
        addList("Hardware", 0, 1);
        start();
        // options(1) is Hardware, and entry 1 of the options dialog renames it.
        shadowOf(options(1)).clickOnItem(1);
        AlertDialog dialog = dialog("DL");
        ((EditText) dialog.findViewById(R.id.edit_text_name)).setText("Tools");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Tools", title());
        assertEquals("MarketTools", positions());
        // Adapter position 3 is list index 1.
        View row = spinner().getAdapter().getDropDownView(3, null, spinner());
        assertEquals("Tools", text(row.findViewById(R.id.text)));
    }

    @Test
    public void deleteRemovesTheListWithItsRowsAndShiftsTheOthers() {
        addList("A", 0, 0);
        int b = addList("B", 0, 1);
        addList("C", 0, 2);
        addItem(b, "Nails", "Metal", 0, 0, 0);
        // Category and suggestion rows for B, to check that they are removed along with the list.
        db().execSQL("INSERT INTO category (list_id, name) VALUES (?, 'Metal')", new Object[]{b});
        db().execSQL("INSERT INTO item_suggestions (list_id, name) VALUES (?, 'Nails')", new Object[]{b});
        start();
        // Selects B, list index 1, so that the deletion affects the open list.
        pick(3);
        assertEquals("B", title());

        // Entry 2 deletes the list after confirmation in the "DL" dialog.
        shadowOf(options(1)).clickOnItem(2);
        AlertDialog dialog = dialog("DL");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the deletion C, which now has B's index, is selected.
        waitFor(() -> title().equals("C"));

        assertEquals("AC", positions());
        // C moves from position 2 to 1 to close the gap.
        assertEquals(1, count("list", "name = 'C' AND position = 1"));
        // Only B had items, categories or suggestions, so the sum is 0 only if all three went with
        // it.
        assertEquals(0, count("item", null) + count("category", null) + count("item_suggestions", null));
        assertEquals(2, MedApplication.getItemTotals().lists.size());
    }

    @Test
    public void changePositionMovesTheListAndShiftsTheOthers() {
        addList("A", 0, 0);
        addList("B", 0, 1);
        addList("C", 0, 2);
        start();
        assertEquals("C", title());

        // Entry 0 of C's options changes its position, and entry 0 of the "DLP" dialog moves it to
        // the front.
        shadowOf(options(2)).clickOnItem(0);
        shadowOf(dialog("DLP")).clickOnItem(0);
        idle();

        // A and B each shift back by one.
        assertEquals("CAB", positions());
        assertEquals("C", title());
        // The stored selection follows the moved list to index 0.
        assertEquals(0, MedApplication.getSettingsStore().getSelectedPosition());
        View row = spinner().getAdapter().getDropDownView(2, null, spinner());
        assertEquals("C", text(row.findViewById(R.id.text)));
    }

    @Test
    public void moveForwardShiftsTheListsInBetweenBack() {
        addList("A", 0, 0);
        addList("B", 0, 1);
        addList("C", 0, 2);
        addList("D", 0, 3);
        start();
        // Selects A.
        pick(2);

        shadowOf(options(0)).clickOnItem(0);
        // A moves from 0 to 2: B and C, in between, each shift forward by one, and D stays.
        shadowOf(dialog("DLP")).clickOnItem(2);
        idle();

        assertEquals("BCAD", positions());
        assertEquals("A", title());
        // The selection follows A to index 2.
        assertEquals(2, MedApplication.getSettingsStore().getSelectedPosition());
    }

    @Test
    public void aStoredPositionPastTheLastListSelectsTheLast() {
        addList("A", 0, 0);
        addList("B", 0, 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("selected_position", 7).commit();
        MedApplication.getSettingsStore().init(RuntimeEnvironment.getApplication());
        start();

        assertEquals("B", title());
        // B is list index 1, at adapter position 3.
        assertEquals(3, spinner().getSelectedItemPosition());
    }

    @Test
    public void upgradeFromVersion2FillsTheCategoriesFromTheItems() {
        // Builds a version-2 database by hand, without the category and item_suggestions tables,
        // in the database file that start then opens.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("meditatus_mlist.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE list(_id integer primary key autoincrement, name text,"
                + " category text, type integer not null, position integer not null)");
        old.execSQL("CREATE TABLE item(_id integer primary key autoincrement, list_id integer not null,"
                + " type integer not null, name text not null, category text, quantity real,"
                + " price_base real, measure_quantity integer, measures_price integer, field text)");
        old.execSQL("INSERT INTO list (name, type, position) VALUES ('Home', 0, 0), ('Work', 0, 1)");
        // Milk and Cheese share Dairy in list 1, Soap has an empty category and Salt a null one.
        old.execSQL("INSERT INTO item (list_id, type, name, category) VALUES (1, 0, 'Milk', 'Dairy'),"
                + " (1, 1, 'Cheese', 'Dairy'), (1, 0, 'Soap', ''), (1, 0, 'Salt', NULL),"
                + " (2, 0, 'Bread', 'Bakery'), (2, 0, 'Butter', 'Dairy')");
        old.setVersion(2);
        old.close();

        start();

        // Three categories result: Dairy once for list 1 despite two items, then Bakery and Dairy
        // for list 2; the empty and null categories add none.
        assertEquals(3, count("category", null));
        assertEquals(1, count("category", "list_id = 1 AND name = 'Dairy'"));
        assertEquals(2, count("category", "list_id = 2"));
        // The upgrade creates no suggestions.
        assertEquals(0, count("item_suggestions", null));
        // Opening the app during start upgrades the database to version 3.
        assertEquals(3, db().getVersion());
    }
}
