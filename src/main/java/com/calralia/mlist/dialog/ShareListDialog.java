/*
 * Formats the current list as plain text and hands it to another app through a send chooser. The
 * dialog only asks which of two views to share. share reads the shared item totals and writes a
 * header with the list name, the pending rows, optionally the checked rows, and a signature line.
 * appendItems renders each row by its numeric type, and the dialog's first option selects the
 * simple view.
 */
package com.calralia.mlist.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.custom.MissingDialogFragment;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.model.ListItem;
import com.calralia.mlist.model.ShoppingList;

/**
 * Builds a dialog that shares the current list as plain text
 * through another app.
 */
public class ShareListDialog extends MissingDialogFragment {

    /**
     * Static and independent of the dialog's state, so it can be called directly with any
     * activity.
     */
    public static void share(Activity context, boolean simpleView) {
        ItemTotals listData = MedApplication.getItemTotals();

        StringBuilder text = new StringBuilder("** ");
        text.append(listData.shoppingList.name);
        text.append(" **\n");

        // Without the simple view, appendItems stops at the first type-3 row it meets, so later
        // rows are left out.
        appendItems(text, listData.pendingItems, simpleView, listData.dividerPosition);
        // Also appends the checked rows when they are requested and present
        if (simpleView && !listData.shoppingList.isSingleListMode() && listData.checkedCount != 0) {
            // Adds an empty line between the two sections unless dividerPosition is zero.
            if (listData.dividerPosition != 0) {
                text.append("\n");
            }
            // simpleView is passed as true because this branch runs only in the simple view.
            appendItems(text, listData.summaryItems, true, listData.dividerPosition);
        }

        // The signature is a localized format string filled with the app name and placed after an
        // empty line.
        String signature = String.format(
                context.getString(R.string.text_send_signature),
                context.getString(R.string.app_name));
        text.append("\n\n").append(signature);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());

        // A chooser is always shown, so the user picks the target app each time.
        context.startActivity(Intent.createChooser(sendIntent,
                context.getString(R.string.text_choose_app_send_list)));
    }

    /**
     * Appends one line per row. Types 0 and 1 become "- " and "* " bullets with an optional
     * quantity, type 2 becomes an upper-cased category header ending in a colon, type 3 is a
     * separator, and any other type adds nothing.
     */
    private static void appendItems(StringBuilder text, Iterable<ListItem> items,
            boolean simpleView, int separatorCount) {

        for (ListItem item : items) {
            switch (item.type) {
                case 0:
                case 1:
                    text.append(item.type == 0 ? "\n- " : "\n* ")
                    .append(item.name);
                    // The quantity is dropped when it is zero, or when it is exactly one with unit
                    // 0; continue then moves to the next row, just as the break below does. A
                    // type-0 row "Milk" with quantity 1 and unit 0 gives "- Milk" on a new line,
                    // while quantity 2 adds the formatted 2 in parentheses.
                    if (item.quantity == 0 || (item.quantityUnit == 0 && item.quantity == 1)) {
                        continue;
                    }
                    // Unit 0 prints the number through the shared quantityFormat; any other unit
                    // uses the item's own quantityText instead.
                    text.append(" (").append(item.quantityUnit == 0
                            ? ShoppingList.quantityFormat.format(item.quantity)
                            : item.quantityText).append(")");
                    break;
                case 3:
                    // In the simple view the row becomes an empty line, but only when
                    // separatorCount is nonzero. In the full view the method returns, and rows
                    // after it are not written.
                    if (simpleView) {
                        if (separatorCount != 0) {
                            text.append("\n");
                        }
                    } else {
                        return;
                    }
                    break;
                case 2:
                    text.append("\n").append(item.category.toUpperCase()).append(":");
                    break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && !wasCreated()) {
            return createMissingDialog(getActivity());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.list_share);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(R.array.dialog_send_list_items,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 of the item array shares the simple view; any other row shares the full
                // view.
                share(getActivity(), which == 0);
                dismiss();
            }
        });
        // Back presses do not close the dialog; only the cancel button or a row choice does.
        setCancelable(false);
        return builder.create();
    }
}
