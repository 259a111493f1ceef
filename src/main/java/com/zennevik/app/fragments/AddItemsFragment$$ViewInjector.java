/*
 * Wires AddItemsFragment to its inflated layout: ButterKnife.inject(this, view) reaches inject
 * with the root view, which stores the item number field and routes the two buttons' clicks to
 * onAddItems and onImportMyEbay.
 */
package com.zennevik.app.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.zennevik.app.beta.R;

public class AddItemsFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final AddItemsFragment target, Object source) {
        target.itemNumbers  = (EditText) finder.findRequiredView(source, R.id.item_numbers, "field 'itemNumbers'");
        // findRequiredView fails with the given description when the id is absent, so the layout
        // must contain all three ids.
        finder.findRequiredView(source, R.id.button_add_items, "method 'onAddItems'").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.onAddItems();
                    }
                });
        finder.findRequiredView(source, R.id.button_import_my_ebay, "method 'onImportMyEbay'").setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.onImportMyEbay();
                    }
                });
    }

    /**
     * Only the field is cleared; the click listeners stay attached to the old views.
     */
    public static void reset(AddItemsFragment target) {
        target.itemNumbers = null;
    }
}
