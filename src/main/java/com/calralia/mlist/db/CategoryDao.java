/*
 * Stores per-list category names in the category table, using the connection that MedApplication's
 * database helper keeps open. Each method fetches that connection on every call, so the helper
 * must already be open. addCategory checks for an existing row before it inserts, and
 * getCategories returns the rows sorted by name without regard to case.
 */
package com.calralia.mlist.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.presenter.Records.Product;

import java.util.ArrayList;

public class CategoryDao {
	/**
	 * Deletes the one row whose _id matches; an unknown id removes nothing.
	 */
	public static void deleteCategory(int id) {
		String where = "_id = " + id;
		MedApplication.getDatabaseHelper().getDatabase().delete("category", where, null);		
	}
	/**
	 * Inserts only when no row with the same list_id and name exists, so adding "Milk" to list 4
	 * twice leaves one row. The name is passed as a bound argument, while the integer id is
	 * concatenated into the where clause.
	 */
	public static void addCategory(int list_id, String name){
		String[] names = {"_id"};
		String where = "list_id = " + list_id
		+ " AND name = ?";
		String argument[] = {name};
		Cursor cursor = MedApplication.getDatabaseHelper().getDatabase().query("category", names, where, argument, null, null, null);
        // If the query yields no cursor, nothing is inserted.
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("list_id", list_id);
            values.put("name", name);

            // Insert the category
            MedApplication.getDatabaseHelper().getDatabase().insert("category", null, values);
        }

        // The cursor is closed on both paths, whether or not a row was inserted.
        cursor.close();
	}
	public static void deleteCategoriesForList(int listId) {
        String where = "list_id = " + listId;
        MedApplication.getDatabaseHelper().getDatabase().delete("category", where, null);
    }
    /**
     * Returns Product records that carry only id and name. When the query gives no cursor it
     * returns null, not an empty list, so callers must check for null.
     */
    public static ArrayList<Product> getCategories(int listId) {
        String[] names = {
                "_id",
                "name",
                };
        String where = "list_id = " + listId;
        // "collate nocase" ignores case when sorting, so "apple" sorts before "Banana".
        Cursor cursor = MedApplication.getDatabaseHelper().getDatabase().query("category", names, where, null, null, null, "name collate nocase asc");
        if (cursor == null) {
            return null;
        }
        ArrayList<Product> categories = new ArrayList<Product>(cursor.getCount());
        while (cursor.moveToNext()) {
            Product category = new Product();
            category.id = cursor.getInt(0);
            category.name = cursor.getString(1);
            categories.add(category);
        }
        cursor.close();

        return categories;
    }
}
