/*
 * Creates, renames or deletes a shopping list, keeping the database and the cached lists from
 * MedApplication.getItemTotals() in step. setTarget must run before the dialog is shown: it picks
 * the type and either copies the list's fields or computes the next position for a new list, and
 * those fields are saved and restored across recreation. onCreateDialog builds a delete
 * confirmation or, through configureView, a name editor, and the positive button leads to onClick.
 * onClick deletes or saves, logs an event through sendResult and tells the spinner controller
 * which row changed; on a failure it shows a toast and skips both.
 */
package com.calralia.mlist.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.calralia.mlist.MainActivity;
import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.custom.MissingDialogFragment;
import com.calralia.mlist.custom.RowClickListener;
import com.calralia.mlist.custom.ToolbarActivity;
import com.calralia.mlist.db.DatabaseHelper;
import com.calralia.mlist.db.ListDao;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.support.ToastHelper;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Opens a dialog to create, rename or delete a shopping list.
 */
public class ListEditDialog extends MissingDialogFragment implements DialogInterface.OnClickListener {
  /**
   * The listener notified after the dialog's action.
   */
  private RowClickListener listener;
  /**
   * The type of dialog used: 0 new, 1 edit, 2 delete, 3 change.
   */
  private int dialogType;
  /**
   * The identifier of the selected list.
   */
  private int listId;
  /**
   * The name of the selected list.
   */
  private String listName;
  /**
   * The selected shopping list view mode.
   */
  private int viewMode;
  /**
   * The position of the selected shopping list, or the next available
   * position if a new list is being created.
   */
  private int position;
  /**
   * The EditText used to modify the selected list name.
   */
  protected EditText nameInput;

