/*
 * Asks the user to confirm a delete on the shopping list and, on confirmation, passes the action
 * id back to the list fragment found in the fragment manager. withArgs must be called on a fresh
 * instance before it is shown. After a recreation, the action id and item count are read back from
 * the saved bundle instead. The fragment reference is looked up each time the dialog is built and
 * dropped in onDestroyView.
 */
package com.calralia.mlist.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calralia.mlist.ListaFragment;
import com.calralia.mlist.R;
import com.calralia.mlist.custom.MissingDialogFragment;

/**
 * Dialog presented to confirm items delete actions.
 */
public class DeleteItemsDialog extends MissingDialogFragment {
  /**
   * The hosting ListaFragment.
   */
  protected ListaFragment listFragment;
  /**
   * The type of delete action.
   */
  protected int actionId;
  /**
   * The number of items to delete selected.
   */
  private int quantity;

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the reference so the dialog does not hold the hosting fragment after its view is gone;
    // onCreateDialog looks it up again.
    listFragment = null;
  }

  /**
   * Called to set specific arguments.
   * @param anActionId the type of menu action
   * @param itemQuantity the number of items to be deleted
   * @return this instance
   */
  public DeleteItemsDialog withArgs(int anActionId, int itemQuantity) {
    actionId = anActionId;
    quantity = itemQuantity;
    return this;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putInt("action_id", actionId);
    bundle.putInt("quantity", quantity);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A null bundle means a first show, where withArgs has already set the fields.
    if (savedInstanceState != null) {
      // When wasCreated() is false, the createMissingDialog result is returned and the saved
      // fields are not read.
      if (!wasCreated())
        return createMissingDialog(getActivity());
      actionId = savedInstanceState.getInt("action_id");
      quantity = savedInstanceState.getInt("quantity");
    }
    listFragment = (ListaFragment) getFragmentManager().findFragmentById(R.id.list_fragment);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (actionId == R.id.action_item_delete_all) {
        builder.setTitle(R.string.delete).setMessage(R.string.msg_delete_items_all);
    } else if (actionId == R.id.action_item_delete_checked) {
      builder.setMessage(R.string.msg_delete_items_checked);
    } else {
        // Any other action is treated as deleting a counted set of items: quantity both selects
        // the plural form and fills its format argument, so 3 gives the plural text for a count of
        // 3 with 3 in it.
        builder.setMessage(getResources().getQuantityString(R.plurals.msg_delete_item, quantity, quantity));
    }
    // Only the single-item delete action gets a Delete button; delete all and delete checked get
    // OK.
    int buttonId = actionId != R.id.action_item_delete ? R.string.ok : R.string.delete;
    builder.setPositiveButton(
        buttonId, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Runs the same action id on the list fragment; the null negative listener lets Cancel
            // just dismiss.
            listFragment.runActionItem(actionId);
          }
        });
    builder.setNegativeButton(R.string.cancel, null);
    return builder.create();
  }

}
