/*
 * Loads a shopping list's items from the database on a background thread and hands the cursors to
 * a listener on the main thread. The database is acquired in the constructor. It is released by
 * doInBackground once that has started, or by cancelLoad if it has not; the synchronized started
 * flag decides which.
 */
package com.calralia.mlist.presenter;

import android.database.Cursor;
import android.os.AsyncTask;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.db.DatabaseHelper;
import com.calralia.mlist.db.ItemDao;
import com.calralia.mlist.model.ShoppingList;

public class ListLoadTask extends AsyncTask<Void, Void, Void> {

    private final int listId;
    private final boolean simpleView;
    private ListLoadListener listener;
    private final DatabaseHelper database;
    private Cursor itemsCursor;
    private Cursor checkedCursor;
    private boolean started = false;

    public ListLoadTask(ListLoadListener listener, ShoppingList list) {
        this.listener = listener;
        listId = list.id;
        simpleView = list.isSingleListMode();
        database = MedApplication.getDatabaseHelper();
        database.acquire();
    }

    @Override
    protected Void doInBackground(Void... v) {
        synchronized (this) {
            // A cancelLoad that came first has released already, so nothing is queried.
            if (isCancelled()) return null;
            started = true;
        }
        // In single-list mode all items come in one cursor queried with -666 and checkedCursor
        // stays null; otherwise the arguments 0 and 1 fill itemsCursor and checkedCursor
        // separately.
        if (simpleView) itemsCursor = ItemDao.queryItems(listId, -666);
        else {
            itemsCursor = ItemDao.queryItems(listId, 0);
            checkedCursor = ItemDao.queryItems(listId, 1);
        }
        database.release();
        return null;
    }

    public synchronized void cancelLoad() {
        cancel(false);
        listener = null;
        if(!started) database.release();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        // checkedCursor is only closed when itemsCursor exists, which matches doInBackground
        // setting itemsCursor first.
        if(itemsCursor != null) {
            itemsCursor.close();
            if(checkedCursor != null) checkedCursor.close();
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        listener.onLoaded(itemsCursor, checkedCursor);
    }

    public interface ListLoadListener {
        void onLoaded(Cursor itemsCursor, Cursor checkedCursor);
    }
}
