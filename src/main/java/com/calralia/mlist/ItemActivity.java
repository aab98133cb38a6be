/*
 * Edits one shopping-list item, either a new one or listData.currentItem taken from
 * MedApplication, and writes it to the database. The form state lives in a ParcelableState that
 * the text watchers and spinner listeners update as the user types, and each change goes through
 * updateTotalPrice to recompute and show the total. loadState must run after the views are looked
 * up and before setupListeners, because the listeners read item and the spinners that loadState
 * configures. Saving checks for duplicate names and an overflowing total, then inserts or updates
 * through ItemDao and records the name and category in the Records presenter for suggestions. It
 * stores the result back into listData.currentItem and returns the item position to the caller.
 */
package com.calralia.mlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calralia.mlist.adapter.DropdownAdapter;
import com.calralia.mlist.custom.MedAutoCompleteTextView;
import com.calralia.mlist.custom.SimpleTextWatcher;
import com.calralia.mlist.custom.ToolbarActivity;
import com.calralia.mlist.db.ItemDao;
import com.calralia.mlist.dialog.VoiceWordsDialog;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.model.ListItem;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.model.Units;
import com.calralia.mlist.presenter.Records;
import com.calralia.mlist.support.ParcelableState;
import com.calralia.mlist.support.ToastHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Implements a dialog for adding or editing items from a list.
 */
