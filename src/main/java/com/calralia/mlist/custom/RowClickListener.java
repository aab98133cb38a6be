/*
 * A base listener for list rows; subclasses supply the item, row-action and row-change callbacks.
 */
package com.calralia.mlist.custom;

import android.view.View;
import android.widget.AdapterView;

import com.calralia.mlist.model.ShoppingList;

abstract public class RowClickListener implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    abstract public void onItemClick(ShoppingList list);

    abstract public void onRowAction(int action, ShoppingList list);

    abstract public void onRowChanged(int action, int position);

    @Override
    public final void onClick(View v) {
        // The clicked view must carry its ShoppingList as its tag, or the cast fails.
        onItemClick((ShoppingList) v.getTag());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
