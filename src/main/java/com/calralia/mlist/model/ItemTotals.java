package com.calralia.mlist.model;

import android.database.Cursor;

import com.calralia.mlist.presenter.Records.Product;

import java.util.ArrayList;

public class ItemTotals {
  public int checkedCount;
  public int itemCount;
  public long total;
  public long checkedTotal;
  public final ArrayList<ListItem> pendingItems = new ArrayList<>(10);
  public final ArrayList<ListItem> summaryItems = new ArrayList<>(10);
  public final ArrayList<ShoppingList> lists = new ArrayList<>(3);

  public ListItem currentItem;
  public int dividerPosition;
  public ShoppingList shoppingList;

  private int listId;
  private ArrayList<Product> categories;

  public ArrayList<Product> getCategories() {
    return categories;
  }

  /**
   * Matches the literal text "null", not a null reference. A null argument returns false.
   */
  public static boolean isNullString(final String text) {
    return "null".equals(text);
  }

  public void setCategories(int selectedId, ArrayList<Product> selectedCategories) {
    listId = selectedId;
    categories = selectedCategories;
  }

  /**
   * Loads shopping list items from a database cursor.
   * @param result the result set returned from a database query
   * @param out the list that receives the items and the inserted header rows
   */
  public void loadItems(Cursor result, ArrayList<ListItem> out) {
    // The starting previous item decides whether a type-3 row opens the list. In simple view, -666
    // matches no row type, so the first non-zero row always gets one. Otherwise a leading type-1
    // row gets none.
    ListItem previousItem;
    if (shoppingList.isSingleListMode())
      previousItem = new ListItem(-666);
    else
      previousItem = new ListItem(1);
    ListItem nextItem;
    out.ensureCapacity(result.getCount());
    while (result.moveToNext()) {
      nextItem = new ListItem(result);
      if (nextItem.type == 0)
        ++dividerPosition;
      else {
        if (previousItem.type != nextItem.type) {
          previousItem = new ListItem(3);
          out.add(previousItem);
        }
        // Every row whose type is not 0 is counted as checked here.
        ++checkedCount;
        checkedTotal += nextItem.total;
      }
      // The category column must be non-null, or equals() throws. An empty category adds no header
      // but still becomes the previous item.
      if (!nextItem.category.equals(previousItem.category)) {
        if (!nextItem.category.isEmpty()) {
          out.add(new ListItem(nextItem.category, nextItem.type));
          if (nextItem.type == 0)
            ++dividerPosition;
        }
        previousItem = nextItem;
      }
      out.add(nextItem);
      ++itemCount;
      total += nextItem.total;
    }
  }

  /**
   * Adjusts only the counters. The row stays in pendingItems or summaryItems. Only type 1 is
   * taken off the checked counts.
   */
  public void removeItem(ListItem item) {
    --itemCount;
    total -= item.total;
    if (item.type == 1) {
      --checkedCount;
      checkedTotal -= item.total;
    }
  }

  public boolean hasCategories(int selectedListId) {
    return this.listId == selectedListId && this.categories != null;
  }

  /**
   * Leaves listId, categories and lists untouched. reset() clears the first two.
   */
  public void clear() {
    pendingItems.clear();
    summaryItems.clear();
    dividerPosition = 0;
    itemCount = 0;
    checkedCount = 0;
    total = 0;
    checkedTotal = 0;
  }

  public void reset() {
    listId = 0;
    categories = null;
  }

  public boolean isEmpty() {
    return itemCount == 0;
  }

  /**
   * Drops the checked rows from the counts only. The lists are not changed.
   */
  public void updateTotals() {
    itemCount -= checkedCount;
    total -= checkedTotal;
    checkedCount = 0;
    checkedTotal = 0;
  }
}