public class ItemActivity extends ToolbarActivity implements
        VoiceWordsDialog.WordPickListener, Records.SuggestListener {
    private EditText quantityEdit;
    protected EditText priceEdit;

    // text view showing the total price
    private TextView totalPriceView;

    protected Spinner measureQtySpinner, measurePriceSpinner;
    /**
     * Index selected in the price-unit spinner. It is saved across recreation and taken from
     * Units.unitGroups whenever the quantity unit changes.
     */
    protected int pricePosition;

    private ImageView voiceButton;
    private MedAutoCompleteTextView nameEdit;
    private MedAutoCompleteTextView categoryEdit;

    private Records suggestPresenter;
    /**
     * Backs measureAdapter and is refilled in place for the current quantity unit, so the adapter
     * must be notified after each refill.
     */
    protected final ArrayList<String> measureNames = new ArrayList<>();
    protected ArrayAdapter measureAdapter;
    /**
     * Totals and item lists of the open list, shared through MedApplication. currentItem is both
     * the item to edit and the place where the saved result is left.
     */
    private ItemTotals listData;
    /**
     * Working copy of the form, parcelled into the saved-state bundle so edits survive recreation.
     */
    protected ParcelableState item;

    /**
     * Both separators come from ShoppingList.quantityFormat and are stripped from the price text
     * before it is parsed again.
     */
    protected String decimalSeparator;
    protected String groupingSeparator;

    /**
     * Stays null until the options menu is created, which is why the name watcher checks for null.
     */
    protected MenuItem saveItem;
    boolean suggestEnabled;

    /**
     * A case-insensitive linear scan that returns false for an empty list.
     */
    private boolean containsName(
            final Iterable<ListItem> listItems,
            final String name) {
        for (ListItem listItem : listItems) {
            if (name.equalsIgnoreCase(listItem.name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches both pendingItems and summaryItems, so a name clashes with any item already in the
     * list; for example, "Milk" clashes with "milk".
     */
    private boolean isDuplicateName(final String name) {
        return containsName(listData.pendingItems, name)
                || containsName(listData.summaryItems, name);
    }

    /**
     * Function to load the data when the activity is created for the first
     * time. Since the savedInstanceState is null then we go and read the values
     * from the current item.
     *
     * @param savedInstanceState the outState from a call ot
     *                           onSavedInstanceState
     */
    private void loadState(final Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            // On first creation the form comes from listData.currentItem, and null there means a
            // new item of type 0.
            final ListItem oldItem = listData.currentItem;

            if (oldItem == null) {
                // if no item is set, then initialize
                item = new ParcelableState();
                item.type = 0;
            } else {
                item = new ParcelableState(oldItem);
                // The spinner index is not the stored price unit itself but the Units.unitGroups
                // entry found by it.
                pricePosition = Units.unitGroups[oldItem.priceUnit];

            }

            // add extra data to parcel
            final Bundle extras = getIntent().getExtras();
            // list_id and item_position fall back to 0 when the intent extras lack them.
            item.listId = extras.getInt("list_id", 0);
            item.position = extras.getInt("item_position", 0);

            // populate inputs if an item edit
            if (!item.isNewItem()) {

                nameEdit.append(item.name);
                categoryEdit.setText(item.category);
                quantityEdit.setText(new DecimalFormat("#0.####")
                        .format(item.quantity));
            }

            // This runs before setupListeners, so the formatted price is written without passing
            // through the price watcher.
            priceEdit.setText(ShoppingList.priceFormat.format(item.price));

        } else {

            // just restore previous state
            item = savedInstanceState.getParcelable("item");
            // On recreation both the working item and the spinner index come back from the bundle,
            // so neither the intent nor currentItem is read again.
            pricePosition = savedInstanceState.getInt("sp_price_position");
        }

        // The quantity spinner is set up first because the price choices depend on
        // item.quantityUnit.
        setupMeasureSpinner();
        setupMeasurePriceSpinner();
        Units.fillChoices(measureNames, item.quantityUnit);
    }

    /**
     * Log the event and the values
     * @param added true if item was added, false if updated
     */
    private void logItemSaved(ListItem item, boolean added){
        // Each flag is 1 when the value is present and 0 otherwise. "unit" joins the two unit
        // indexes; for example, quantity unit 2 and price unit 1 give "2 / 1".
        final Bundle bundle = new Bundle(5);
        bundle.putInt("has_catg", TextUtils.isEmpty(item.category) ? 0 : 1);
        bundle.putInt("has_qtd", item.quantity == 0 ? 0 : 1);
        bundle.putInt("has_price", item.total == 0 ? 0 : 1);
        bundle.putString("unit", String.valueOf(item.quantityUnit)+" / "+String.valueOf(item.priceUnit));
        logEvent(added ? "item_added" : "item_edited", bundle);
    }

    /**
     * Function to save the data when the user clicks the save button.
     *
     * @param item the item in which the data is to be recorded.
     */
    private void saveItem(final ParcelableState item) {
        // get new data
        final String newName = nameEdit.getText().toString();

        // isNewItem() true takes the insert path and always checks duplicates; an edit checks
        // only when the name changed ignoring case, so a case-only rename passes.
        if ((item.isNewItem() || !newName.equalsIgnoreCase(item.name))
                && isDuplicateName(newName)) {
            ToastHelper.showToast(R.string.msg_item_duplicate, true);
            return;
        }

        // if editing
        boolean isNewName = true;
        boolean shouldCheckDuplicate = false;

        if (!item.isNewItem()) {

            // isNewName compares case-sensitively, while the duplicate check ignores case.
            // Renaming "milk" to "Milk" therefore counts as a new name for suggestions but skips
            // the duplicate check.
            isNewName = !newName.equals(item.name);
            shouldCheckDuplicate = isNewName
                    && !newName.equalsIgnoreCase(item.name);
        } else {

            // always check duplicates for a new item
            shouldCheckDuplicate = true;
        }

        // check the list for a possible duplicate
        if (shouldCheckDuplicate && isDuplicateName(newName)) {
            ToastHelper.showToast(R.string.msg_item_duplicate, true);
            return;
        }

        // create the item to save
        final ListItem savedItem = new ListItem();
        savedItem.type = item.type;
        savedItem.name = newName;
        savedItem.category = categoryEdit.getText().toString();
        savedItem.quantity = item.quantity;
        savedItem.price = item.price;
        savedItem.quantityUnit = item.quantityUnit;
        savedItem.priceUnit = item.priceUnit;
        savedItem.total = item.total;
        savedItem.totalText = item.totalText;

        // The quantity text is derived only after all numeric fields have been copied, since it is
        // built from them.
        savedItem.updateQuantityText();

        // error very big total
        if (listData.total >= Long.MAX_VALUE - savedItem.total) {
            // Refused when adding savedItem.total would pass Long.MAX_VALUE. The test is written
            // as a subtraction so that it cannot overflow itself: with an item total of 10, any
            // list total at or above Long.MAX_VALUE minus 10 lands here and nothing is written.
            ToastHelper.showToast(R.string.msg_error_total_price, true);
            return;
        }

        // Both paths write these columns; list_id and type are added only for an insert.
        final ContentValues values = new ContentValues();
        values.put("name", savedItem.name);
        values.put("category", savedItem.category);
        values.put("quantity", savedItem.quantity);
        values.put("price_base", savedItem.price);
        values.put("measure_quantity", savedItem.quantityUnit);
        values.put("measures_price", savedItem.priceUnit);

        if (item.isNewItem()) {

            // insert new item in the DB
            values.put("list_id", item.listId);
            values.put("type", savedItem.type);
            savedItem.id = new ItemDao().insertItem(values);

            // insertItem returns -1 on failure, and the early return keeps the form open with the
            // input intact.
            if (savedItem.id == -1) {
                ToastHelper.showToast(R.string.msg_error_item_save, true);
                return;
            }

            ToastHelper.showToast(R.string.msg_item_added, false);

            // reset position
            item.position = -1;

            // remember name and category
            suggestPresenter.addName(newName);
            suggestPresenter.addCategory(item.listId, savedItem.category);

        } else {

            // reuse id
            savedItem.id = item.id;

            // insert updated values into the DB
            if (new ItemDao().updateItem(item.id, item.listId, values)) {

                // updateItem returns false on failure. In that case neither suggestions nor the
                // shared state change, and the screen stays open.
                ToastHelper.showToast(R.string.msg_item_saved, false);

            } else {
                ToastHelper.showToast(R.string.msg_error_item_save, true);
                return;
            }

            // remember name
            if (isNewName) {
                suggestPresenter.addName(newName);
            }

            // remember new category
            if (!savedItem.category.equals(this.item.category)) {

                // The parameter item is this.item, so the comparison is against the category
                // loaded at start, and an unchanged category is not recorded again.
                suggestPresenter.addCategory(item.listId, savedItem.category);
            }
        }

        // Leaving the saved item in the shared totals lets the caller read it back after
        // RESULT_OK.
        listData.currentItem = savedItem;

        // item_position is the original position for an edit and -1 after an insert.
        setResult(Activity.RESULT_OK,
                new Intent().putExtra("item_position", item.position));



        // isNewItem() true logs item_added, otherwise item_edited.
        logItemSaved(savedItem, item.isNewItem());

        // Reached only when every check and the database write succeeded; each earlier return
        // leaves the activity open.
        finish();
    }

    /**
     * Reading quantity
     * @return quantity
     */
    private double readQuantity() {
        // Commas become dots first, and then only the last dot is kept as the decimal point, so
        // "1.234,5" turns into "1.234.5" and then "1234.5".
        String value = quantityEdit.getText().toString().replace(',', '.');
        for (int i = value.length() - 1; i >= 0; --i) {
            // keep the last dot as decimal separator and remove the
            // dots before it
            if (value.charAt(i) == '.') {
                value = value.substring(0, i).replace(".", "")
                        + value.substring(i, value.length());
                break;
            }
        }

        // Empty or unparsable text, such as "" or "abc", reads as 0.0 instead of throwing.
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    private void setupMeasurePriceSpinner() {
        // The choices are refilled for the current quantity unit before the adapter is built over
        // the shared list, and then the saved pricePosition is selected.
        Units.fillChoices(measureNames, item.quantityUnit);
        measureAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, measureNames);
        measureAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        measurePriceSpinner.setAdapter(measureAdapter);
        measurePriceSpinner.setSelection(pricePosition);
    }

    private void setupMeasureSpinner() {
        final ArrayAdapter adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, Units.unitNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        measureQtySpinner.setAdapter(adapter);
        // Quantity unit values double as positions in Units.unitNames.
        measureQtySpinner.setSelection(item.quantityUnit);
    }

    private void setupListeners() {
        VoiceWordsDialog.setupVoiceButton(this, voiceButton);

        // MedAutoCompleteTextView
        nameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // null menu not created
                if (null == saveItem) return;
                // The save action is enabled exactly while the name is non-empty.
                final boolean filled = s.length() > 0;
                if (filled) {
                    if (!saveItem.isEnabled()) {
                        saveItem.setEnabled(true);
                    } // else nothing to do, already enabled
                } else {
                    saveItem.setEnabled(false);
                }
            }
        });

        // QuantityEditText -> TotalPrice
        quantityEdit.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                // Any change to the quantity text recomputes the total through readQuantity.
                updateTotalPrice();
            }

        });

        // PriceEditText -> Listener
        priceEdit.addTextChangedListener(new SimpleTextWatcher() {

            // Distance of the cursor from the end of the text, measured before an edit so that it
            // survives reformatting that changes the length.
            private int cursorOffset;
            // avoid recursive calls by flagging out change
            private boolean ignoreChange = false;

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {
                if (!ignoreChange) {
                    // save cursor offset
                    cursorOffset = s.length() - priceEdit.getSelectionEnd();
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // Reformatting with setText re-enters this watcher. The flag makes that second
                // call only restore the cursor, clamped at 0, instead of parsing again.
                if (ignoreChange) {
                    // restore cursor offset
                    int selectionEnd = s.length() - cursorOffset;
                    if (selectionEnd < 0)
                        selectionEnd = 0;

                    priceEdit.setSelection(selectionEnd);

                    // reset flag
                    ignoreChange = false;
                } else {

                    // add left zeros and cents point
                    String priceStr = "00"
                            + s.toString()
                            .replace(groupingSeparator, "")
                            .replace(decimalSeparator, "");

                    // The last two digits are always cents. With a dot as decimal separator,
                    // typing 4 after "1.23" leaves "1234", padded to "001234" and then "0012.34",
                    // so the price becomes 12.34. Clearing the field gives "00", then ".00", which
                    // is 0.
                    priceStr = new StringBuilder(priceStr).insert(
                            priceStr.length() - 2, ".").toString();

                    try {
                        item.price = Double.parseDouble(priceStr);
                    } catch (NumberFormatException ignored) {
                        item.price = 0;
                    }

                    // The flag must be set before setText, so that the nested callback is treated
                    // as the formatting pass.
                    ignoreChange = true;

                    // format the string again
                    priceEdit.setText(ShoppingList.priceFormat
                            .format(item.price));

                    updateTotalPrice();
                }
            }
        });

        // The listener is registered from a posted runnable, so it is attached only after the
        // current main-thread message, including onCreate, has finished.
        measureQtySpinner.post(new Runnable() {
            @Override
            public void run() {
                measureQtySpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(
                                    final AdapterView<?> parent,
                                    final View view, final int pos, final long id) {
                                item.quantityUnit = pos;
                                // A new quantity unit refills the price choices in place and takes
                                // the new price position from Units.unitGroups; the adapter is
                                // then notified so the spinner shows the new list.
                                Units.fillChoices(measureNames, pos);
                                measureAdapter.notifyDataSetChanged();
                                pricePosition = Units.unitGroups[pos];
                                measurePriceSpinner.setSelection(pricePosition,
                                        true);
                                // When the price spinner holds pricePosition, the price unit is
                                // taken from the refilled list at that index and the total is
                                // refreshed.
                                if (pricePosition == measurePriceSpinner
                                        .getSelectedItemPosition()) {
                                    item.setPriceUnit(measureNames
                                            .get(pricePosition));
                                    updateTotalPrice();
                                }

                            }

                            public void onNothingSelected(
                                    final AdapterView<?> parent) {

                            }
                        });

            }
        });

        measurePriceSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view, final int pos, final long id) {
                        // A direct price-unit choice stores the position, passes the chosen name
                        // to setPriceUnit and recomputes the total.
                        pricePosition = pos;
                        item.setPriceUnit(measureNames.get(pos));
                        updateTotalPrice();

                    }

                    public void onNothingSelected(
                            final AdapterView<?> parent) {

                    }
                });

    }

    @Override
    public void onWordPicked(final CharSequence newName) {
        nameEdit.setText(newName);
        // place the cursor at the end of the text
        nameEdit.setSelection(newName.length());
    }

    /**
     * Function goes for product name
     *
     * @param names list with product names.
     */
    @Override
    public void onProductsLoaded(final ArrayList<Records.Product> names) {
        // Each load replaces the name dropdown with a new adapter over the given products.
        nameEdit.setAdapter(new DropdownAdapter(this, names, 1, nameEdit));
    }

    /**
     * Function goes for product category
     */
    @Override
    public void onDataChanged() {
        // The category dropdown is rebuilt from listData rather than from data passed in by the
        // presenter.
        categoryEdit.setAdapter(new DropdownAdapter(this,
                listData.getCategories(), 2, categoryEdit));
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Only request code 20 with RESULT_OK is handled; any other result is ignored.
        if (requestCode == 20
                && resultCode == Activity.RESULT_OK) {

            final ArrayList<String> words = VoiceWordsDialog.getResults(data);
            VoiceWordsDialog.logRecognized(this, words.size());
            // Exactly one recognized word fills the name directly, capitalized. Any other count,
            // including zero, opens the word picker once the activity resumes.
            if (words.size() == 1) {
                onWordPicked(VoiceWordsDialog.capitalize(words.get(0)));
            } else {
                // show the dialog once resumed
                runOnResume(new Runnable() {
                    @Override
                    public void run() {
                        final VoiceWordsDialog dialog = new VoiceWordsDialog();
                        dialog.showWords(getSupportFragmentManager(), words);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create presenter before try finish
        suggestPresenter = new Records(this);

        // get data from package
        listData = MedApplication.getItemTotals();
        // onDestroy dereferences suggestPresenter, so it is created before this early finish.
        // Without list data the screen can neither load nor save, so it closes.
        if (null == listData){
            logEvent("item_data_missing");
            suggestPresenter.destroy();
            finish();
            return;
        }

        suggestEnabled = MedApplication.getSettingsStore().isSuggestItems();

        initLayout(R.layout.dialog_item, true);

        final DecimalFormatSymbols symbols = ShoppingList.quantityFormat
                .getDecimalFormatSymbols();
        decimalSeparator = String.valueOf(symbols.getDecimalSeparator());
        groupingSeparator = String.valueOf(symbols.getGroupingSeparator());
        nameEdit = (MedAutoCompleteTextView) findViewById(R.id.edit_text_name);
        voiceButton = (ImageView) findViewById(R.id.button_voice);
        categoryEdit = (MedAutoCompleteTextView) findViewById(R.id.edit_text_category);
        quantityEdit = (EditText) findViewById(R.id.edit_text_quantity);
        priceEdit = (EditText) findViewById(R.id.edit_text_price);
        measureQtySpinner = (Spinner) findViewById(R.id.spinner_measure_qty);
        measurePriceSpinner = (Spinner) findViewById(R.id.spinner_measure_price);
        totalPriceView = (TextView) findViewById(R.id.text_total_price);
        // loadState needs every view looked up first. setupListeners runs after it so that the
        // loaded text does not trigger the watchers.
        loadState(savedInstanceState);

        // A new item starts with quantity text "0", while an edit keeps the text loadState wrote
        // and gets the edit title.
        if (item.isNewItem()) {
            // by default set the quantity to 0 if a new item
            quantityEdit.setText("0");
        } else {
            setTitle(R.string.item_edit);
        }

        setupListeners();

        // Suggestions load for this list, following the stored setting.
        suggestPresenter.load(item.listId, suggestEnabled);
        categoryEdit.setForceFilter();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.dialog_item, menu);
        saveItem = menu.findItem(R.id.action_save);

        // Screens at least 500dp wide show an icon for the save action.
        if (getResources().getConfiguration().screenWidthDp >= 500) {
            saveItem.setIcon(R.drawable.ic_menu_done);
        }
        // For an edit or after recreation the name may already be filled before the menu exists,
        // while the watcher was skipping its work, so the save action is enabled here.
        if (null != nameEdit && !nameEdit.getText().toString().isEmpty()) {
            saveItem.setEnabled(true);
        }
        menu.findItem(R.id.action_suggest_items).setChecked(suggestEnabled);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When finishing, the presenter is released; on a configuration change it is only detached
        // from this activity.
        if (isFinishing()) {
            suggestPresenter.destroy();
        } else {
            // just detach presenter from activity
            suggestPresenter.detach();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The parameter named item hides the field, which is why the save case passes this.item.
        switch (item.getItemId()) {
            case R.id.action_save:
                saveItem(this.item);
                return true;

            case R.id.action_suggest_items:
                // The new state is the inverse of the current check mark. It is stored and passed
                // to the presenter, and switching it off also empties the name dropdown.
                suggestEnabled = !item.isChecked();
                item.setChecked(suggestEnabled);
                MedApplication.getSettingsStore().setSuggestItems(suggestEnabled);
                suggestPresenter.setEnabled(suggestEnabled);
                if (!suggestEnabled && nameEdit.getAdapter() != null) {
                    ((DropdownAdapter) nameEdit.getAdapter()).clear();
                }
                return true;
            case R.id.action_clear_items_history:
                suggestPresenter.clearHistory();
                if (nameEdit.getAdapter() != null) {
                    ((DropdownAdapter) nameEdit.getAdapter()).clear();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys must match the ones loadState reads on recreation.
        outState.putParcelable("item", item);
        outState.putInt("sp_price_position", pricePosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Update total price from item values
     */
    void updateTotalPrice() {

        // update totals
        item.quantity = readQuantity();
        // recalculate works from the quantity just read together with the current price and units.
        item.recalculate();

        // With no total text, the view shows "-" when the price is zero and a quote-mark string
        // otherwise; when total text exists, it is shown as computed.
        final String price = (item.totalText == null && item.price != 0) ?
                "\"" : (item.totalText != null ?
                        item.totalText : "-");
        totalPriceView.setText(price);
    }
}
