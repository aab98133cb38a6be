package com.calralia.mlist.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calralia.mlist.model.ShoppingList;

/**
 * Cached access to the application's preferences.
 */
public class AppPreferences {

    /** Last selected list position */
    private int selectedPosition;
    /** Currently used currency */
    private int currency;
    private int rateAppCount;
    /** Last used list view mode */
    private int listViewMode;
    private boolean suggestItems;
    private boolean tapMode;
    private boolean adsRemoved;
    /**
     * User changed the currency
     */
    private boolean currencyChanged;
    private Context context;
    private SharedPreferences preferences;

    /**
     * Only the reference is dropped. getPreferences reloads it using the context saved in init.
     */
    public void releasePreferences() {
        preferences = null;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
        // keep the list model's currency in sync
        ShoppingList.setCurrency(currency);
    }

    private void migrateFromVersion(int version) {
        // Before version 4, a count of -1 could be stored. It is reset to 0.
        if(version < 4 && rateAppCount == -1) {
            setRateAppCount(0);
        }
    }

    public void init(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // -1 means no version is stored, so this is a fresh install and there is nothing to
        // migrate.
        int version = this.preferences.getInt("version", -1);

        // The currency is stored as a string. A value that is not an integer throws
        // NumberFormatException here.
        this.currency = Integer.parseInt(this.preferences.getString("pk_currency", "1"));
        this.selectedPosition = this.preferences.getInt("selected_position", -1);
        this.rateAppCount = this.preferences.getInt("rate_app", 0);
        this.suggestItems = this.preferences.getBoolean("suggest_items", true);
        this.tapMode = this.preferences.getBoolean("tap_mode", false);
        this.adsRemoved = this.preferences.getBoolean("ads_removed", false);
        this.listViewMode = this.preferences.getInt("last_list_view_mode", -1);
        this.currencyChanged = this.preferences.getBoolean("has_currency_changed", false);

        if(version < 4) {
            // user upgraded the application or just installed it
            if(version > -1) {
                // do all migrations only if we had older version
                migrateFromVersion(version);
            }
            // place the new version into the configuration
            getPreferences().edit().putInt("version", 4).apply();
        }
    }

    public void setCurrencyChanged(boolean currencyChanged) {
        this.currencyChanged = currencyChanged;
        getPreferences().edit().putBoolean("has_currency_changed", currencyChanged).apply();
    }

    public int getCurrency() {
        return currency;
    }

    public void setListViewMode(int listViewMode) {
        // avoid unnecessary calls
        if(listViewMode == this.listViewMode) {
            return;
        }

        this.listViewMode = listViewMode;
        getPreferences().edit().putInt("last_list_view_mode", listViewMode).apply();
    }

    public void setSuggestItems(boolean suggestItems) {
        this.suggestItems = suggestItems;
        getPreferences().edit().putBoolean("suggest_items", suggestItems).apply();
    }

    public void setAdsRemoved(boolean adsRemoved) {
        this.adsRemoved = adsRemoved;
        getPreferences().edit().putBoolean("ads_removed", adsRemoved).apply();
    }

    public int getListViewMode() {
        return listViewMode;
    }

    public void setTapMode(boolean tapMode) {
        this.tapMode = tapMode;
        getPreferences().edit().putBoolean("tap_mode", tapMode).apply();
    }

    public void setRateAppCount(int rateAppCount) {
        this.rateAppCount = rateAppCount;
        getPreferences().edit().putInt("rate_app", rateAppCount).apply();
    }

    public int getRateAppCount() {
        return rateAppCount;
    }

    /**
     * Will store selected position in preferences if it is different from previous position
     * without checking if position is valid (is inside lists boundaries)
     * @param selectedPosition last pressed list position
     */
    public void setSelectedPosition(int selectedPosition) {
        if(selectedPosition == this.selectedPosition) {
            return;
        }

        this.selectedPosition = selectedPosition;
        getPreferences().edit().putInt("selected_position", selectedPosition).apply();
    }

    /**
     * Returns the default shared preferences, loading them again if they were released
     * @return preferences that can be edited
     */
    public synchronized SharedPreferences getPreferences() {
        // Requires init to have run first, because context is set only there.
        if(preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return preferences;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isSuggestItems() {
        return suggestItems;
    }

    public boolean isAdsRemoved() {
        return adsRemoved;
    }

    // getters
    public boolean isTapMode() {
        return tapMode;
    }

    /**
     * @return true if the user changed the currency
     */
    public boolean isCurrencyChanged() {
        return this.currencyChanged;
    }
}
