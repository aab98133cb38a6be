/*
 * Main screen: sets up the toolbar layout, the list spinner controller, the list fragment, the
 * options menu and ad banners, and routes results of child activities by request code. All list
 * data lives in the shared ItemTotals model from MedApplication; selectList changes its current
 * list, then updates the title and reloads the fragment. listReady stays false from each
 * selectList until setListReady(true), and sharing and the currency reload check it. The static
 * stateSaved flag, set when state is saved and cleared on resume, tells ListRefresher whether a
 * restored bundle still matches the in-memory model.
 */
package com.calralia.mlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.calralia.mlist.custom.ToolbarActivity;
import com.calralia.mlist.db.ListDao;
import com.calralia.mlist.dialog.ListEditDialog;
import com.calralia.mlist.dialog.MessageDialog;
import com.calralia.mlist.dialog.RateDialog;
import com.calralia.mlist.dialog.ShareListDialog;
import com.calralia.mlist.dialog.VoiceWordsDialog;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.presenter.AdsManager;
import com.calralia.mlist.support.AppPreferences;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends ToolbarActivity implements VoiceWordsDialog.WordPickListener {
	
	// Elementos con datos de las listas, manejo de Spinner y preferencias
	private final ListRefresher spinnerController = new ListRefresher();
	private AppPreferences settingsStore;
	private ItemTotals listModel;
	
	// Banners de publicidad
	private AdsManager adsManager;
	private AdView adView;
	
	// Controles de menu
	private Menu menu;
	private MenuItem shareItem;
	private MenuItem switchViewItem;
	
	// Elementos visuales y de estado
	private ListaFragment listFragment;
	private boolean resumed, listReady;
	
	// Estado pantalla
	private static boolean stateSaved;
	public static boolean wasStateSaved() { return stateSaved; }
	
	/**
	 * A negative counter disables the prompt. Otherwise each call adds one until the count reaches
	 * 5; then the rating dialog shows and the count drops to 3, so from there the prompt returns
	 * on the third call (3 to 4, 4 to 5, then prompt). Only launches without saved state call
	 * this, so rotations do not count.
	 */
	private void maybePromptRating(int counter) {
		if(counter < 0) return;
		if (counter >= 5) {
			settingsStore.setRateAppCount(3);
			new RateDialog().show(getFragmentManager(), "DR");
		} else
			settingsStore.setRateAppCount(++counter);
	}
	
	
	//-----------------------------------------------------------------------
	// LIFECYCLE
	//-----------------------------------------------------------------------
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		adsManager = MedApplication.getAdsManager();
		settingsStore = MedApplication.getSettingsStore();
		listModel = MedApplication.getOrCreateListModel();
		
		super.onCreate(savedInstanceState);
		Settings.updateScreenWidth(getResources().getConfiguration());
		ShoppingList.setCurrency(settingsStore.getCurrency());
		
		initLayout(R.layout.activity_main, false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		adsManager.attach(this);
		
		// The fragment is looked up before the spinner is set up, because a restored spinner can
		// select a list at once and selectList calls listFragment.loadList.
		listFragment = (ListaFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		spinnerController.init(this, listModel, savedInstanceState);
		if(savedInstanceState == null)
			maybePromptRating(settingsStore.getRateAppCount());
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case 2: // Settings
				if(resultCode == RESULT_OK && listReady) {
					// Settings sets RESULT_OK only after a currency change; the forced reselect
					// reloads the current list so it is redrawn with the new currency.
					final boolean isCurrencyChanged = data.getBooleanExtra("pk_currency", false);
					if(isCurrencyChanged)
						selectList(listModel.shoppingList, true);
				}
				// Both selectors reread their settings whatever the result.
				listFragment.selectorA.loadSettings();
				listFragment.selectorB.loadSettings();
				break;
			
			case 42: // Compra
				adsManager.onActivityResult(this, resultCode, data);
				if(resultCode == RESULT_OK)
					recreate();
				break;
			
			case 1: // Edicion de elemento
				if(resultCode == RESULT_OK) {
					// A missing position arrives as -1; on cancel the item being edited is cleared
					// from the model.
					listFragment.onItemResult(data.getIntExtra("item_position", -1));
					refreshMenuIcons();
				} else
					listModel.currentItem = null;
				break;
			
			case 20: // Reconocimiento de voz
				if(resultCode == RESULT_OK) {
					final ArrayList<String> words = VoiceWordsDialog.getResults(data);
					VoiceWordsDialog.logRecognized(this, words.size());
					// A single recognised word goes straight into the edit dialog; several are
					// offered in a chooser, shown through runOnResume because onActivityResult
					// runs before the activity is resumed.
					if(words.size() == 1)
						onWordPicked(VoiceWordsDialog.capitalize(words.get(0)));
					else runOnResume(new Runnable() {
						@Override
						public void run() {
							new VoiceWordsDialog().showWords(getSupportFragmentManager(), words);
						}
					});
				}
		}
	}
	
	@Override
	protected void onPause() {
		if(adView != null) adView.pause();
		resumed = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		stateSaved = false;
		if(adView != null) {
			adView.resume();
		}
		resumed = true;
	}
	
	@Override
	protected void onDestroy() {
		spinnerController.cancelLoading();
		if(adView != null) adView.destroy();
		// Global state is released only when the activity is really finishing; on a configuration
		// change the model survives for the restore path in ListRefresher.init.
		adsManager.release(isFinishing());
		if(isFinishing())
			MedApplication.releaseState();
		
		listFragment = null;
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		spinnerController.saveState(outState);
		// Set after the spinner state is written; onResume clears it again.
		stateSaved = true;
	}
	
	
	//-----------------------------------------------------------------------
	// MENU ACTIONS
	//-----------------------------------------------------------------------
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		switchViewItem = menu.findItem(R.id.action_switch_view);
		shareItem = menu.findItem(R.id.action_share_list);
		if(!adsManager.isAdsRemoved()) showRemoveAdsItem();
		refreshMenuIcons();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String code;
		final int id = item.getItemId();
		
		switch (id) {
			case R.id.action_settings:
				final Intent intent = new Intent(this, Settings.class);
				startActivityForResult(intent, 2);
				return true;
			
			case R.id.action_recommend:
				Settings.recommendApp(this);
				return true;
			
			case R.id.action_remove_ads:
				logEvent("donation_click");
				adsManager.launchPurchase(this);
				return true;
			
			case R.id.action_share_list:
				if(!listReady) {
					MessageDialog.showDialog(this, R.string.ee_missingno, R.string.ee_missingno_message, R.drawable.ic_missingno);
					return true;
				}
				
				if(listModel.isEmpty()) {
					// For an empty list the toast text is chosen by ItemTotals.isNullString on the
					// list name.
					code = ItemTotals.isNullString(listModel.shoppingList.name)
						? String.valueOf(ListSelectionHelper.codeFor(true))
						: getString(R.string.msg_no_items);
					Toast.makeText(this, code, Toast.LENGTH_SHORT).show();
					
				} else {
					// All items checked or none checked shares directly, with true or false; a
					// mix, e.g. 2 of 5 checked, opens a dialog to choose.
					if(listModel.itemCount == listModel.checkedCount)
						ShareListDialog.share(this, true);
					else if(listModel.checkedCount == 0)
						ShareListDialog.share(this, false);
					else new ShareListDialog().show(getSupportFragmentManager(), "DSL");
				}
				return true;
			
			case R.id.action_switch_view:
				final ShoppingList currentList = listModel.shoppingList;
				final Bundle bundle = new Bundle();
				// The logged label names the mode being switched to: viewMode 0 logs
				// "side_by_side" and becomes 1.
				bundle.putString("mode", (currentList.viewMode == 0)
					? "side_by_side" : "standard");
				currentList.viewMode = (currentList.viewMode == 0)
					? 1 : 0;
				
				logEvent("list_view_mode", bundle);
				// The new mode is stored as the preference and in the list's database row, then a
				// forced selectList reloads the same list in its new layout.
				settingsStore.setListViewMode(currentList.viewMode);
				ListDao.updateListType(currentList.id, currentList.viewMode);
				selectList(currentList, true);
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	void refreshMenuIcons() {
		if(menu == null) return;
		final boolean visibility = !listModel.isEmpty();
		switchViewItem.setVisible(visibility);
		shareItem.setVisible(visibility);
		// Sharing and switching views are offered only when the list has items; the switch icon
		// shows the other mode, so a single-list view gets the dual icon.
		if(visibility)
			switchViewItem.setIcon(listModel.shoppingList.isSingleListMode()
				? R.drawable.ic_menu_view_dual
				: R.drawable.ic_menu_view_single);
	}
	
	private void showRemoveAdsItem() {
		if(menu != null)
			menu.findItem(R.id.action_remove_ads).setVisible(true);
	}
	
	
	//-----------------------------------------------------------------------
	// CALLBACKS
	//-----------------------------------------------------------------------
	
	@Override
	public void onWordPicked(final CharSequence word) {
		((ListEditDialog) getSupportFragmentManager().findFragmentByTag("DL")).setNameText(word);
	}
	
	public ListRefresher getSpinnerController() {
		return spinnerController;
	}
	
	public void showLoadError() {
		listFragment.showLoadError();
	}
	
	public void setListReady(final boolean ready) {
		listReady = ready;
		refreshMenuIcons();
	}
	
	public void onAdsLoaded(final View view) {
		if(view instanceof AdView) {
			adView = (AdView) view;
			// If the activity is already resumed, onResume has passed, so a banner that arrives
			// late is resumed here.
			if(resumed) adView.resume();
		}
		showRemoveAdsItem();
	}
	
	public void selectList(final ShoppingList list, final boolean force) {
		// Reselecting the same non-null list is ignored unless forced; null always goes through
		// and clears the current list.
		if(!force && list != null && listModel.shoppingList == list)
			return;
		listModel.shoppingList = list;
		listReady = false;
		
		spinnerController.updateTitle();
		listFragment.loadList(true);
	}
}
