/*
 * Shows a menu of actions for one list and forwards the choice to the hosting activity's spinner
 * controller as an action code plus the list. The list is chosen by index through setListIndex.
 * The change-position entry appears only when more than one list exists, so the menu has two or
 * three rows, and the click handler maps row indexes to the same codes in both cases. The index is
 * kept in the saved-instance bundle so a recreated dialog reopens on the same list.
 */
package com.calralia.mlist.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calralia.mlist.MainActivity;
import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.custom.DialogBuilder;
import com.calralia.mlist.custom.MissingDialogFragment;
import com.calralia.mlist.custom.RowClickListener;
import com.calralia.mlist.model.ShoppingList;

/**
 * Shows some options for actions in the lists
 */
public class ListOptionsDialog extends MissingDialogFragment {

    /**
     * Set in onCreateDialog from the activity; null until then.
     */
    RowClickListener listener;

    private int listIndex;

    /**
     * Builds the rows from the list count at dialog creation. A single list has no other position
     * to move to, so it gets only rename and delete.
     */
    private CharSequence[] buildOptions() {
        if (MedApplication.getItemTotals().lists.size() == 1) {
            return new CharSequence[]{getString(R.string.rename), getString(R.string.delete)};
        } else {
            return new CharSequence[]{getString(R.string.change_position), getString(R.string.rename),
                    getString(R.string.delete)};
        }
    }

    /**
     * Defines the list that this context menu is for
     *
     * @param listIndex the list selected in
     * {@link com.calralia.mlist.model.ItemTotals#lists}
     * @return this
     */
    public ListOptionsDialog setListIndex(int listIndex) {
        this.listIndex = listIndex;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("list_index", listIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (!wasCreated()) {
                return createMissingDialog(getActivity());
            }
            listIndex = savedInstanceState.getInt("list_index");
        }
        // The activity must be a MainActivity, or this cast throws.
        listener = ((MainActivity) getActivity()).getSpinnerController();
        // The list object is captured once here, so the click handler acts on this object even if
        // the shared lists change while the dialog is open.
        final ShoppingList list = MedApplication.getItemTotals().lists.get(listIndex);
        final AlertDialog.Builder builder = new DialogBuilder(getActivity());
        String title = list.name;
        // An empty name would leave a blank title, so a fixed string and icon are shown instead.
        if (title.isEmpty()) {
            title = getResources().getString(R.string.ee_missingno);
            builder.setIcon(R.drawable.ic_missingno);
        }
        builder.setTitle(title);
        builder.setItems(buildOptions(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-reads the list count at click time to decide which row layout is showing.
                if (MedApplication.getItemTotals().lists.size() == 1) {
                    // Without the "change position" option the indexes are shifted by one
                    switch (which) {
                        case 0:
                            listener.onRowAction(1, list);
                            break;
                        case 1:
                            listener.onRowAction(2, list);
                            break;
                    }
                    return;
                }
                // With two or more lists the row index equals the action code: row 0 (change
                // position) sends 0, row 1 (rename) sends 1 and row 2 (delete) sends 2, matching
                // the order in buildOptions.
                switch (which) {
                    case 0:
                        listener.onRowAction(0, list);
                        break;
                    case 1:
                        listener.onRowAction(1, list);
                        break;
                    case 2:
                        listener.onRowAction(2, list);
                        break;
                }
            }
        });
        return builder.create();
    }
}
