/*
 * Adds a contextual action mode to the activity's list. A long press starts the mode, checks that
 * row and shows a count title. Taps then toggle rows, and clearing the last check or calling
 * finishActionMode ends the mode. Outside the mode, taps go to Callback.onListItemClick; inside
 * it, menu items inflated from menuResId go to Callback.onActionItemSelected. A non-null
 * actionMode field marks the mode as active, and ActionModeCallback resets that field and the
 * list's choices when the mode is destroyed.
 */
package com.nortalix.common.activity;

import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortalix.common.R;

public class ActionBarListHelper {

	private ActionBarActivity activity;
	private Callback callback;
	
	protected ActionMode actionMode = null;	
	protected ListView listView = null;
	private ActionModeCallback actionModeCallback = 
			new ActionModeCallback();

	private int menuResId = 0;
	
	public ActionBarListHelper(ActionBarActivity activity, Callback callback, int menuResId) {
		this.activity = activity;
		this.callback = callback;
		this.menuResId = menuResId;
		// The activity's content must already hold a ListView with the id android.R.id.list;
		// otherwise this is null and the listener setup below throws.
		listView = (ListView)activity.findViewById(android.R.id.list);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean consumed = true;
				// A long press while the mode is already active is left unconsumed and changes
				// nothing.
				if (actionMode != null) {
					consumed = false;
				} else {
					actionMode = ActionBarListHelper.this.activity.startSupportActionMode(actionModeCallback);
					// The row is checked after the mode starts, so the clearChoices call in
					// onPrepareActionMode does not drop this first row.
					listView.setItemChecked(position, true);
					updateTitle();
				}			
				return consumed;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In the mode a tap toggles the row. Once the checked count drops to 0,
				// actionMode.finish() is called.
				if (actionMode != null) {
					view.setSelected(!view.isSelected());
					updateTitle();
					// In multiple-choice mode the ListView toggles the row's checked state before
					// this listener runs, so the count already includes this tap.
					int checkedItemCount = getCheckedCount(listView);
					if (checkedItemCount == 0) {
						actionMode.finish();
					}
				} else  {
					callback.onListItemClick(parent, view, position, id);
				}
			}
		});
	}	
	
	private void updateTitle() {
		actionMode.setTitle(activity.getString(R.string.x_items_selected, getCheckedCount(listView)));
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}	
	
	private static int getCheckedCount(ListView listView) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
				listView.getCheckedItemCount() : listView.getCheckedItemIds().length;
	}
	
	private class ActionModeCallback implements ActionMode.Callback {

		// inflates the action mode menu
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(menuResId, menu);
			return true;
		}

		// switches the list to multiple choice
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			listView.clearChoices();
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return false;
		}

		// forwards menu item clicks to the callback
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return callback.onActionItemSelected(mode, item);
		}

		// clears the selection when the action mode ends
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// This is cleared first so that the next long press starts a new mode and taps go back
			// to the callback.
			actionMode = null;
			listView.clearChoices();
			for (int i = 0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, false);
			}
			
			// The switch to no choice mode is posted to run after this callback returns.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				}
			});		
		}
		
	}		
	
	public interface Callback {
		void onListItemClick(AdapterView<?> parent, View view, int position, long id);
		boolean onActionItemSelected(ActionMode mode, MenuItem item);
	}
	
}
