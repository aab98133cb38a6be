package com.calralia.mlist.presenter;

import android.database.Cursor;
import android.os.AsyncTask;

import com.calralia.mlist.ListRefresher;
import com.calralia.mlist.MedApplication;
import com.calralia.mlist.db.DatabaseHelper;
import com.calralia.mlist.db.ListDao;

public class LoadListTask extends AsyncTask<Void, Void, Cursor> {

    private ListRefresher refresher;
    private final DatabaseHelper database;
    private boolean released = false;

    /**
     * The acquire made here is released either in doInBackground or by cancelLoad.
     */
    public LoadListTask(ListRefresher refresher) {
        this.refresher = refresher;
        database = MedApplication.getDatabaseHelper();
        database.acquire();
    }

    @Override
    protected Cursor doInBackground(Void... v) {
        database.open();
        Cursor cursor = ListDao.queryLists();
        // When cancelled, the release is left to cancelLoad.
        synchronized (this) {
            released = !isCancelled();
            if(released) database.release();
        }
        return cursor;
    }

    public synchronized void cancelLoad() {
        cancel(false);
        refresher = null;
        // Once doInBackground has released, a late cancel releases nothing more.
        if(!released) database.release();
    }

    @Override
    protected void onCancelled(Cursor cursor) {
        // onPostExecute does not run after a cancel, so the cursor is closed here.
        if(cursor != null) cursor.close();
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        // A null cursor is reported to the refresher as an empty result.
        final boolean empty = cursor == null;
        if(!empty) ListDao.loadLists(cursor);
        refresher.populateSpinner(empty);
    }
}
