/*
 * Binds ItemDetailFragment's nine view fields to views in its layout and hooks the cancel and
 * schedule buttons to cancelBid and onScheduleBid. ButterKnife runs inject with the inflated root,
 * and reset sets the same nine fields back to null.
 */
package com.zennevik.app.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zennevik.app.beta.R;

public class ItemDetailFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ItemDetailFragment target, Object source) {
        // Each lookup fails with its description string if the id is missing, so the layout must
        // supply all nine ids.
        target.image = (ImageView) finder.findRequiredView(source, R.id.image, "field 'image'");
        target.title = (TextView) finder.findRequiredView(source, R.id.title, "field 'title'");
        target.endTime = (TextView) finder.findRequiredView(source, R.id.end_time, "field 'endTime'");
        target.bids = (TextView) finder.findRequiredView(source, R.id.bids, "field 'bids'");
        target.maxBid = (EditText) finder.findRequiredView(source, R.id.max_bid, "field 'maxBid'");
        target.leadSeconds = (EditText) finder.findRequiredView(source, R.id.lead_seconds, "field 'leadSeconds'");
        // The same view is stored as cancelButton, which the fragment enables and disables, and is
        // given the listener that calls cancelBid; the schedule button is handled the same way.
        View cancelView = finder.findRequiredView(source, R.id.cancel_bid_button, "field 'cancelButton' and method 'cancelBid'");
        target.cancelButton = (Button) cancelView;
        cancelView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.cancelBid();
                    }
                });
        View scheduleView = finder.findRequiredView(source, R.id.schedule_bid_button, "field 'scheduleButton' and method 'onScheduleBid'");
        target.scheduleButton = (Button) scheduleView;
        scheduleView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        target.onScheduleBid();
                    }
                });
        // Kept as a plain View because the fragment only changes its visibility.
        target.detailTable = finder.findRequiredView(source, R.id.detail_table, "field 'detailTable'");
    }

    /**
     * Clears the view references; the listeners remain on the views.
     */
    public static void reset(ItemDetailFragment target) {
        target.image = null;
        target.title = null;
        target.endTime = null;
        target.bids = null;
        target.maxBid = null;
        target.leadSeconds = null;
        target.cancelButton = null;
        target.scheduleButton = null;
        target.detailTable = null;
    }
}
