/*
 * Drives the list selector in the toolbar: a Spinner whose adapter shows a "create new list" row,
 * a separator row, and then every entry of listModel.lists, so list index i sits at spinner
 * position i+2. init either starts a LoadListTask or, on a restore within the same process, builds
 * the spinner at once through populateSpinner. A selection goes from the Spinner to onItemSelected
 * and then selectListAt, which stores the index and hands the list to MainActivity.selectList. Row
 * edits come back through onRowChanged, which redraws the adapter and moves the selection so it
 * keeps pointing at the right list.
 */
package com.calralia.mlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.calralia.mlist.custom.MissingDialogFragment;
import com.calralia.mlist.custom.RowClickListener;
import com.calralia.mlist.dialog.ChangePositionDialog;
import com.calralia.mlist.dialog.ListEditDialog;
import com.calralia.mlist.dialog.ListOptionsDialog;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.presenter.LoadListTask;
import com.calralia.mlist.support.AppPreferences;
import com.calralia.mlist.support.ToastHelper;

@SuppressWarnings("WeakerAccess")
public class ListRefresher extends RowClickListener {
	private LoadListTask loadTask;
	private TextView titleView;
	MainActivity mainActivity;
	Spinner spinner;
	ItemTotals listModel;
	private String title;
	/**
	 * True only after a successful load; saveState writes it so init can skip reloading on
	 * restore.
	 */
	private boolean loaded;
	View layout;
	
	private FragmentManager fragmentManager() {
		return mainActivity.getSupportFragmentManager();
	}
	
