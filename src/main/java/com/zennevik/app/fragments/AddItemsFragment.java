/*
 * Lets the user add items by typing 12-digit numbers or by running an import, each sent as one
 * server request. onAddItems validates the text and splits it into an id array, and onImportMyEbay
 * sends a request with no ids. Both first cancel any request held in the shared queue field, then
 * replace it. A successful reply refreshes ItemManager's cache and then, if the fragment is still
 * attached, tells the host activity through Callback.
 */
package com.zennevik.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.zennevik.app.beta.R;
import com.zennevik.app.biz.ItemManager;
import com.zennevik.app.biz.JbsQueue;
import com.zennevik.app.biz.Request;
import com.zennevik.app.biz.Util;
import com.nortalix.common.async.AsyncResult;
import com.nortalix.common.log.Log;

import org.json.JSONArray;

public class AddItemsFragment extends Fragment {
    /**
     * Set by the view injector during onCreateView and read by onAddItems.
     */
    EditText itemNumbers;
    /**
     * Holds the most recent request queue so that the next add or import can cancel it first.
     */
    JbsQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_items, container, false);
        // Must run right after inflation and before any click, because onAddItems reads
        // itemNumbers.
        ButterKnife.inject(this, view);
        return view;
    }

    private void cancelPending() {
        if (queue != null) {
            queue.cancel();
        }
    }

    public void onAddItems() {
        // Drops the previous request before the field is overwritten with a new queue; otherwise
        // that reference would be lost.
        cancelPending();
        String nums = itemNumbers.getText().toString();
        if (validateNumbers(nums)) {
            JSONArray itemIds = new JSONArray();
            // Validation has already passed. This split uses the same separators, so each
            // trimmed non-blank number becomes one item id.
            String[] lines = nums.split("[^\\d]");
            for (String line : lines) {
                String t = line.trim();
                if (t.length() != 0) {
                    itemIds.put(t);
                }
            }
            if (itemIds.length() == 0) {
                Toast.makeText(getActivity(), "Nothing to add..", Toast.LENGTH_SHORT).show();
            } else {
                Request r = new Request("addByNumbers");
                r.put("itemIds", itemIds);
                queue = new JbsQueue(getActivity());
                queue.showProgress(0);
                queue.send(r, true, true, new AsyncResult<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.logInfo("AddItems", "result-" + result);
                        // The local item cache is refreshed from the server result before the host
                        // is told the add finished, also when the screen is gone by then.
                        ItemManager.getInstance().updateFromServer(result);
                        if (getActivity() == null) {
                            return;
                        }
                        // The host activity must implement Callback, or the cast on the next line
                        // fails.
                        Toast.makeText(getActivity(), R.string.add_successful, Toast.LENGTH_SHORT).show();
                        ((Callback)getActivity()).onAddComplete();
                    }

                    @Override
                    public void onError(Exception e) {
                        // An error only shows a toast while attached; the queue field keeps the
                        // failed queue until the next request.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Failed - " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    // Every number found in the input must have exactly 12 digits.
    private boolean validateNumbers(String nums) {
        // Any non-digit is a separator, so "123456789012\n210987654321" gives two 12-digit entries
        // and passes. "123456789012, 210987654321" leaves an empty entry between the comma and the
        // space and is rejected, because split drops only trailing empty strings.
        String[] lines = nums.split("[^\\d]");
        // Reached only for input made of separators alone, such as ",,". A fully empty field
        // splits to one empty string and fails in the loop instead.
        if (lines.length == 0) {
            Util.showMessage(getActivity(), R.string.no_items_entered);
            return false;
        }
        for (String num : lines) {
            // The first bad entry stops the check and appears in the message, e.g. "12345".
            if (num.length() != 12) {
                Util.showMessage(getActivity(), getString(R.string.invalid_item_found, num));
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a request with no parameters and handles the reply like onAddItems, but shows the
     * import message.
     */
    public void onImportMyEbay() {
        cancelPending();
        Request r = new Request("addMyEBay");
        queue = new JbsQueue(getActivity());
        queue.showProgress(0);
        queue.send(r, true, true, new AsyncResult<String>() {
            @Override
            public void onSuccess(String result) {
                Log.logInfo("AddItems", "result-" + result);
                ItemManager.getInstance().updateFromServer(result);
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.import_successful, Toast.LENGTH_SHORT).show();
                ((Callback)getActivity()).onAddComplete();
            }

            @Override
            public void onError(Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed - " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Implemented by the host activity and called after each successful add or import while the
     * fragment is attached.
     */
    public static interface Callback {
        void onAddComplete();
    }
}
