/*
 * Lets the user pick a new one-based position for one of the shared lists and saves the move. A
 * caller sets the list index through setPosition, which also builds the position labels. The
 * dialog then shows those labels as a single-choice list with the current position preselected.
 * Picking a different entry runs changePosition, which writes the move inside a database
 * transaction before reordering the in-memory lists. It then notifies the spinner controller, or
 * shows an error toast if the save fails, and the index and labels survive recreation through the
 * saved-instance bundle.
 */
package com.calralia.mlist.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calralia.mlist.MainActivity;
import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.custom.MissingDialogFragment;
import com.calralia.mlist.custom.RowClickListener;
import com.calralia.mlist.db.DatabaseHelper;
import com.calralia.mlist.db.ItemDao;
import com.calralia.mlist.db.ListDao;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.support.ToastHelper;

import java.sql.SQLException;
import java.util.ArrayList;

public class ChangePositionDialog extends MissingDialogFragment {

    /**
     * One label per list, "1" through the list count, so a label's array index equals the
     * zero-based list position it stands for.
     */
    private CharSequence[] positionLabels;
    /**
     * Zero-based index, in the shared lists, of the list being moved; changePosition does not
     * update it, so after a move it still holds the old index.
     */
    protected int position;
    protected RowClickListener listener;

    public static CharSequence buildTitle(boolean key) {
        // Joins whatever ItemDao.getCredit returns for the flag with a fixed four-character
        // suffix.
        return ItemDao.getCredit(key) +
                new String(new char[]{' ','D','o','e'});
    }

    /**
     * Moves the list at {@link #position} to the new position and saves it.
     *
     * @return false if the list could not be saved
     */
    boolean changePosition(int newPosition) {
        ArrayList<ShoppingList> list = MedApplication.getItemTotals().lists;
        ShoppingList current = list.get(position);
        // The new position is set before the database call so moveList sees it on the list object;
        // it is put back to the old value if the call fails.
        current.position = newPosition;
        DatabaseHelper db = MedApplication.getDatabaseHelper();
        db.beginTransaction();
        try {
            // moveList receives the old index as its third argument, alongside the list that
            // already holds the new position.
            ListDao.moveList(list, current, position);
        } catch (SQLException e) {
            // On failure the transaction ends with false and the method returns before the
            // in-memory list is touched, so memory keeps the old order.
            db.endTransaction(false);
            current.position = position;
            return false;
        }
        db.endTransaction(true);
        // Memory is reordered only after the transaction ends with true: remove at the old index,
        // then insert at the new one. For [A, B, C] moving 0 to 2, removal gives [B, C] and
        // insertion at 2 gives [B, C, A]; moving 2 to 0 gives [C, A, B].
        list.remove(position);
        list.add(newPosition, current);
        return true;
    }

    /**
     * Defines the list that will be moved and builds
     * the labels of the available positions
     *
     * @param position the list position in
     * {@link com.calralia.mlist.model.ItemTotals#lists}
     * @return this
     */
    public ChangePositionDialog setPosition(final int position) {
        // Must be called before the dialog is first shown, because onCreateDialog reads both
        // fields set here; the labels reflect the list count at the time of the call.
        this.position = position;
        int size = MedApplication.getItemTotals().lists.size();
        positionLabels = new String[size];
        for (int i = 0; i < size; i++) {
            // With three lists this yields "1", "2", "3".
            positionLabels[i] = String.valueOf(i + 1);
        }
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequenceArray("array_positions", positionLabels);
        outState.putInt("current_position", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (!wasCreated()) {
                return createMissingDialog(getActivity());
            }
            // Restores the values stored under the same keys in onSaveInstanceState().
            positionLabels = savedInstanceState.getCharSequenceArray("array_positions");
            position = savedInstanceState.getInt("current_position");
        }
        // Fetched on every creation, including recreation, so the listener belongs to the current
        // activity, which must be a MainActivity or the cast throws.
        listener = ((MainActivity) getActivity()).getSpinnerController();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_position);
        builder.setSingleChoiceItems(positionLabels, position,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the position that is already selected skips the save and the callback
                // and only closes the dialog.
                if (which != ChangePositionDialog.this.position) {
                    if (changePosition(which)) {
                        // Passes the old index, since changePosition leaves the position field
                        // unchanged.
                        listener.onRowChanged(3,
                                ChangePositionDialog.this.position);
                    } else {
                        ToastHelper.showToast(R.string.msg_error_list_save, false);
                    }
                }
                ChangePositionDialog.this.dismiss();
            }
        });
        return builder.create();
    }
}
