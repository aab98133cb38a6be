/*
 * Keeps a list's categories and name suggestions (products) in memory. It loads and updates them
 * on short-lived background threads and posts results to a listener through a Handler. Each
 * background thread calls acquire before it starts and release when its database work is done.
 * load shows cached categories from the app-wide item totals or queries them, and while active it
 * returns cached products or queries them. addName records suggestions only while active.
 */
package com.calralia.mlist.presenter;

import android.os.Handler;

import com.calralia.mlist.MedApplication;
import com.calralia.mlist.db.CategoryDao;
import com.calralia.mlist.db.DatabaseHelper;
import com.calralia.mlist.db.SuggestionDao;

import java.util.ArrayList;

public class Records {

    protected boolean active;
    protected SuggestListener listener;
    protected final DatabaseHelper database;
    protected ArrayList<Product> products;
    protected int currentListId;
    private final Handler handler;

    public Records(SuggestListener listener) {
        this.listener = listener;
        database = MedApplication.getDatabaseHelper();
        // The Handler uses the looper of the thread that creates Records, so posted callbacks run
        // on that thread.
        handler = new Handler();
    }

    public void clearHistory() {
        SuggestionDao.clearSuggestions();
        products = null;
    }

    public void loadCategories(final int listId) {
        MedApplication.getItemTotals().reset();
        database.acquire();
        new Thread() {
            @Override
            public void run() {
                publishCategories(listId, CategoryDao.getCategories(listId));
                database.release();
            }
        }.start();
    }

    public void addCategory(final int listId, final String category) {
        // An empty category name is ignored without touching the database.
        if(category.isEmpty()) return;

        MedApplication.getItemTotals().reset();
        database.acquire();
        new Thread() {
            @Override
            public void run() {
                CategoryDao.addCategory(listId, category);
                database.release();
            }
        }.start();
    }

    protected void publishCategories(final int listId, final ArrayList<Product> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MedApplication.getItemTotals().setCategories(listId, result);
                // The listener is checked on the handler thread because detach may have cleared it
                // after the post.
                if(listener != null) listener.onDataChanged();
            }
        });
    }

    public void load(final int listId, boolean activate) {
        active = activate;
        currentListId = listId;
        // Unlike the posted callbacks, these direct calls assume a listener is attached.
        if(MedApplication.getItemTotals().hasCategories(listId)) listener.onDataChanged();
        else loadCategories(listId);
        if(activate) {
            if(products != null) listener.onProductsLoaded(products);
            else loadProducts();
        }
    }

    public void addName(final String name) {
        if(!active) return;

        database.acquire();
        new Thread() {
            @Override
            public void run() {
                // currentListId is read when the thread runs, so a load in between changes the
                // target list.
                SuggestionDao.Suggestion suggestion = SuggestionDao.findSuggestion(name, currentListId);
                // A null result means nothing is recorded; an id of 0 means a new suggestion, and
                // any other id raises that suggestion's frequency.
                if (suggestion == null) {
                    database.release();
                    return;
                }
                if (suggestion.id == 0) SuggestionDao.addSuggestion(name, currentListId);
                else SuggestionDao.incrementFrequency(suggestion);

                database.release();
            }
        }.start();
    }

    protected void publishProducts(final ArrayList<Product> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Results are cached only while active, but the listener receives them either way.
                if(active) products = result;
                if(listener != null) listener.onProductsLoaded(result);
            }
        });
    }

    public void setEnabled(boolean active) {
        // Products are requested before active is set; the thread publishes later on the handler,
        // where active is read.
        if(active) loadProducts();
        this.active = active;
    }

    public void detach() {
        listener = null;
    }

    public void destroy() {
        listener = null;
    }

    public void loadProducts() {
        database.acquire();
        new Thread() {
            @Override
            public void run() {
                publishProducts(SuggestionDao.getSuggestions(currentListId));
                database.release();
            }
        }.start();
    }

    public static class Product {
        public int id;
        public String name;
        public int frequency;

        @Override
        public String toString() {
            return name;
        }
    }

    public interface SuggestListener {
        void onProductsLoaded(ArrayList<Product> result);
        void onDataChanged();
    }
}
