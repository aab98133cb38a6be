/*
 * Holds process-wide singletons in static fields: the application context, the database helper and
 * the preferences setup are done in onCreate, the ads manager and preferences object exist from
 * class load, and the list model is created lazily. MainActivity calls releaseState when it
 * finishes, which drops the model and releases database and preferences, so a later
 * getOrCreateListModel starts from a new model.
 */
package com.calralia.mlist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.calralia.mlist.db.DatabaseHelper;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.presenter.AdsManager;
import com.calralia.mlist.support.AppPreferences;

@SuppressWarnings("WeakerAccess")
public class MedApplication extends Application {
	public static Context getAppContext() { return appContext; }
	
	@SuppressWarnings("SynchronizeOnStaticField")
	public static synchronized DatabaseHelper getDatabaseHelper() {
		return storage;
	}
	
	public static AdsManager getAdsManager() {
		return adsManager;
	}
	
	/**
	 * Returns null until getOrCreateListModel has run, and again after releaseState.
	 */
	public static ItemTotals getItemTotals() {
		return listModel;
	}
	
	public static AppPreferences getSettingsStore() {
		return settingsStore;
	}
	
	public static ItemTotals getOrCreateListModel() {
		if(listModel == null)
			listModel = new ItemTotals();
		return listModel;
	}
	
	
	//-----------------------------------------------------------------------
	// MANEJO DEL ESTADO
	//-----------------------------------------------------------------------
	
	@SuppressLint("StaticFieldLeak")
	private static Context appContext;
	private static DatabaseHelper storage;
	private static ItemTotals listModel;
	
	@SuppressLint("StaticFieldLeak")
	private static final AppPreferences settingsStore = new AppPreferences();
	private static final AdsManager adsManager = new AdsManager();
	
	public static void releaseState() {
		// Nulling the model makes the next getOrCreateListModel build a new one.
		listModel = null;
		
		storage.releaseDatabase();
		settingsStore.releasePreferences();
	}
	
	
	//-----------------------------------------------------------------------
	// INICIO DE APLICACION
	//-----------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		appContext = getApplicationContext();
		storage = new DatabaseHelper(appContext);
		settingsStore.init(appContext);
	}
}