	/**
	 * The adapter wraps listModel.lists with auto-notify turned off, so after the model list
	 * changes only this call makes the dropdown redraw.
	 */
	private void refreshSpinnerAdapter() {
		((SpinnerAdapter)spinner.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * The closed spinner view binds no list text (see SpinnerAdapter.getView), so the current name
	 * is shown here, falling back to the app name when no list is selected.
	 */
	public void updateTitle() {
		titleView.setText(listModel.shoppingList != null ? listModel.shoppingList.name : title);
	}
	
	void selectListAt(final int position) {
		final ShoppingList currentList = listModel.lists.get(position);
		MedApplication.getSettingsStore().setSelectedPosition(position);
		mainActivity.selectList(currentList, false);
	}
	
	
	//-----------------------------------------------------------------------
	// LIFECYCLE
	//
	// En transiciones portrait-landscape se llama primero cancelLoading (onDestroy)
	// y luego init (onCreate)
	//-----------------------------------------------------------------------
	
	@Override
	public void onRowChanged(final int action, final int position) {
		final AppPreferences settings = MedApplication.getSettingsStore();
		int prefPosition = settings.getSelectedPosition();
		
		switch(action) {
			case 0: // lista agregada
				setSelectedPosition(position);
				break;
			
			case 3: // posicion cambiada
				refreshSpinnerAdapter();
				// After a move the current list carries its new index; it is reselected only if
				// the stored index differs, e.g. moving the selected list from 1 to 3 selects
				// spinner position 5, which stores 3.
				final int newIndex = listModel.shoppingList.position;
				if(newIndex != prefPosition)
					setSelectedPosition(newIndex);
				break;
			
			case 2: // lista eliminada
				// A stored index equal to the size points one past the end: with three lists,
				// index 2 selected and one removed, the size is 2. Only when no lists remain is
				// the empty selection made; otherwise the adapter is just redrawn.
				if(prefPosition == listModel.lists.size()) {
					if(listModel.lists.isEmpty())
						mainActivity.selectList(null, false);
				} else if(prefPosition == position) {
					// The selected list itself was removed, so the list that moved into its index
					// becomes current: with A, B, C and B selected, removing B selects C at index
					// 1.
					mainActivity.selectList(listModel.lists.get(prefPosition), false);
				} else if(prefPosition > position) {
					// A list before the selection was removed, so the same list now sits one index
					// lower, e.g. 2 becomes 1; the break skips the second redraw below.
					refreshSpinnerAdapter();
					prefPosition--;
					setSelectedPosition(prefPosition);
					break;
				}
				refreshSpinnerAdapter();
				break;
				
			case 1: // nombre cambiado
				refreshSpinnerAdapter();
				updateTitle();
				break;
		}
	}
	
	@Override
	public void onRowAction(final int action, final ShoppingList list) {
		final String tag;
		final MissingDialogFragment dialog;
		
		switch(action) {
			case 1:
				// MainActivity.onWordPicked looks up this "DL" tag to put a spoken name into the
				// open edit dialog.
				tag = "DL";
				final ListEditDialog dialog1 = new ListEditDialog();
				dialog = dialog1;
				dialog1.setTarget(1, list);
				break;
			
			case 2:
				tag = "DL";
				final ListEditDialog dialog2 = new ListEditDialog();
				dialog = dialog2;
				dialog2.setTarget(2, list);
				break;
			
			case 0:
				tag = "DLP";
				final ChangePositionDialog dialog3 = new ChangePositionDialog();
				dialog = dialog3;
				dialog3.setPosition(list.position);
				break;
			
			default:
				return;
		}
		
		dialog.show(fragmentManager(), tag);
	}
	
	public void init(final MainActivity activity, final ItemTotals model, final Bundle savedInstanceState) {
		mainActivity = activity;
		listModel = model;
		title = activity.getString(R.string.app_name);
		titleView = (TextView) activity.findViewById(R.id.spinner_title_seboso);
		spinner = (Spinner)activity.findViewById(R.id.spinner);
		layout = activity.findViewById(R.id.layout_spinner);
		
		// The loaded model is reused only when the bundle says loading had finished and the static
		// stateSaved flag is still set; a new process starts with the flag false and a newly
		// created model, so it loads again.
		if(savedInstanceState != null
			&& savedInstanceState.getBoolean("state_loaded")
			&& MainActivity.wasStateSaved()) {
			populateSpinner(false);
			updateTitle();
		} else {
			loadTask = new LoadListTask(this);
			loadTask.execute();
		}
	}
	
	/**
	 * The spinner is built and shown whether or not the load failed; only success clears the task
	 * and marks the state as loaded.
	 */
	public void populateSpinner(final boolean isError) {
		if(isError) {
			mainActivity.showLoadError();
		} else {
			loadTask = null;
			loaded = true;
		}
		SpinnerAdapter adapter = new SpinnerAdapter(mainActivity);
		spinner.setVisibility(View.VISIBLE);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		setSelectedPosition(MedApplication.getSettingsStore().getSelectedPosition());
		layout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) { spinner.performClick(); }
		});
	}
	
	public void cancelLoading() {
		if(loadTask != null) loadTask.cancelLoad();
	}
	
	/** It raises onItemSelected */
	protected void setSelectedPosition(int itemIndex) {
		// Out-of-range indexes, negative ones included, clamp to the last list: index 5 with three
		// lists gives index 2, spinner position 4. With no lists MainActivity is told to show no
		// list and the spinner is left alone.
		if(itemIndex >= listModel.lists.size() || itemIndex < 0) {
			if(listModel.lists.isEmpty()) {
				mainActivity.selectList(null, false);
				return;
			}
			itemIndex = listModel.lists.size()-1;
		}
		spinner.setSelection(itemIndex+2);
	}
	
	@Override
	public void onItemClick(final ShoppingList list) {
		final ListOptionsDialog dialog = new ListOptionsDialog();
		dialog.setListIndex(list.position);
		dialog.show(fragmentManager(), "DM");
	}
	
	
	//-----------------------------------------------------------------------
	// CALLBACKS
	//-----------------------------------------------------------------------
	
	public void saveState(final Bundle outState) {
		outState.putBoolean("state_loaded", loaded);
	}
	
	/**
	 * Usado por {@link Spinner#performClick}, {@link Spinner#setSelection} y por el Spinner internamente
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Position 0 is the create row, 1 the disabled separator, and 2 and up map to list index
		// position-2.
		switch(position) {
			case 0:
				if(listModel.lists.size() < 99) {
					final ListEditDialog dialog = new ListEditDialog();
					dialog.setTarget(0, null);
					dialog.show(fragmentManager(), "DL");
				} else ToastHelper.showToast(R.string.msg_max_lists, false);
				// Parks the selection on the separator so the create row fires onItemSelected
				// again next time, since a Spinner reports only changes of selection; case 1 then
				// ignores this programmatic pick. Creation is capped below 99 lists.
				spinner.setSelection(1);
				break;
			
			case 1: break;
			default: selectListAt(position-2);
		}
	}
	
	
	//-----------------------------------------------------------------------
	// MISC
	//-----------------------------------------------------------------------
	
	/** Implementation of the spinner's ArrayAdapter */
	public class SpinnerAdapter extends ArrayAdapter<ShoppingList> {
		private final LayoutInflater inflater;
		private final String newListLabel;
		
		public SpinnerAdapter(final Context context) {
			// ArrayAdapter keeps the list it is given, so the adapter always reads
			// listModel.lists; refreshSpinnerAdapter notifies in place of auto-notify.
			super(context, R.layout.spinner_title, listModel.lists);
			inflater = LayoutInflater.from(context);
			newListLabel = context.getString(R.string.create_new_list);
			setNotifyOnChange(false);
		}

		@Override
		public int getCount() {
			return super.getCount() + 2;
		}
		
		@Override
		public ShoppingList getItem(final int position) {
			// The fixed rows have no list, so positions 0 and 1 return null; position 4 returns
			// list index 2.
			return position > 1 ? super.getItem(position-2) : null;
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Returns the same title layout for every position with no data bound; the name shown
			// lives in titleView.
			return convertView == null ? inflater.inflate(R.layout.spinner_title, parent, false) : convertView;
		}
		
		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			final View view;
			final SpinnerViewHolder holder;
			
			switch(position) {
				case 0:
					view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
					((TextView)view.findViewById(R.id.text)).setText(newListLabel);
					view.findViewById(R.id.icon).setVisibility(View.GONE);
					break;
				
				case 1:
					view = inflater.inflate(R.layout.spinner_dropdown_separator, parent, false);
					// With no lists the separator is tinted and shrunk to 1 pixel high.
					if(listModel.lists.isEmpty()) {
						view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.bg_dropdown));
						view.getLayoutParams().height = 1;
					}
					break;
				
				default:
					// A recycled view is reused only if it carries a holder tag; the create row
					// and separator have none, and casting them would fail.
					if(convertView == null || convertView.getTag() == null) {
						holder = new SpinnerViewHolder();
						view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
						holder.text = (TextView)view.findViewById(R.id.text);
						holder.icon = (ImageView)view.findViewById(R.id.icon);
						view.setTag(holder);
					} else {
						holder = (SpinnerViewHolder)convertView.getTag();
						view = convertView;
					}
					
					final ShoppingList list = getItem(position);
					holder.text.setText(list.name);
					// One listener, this controller, serves every row's icon, so the icon's tag
					// carries the row's list.
					holder.icon.setOnClickListener(ListRefresher.this);
					holder.icon.setTag(list);
					break;
			}
			
			return view;
		}
		
		@Override
		public boolean isEnabled(final int position) {
			return position != 1;
		}
	}
	
	static class SpinnerViewHolder {
		public TextView text;
		public ImageView icon;
	}
}
