package com.calralia.mlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calralia.mlist.adapter.ItemListAdapter;
import com.calralia.mlist.model.ListItem;

import java.util.ArrayList;

/**
 * Keeps the shared items list ordered: unchecked items by category and name, each non-empty
 * category under a header row (type 2), then, with sections on, a divider row (type 3) followed by
 * checked items. List positions are indexes into items.
 */
public class ListSelectionHelper {

  protected final ArrayList<ListItem> items;
  protected final ListView listView;
  /** long press removes the item, click checks it */
  protected boolean removeOnLongPress;
  /** checked positions while selecting, null otherwise */
  public ArrayList<Integer> checkedPositions;
  /** enable/disable item selection */
  protected boolean selectionMode;
  /** adapter for item, category and divider rows */
  protected ItemListAdapter adapter;
  /** list empty space at end */
  private final View footerView;
  /** marks if footer is added */
  private boolean footerShown = false;
  /** adds a divider before the checked items */
  private boolean sectionsEnabled;
  /** the class that should receive callbacks */
  protected final SelectionListener listener;

  /**
   * inflate and attach - constructor
   */
  @SuppressLint("InflateParams")
  public ListSelectionHelper(View view, ArrayList<ListItem> items, ListaFragment listener) {
    this.listView = (ListView) view;
    this.items = items;
    this.listener = listener;
    // Inflated without a parent; it is attached to the list only in configure.
    footerView = listener.getActivity().getLayoutInflater().inflate(R.layout.list_footer_margin, null, false);
    loadSettings();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reports the checked state the ListView holds after the click instead of removing the
        // row.
        if (removeOnLongPress || selectionMode) {
          listener.onItemChecked(items.get(position).type, position, listView.isItemChecked(position));
        }
        else {
          // need manually set checked status to false in case click prevented on section view
          listView.setItemChecked(position, false);
          removeAt(position);
        }
      }

    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Long press removes only when the setting is on and selection is off; otherwise it
        // toggles the check by hand and reports it.
        if (removeOnLongPress && !selectionMode) {
          removeAt(position);
        }
        else {
          boolean checked = ! listView.isItemChecked(position);
          listView.setItemChecked(position, checked);
          listener.onItemChecked(items.get(position).type, position, checked);
        }
        // Returning true consumes the press, so the click listener does not also run for it.
        return true;
      }

    });
  }

  /**
   * @param checked is this for checked items?
   * @return the code for the given checked state
   */
  public static int codeFor(boolean checked) {
    return checked ? 607484 : 623220;
  }

  /**
   * insert at the cursor, adding a category header above if the previous row has another category
   * @return number of elements inserted
   */
  private int insertWithHeader(int cursor, ListItem item) {
    int inserted;
    // && binds before ||, so no header is added for an empty category or when the row above has
    // the same category. The cursor != 0 test keeps get(-1) from running.
    if (item.category.isEmpty() || cursor != 0 && item.category.equals(items.get(cursor - 1).category)) {
      inserted = 1;
    }
    else {
      items.add(cursor, new ListItem(item.category, item.type));
      // The item goes below the header just added.
      cursor ++;
      inserted = 2;
    }
    items.add(cursor, item);
    return inserted;
  }

  /** add checked-items divider if needed */
  private int insertWithDivider(int cursor, ListItem item, ListItem last) {
    // A divider goes before a checked item only when the row above is not checked already, so
    // checked items share one divider.
    if (sectionsEnabled && item.type == 1 && (last == null || last.type != 1)) {
      items.add(cursor, new ListItem(3));
      cursor ++;
    }
    return insertWithHeader(cursor, item);
  }

  /**
   * insert in the middle, checking for type/category, searching for position
   * @return the number of items inserted
   */
  private int insertSorted(ListItem item) {
    int itemCount = items.size();
    if (itemCount == 0) {
      return insertWithDivider(0, item, null);
    }

    int cursor, inserted = 0;
    ListItem last = null;
    for (cursor = 0; cursor < itemCount; cursor ++) {
      last = items.get(cursor);
      // Unchecked items stop at the divider; checked items keep scanning past it.
      if (last.type == 3) {
        if (item.type == 0) {
          break; // found divider
        }
        continue; // checked items go after the divider
      }
      if (item.type != last.type) {
        continue; // don't check category unless types match
      }
      // String.compareTo is case-sensitive, so "apple" sorts after "Zoo". A negative result means
      // this row starts a later category. The item then goes at cursor - 1, the index of that
      // category's header. It gets its own header unless the row above shares its category.
      int compare = item.category.compareTo(last.category);
      if (compare == 0) {
        // Inserted before the first later name; equal names go after the existing ones.
        if (item.name.compareTo(last.name) < 0) {
          items.add(cursor, item);
          inserted ++;
          break; // same category, same type, inserted alphabetically
        }
      }
      else if (compare < 0) {
        // insert before the header of the following category
        inserted += insertWithHeader(cursor - 1, item);
        break;
      }
    }

    // Nothing matched, so the item goes at cursor: either the end of the list or, for an unchecked
    // item, the divider's index.
    if (inserted == 0) {
      inserted = insertWithDivider(cursor, item, last);
    }
    
    return inserted;
  }

  /**
   * add to sorted list, notify adapter of modification
   * @return the number of items inserted
   */
  public int addItem(ListItem item) {
    // configure() must run first; the adapter is only created there.
    int inserted = insertSorted(item);
    adapter.notifyDataSetChanged();
    return inserted;
  }

  /**
   * removes the row at the old position and inserts the item sorted
   * @param oldPosition the position to remove
   * @return the number of rows inserted minus the number of rows removed
   */
  public int updateItem(ListItem item, int oldPosition) {
    // Removing first lets insertSorted work on the list without the old row. The result is the net
    // change: losing an item and its emptied header (-2) then inserting one row (+1) gives -1.
    int inserted = - 1 * removeItem(oldPosition) + insertSorted(item);
    adapter.notifyDataSetChanged();
    return inserted;
  }

  public ListView getListView() {
    return listView;
  }

  /**
   * remove by index, notify the listener and the adapter
   * @param position index of item to remove
   */
  protected void removeAt(int position) {
    // Read before removeItem drops it; the listener also gets the count of removed rows.
    ListItem item = items.get(position);
    listener.onItemRemoved(item, removeItem(position));
    adapter.notifyDataSetChanged();
  }

  /**
   * create adapter
   * @param context pass to initialization of adapter
   */
  public void configure(Context context, boolean enableSections, boolean shouldShowFooter) {
    sectionsEnabled = enableSections;
    adapter = new ItemListAdapter(context, items, enableSections);
    // The footer is added or removed only when the state changes, so repeated configure calls never
    // add it twice.
    if (shouldShowFooter != footerShown) {
      footerShown = shouldShowFooter;
      if (shouldShowFooter) {
        listView.addFooterView(footerView, null, false);
      }
      else {
        listView.removeFooterView(footerView);
      }
    }
    // Each call builds a new adapter with the current sections setting.
    listView.setAdapter(adapter);
  }

  /**
   * checks the given positions after the list has been laid out
   * @param positions the checked positions to restore
   * @param adjustment offset added to each position
   */
  public void checkPositions(final Iterable<Integer> positions, final int adjustment) {
    // Posted so the checks run after the pending layout; positions 0 and 2 with adjustment 1 check
    // rows 1 and 3.
    listView.post(new Runnable() {
      public void run() {
        for (int i : positions) {
          listView.setItemChecked(adjustment + i, true);
        }
      }
    });
  }

  /**
   * enable other settings as well
   */
  public void setSelectionEnabled(boolean selecting) {
    selectionMode = selecting;
    // Each selection session starts with an empty list; leaving it clears the ListView checks and
    // redraws the visible rows.
    if (selectionMode) {
      checkedPositions = new ArrayList<Integer>();
    } else {
      checkedPositions = null;
      listView.clearChoices();
      listView.invalidateViews();
    }
  }

  /**
   * receives removal and check callbacks.
   */
  public interface SelectionListener {

    /**
     * callback after item removed
     * @param item the removed item
     * @param removed number of removed rows
     */
    public void onItemRemoved(ListItem item, int removed);

    /**
     * some menu actions require position and checked status
     * @param type type of the item
     * @param position index of item
     * @param checked is selected, false if unselected
     */
    public void onItemChecked(int type, int position, boolean checked);

  }

  /**
   * removes the row and any category header or divider left without items.
   * @return the number of removed rows
   */
  public int removeItem(int offset) {

    // The category is read before the row is removed.
    String category = items.get(offset).category;
    items.remove(offset);

    // Nothing lies above the first row, so there is no header or divider to clean up.
    if (offset == 0) return 1;

    ListItem metaItem = items.get(offset - 1);
    // Measured after removal: true when the removed row was the last.
    boolean removeHeader = false, endOfList = offset == items.size();
    // The header above is orphaned only when no row of the same category follows.
    if (endOfList || !category.equals(items.get(offset).category)) {
      removeHeader = true;
    }

    int count = 1;
    // Only a header row (type 2) directly above is removed; offset then points at its index.
    if (removeHeader && metaItem.type == 2) {
      items.remove(-- offset);
      // The header was the first row, so nothing above it remains to check.
      if (offset == 0) {
        return 2; // removing first position and header
      }
      count ++;
    }
    // Removing the only checked item from [.., divider, header, item] also drops the header and
    // the divider, returning 3.
    if (endOfList) {
      metaItem = items.get(offset - 1);
      if (metaItem.type == 3) {
        items.remove(offset - 1);
        count ++; // at end, and would leave an orphaned divider
      }
    }

    return count;
  }

  /** reloads the long-press setting */
  public void loadSettings() {
    // Called from the constructor; call it again after the setting changes.
    removeOnLongPress = MedApplication.getSettingsStore().isTapMode();
  }

  /** notify adapter of dataset change */
  public void refresh() {
    adapter.notifyDataSetChanged();
  }

  /** checks the saved positions again after the list has been laid out */
  public void restoreCheckedStates() {
    // Only valid in selection mode, because checkedPositions is null otherwise.
    listView.post(new Runnable() {
      public void run() {
        for (int i: checkedPositions) {
          listView.setItemChecked(i, true);
        }
      }
    });
  }

}