  /**
   * Builds the name editor used by every non-delete type; only type 0 gets the new-list title, and
   * all others, including 3, get the rename title.
   */
  private void configureView(AlertDialog.Builder builder) {
    if (dialogType == 0) {
      builder.setTitle(R.string.list_new);
      // The default name is the list label followed by a 1-based number, so position 3 gives the
      // label plus " 4".
      listName = getString(R.string.list) + " " + (position + 1);
    } else
      builder.setTitle(R.string.list_rename);
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
    nameInput = (EditText) view.findViewById(R.id.edit_text_name);
    ImageView button = (ImageView) view.findViewById(R.id.button_voice);
    // The activity must be a ToolbarActivity or this cast fails.
    VoiceWordsDialog.setupVoiceButton((ToolbarActivity) getActivity(), button);

    builder.setNegativeButton(
        R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Cancel has to close the keyboard itself because the window forces it visible.
            hideKeyboard();
          }
        });
    builder.setPositiveButton(R.string.save, this);
    builder.setView(view);
  }

  /**
   * Saves a new or edited shopping list.
   * @param shoppingList the shopping list model
   * @return {@code true} if the operation succeeded
   */
  private boolean saveList(ShoppingList shoppingList) {
    // position is used directly as an index into the cached lists for both add and get.
    ArrayList<ShoppingList> lists = MedApplication.getItemTotals().lists;
    try {
      if (dialogType == 0) {
        // The id from the insert is stored before the list is added, so the cached entry matches
        // the new row; if the insert throws, the cache is not touched.
        shoppingList.id = ListDao.insertList(shoppingList);
        lists.add(shoppingList.position, shoppingList);
      } else {
        // An edit is saved through moveList to its unchanged position, then the cached entry at
        // that index takes the new values through copyFrom.
        ListDao.moveList(null, shoppingList, shoppingList.position);
        lists.get(shoppingList.position).copyFrom(shoppingList);
      }
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  /** Deletes the selected list inside a transaction. */
  private boolean deleteList() {
    ArrayList<ShoppingList> lists = MedApplication.getItemTotals().lists;
    boolean result = false;
    DatabaseHelper helper = MedApplication.getDatabaseHelper();
    // The database row and the cached entry are removed inside one transaction; endTransaction is
    // told whether both steps got through.
    helper.beginTransaction();
    try {
      ListDao.deleteList(lists, listId, position);
      // Runs only after the database delete returned, so a failed delete leaves the cached lists
      // as they were.
      lists.remove(position);
      result = true;
    } catch (SQLException ignored) {
    }
    helper.endTransaction(result);
    return result;
  }

  private void sendResult() {
    // Logs under a key naming the dialog type, holding the list position; an unknown type logs an
    // empty bundle.
    String key = null;
    Bundle bundle = new Bundle(1);
    switch (dialogType) {
      case 0:
        key = "new";
        break;
      case 1:
        key = "edit";
        break;
      case 2:
        key = "delete";
        break;
      case 3:
        key = "change";
        break;
      default:
        break;
    }
    if (key != null)
      bundle.putInt(key, position);
    ((ToolbarActivity) getActivity()).logEvent("dialog_list", bundle);
  }

  /**
   * Type 0 takes the position after the last cached list (positions 0, 1, 2 give 3, or 0 with no
   * lists) and the view mode from settings. Other types copy id, name, view mode and position from
   * shoppingList, which must then be non-null.
   */
  public ListEditDialog setTarget(int dialogType, ShoppingList shoppingList) {
    if (dialogType == 0) {
      ItemTotals models = MedApplication.getItemTotals();
      if (models.lists.isEmpty())
        position = 0;
      else {
        ArrayList<ShoppingList> lists = models.lists;
        position = lists.get(lists.size() - 1).position + 1;
      }
      viewMode = MedApplication.getSettingsStore().getListViewMode();
    } else {
      listId = shoppingList.id;
      listName = shoppingList.name;
      viewMode = shoppingList.viewMode;
      position = shoppingList.position;
    }
    this.dialogType = dialogType;
    return this;
  }

  /**
   * Moves the cursor after the new text; nameInput exists only after onCreateDialog has run for a
   * non-delete type.
   */
  public void setNameText(CharSequence text) {
    nameInput.setText(text);
    nameInput.setSelection(text.length());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("dialog_type", dialogType);
    outState.putInt("list_id", listId);
    outState.putString("list_name", listName);
    outState.putInt("list_view_mode", viewMode);
    outState.putInt("list_position", position);
    super.onSaveInstanceState(outState);
  }

  protected void hideKeyboard() {
    // The delete dialog never runs configureView, so nameInput is not set for type 2.
    if (dialogType != 2) {
      final InputMethodManager manager
          = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      if (!wasCreated())
        return createMissingDialog(getActivity());
      dialogType = savedInstanceState.getInt("dialog_type");
      listId = savedInstanceState.getInt("list_id");
      listName = savedInstanceState.getString("list_name");
      viewMode = savedInstanceState.getInt("list_view_mode");
      position = savedInstanceState.getInt("list_position");
    }
    if (viewMode == -1) {
      // No view mode set yet: pick the default for the device.
      if (getResources().getBoolean(R.bool.is_tablet))
        viewMode = 1;
      else
        viewMode = 0;
    }
    // Fetched on each creation so that a recreated dialog notifies the current activity's
    // controller; the activity must be a MainActivity.
    listener = ((MainActivity) getActivity()).getSpinnerController();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (dialogType == 2) {
      // The list name goes in by plain text replacement of "%s", not by formatting.
      String message = getString(R.string.msg_delete_list).replace("%s", listName);
      builder.setMessage(message).setTitle(R.string.delete)
          .setNegativeButton(R.string.cancel, null)
          .setPositiveButton(R.string.delete, this);
    } else {
      configureView(builder);
      // Filled after configureView, so a new list shows the generated default name.
      nameInput.setText(listName);
    }
    // Back presses and outside taps do not dismiss the dialog; only its buttons do.
    setCancelable(false);
    Dialog dialog = builder.create();
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    return dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every type except 2, including 3, takes the save path as an edit of an existing list.
    if (dialogType == 2) {
      if (!deleteList()) {
        ToastHelper.showToast(R.string.msg_error_list_delete, false);
        return;
      }
    } else {
      hideKeyboard();
      ShoppingList shoppingList = new ShoppingList();
      shoppingList.name = nameInput.getText().toString();
      shoppingList.viewMode = viewMode;
      shoppingList.description = "";
      shoppingList.id = listId;
      shoppingList.position = position;
      if (!saveList(shoppingList)) {
        ToastHelper.showToast(R.string.msg_error_list_save, false);
        return;
      }
    }
    sendResult();
    // Reached only after a successful delete or save, passing the type and position so the
    // listener can update that row.
    listener.onRowChanged(dialogType, position);
  }

}
