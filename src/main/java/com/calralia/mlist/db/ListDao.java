/*
 * Persists shopping lists in the list table and keeps their position column in step with an
 * in-memory ArrayList. Reads go through queryLists and loadLists; loadLists refills
 * MedApplication's shared list collection and closes the cursor. deleteList and moveList write the
 * changed row, then shift the positions of the neighbouring lists both in the database and in the
 * passed list. That list must be ordered so that each entry's index equals its position. Failed
 * writes surface as SQLException, except in updateListType, which runs on a background thread and
 * shows a toast instead.
 */
package com.calralia.mlist.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.R;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.support.ToastHelper;

import java.sql.SQLException;
import java.util.ArrayList;

public class ListDao {

	 /**
	  * The insert id is narrowed to int, and the failure value -1 becomes an exception. The
	  * description field is stored in the category column.
	  */
	 public static int insertList(ShoppingList list) throws SQLException {
	        ContentValues map = new ContentValues();
	        map.put("name", list.name);
	        map.put("category", list.description);
	        map.put("type", list.viewMode);
	        map.put("position", list.position);
	        int listId = (int) MedApplication.getDatabaseHelper().getDatabase().insert("list", null, map);
	        if (listId == -1) {
	            throw new SQLException();
	        }
	        return listId;
	    }

    /**
     * The column order here matches the indexes that loadLists reads.
     */
    public synchronized static Cursor queryLists() {
        String names[] = {
                "_id",
                "name",
                "type",
                "category",
                "position",
        };
        // Sorted by position
        return MedApplication.getDatabaseHelper().getDatabase().query("list", names, null, null, null, null, "position asc");
    }
   
    /**
     * Holds a helper reference for the life of the thread so the connection is not closed before
     * the update finishes. The release runs after the catch, so it happens on both success and
     * failure.
     */
    public static void updateListType(final int listId, final int type) {
        MedApplication.getDatabaseHelper().acquire();
        new Thread() {
            @Override
            public void run() {
                try {
                    ContentValues map = new ContentValues();
                    map.put("type", type);
                    updateList(listId, map);
                } catch (SQLException e) {
                    ToastHelper.showToast(R.string.msg_error_list_save, false);
                }
                MedApplication.getDatabaseHelper().release();
            }
        }.start();
    }

    protected static void updateList(int listId, ContentValues values) throws SQLException {
        String where = "_id = " + listId;
        int updateCount = MedApplication.getDatabaseHelper().getDatabase().update("list", values, where, null);
        // An id with no matching row updates nothing and is reported as an exception.
        if (updateCount == 0) {
            throw new SQLException();
        }
    }
    public static void loadLists(Cursor cursor) {
        // The shared collection is emptied and refilled in place, so every holder of the same
        // ArrayList sees the new contents.
        ArrayList<ShoppingList> lists = MedApplication.getItemTotals().lists;
        lists.clear();
        lists.ensureCapacity(cursor.getCount());
        while (cursor.moveToNext()) {
            ShoppingList list = new ShoppingList();
            list.id = cursor.getInt(0);
            list.name = cursor.getString(1);
            list.viewMode = cursor.getInt(2);
            list.description = cursor.getString(3);
            list.position = cursor.getInt(4);
            lists.add(list);
        }
        cursor.close();
    }
    /**
     * After the row is removed, every entry after listPosition moves up one place. With four
     * lists, deleting position 1 changes the entries at indexes 2 and 3 from positions 2 and 3 to
     * 1 and 2. The passed list still contains the deleted entry.
     */
    public static void deleteList(ArrayList<ShoppingList> lists, int listId, int listPosition) throws SQLException {    	
        int deleteCount = MedApplication.getDatabaseHelper().getDatabase().delete("list",
                "_id = " + listId, null);
        if (deleteCount == 0) {
            throw new SQLException();
        }

        // Cascade delete of the items
        try {
            // deleteItemsForList throws when no item matched, which is normal for a list with no
            // items, so the exception is ignored.
            ItemDao.deleteItemsForList(listId);
        } catch (SQLException e) {
            // The list does not have items
        }
        // Fix positions of the remaining lists
        shiftPositions(lists, listPosition + 1, lists.size(), -1);
        // Categories and suggestions are removed after the positions have been shifted.
        CategoryDao.deleteCategoriesForList(listId);
        SuggestionDao.deleteSuggestionsForList(listId);
    }
    
    private static void shiftPositions(ArrayList<ShoppingList> lists, int start, int end,
            int delta) throws SQLException {
        ContentValues map = new ContentValues();
        // All rows are written before any in-memory position changes, so a failing updateList
        // throws before the in-memory loop runs.
        for (int position = start; position < end; position++) {
            ShoppingList list = lists.get(position);
            map.put("position", list.position + delta);
            updateList(list.id, map);
        }
        // Update the in memory copies
        for (int position = start; position < end; position++) {
            ShoppingList list = lists.get(position);
            list.position += delta;
        }
    }   
    
    /**
     * Saves the selected list with its current position, then shifts the entries between its old
     * and new slots.
     */
    public static void moveList(ArrayList<ShoppingList> lists, ShoppingList selected,
            int newPosition) throws SQLException {
        ContentValues map = new ContentValues();
        map.put("_id", selected.id);
        map.put("name", selected.name);
        map.put("category", selected.description);
        map.put("type", selected.viewMode);
        map.put("position", selected.position);
        // Save the selected list
        updateList(selected.id, map);

        // Shift the lists between the old position and the selected new position
        int oldPosition = selected.position;
        // Moving from 1 to 3 adds 1 to the positions at indexes 1 and 2. Moving from 3 to 1
        // subtracts 1 from the positions at indexes 2 and 3.
        if (oldPosition < newPosition) {
            shiftPositions(lists, oldPosition, newPosition, 1);
        } else if (oldPosition > newPosition) {
            shiftPositions(lists, newPosition + 1, oldPosition + 1, -1);
        }
    }
 
}
