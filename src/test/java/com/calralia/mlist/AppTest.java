package com.calralia.mlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calralia.mlist.model.ListItem;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: Robolectric creates MedApplication from the manifest, then each
 * test launches MainActivity. The activity is finished after each test, so the app's shared
 * state is released as when the user leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> main;
    /** The last request MainActivity started for a result, and the activity opened for it. */
    protected ShadowActivity.IntentForResult request;
    protected ActivityController<? extends Activity> opened;

    /** Launches MainActivity and waits until the spinner is filled from the database. */
    protected MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View spinner = main.get().findViewById(R.id.spinner);
        waitFor(() -> spinner.getVisibility() == View.VISIBLE);
        return main.get();
    }

    /**
     * Runs the main looper, a frame at a time, until done holds; background work goes on in its
     * own threads.
     */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Runs what the main looper has due in the next frame. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Picks a spinner row as a user does and waits until the picked list is shown. */
    protected void pick(int row) {
        spinner().setSelection(row);
        waitFor(() -> MedApplication.getItemTotals().shoppingList == null
                || main.get().findViewById(R.id.status_progress_bar).getVisibility() != View.VISIBLE);
    }

    protected ListaFragment fragment() {
        return (ListaFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    }

    protected static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /** What AbsListView does on a long press of the row. */
    protected static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** Opens the activity that MainActivity started for a result, as Android would. */
    protected <T extends Activity> T open(Class<T> type) {
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).clearNextStartedActivities();
        ActivityController<T> controller = Robolectric.buildActivity(type, request.intent).setup();
        opened = controller;
        idle();
        return controller.get();
    }

    /** Taps the add button and opens the item screen it starts. */
    protected ItemActivity openNewItem() {
        main.get().findViewById(R.id.button_add_item).performClick();
        return open(ItemActivity.class);
    }

    /** Hands the finished activity's result back to MainActivity. */
    protected void finishInto(Activity activity) {
        assertTrue(activity.isFinishing());
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        idle();
    }

    protected static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected Spinner spinner() {
        return main.get().findViewById(R.id.spinner);
    }

    /** The dialog of the fragment shown under tag, once it is shown. */
    protected AlertDialog dialog(String tag) {
        return dialog(main.get(), tag);
    }

    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        waitFor(() -> fragments.findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
    }

    protected static SQLiteDatabase db() {
        MedApplication.getDatabaseHelper().open();
        return MedApplication.getDatabaseHelper().getDatabase();
    }

    /** Stores a list row as the app would have stored it; returns its id. */
    protected static int addList(String name, int viewMode, int position) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", "");
        values.put("type", viewMode);
        values.put("position", position);
        return (int) db().insert("list", null, values);
    }

    /** Stores an item row; prices are per unit, as ItemActivity stores them. */
    protected static long addItem(int listId, String name, String category, int type,
                                  double quantity, double price) {
        ContentValues values = new ContentValues();
        values.put("list_id", listId);
        values.put("name", name);
        values.put("category", category);
        values.put("type", type);
        values.put("quantity", quantity);
        values.put("price_base", price);
        values.put("measure_quantity", 0);
        values.put("measures_price", 0);
        return db().insert("item", null, values);
    }

    protected static long count(String table, String where) {
        return android.database.DatabaseUtils.queryNumEntries(db(), table, where);
    }

    /** The rows in order: item names, [category] for a header, | for the divider. */
    protected static String rows(ArrayList<ListItem> items) {
        StringBuilder rows = new StringBuilder();
        for (ListItem row : items)
            rows.append(row.type == 2 ? "[" + row.category + "]" : row.type == 3 ? "|" : row.name).append(' ');
        return rows.toString().trim();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @After
    public void leave() {
        if (main == null) return;
        main.get().finish();
        main.pause().stop().destroy();
        // The database closes once the last background writer has released it.
        waitFor(() -> MedApplication.getDatabaseHelper().getDatabase() == null);
    }
}
