/*
 * Owns one SQLite connection and counts the background users so the connection is not closed while
 * they still need it. open obtains the writable database the first time it is needed, and acquire
 * and release bracket work done on other threads. releaseDatabase closes the connection at once
 * when the count is zero; otherwise it marks a pending close, which the last release carries out.
 * On a fresh install all four tables are created, and an upgrade from any version before 3 adds
 * the suggestion and category tables and fills categories from existing item rows.
 */
package com.calralia.mlist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

// Opens a single database connection and shares it between all its users and threads
// Also creates schema and performs database upgrades
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on installs that already have the database.
     */
    private final static int VERSION = 3;
    private final static String NAME = "meditatus_mlist.db";
    private SQLiteDatabase database;
    /**
     * Counts acquire calls that have not yet been released; release never lets it drop below zero.
     */
    private int refCount = 0;
    /**
     * Set when a close is requested while holders remain, and cleared by open.
     */
    private boolean pendingClose;
    private final Object lock = new Object();

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createListTable(db);
        createItemTable(db);
        createItemSuggestionsTable(db);
        createCategoryTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 1 and 2 had no suggestion or category table. Both are created before
        // migrateCategories runs, because the migration inserts into category.
        if (oldVersion < 3) {
            createItemSuggestionsTable(db);
            createCategoryTable(db);
            migrateCategories(db);
        }
    }

    /**
     * Calling open after a deferred releaseDatabase cancels that close, so the last release then
     * leaves the connection open.
     */
    public void open() {
        synchronized (lock) {
            if (database == null) {
                database = getWritableDatabase();
            }
            // Cancel any pending database closing
            pendingClose = false;
        }
    }

    public void acquire() {
        synchronized (lock) {
            refCount++;
        }
    }

    public void release() {
        synchronized (lock) {
            if (refCount > 0) {
                refCount--;
            }
            // With a close pending and a count of 2, the first release brings the count to 1 and
            // the second brings it to 0 and closes the connection.
            if (pendingClose && refCount == 0) {
                releaseDatabase();
            }
        }
    }

    /**
     * Returns null before open and after the connection has been closed; the DAO classes use the
     * result without checking.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    // Only close the database if nobody holds it, otherwise close it on the last release
    public void releaseDatabase() {
        synchronized (lock) {
            if (refCount == 0) {
                if (database != null) {
                    database.close();
                    database = null;
                }
            } else {
                pendingClose = true;
            }
        }
    }

    /**
     * Marks the transaction successful only when asked, so endTransaction commits in that case and
     * rolls back otherwise; beginTransaction must have been called first.
     */
    public void endTransaction(boolean success) {
        if (success) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    private void createListTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE list("
                + " _id integer primary key autoincrement,"
                + " name text,"
                + " category text,"
                + " type integer not null,"
                + " position integer not null"
                + ");");
    }

    private void createItemTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE item("
                + " _id integer primary key autoincrement,"
                + " list_id integer not null,"
                + " type integer not null,"
                + " name text not null,"
                + " category text,"
                + " quantity real,"
                + " price_base real,"
                + " measure_quantity integer,"
                + " measures_price integer,"
                + " field text"
                + ");");
    }

    private void createItemSuggestionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE item_suggestions("
                + " _id integer primary key autoincrement,"
                + " name text,"
                + " list_id integer not null,"
                + " frequency integer default 1"
                + ");");
    }

    private void createCategoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category("
                + " _id integer primary key autoincrement,"
                + " list_id integer not null,"
                + " name text not null"
                + ");");
    }

    private void migrateCategories(SQLiteDatabase db) {
        String names[] = {
                "list_id",
                "category",
                };
        // A single ContentValues is reused, and both of its keys are overwritten for each row.
        ContentValues values = new ContentValues();
        db.beginTransaction();
        // Grouping by list_id and category gives one row for each distinct pair, in sorted order.
        Cursor cursor = db.query("item", names, null, null, "list_id, category", null, "list_id, category");
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Null or empty item categories are skipped, because category.name is declared not
                // null.
                if (!TextUtils.isEmpty(name)) {
                    values.put("list_id", cursor.getInt(0));
                    values.put("name", name);
                    // insertOrThrow throws on failure and jumps past setTransactionSuccessful, so
                    // the whole migration is rolled back together.
                    db.insertOrThrow("category", null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Ignored; the transaction is rolled back
        }
        db.endTransaction();
        cursor.close();
    }

}
