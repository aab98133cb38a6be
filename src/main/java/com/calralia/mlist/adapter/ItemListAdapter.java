/*
 * Binds the shared ListItem list into item rows (types 0 and 1, unchecked and checked), category
 * headers (type 2) and divider or other rows. inflateRow creates a row from the item's type, and
 * rows are recycled through ItemViewHolder tags; getItemViewType groups the types so the list only
 * hands back a row from the same group. Colors are read once in the constructor, and applyStyle
 * switches an item row between plain and strike-through styling, either once at inflation or on
 * every bind in compact mode. Only item rows are enabled, so headers and dividers take no clicks.
 */
package com.calralia.mlist.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calralia.mlist.R;
import com.calralia.mlist.Settings;
import com.calralia.mlist.model.ListItem;

import java.util.ArrayList;

/**
 * main list adapter, manages item, category, and divider rows in list
 */
public class ItemListAdapter extends ArrayAdapter<ListItem> {

  private final LayoutInflater inflater;
  /**
   * The same list passed to super; getView and the type methods read it by index, so positions
   * follow whatever the owner has inserted or removed.
   */
  private final ArrayList<ListItem> items;

  private final int
      nameColor, quantityColor, priceColor,
      checkedNameColor, checkedQuantityColor, checkedPriceColor,
      sectionBackground, sectionBackgroundAlt, sectionTextColor, checkedSectionTextColor;
  /**
   * Paint flags of a freshly inflated name view, kept so applyStyle can restore plain text or add
   * strike-through on top of them.
   */
  private int defaultPaintFlags;
  private final boolean largeLayout, // sections enabled or screen width of at least 600
      compactMode; // style applied on each bind

  public ItemListAdapter(Context context, ArrayList<ListItem> objects, boolean sectionsEnabled) {
    super(context, R.layout.list_item, objects);
    inflater = LayoutInflater.from(context);
    this.items = objects;
    nameColor = ContextCompat.getColor(context, R.color.item_name);
    quantityColor = ContextCompat.getColor(context, R.color.item_qty);
    priceColor = ContextCompat.getColor(context, R.color.item_price);
    checkedNameColor = ContextCompat.getColor(context, R.color.item_name_checked);
    checkedQuantityColor = ContextCompat.getColor(context, R.color.item_qty_checked);
    checkedPriceColor = ContextCompat.getColor(context, R.color.item_price_checked);
    sectionBackground = ContextCompat.getColor(context, R.color.bg_section_a);
    sectionBackgroundAlt = ContextCompat.getColor(context, R.color.bg_section_b);
    sectionTextColor = ContextCompat.getColor(context, R.color.section_text);
    checkedSectionTextColor = ContextCompat.getColor(context, R.color.section_text_checked);
    largeLayout = sectionsEnabled || Settings.screenWidth >= 600;
    compactMode = sectionsEnabled;
    // Changes made through this adapter do not notify the list; the owner calls
    // notifyDataSetChanged itself after changing the list.
    setNotifyOnChange(false);
  }

  /**
   * create new view for category header, divider, checked item, or unchecked item
   * @param viewType the type of the item
   * @return view that likely still needs text set
   */
  private View inflateRow(int viewType, ItemViewHolder holder, ViewGroup parent) {
    View rowView;
    switch (viewType) {
      case 0:
      case 1:
        if (largeLayout) {
          rowView = inflater.inflate(R.layout.list_item_large, parent, false);
          // Only the large layout has this group; in the small layout the field stays null, which
          // is why getView checks largeLayout before touching it.
          holder.quantityLayout = (LinearLayout) rowView.findViewById(R.id.layout_item_qty);
        }
        else {
          rowView = inflater.inflate(R.layout.list_item, parent, false);
        }
        holder.name = (TextView) rowView.findViewById(R.id.name);
        holder.quantity = (TextView) rowView.findViewById(R.id.quantity);
        holder.price = (TextView) rowView.findViewById(R.id.price);
        defaultPaintFlags = holder.name.getPaintFlags();
        if (! compactMode) {
          // style is set once here unless it is applied on each bind
          applyStyle(viewType, holder);
        }
        break;
      case 2:
        rowView = inflater.inflate(R.layout.list_section, parent, false);
        holder.name = (TextView) rowView.findViewById(R.id.name);
        break;
      case 3:
        // divider rows share a recycling pool with the rows below, so they get a holder too
      default:
        rowView = inflater.inflate(R.layout.list_section_checked, parent, false);
        holder.name = (TextView) rowView.findViewById(R.id.name);
    }
    rowView.setTag(holder);
    return rowView;
  }

