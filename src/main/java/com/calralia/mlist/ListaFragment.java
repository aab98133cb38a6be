/*
 * Shows one shopping list's items in two selectable list views and lets the user add, edit, check
 * and delete them. loadList takes the list from the application-wide ItemTotals, sets up both
 * selection helpers and starts a ListLoadTask; onLoaded fills pendingItems and summaryItems, and
 * refreshViews redraws the footer, lists and status. In single-list mode only view A is shown, and
 * checked rows sit after dividerPosition in pendingItems. Checking a row starts a contextual
 * action mode that turns the floating button into a delete button, and performAction deletes
 * inside one database transaction. Loading, the first-load flag and the current selection are kept
 * across recreation through onSaveInstanceState.
 */
package com.calralia.mlist;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.calralia.mlist.custom.FloatingActionButton;
import com.calralia.mlist.db.ItemDao;
import com.calralia.mlist.dialog.DeleteItemsDialog;
import com.calralia.mlist.model.ItemTotals;
import com.calralia.mlist.model.ListFooter;
import com.calralia.mlist.model.ListItem;
import com.calralia.mlist.model.ShoppingList;
import com.calralia.mlist.presenter.ListLoadTask;
import com.calralia.mlist.support.ToastHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class ListaFragment extends Fragment
		implements
        ListSelectionHelper.SelectionListener,
		ListLoadTask.ListLoadListener {

	/**
	 * selectorA wraps list_view_a over pendingItems and selectorB wraps list_view_b over
	 * summaryItems; in single-list mode selectorB's checkedPositions count from the first row
	 * after the divider.
	 */
	public ListSelectionHelper selectorA;
	public ListSelectionHelper selectorB;
	
	protected MainActivity activity;

	protected View rootView;
	
	private LinearLayout listLayout;
	private View divider;
	private TextView statusText;
	private ProgressBar progressBar;
	protected LinearLayout footer;
	
	protected FloatingActionButton addButton;
	protected ImageView fabIcon;
	
	protected ListFooter listFooter;
	
	protected ActionMode.Callback actionModeCallback;
	protected ActionMode actionMode;
	
	/**
	 * The same ItemTotals object MedApplication.getItemTotals() returns, so item edits pass
	 * through its currentItem.
	 */
	protected ItemTotals listData;	
	protected ItemDao itemRepository;
	private ListLoadTask loadingTask;

	/**
	 * Copied from listData.shoppingList in loadList; many methods dereference it without a null
	 * check.
	 */
	protected ShoppingList currentList;

	/**
	 * Checked rows across both selectors; when it falls to 0 the action mode is finished.
	 */
	protected int selectedCount;
	/**
	 * Stays true until the first loadList; saved so a recreated fragment that never loaded
	 * restores nothing.
	 */
	private boolean virgin = true;

    @Override
	public void onDestroy(){
		super.onDestroy();
		
		// Cleared before the action mode is finished, so the hideFab call from onDestroyActionMode
		// becomes a no-op and starts no animation.
		this.animationListener = null;
		
		if (actionMode != null)
			actionMode.finish();
		
        if (loadingTask != null)
        	loadingTask.cancelLoad();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.list_fragment, container, false);
		
		activity = (MainActivity) this.getActivity();
		
		listLayout = (LinearLayout) rootView.findViewById(R.id.list_layout);
		divider = rootView.findViewById(R.id.divider);
		statusText = (TextView) rootView.findViewById(R.id.status_text);
		progressBar = (ProgressBar) rootView.findViewById(R.id.status_progress_bar);
		footer = (LinearLayout) rootView.findViewById(R.id.layout_footer);
	    addButton = (FloatingActionButton) rootView.findViewById(R.id.button_add_item);
	    fabIcon = (ImageView) addButton.findViewById(R.id.fab_icon);
		
	    // With no action mode the button clears currentItem and opens ItemActivity for a new item;
	    // during action mode it asks to delete the selected rows, passing selectedCount to the
	    // dialog.
	    addButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( actionMode == null ) {
		        	MedApplication.getItemTotals().currentItem = null;
		        	Intent intent = new Intent(activity, ItemActivity.class)
							.putExtra("list_id", MedApplication.getItemTotals().shoppingList.id);
		        	activity.startActivityForResult(intent, 1);
		        } else {
		        	DeleteItemsDialog dialog = new DeleteItemsDialog();
		        	dialog.withArgs(R.id.action_item_delete, selectedCount);
		        	dialog.show(getFragmentManager(), "DDI");
		        }
			}
		});
	    
		// hideFab plays the pop-out with this listener; when it ends, background and icon are
		// chosen from whether action mode is active and the button pops back in, in 100 ms outside
		// action mode.
		animationListener = new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {}

	        @Override
	        public void onAnimationRepeat(Animation animation) {}

	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	
	        	Animation animationFabIn = AnimationUtils.loadAnimation(ListaFragment.this.getActivity(), R.anim.fab_pop_in);
	            Animation animationFabIconIn = AnimationUtils.loadAnimation(ListaFragment.this.getActivity(), R.anim.fab_icon_pop_in);

	            int backgroundResId;
	            
	            if ( actionMode == null ) {
	            	backgroundResId = R.drawable.fab_background;
	            	fabIcon.setImageResource(R.drawable.ic_fab_new);
	            	animationFabIn.setDuration(100);
	            	animationFabIconIn.setDuration(100);
	            } else {
	            	backgroundResId = R.drawable.fab_am_background;
	        		fabIcon.setImageResource(R.drawable.ic_menu_delete);
	            }
	            
	            // From Lollipop the background goes on the button itself, on older versions on its
	            // inner fab_background view.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	            	addButton.setBackgroundResource(backgroundResId);
	            else
	            	addButton.findViewById(R.id.fab_background).setBackgroundResource(backgroundResId);

                addButton.startAnimation(animationFabIn);
                fabIcon.startAnimation(animationFabIconIn);
	        }
	    };
		
		// Init db manager and data container
		itemRepository = new ItemDao();
		listData = MedApplication.getItemTotals();
		
		listFooter = new ListFooter(getResources(), rootView, listData);

        selectorA = new ListSelectionHelper(rootView.findViewById(R.id.list_view_a), listData.pendingItems, this);
        selectorB = new ListSelectionHelper(rootView.findViewById(R.id.list_view_b), listData.summaryItems, this);

        // Restores only when the fragment had loaded a list before; a load that was running is
        // started again, otherwise the items still held in listData are reused.
        if (savedInstanceState != null && MainActivity.wasStateSaved() && !savedInstanceState.getBoolean("virgin")) {
        	
        	if (savedInstanceState.getBoolean("loading"))
				loadList(true);
        	else {
				// With reload false, listData is not cleared, so the existing items stay and only
				// the views are configured.
				loadList(false);
				if (this.currentList != null) {
					selectedCount = savedInstanceState.getInt("total_selected", 0);

					if (selectedCount != 0) {
						selectorA.setSelectionEnabled(true);
						selectorB.setSelectionEnabled(true);

						// The saved positions replace the helpers' lists; restoreSelectionState
						// reapplies them to the views only below Jelly Bean.
						selectorA.checkedPositions = savedInstanceState.getIntegerArrayList("selected_a");
						selectorB.checkedPositions = savedInstanceState.getIntegerArrayList("selected_b");
						restoreSelectionState();
					}

					refreshViews();
					activity.setListReady(true);
				}
			}
        }
		
		return rootView;
	}

	@Override
	public void onItemChecked(int list, int position, boolean checked) {
		
		// The first check turns selection on in both lists and starts action mode before the count
		// changes.
		if (actionMode == null) {
			selectorA.setSelectionEnabled(true);
			selectorB.setSelectionEnabled(true);
			startActionMode();
		}

		ListSelectionHelper selector;
		
		if (list == 0)
			selector = selectorA;
		else {
			// In single-list mode list 1 reports rows of view A; they are made relative to the
			// divider, e.g. dividerPosition 3 and row 6 gives 2.
			if (currentList.isSingleListMode())
				position -= listData.dividerPosition + 1;
			
			selector = selectorB;
		}
		
		if (checked) {
			selectedCount++;
			selector.checkedPositions.add(position);
		} else {
			selectedCount--;
			// The Integer cast makes remove drop the value, not the element at that index.
			selector.checkedPositions.remove((Integer) position);
		}
		
		// invalidate refreshes the title count and edit button; finishing at zero runs
		// onDestroyActionMode, which resets the selection.
		if (selectedCount > 0) {
			actionMode.invalidate();
		} else {
			actionMode.finish();
		}
	}

	@Override
	public void onLoaded(final Cursor itemCursor, final Cursor itemCursorB) {
		
		// Cleared first so onSaveInstanceState no longer reports a running load.
		loadingTask = null;
		progressBar.setVisibility(View.GONE);
		
        // The second cursor is required only outside single-list mode; an open first cursor is
        // closed before the error is shown.
        if (itemCursor == null || (!currentList.isSingleListMode() && itemCursorB == null)){
        	if (itemCursor != null) itemCursor.close();
        	showLoadError();
        	return;
        }
		
        listData.loadItems(itemCursor, listData.pendingItems);
        itemCursor.close();
        
        if (!currentList.isSingleListMode()) {
	        listData.loadItems(itemCursorB, listData.summaryItems);
	        itemCursorB.close();
        }
        
        refreshViews();
        activity.setListReady(true);
	}

	@Override
	public void onItemRemoved(ListItem item, int listPosition) {
		
		// A type 0 item becomes type 1 and joins the checked count and total, then is added to A
		// in single-list mode or B otherwise; the reverse path adds it back to A and grows
		// dividerPosition by what addItem returns.
		if (item.type == 0) {			
			item.type = 1;
			listData.dividerPosition -= listPosition;			
			listData.checkedCount += 1;
			listData.checkedTotal += item.total;
			
			ListSelectionHelper sourceSelector = currentList.isSingleListMode() ? selectorA : selectorB;
			sourceSelector.addItem(item);
		} else {
			item.type = 0;
			listData.dividerPosition += selectorA.addItem(item);
			listData.checkedCount -= 1;
			listData.checkedTotal -= item.total;
		}
		
	    // Update item data
	    listFooter.refresh();
	    
	    // Persist data
	    itemRepository.saveItemAsync(item, currentList.id);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // A selection restored in onCreateView needs the activity to start its action mode, so it
        // is rebuilt here; invalidate sets the title and edit button.
        if (selectedCount > 0) {
        	startActionMode();
        	actionMode.invalidate();
        }
    }
	
	private void restoreSelectionState() {
		// Only below Jelly Bean are checked rows reapplied to the views by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			selectorA.restoreCheckedStates();
			restoreSelectedItems();
		}
	}

	private void restoreSelectedItems() {

	    // In single-list mode B's relative positions are applied to view A, shifted by
	    // dividerPosition + 1.
	    if (currentList.isSingleListMode())
	    	selectorA.checkPositions(selectorB.checkedPositions, listData.dividerPosition + 1);
	    else {
	    	selectorB.restoreCheckedStates();
	    }
	}
	
	private void startActionMode() {
		this.actionMode = activity.startSupportActionMode(createActionModeCallback());
	}
	
	private ActionMode.Callback createActionModeCallback() {
		
		// Kept in actionModeCallback so runActionItem can reach performAction.
		actionModeCallback = new ActionItemCallback() {
			
			private boolean itemsDeleted;
			private int statusBarColor;
			private MenuItem editItem;			
			
			@Override
			public void performAction(int actionId) {

                // All deletions share one transaction; an SQLException ends it without commit and
                // shows a toast, and either way the mode is finished with itemsDeleted set.
                MedApplication.getDatabaseHelper().beginTransaction();

                try {
                    switch (actionId) {
                        case R.id.action_item_delete:

                            // B's rows go first; in single-list mode they lie after A's rows in
                            // pendingItems, so removing them leaves A's indices unchanged.
                            if (currentList.isSingleListMode()) {
                                removeItems(selectorB, listData.pendingItems, listData.dividerPosition + 1);
                            } else {
                                removeItems(selectorB, listData.summaryItems, 0);
                            }

                            removeItems(selectorA, listData.pendingItems, 0);

                            break;

                        case R.id.action_item_delete_all:

                            ItemDao.deleteItemsForList(currentList.id);
                            listData.clear();

                            break;

                        case R.id.action_item_delete_checked:
                            deleteChecked();
                            break;
                    }

                    MedApplication.getDatabaseHelper().endTransaction(true);
                } catch (SQLException sqle) {
                    MedApplication.getDatabaseHelper().endTransaction(false);
                    ToastHelper.showToast(R.string.msg_error_item_delete, false);
                }
				
				itemsDeleted = true;
				actionMode.finish();
			}

            public void deleteChecked() throws SQLException {
                // In single-list mode every type 1 item is deleted from the database, then
                // pendingItems is trimmed from its end down to dividerPosition; otherwise the
                // checked items are deleted in one call and the summary list emptied.
                if (currentList.isSingleListMode()) {
                    // Remove from db
                    int listId = currentList.id;
                    ArrayList<ListItem> itemList = listData.pendingItems;

                    for (ListItem ip : itemList) {
                        if (ip.type == 1)
                            itemRepository.deleteItem(ip.id, listId);
                    }

                    // Remove visible checked items
                    for (int i = itemList.size() - 1; i >= listData.dividerPosition; i--)
                        itemList.remove(i);
                } else {
                    // Plain old deletion
                    itemRepository.deleteCheckedItems(currentList.id);
                    listData.summaryItems.clear();
                }

                // Totals are recomputed from the remaining items rather than adjusted.
                listData.updateTotals();
            }

			public void removeItems(ListSelectionHelper selector, ArrayList<ListItem> items, int position) throws SQLException {
				// Descending order means each removal only shifts rows already handled, e.g.
				// positions 4 and 1 with offset 3 remove index 7 before 4. Database deletes all
				// run before any in-memory removal, so a failing delete leaves the lists
				// untouched.
				Collections.sort(selector.checkedPositions, Collections.reverseOrder());
				
				// Remove persisted items
				for (int i : selector.checkedPositions)
					itemRepository.deleteItem(items.get(i + position).id, currentList.id);
				
				// Remove visible items
				for (int i : selector.checkedPositions) {
					i += position;
					ListItem li = items.get(i);
					
					listData.removeItem(li);
					
					// A checked row in single-list mode is removed from A without moving the
					// divider; otherwise the helper's return value is subtracted from
					// dividerPosition for pending rows.
					if (currentList.isSingleListMode() && li.type == 1) {
						
						selectorA.removeItem(i);
					} else {
						int removedSelected = selector.removeItem(i);
					
						if (li.type == 0)
							listData.dividerPosition -= removedSelected;
					}
				}
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
				// Views are refreshed only after performAction has run.
				if (this.itemsDeleted) {
					refreshViews();
					activity.refreshMenuIcons();
	            }
				
				selectorA.setSelectionEnabled(false);
				selectorB.setSelectionEnabled(false);
				
				selectedCount = 0;
				actionMode = null;
				actionModeCallback =  null;
				// actionMode is already null here, so the listener brings the button back as the
				// add button.
				hideFab();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					ListaFragment.this.getActivity().getWindow().setStatusBarColor(this.statusBarColor);
				
				footer.setBackgroundColor(getResources().getColor(R.color.bg_footer));
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
								
				int itemId = item.getItemId();

		        switch (itemId) {
				case R.id.action_item_edit:
					
					int position;
					ArrayList<ListItem> items;
					ListItem li; 
					
					// Edit is shown only when exactly one row is selected, so the first entry of
					// whichever list is non-empty is that row.
					if (!selectorA.checkedPositions.isEmpty()) {
						// Checked item is in the pending checkout list
						position = selectorA.checkedPositions.get(0);
						items = listData.pendingItems;
						li = items.get(position);
					} else {
						// Checked item is in the summary list
						position = selectorB.checkedPositions.get(0);
						
						// The index into pendingItems is absolute, but the relative position is
						// sent, matching onItemResult, which adds the same offset for checked
						// items.
						if (currentList.isSingleListMode()) {
							items = listData.pendingItems;
							li = items.get(listData.dividerPosition + position + 1);
						} else {
							items = listData.summaryItems;
							li = items.get(position);
						}
					}

				    listData.currentItem = li;
					
				    Intent intent = new Intent(activity, ItemActivity.class)
								.putExtra("list_id", currentList.id)
								.putExtra("item_position", position);

				    activity.startActivityForResult(intent, 1);
				    
		            actionMode.finish();
		            return true;
		            
                // Both bulk deletes go through the dialog with a count of 0.
                case R.id.action_item_delete_checked:
                case R.id.action_item_delete_all:
                	
                	DeleteItemsDialog dialog = new DeleteItemsDialog();
                	dialog.withArgs(itemId, 0);
                	dialog.show(getFragmentManager(), "DDI");
                	
                	return false;
		        }
				
				return false;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// The listener reads actionMode only when the pop-out ends.
				hideFab();
				footer.setBackgroundColor(getResources().getColor(R.color.bg_action_mode));
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Window window = ListaFragment.this.getActivity().getWindow();
					// Saved so onDestroyActionMode can restore it.
					this.statusBarColor = window.getStatusBarColor();
					window.setStatusBarColor(getResources().getColor(R.color.bg_action_mode_muted));
				}
				
		        MenuInflater inflater = mode.getMenuInflater();
		        inflater.inflate(R.menu.cab_item, menu);
		        
		        MenuItem deleteCheckedItem = menu.findItem(R.id.action_item_delete_checked);
		        this.editItem = menu.findItem(R.id.action_item_edit);
		        
				// Deleting checked items is disabled when none are checked.
				if (listData.checkedCount == 0)
					deleteCheckedItem.setEnabled(false);
		        
		        return true;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				
				if (selectedCount == 1)
					editItem.setVisible(true);
				else
					editItem.setVisible(false);
				
				String countText;
				
				// Narrow screens show just the number, e.g. 3 gives "3"; wider ones add the
				// singular or plural selected text.
				if (Settings.screenWidth < 420)
					countText = String.valueOf(selectedCount);
				else
					countText = selectedCount + ListaFragment.this.getString(selectedCount == 1 ? R.string.text_selected : R.string.text_selected_plural);
				
				mode.setTitle(countText);

				return false;
			}
		};
		
		return actionModeCallback;
	}

	/**
	 * actionModeCallback is null outside action mode.
	 */
	public void runActionItem(int actionId) {
		((ActionItemCallback) actionModeCallback).performAction(actionId);
	}
	
	public void onItemResult(int itemPosition) {
		
		ListItem resultContent = listData.currentItem;
		
		// itemPosition -1 marks a new item; counts and total grow and dividerPosition moves by
		// what addItem returns.
		if (itemPosition == -1) {
			// New item added
			listData.itemCount += 1;
			listData.total += resultContent.total;
			listData.dividerPosition += selectorA.addItem(resultContent);
		}
		else {  
			// Existing item edited and new content returned

	    	long oldValue;
	    	
	    	// Old prices are read before updateItem replaces the entry. Totals move by the
	    	// difference, e.g. 250 to 300 adds 50; checkedTotal only changes for checked items.
	    	if (resultContent.type == 0) {
	    		oldValue = listData.pendingItems.get(itemPosition).total;	    		
	    		listData.dividerPosition += selectorA.updateItem(resultContent, itemPosition);
	    	} else {   
	    		ListSelectionHelper selector;
	    		
	    		if (currentList.isSingleListMode()) {
	    			// A checked item's relative position is made absolute in single-list mode,
	    			// e.g. dividerPosition 3 and position 1 gives 5.
	    			itemPosition += (listData.dividerPosition + 1);
	    			oldValue = listData.pendingItems.get(itemPosition).total;
	    			selector = selectorA;
	    		} else {
	    			oldValue = listData.summaryItems.get(itemPosition).total;
	    			selector = selectorB;
	    		}
	    		
	    		selector.updateItem(resultContent, itemPosition);
	    		
	    		listData.checkedTotal += resultContent.total - oldValue;
	    	}	    	

	    	listData.total += resultContent.total - oldValue;
		}
		
		// Cleared so the next add starts without a current item.
		listData.currentItem = null;
	    refreshViews();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    
		outState.putBoolean("virgin", virgin);

		// While loading, only the loading flag is saved and any selection is dropped.
		if (loadingTask != null)
			outState.putBoolean("loading", true);
		else if (selectedCount > 0) {
    		outState.putInt("total_selected", selectedCount);
    	    outState.putIntegerArrayList("selected_a", selectorA.checkedPositions);
    	    outState.putIntegerArrayList("selected_b", selectorB.checkedPositions);
    	}
    	    	
    	super.onSaveInstanceState(outState);
    }

	public void loadList(boolean reload) {
		
		virgin = false;

		currentList = listData.shoppingList;
		
		// Any running load is cancelled and forgotten before a new one can start.
		if (loadingTask != null) {
			loadingTask.cancelLoad();
			loadingTask = null;
		}
		
		// With no list selected everything is cleared and hidden, the button included, and the
		// activity is told the list is not ready.
		if (currentList == null) {
			listData.clear();
				
			setStatusText(R.string.msg_no_list_selected);
			progressBar.setVisibility(View.GONE);
			setListVisible(false, false);

			activity.setListReady(false);
			
			return;
		} 
		
		selectorA.configure(activity, currentList.isSingleListMode(), currentList.isSingleListMode());
		selectorB.configure(activity, false, true);
		
		// Single-list mode shows only view A, with no divider.
		if (currentList.isSingleListMode()) {
			selectorB.getListView().setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			selectorB.getListView().setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}
		
		// A reload clears the data and shows only the progress bar until onLoaded runs; otherwise
		// listData is kept as it is.
		if (reload) {
			listData.clear();
				
			setStatusText(0);
			progressBar.setVisibility(View.VISIBLE);
			setListVisible(false, false);
				
			loadingTask = new ListLoadTask(this, currentList);
			loadingTask.execute();
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}
	     
	void refreshViews() {
	    listFooter.refresh();
	    
	    selectorA.refresh();
	    selectorB.refresh();

	    // An empty list shows its message but keeps the button so an item can be added.
	    if (!listData.isEmpty()) {
			setStatusText(0);
			setListVisible(true, true);
			return;
		}

        setStatusText(R.string.msg_list_empty);
        setListVisible(false, true);
	}   
	
	/**
	 * Switches between list and status message and toggles the add item, fab
	 */
	private void setListVisible(boolean listVisible, boolean fabVisible) {
		
		int mainLayoutVisibility;
		
		if (listVisible)
			mainLayoutVisibility = View.VISIBLE;
		else
			mainLayoutVisibility = View.GONE;

		listLayout.setVisibility(mainLayoutVisibility);
		footer.setVisibility(mainLayoutVisibility);
		
		addButton.setVisibility(fabVisible ? View.VISIBLE : View.GONE);
		
		// A visible list drops the bottom alignment rule; otherwise the button aligns to the
		// parent's bottom.
		if (listVisible) {
			RelativeLayout.LayoutParams fabLayoutParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
			fabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			RelativeLayout.LayoutParams fabLayoutParams = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
			fabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
	}
	
	private void setStatusText(int resId) {
		
		// 0 means no message and hides the text view.
		if (resId == 0) {
			this.statusText.setVisibility(View.GONE);
		} else {
			this.statusText.setVisibility(View.VISIBLE);
			this.statusText.setText(resId);
		}
	}

	public void showLoadError() {
		// The button is hidden too, so nothing can be added after a failed load.
		setStatusText(R.string.ee_missingno);
		setListVisible(false, false);
	}
	
	/**
	 * Set in onCreateView and cleared in onDestroy; while null, hideFab does nothing.
	 */
	private Animation.AnimationListener animationListener;
	
	public void hideFab() {
		
		if (animationListener == null)
			return;
		
		Animation animationFabOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_pop_out);
		animationFabOut.setAnimationListener(animationListener);
    	
    	// Outside action mode the pop-out is shortened to 100 ms.
    	if (actionMode == null)
    		animationFabOut.setDuration(100);
    	
    	addButton.startAnimation(animationFabOut);
	}
	
	/**
	 * Adds performAction so deletions confirmed elsewhere can run through the active callback.
	 */
	public interface ActionItemCallback extends ActionMode.Callback {
		void performAction(int actionId);
	}
}
