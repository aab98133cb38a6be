/*
 * Feeds a dropdown of products whose rows each carry a delete button. getView inflates or recycles
 * a row, sets the product name and stores the product in the button's tag; one click listener and
 * one long-click listener are shared by all rows. A plain click only shows a toast. A long press
 * removes the tagged product from this adapter and from the cached categories, deletes it from the
 * database on a background thread according to the mode, and refreshes the autocomplete filtering.
 */
package com.calralia.mlist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.custom.MedAutoCompleteTextView;
import com.calralia.mlist.db.CategoryDao;
import com.calralia.mlist.db.SuggestionDao;
import com.calralia.mlist.presenter.Records;
import com.calralia.mlist.support.ToastHelper;

import java.util.List;

/**
 * handles display and deleting items from simple dropdown menu
 */
public class DropdownAdapter extends ArrayAdapter<Records.Product> {

  private final LayoutInflater inflater;
  private final View.OnClickListener clickListener;
  private final View.OnLongClickListener longClickListener;

  /**
   * mode picks what the long press deletes from the database: 1 deletes suggestions, 2 deletes
   * categories. Any other value only removes the product from the dropdown and the cached
   * categories.
   */
  public DropdownAdapter(Context context, List<Records.Product> objects, int mode, MedAutoCompleteTextView autoCompleteText) {
    // getView is overridden, so rows come from dropdown_item rather than from this resource.
    super(context, android.R.layout.simple_spinner_dropdown_item, objects);
    inflater = LayoutInflater.from(context);
    clickListener = new DeleteClickListener();
    // Both listeners are built once and shared by every row; the long-click one keeps this
    // adapter, the text field and the mode so it can act on whichever product its button is tagged
    // with.
    longClickListener = new DeleteLongClickListener(this, autoCompleteText, mode);
  }

  /**
   * stores reference to view widgets for faster draw cycles
   */
  static class DropdownViewHolder {
    TextView label;
    ImageView button;
  }

  /**
   * dropdown_item.xml
   */
  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    DropdownViewHolder holder;
    if (rowView == null) {
      rowView = inflater.inflate(R.layout.dropdown_item, parent, false);
      holder = new DropdownViewHolder();
      holder.label = (TextView) rowView.findViewById(R.id.text);
      holder.button = (ImageView) rowView.findViewById(R.id.button);
      holder.button.setOnClickListener(clickListener);
      holder.button.setOnLongClickListener(longClickListener);
      // The holder is kept in the row's tag so recycled rows skip the findViewById lookups.
      rowView.setTag(holder);
    }
    else {
      holder = (DropdownViewHolder) rowView.getTag();
    }
    Records.Product product = getItem(position);
    holder.label.setText(product.name);
    // Retagged on every bind, because a recycled button may still hold the product of the row it
    // showed before; the long-click listener reads this tag to know what to delete.
    holder.button.setTag(product);
    return rowView;
  }

  /** click on delete button in dropdown item */
  static class DeleteClickListener implements View.OnClickListener {
    public void onClick(View v) {
      ToastHelper.showToast(R.string.msg_dropdown_delete_click, true);
    }
  }

  /** long click on delete button removes the product from the dropdown */
  private static class DeleteLongClickListener implements View.OnLongClickListener {

    private final DropdownAdapter adapter;
    private final MedAutoCompleteTextView autoCompleteText;
    final int mode;

    DeleteLongClickListener(DropdownAdapter adapter, MedAutoCompleteTextView autoCompleteText, int mode) {
      this.adapter = adapter;
      this.autoCompleteText = autoCompleteText;
      this.mode = mode;
    }

    @Override
    public boolean onLongClick(View v) {
      final Records.Product product = (Records.Product) v.getTag();
      // The product leaves the visible list at once, before the database delete has run.
      adapter.remove(product);
      MedApplication.getItemTotals().getCategories().remove(product);
      // Database deletes run off the calling thread; a mode other than 1 or 2 makes no database
      // call at all.
      new Thread() {
        @Override
        public void run() {
          switch (mode) {
            case 1:
              SuggestionDao.deleteSuggestion(product.id);
              break;
            case 2:
              CategoryDao.deleteCategory(product.id);
              break;
          }
        }
      }.start();
      autoCompleteText.refreshFiltering(); // trigger filter/refresh
      // Returning true consumes the long press, so the button's click listener does not also fire.
      return true;
    }

  }

}