  /** set plain or strike-through colors for normal/checked */
  private void applyStyle(int viewType, ItemViewHolder holder) {
    // Type 0 gets the plain style; any other type passed here gets strike-through and the checked
    // colors.
    if (viewType == 0) {
      holder.name.setPaintFlags(defaultPaintFlags);
      holder.name.setTextColor(nameColor);
      holder.quantity.setTextColor(quantityColor);
      holder.price.setTextColor(priceColor);
    }
    else {
      holder.name.setPaintFlags(defaultPaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
      holder.name.setTextColor(checkedNameColor);
      holder.quantity.setTextColor(checkedQuantityColor);
      holder.price.setTextColor(checkedPriceColor);
    }
  }

  /**
   * @return 0 for items, 1 for category headers, 2 for other rows
   */
  @Override
  public int getItemViewType(int position) {
    // Types 0 and 1 share view type 0, so a recycled row may last have shown the other type;
    // compact mode reapplies the style on each bind.
    switch (items.get(position).type) {
      case 0:
      case 1:
        return 0;
      case 2:
        return 1;
      default:
        return 2;
    }
  }

  /** special holder class for list items */
  static class ItemViewHolder {
    TextView name, quantity, price;
    LinearLayout quantityLayout;
  }

  /**
   * binds item, category and divider rows
   */
  @Override public View getView(int position, View rowView, ViewGroup parent) {

    ListItem item = items.get(position);
    ItemViewHolder holder;
    if (rowView == null) {
      holder = new ItemViewHolder();
      rowView = inflateRow(item.type, holder, parent);
    }
    else {
      holder = (ItemViewHolder) rowView.getTag();
    }

    boolean priceVisible = false;
    switch (item.type) {
      case 2:
        holder.name.setText(item.category);
        if (item.checked) {
          holder.name.setBackgroundColor(sectionBackground);
          holder.name.setTextColor(sectionTextColor);
        }
        else {
          holder.name.setBackgroundColor(sectionBackgroundAlt);
          holder.name.setTextColor(checkedSectionTextColor);
        }
        break;
      case 0:
      case 1:
        if (compactMode) {
          applyStyle(item.type, holder);
        }
        holder.name.setText(item.name);
        // A zero price hides the price view; priceVisible then decides how the quantity and its
        // group are shown.
        if (item.price != 0) {
          priceVisible = true;
          holder.price.setText(item.totalText);
          holder.price.setVisibility(View.VISIBLE);
        }
        else {
          holder.price.setVisibility(View.GONE);
        }
        // Example: price 2 and quantity 0 in the small layout shows the total and a hyphen for
        // quantity; in the large layout the quantity stays hidden but its group is shown because
        // the price is.
        if (item.quantity != 0) {
          holder.quantity.setText(item.quantityText);
          holder.quantity.setVisibility(View.VISIBLE);
        }
        else if (priceVisible && !largeLayout) {
          // a visible price without quantity shows a hyphen in the small layout
          holder.quantity.setText("-");
          holder.quantity.setVisibility(View.VISIBLE);
        }
        else {
          holder.quantity.setVisibility(View.GONE);
        }
        // In the large layout the group holding quantity and price is shown when either has a
        // value and hidden when both are zero.
        if (largeLayout && (item.quantity != 0 || priceVisible)) {
          holder.quantityLayout.setVisibility(View.VISIBLE);
        }
        else if (largeLayout) {
          holder.quantityLayout.setVisibility(View.GONE);
        }
        break;
      case 3:
        // intentionally left blank
        break;
      default:
        // Any type outside 0 to 3 shows a fixed string resource in place of a name.
        holder.name.setText(R.string.ee_missingno);
    }

    return rowView;
  }

  @Override
  public int getViewTypeCount() {
    // ListView requires every value from getItemViewType, here 0 to 2, to be below this count.
    return 3;
  }

  @Override
  public boolean isEnabled(int position) {
    // Only item rows are enabled, so headers and dividers ignore taps and never become checked.
    switch (items.get(position).type) {
      case 0:
      case 1:
        return true;
      default:
        return false;
    }
  }

}
