/*
 * Records the item names entered for each list in item_suggestions, with a usage count, and
 * returns them most-used first. The writing methods are static synchronized and share one
 * ContentValues through recycledValues; the class lock guards that shared object. findSuggestion
 * and getSuggestions read without taking the lock. findSuggestion returns the id and count that
 * incrementFrequency needs, and an id of 0 when no row matches.
 */
package com.calralia.mlist.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.presenter.Records.Product;

import java.util.ArrayList;

public class SuggestionDao {
	/**
	 * Removes the suggestions of every list.
	 */
	public static synchronized void clearSuggestions() {
        MedApplication.getDatabaseHelper().getDatabase().delete("item_suggestions", null, null);
    }

    public static synchronized void deleteSuggestion(int id) {
        String where = "_id = " + id;
        MedApplication.getDatabaseHelper().getDatabase().delete("item_suggestions", where, null);
    }

    /**
     * Writes the stored count plus one as a new value, rather than incrementing in SQL, so a
     * record read earlier overwrites any count saved since. The record's own frequency field is
     * left unchanged.
     */
    public static synchronized void incrementFrequency(Suggestion suggestion) {
        ContentValues values = recycledValues();
        values.put("frequency", suggestion.frequency + 1);
        String where = "_id = " + suggestion.id;
        MedApplication.getDatabaseHelper().getDatabase().update("item_suggestions", values, where, null);
    }

    /**
     * Frequency is not set, so the column default of 1 applies, and no check for duplicates is
     * made.
     */
    public static synchronized void addSuggestion(String name, int listId) {
        ContentValues values = recycledValues();
        values.put("name", name);
        values.put("list_id", listId);

        // Insert the suggestion
        MedApplication.getDatabaseHelper().getDatabase().insert("item_suggestions", null, values);
    }

    /**
     * Only the synchronized methods use this object, so only one thread uses it at a time.
     */
    private static ContentValues sharedValues;

    // Returns the shared ContentValues instance, cleared
    private static ContentValues recycledValues() {
        // Created on first use and cleared on later calls, so keys left from an earlier call, such
        // as the name from addSuggestion, are not written by incrementFrequency.
        if (sharedValues == null) {
            sharedValues = new ContentValues();
        } else {
            sharedValues.clear();
        }
        return sharedValues;
    }

    public static class Suggestion {
        public int frequency;
        public int id;
    }

    /**
     * Matches the name exactly through a bound argument and uses only the first matching row.
     * Returns null only when the query gives no cursor.
     */
    public static Suggestion findSuggestion(String name, int listId) {
        String[] names = {
                "_id",
                "frequency",
                };
        String where = "list_id = " + listId
                + " AND name = ?";
        String argument[] = {name};
        Cursor cursor = MedApplication.getDatabaseHelper().getDatabase().query("item_suggestions", names, where, argument, null, null, null);
        if (cursor == null) {
            return null;
        }
        Suggestion suggestion = new Suggestion();
        if (cursor.moveToFirst()) {
            suggestion.id = cursor.getInt(0);
            suggestion.frequency = cursor.getInt(1);
        } else {
            // An id of 0 marks "not found", because autoincrement ids start at 1; the frequency
            // stays 0.
            suggestion.id = 0;
        }
        cursor.close();
        return suggestion;
    }
    public static synchronized void deleteSuggestionsForList(int listId) {
        String where = "list_id = " + listId;
        MedApplication.getDatabaseHelper().getDatabase().delete("item_suggestions", where, null);
    }

    /**
     * Returns an empty list when the query gives no cursor. Rows with the same frequency put newer
     * rows, with higher _id, first.
     */
    public static ArrayList<Product> getSuggestions(int listId) {
        String[] names = {
                "_id",
                "name",
                };
        String where = "list_id = " + listId;
        Cursor cursor = MedApplication.getDatabaseHelper().getDatabase().query("item_suggestions", names, where, null, null, null, "frequency desc, _id desc");
        if (cursor == null) {
        	return new ArrayList<Product>();
        }
        ArrayList<Product> suggestions = new ArrayList<Product>(cursor.getCount());
        while (cursor.moveToNext()) {
            Product suggestion = new Product();
            suggestion.id = cursor.getInt(0);
            suggestion.name = cursor.getString(1);
            suggestions.add(suggestion);
        }
        cursor.close();

        return suggestions;
    }

}
