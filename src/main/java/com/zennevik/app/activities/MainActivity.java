/*
 * Shows the user's items from ItemManager in one list, sorted by the chosen SortMethod, and opens
 * the add and detail fragments over it through the fragment back stack. onCreate loads the log,
 * relay settings and item cache before it builds the adapter over the manager's list. Sorting or
 * removing from that same list, then calling notifyDataSetChanged, is what updates the rows. Every
 * back-stack change, sort choice, refresh reply and removal ends in showItems. ActionBarListHelper
 * reports row taps and the contextual remove action back to this class.
 */
package com.zennevik.app.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennevik.app.beta.R;
import com.zennevik.app.biz.ItemManager;
import com.zennevik.app.biz.ItemState;
import com.zennevik.app.biz.JbsConfig;
import com.zennevik.app.biz.JbsQueue;
import com.zennevik.app.biz.Request;
import com.zennevik.app.biz.SortMethod;
import com.zennevik.app.biz.Util;
import com.zennevik.app.fragments.AddItemsFragment;
import com.zennevik.app.fragments.ItemDetailFragment;
import com.zennevik.app.model.Item;
import com.nortalix.common.activity.ActionBarListHelper;
import com.nortalix.common.async.AsyncResult;
import com.nortalix.common.log.Log;
import com.nortalix.common.view.ArrayAdapter2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: the list of the user's items, with the add and detail screens shown over it.
 */
public class MainActivity extends ActionBarActivity implements AddItemsFragment.Callback, ActionBarListHelper.Callback {
    /**
     * Built over the list that ItemManager.getItems returns, and showItems sorts that same list in
     * place before notifying.
     */
    private ArrayAdapter2<Item> adapter;
    private ActionBarListHelper listHelper;
    /**
     * Starts at END_TIME and is not saved, so a new activity instance always goes back to end-time
     * order.
     */
    private SortMethod sortMethod = SortMethod.END_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.init(this, false);
        // These must run before the adapter reads getItems below. ItemManager.load clears and
        // refills its final list instead of replacing it, so the list passed to the adapter stays
        // the one the manager updates.
        JbsConfig.load(this);
        ItemManager.getInstance().load(this);
        setContentView(R.layout.activity_main);
        adapter = new ArrayAdapter2<Item>(this, R.layout.item_row, ItemManager.getInstance().getItems(), ItemViewHolder.class);
        listHelper = new ActionBarListHelper(this, this, R.menu.item_actions);
        listHelper.getListView().setAdapter(adapter);
        // A popped fragment (add finished, Back from the detail) may have changed the list, so
        // every back-stack change re-sorts and redraws.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showItems();
            }
        });
        showItems();
    }

    private void showItems() {
        // Sorts the shared list itself, so ItemManager sees the new order too.
        Collections.sort(ItemManager.getInstance().getItems(), sortMethod.getComparator());
        adapter.notifyDataSetChanged();
    }

    private void showFragment(Fragment fragment) {
        // addToBackStack lets Back or popBackStack return to the list, which fires the listener
        // registered in onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            showFragment(new AddItemsFragment());
        } else if (id == R.id.action_refresh) {
            refresh();
        } else if (id == R.id.action_sort_end_time) {
            sortMethod = SortMethod.END_TIME;
        } else if (id == R.id.action_sort_bids) {
            sortMethod = SortMethod.BIDS;
        } else if (id == R.id.action_sort_price) {
            sortMethod = SortMethod.PRICE;
        } else {
            // Unhandled ids go to the superclass and skip the re-sort below. Every handled id,
            // including add and refresh, falls through to showItems.
            return super.onOptionsItemSelected(item);
        }
        showItems();
        return true;
    }

    private void refresh() {
        // Posts a Request named "refresh" with the item ids. On success the reply is merged into
        // ItemManager and the rows are redrawn; on failure a toast reads "Failed - " plus the
        // message.
        new JbsQueue(this).showProgress(0).send(new Request("refresh").putItemIds(), true, true, new AsyncResult<String>() {
            @Override
            public void onSuccess(String result) {
                ItemManager.getInstance().updateFromServer(result);
                showItems();
            }

            @Override
            public void onError(Exception e) {
                Util.showError(MainActivity.this, e);
            }
        });
    }

    @Override
    public void onAddComplete() {
        // Popping fires the back-stack listener, which re-sorts so any newly added items appear.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // Only the item id is passed under "item", so the detail fragment must look the Item up
        // again in ItemManager.
        args.putString("item", adapter.getItem(position).getId());
        ItemDetailFragment fragment = new ItemDetailFragment();
        fragment.setArguments(args);
        showFragment(fragment);
    }

    @Override
    public boolean onActionItemSelected(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.action_remove) {
            // Returning false leaves any other action item to other handlers.
            return false;
        }
        ListView listView = listHelper.getListView();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Checked positions refer to the current adapter order, so they are turned into Item
        // objects before the list is changed.
        List<Item> removed = new ArrayList<Item>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) {
                removed.add(adapter.getItem(i));
            }
        }
        listHelper.finishActionMode();
        // saveCache writes the shortened list so the removal survives a restart.
        ItemManager.getInstance().getItems().removeAll(removed);
        ItemManager.getInstance().saveCache();
        showItems();
        return true;
    }

    /**
     * Row binder for the adapter, which receives this class in onCreate.
     */
    public static class ItemViewHolder implements ArrayAdapter2.ViewHolder<Item> {
        TextView description;
        TextView price;
        TextView bids;
        TextView state;

        @Override
        public void initViews(View v) {
            description = (TextView) v.findViewById(R.id.description);
            price = (TextView) v.findViewById(R.id.price);
            bids = (TextView) v.findViewById(R.id.bids);
            state = (TextView) v.findViewById(R.id.state);
        }

        @Override
        public void bindData(Item item) {
            description.setText(item.getDescription());
            // For example, currency USD and bid price 25.0 show as "USD 25.0".
            price.setText(item.getCurrency() + " " + item.getBidPrice());
            bids.setText(item.getBids() + " bids");
            // Cleared first so that a row matching no state shows an empty label. If more than one
            // state matched, the last one in declaration order would win.
            state.setText("");
            for (ItemState s : ItemState.values()) {
                if (s.matches(item)) {
                    state.setText(s.name());
                }
            }
        }
    }
}
