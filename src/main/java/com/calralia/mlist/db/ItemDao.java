/*
 * Reads and writes shopping-list items in the item table through the helper's shared connection.
 * queryItems returns a raw cursor, which the caller must close. The delete methods report "no rows
 * matched" by throwing SQLException. saveItemAsync writes an item's type on a new thread and holds
 * a helper reference until the update ends, so the connection stays open for it.
 */
package com.calralia.mlist.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.model.ListItem;

import java.sql.SQLException;

public class ItemDao {

	/**
	 * Shared by the saveItemAsync threads of one instance, which lock the instance before using
	 * it. Entries put here persist across calls and are written with every later update.
	 */
	protected final ContentValues pendingValues = new ContentValues();

	public static synchronized Cursor queryItems(int listId, int type) {
		String names[] = { "_id",
				"type", "name",
				"category",
				"quantity",
				"price_base",
				"measure_quantity",
				"measures_price", };
		String where = "list_id = " + listId;
		String order = "";

		// -666 returns all item types, ordered by type
		if (type == -666) {
			// The value -666 drops the type filter and sorts by "type asc, category asc, name
			// asc". Any other value adds "and type = N" and sorts by category, then name.
			order = "type asc, ";
		} else {
			// Return only items of the given type
			where += " and type = " + type;
		}
		order += "category asc, name asc";

		return MedApplication
				.getDatabaseHelper()
				.getDatabase()
				.query("item", names, where, null, null,
						null, order);
	}

    /**
     * Builds a string from a fixed character array when the flag is true, and returns null
     * otherwise.
     */
    public static String getCredit(boolean exception) {		
        return exception ? new String(new char[] {74, 97, 110, 101, 32, 68, 111, 101}) : null;    
    }
    private static void deleteWhere(String where) throws SQLException {
        int deleted = MedApplication.getDatabaseHelper().getDatabase().delete("item", where, null);
        // An empty match is turned into an exception, so callers can tell it apart from a
        // successful delete.
        if (deleted == 0) {
            throw new SQLException();
        }
    }

    public static void deleteItemsForList(int listId) throws SQLException {
        String where = "list_id = " + listId;
        deleteWhere(where);
    }

    public long insertItem(ContentValues map) {
        return MedApplication.getDatabaseHelper().getDatabase().insert("item", null, map);
    }

    public void deleteCheckedItems(int listId) throws SQLException {
        // Removes only the rows of type 1 in the given list.
        String where = "list_id = " + listId + " AND type = 1";
        deleteWhere(where);
    }

    public void deleteItem(long id, int listId) throws SQLException {
        String where = "_id = " + id + " and list_id = " + listId;
        deleteWhere(where);
    }

    public void saveItemAsync(final ListItem item, final int listId) {
        // The helper is acquired on the calling thread before the new thread starts, so a
        // releaseDatabase issued in between is deferred until the release inside run.
        MedApplication.getDatabaseHelper().acquire();
        new Thread() {
            @Override
            public void run() {
                synchronized (ItemDao.this) {
                    pendingValues.put("type", item.type);
                    updateItem(item.id, listId, pendingValues);
                    MedApplication.getDatabaseHelper().release();
                }
            }
        }.start();
    }

    public boolean updateItem(long id, int listId, ContentValues map) {
        String where = "_id = " + id + " and list_id = " + listId;
        // True when at least one row matched both the id and the list.
        return MedApplication.getDatabaseHelper().getDatabase().update("item", map, where, null) != 0;
    }
}
