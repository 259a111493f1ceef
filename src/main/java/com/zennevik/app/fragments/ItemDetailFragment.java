/*
 * Shows one cached item and lets the user schedule or cancel a sniper bid for it. onCreateView
 * looks the item up in ItemManager by the "item" argument, fills the views according to whether it
 * is a live auction, and starts an image download. onScheduleBid checks credit and input and then
 * sends scheduleBid, while cancelBid sends cancelBids. On success both write the result onto the
 * Item and save ItemManager's cache before touching any view, so the change is stored even when
 * the screen is gone.
 */
package com.zennevik.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zennevik.app.beta.R;
import com.zennevik.app.biz.ImageDownloader;
import com.zennevik.app.biz.ItemManager;
import com.zennevik.app.biz.ItemState;
import com.zennevik.app.biz.JbsQueue;
import com.zennevik.app.biz.Request;
import com.zennevik.app.biz.Util;
import com.zennevik.app.model.Item;
import com.nortalix.common.async.AsyncResult;
import com.nortalix.common.log.Log;

import java.util.TimeZone;

public class ItemDetailFragment extends Fragment {
    ImageView image;
    TextView title;
    TextView endTime;
    TextView bids;
    EditText maxBid;
    EditText leadSeconds;
    Button cancelButton;
    Button scheduleButton;
    View detailTable;
    /**
     * Null when no item has the given id; the views then stay unfilled and both actions do
     * nothing.
     */
    private Item item;

    /**
     * The platform recreates fragments through a public no-argument constructor, so data must
     * arrive through the arguments bundle.
     */
    public ItemDetailFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item_detail, null);
        ButterKnife.inject(this, v);
        // The arguments bundle must be set and must carry the item id under "item"; getString is
        // called on it directly.
        Bundle args = getArguments();
        String id = args.getString("item");
        item = ItemManager.getInstance().getItem(id);
        if (item != null) {
            title.setText(item.getDescription());
            // Only an auction that has not ended gets the end time, bid count, minimum hint and
            // enabled buttons; any other item hides the detail table and disables both buttons.
            if (item.isAuction() &&!ItemState.ENDED.matches(item)) {
                // The end time is shifted by the Pacific time zone offset before formatting.
                TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
                // getOffset takes the instant in milliseconds and returns a signed offset, so at
                // UTC-8 t is endTime minus 28,800,000 and at UTC-7 endTime minus 25,200,000.
                long t = item.getEndTime() + tz.getOffset(item.getEndTime());
                endTime.setText(DateUtils.formatDateTime(getActivity(), t, DateUtils.FORMAT_SHOW_DATE | DateUtils
                        .FORMAT_SHOW_TIME));
                bids.setText(item.getBids() + "");
                // For example, currency "USD" and minimum 12.5 give the hint ">=USD 12.5".
                maxBid.setHint(">=" + item.getCurrency() + " " + item.getMinBidPrice());
                // An item already in the bidding state shows its stored sniper bid for editing;
                // otherwise the cancel button is disabled.
                if (ItemState.BIDDING.matches(item)) {
                    maxBid.setText(item.getMySniperBid() + "");
                } else {
                    cancelButton.setEnabled(false);
                }
            } else {
                detailTable.setVisibility(View.GONE);
                scheduleButton.setEnabled(false);
                cancelButton.setEnabled(false);
            }

            // Runs for every item that was found, whether or not it is an auction.
            new ImageDownloader(item.getImageUrl()).loadBitmap(getActivity(), new AsyncResult<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // runOnUiThread keeps the ImageView update on the UI thread, whichever thread
                    // delivers the bitmap.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                }

                // A failed download leaves the image view empty.
                @Override
                public void onError(Exception e) {

                }
            });
        }

        return v;
    }

    public void onScheduleBid() {
        if (item != null) {
            // A user without bid credit may still change a bid that is already in the bidding
            // state; otherwise the credit dialog below is shown.
            if (ItemManager.getInstance().canBid() || ItemState.BIDDING.matches(item)) {
                final float bid;
                final int leadTime;
                // Checks run in order and stop at the first failure. Bid 10 with minimum 12 gives
                // bid_small, bid 15 with lead 3 gives wrong_lead_time, and non-numeric or empty
                // text in either field lands in the catch. Every error is shown on the max bid
                // field.
                try {
                    bid = Float.parseFloat(maxBid.getText().toString());
                    if (bid < item.getMinBidPrice()) {
                        maxBid.setError(getResources().getString(R.string.bid_small, item.getMinBidPrice()));
                        return;
                    }
                    leadTime = Integer.parseInt(leadSeconds.getText().toString());
                    if (leadTime < 5) {
                        maxBid.setError(getResources().getString(R.string.wrong_lead_time));
                        return;
                    }
                } catch (Exception e) {
                    maxBid.setError(getResources().getString(R.string.not_valid_number));
                    return;
                }

                // Built only after both values have passed the checks above.
                Request r = new Request("scheduleBid").put("itemId", item.getId()).put("maxBid", bid).put("leadTime",
                        leadTime);

                new JbsQueue(getActivity()).showProgress(R.string.scheduling_bid).send(r, true, false, new AsyncResult<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.logInfo("ItemDetail", "result-" + result);
                        // Local state changes only after the server accepts, so the sniper bid and
                        // lead time then match what was sent.
                        item.setMySniperBid(bid);
                        item.setLeadTime(leadTime);
                        ItemManager.getInstance().saveCache();
                        if (getActivity() == null) {
                            return;
                        }
                        Util.showMessage(getActivity(), R.string.schedule_bid_success);
                        // Enabled because there is now a scheduled bid to cancel.
                        cancelButton.setEnabled(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (getActivity() != null) {
                            Util.showError(getActivity(), e);
                        }
                    }
                });
            } else {
                // OK opens credit help and then closes the dialog; cancel only closes it.
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Util.showCreditHelp(getActivity());
                        dialog.dismiss();
                    }
                };
                DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                };

                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.need_more_credit)
                        .setTitle("Error")
                        .setPositiveButton(android.R.string.ok, onOk)
                        .setNegativeButton(android.R.string.cancel, onNo)
                        .create();
                ad.show();
            }
        }
    }

    /**
     * Has no credit or input check and sends the cancel for the item's id as it stands.
     */
    public void cancelBid() {
        if (item == null) {
            return;
        }
        Request r = new Request("cancelBids").put("itemId", item.getId());
        new JbsQueue(getActivity()).showProgress(R.string.caneling_bid).send(r, true, false, new AsyncResult<String>() {
            @Override
            public void onSuccess(String result) {
                Log.logInfo("ItemDetail", "result-" + result);
                // Zero is written only after the server confirms, and the cache is saved before
                // the attachment check.
                item.setMySniperBid(0);
                ItemManager.getInstance().saveCache();
                if (getActivity() == null) {
                    return;
                }
                Util.showMessage(getActivity(), R.string.bid_canceled);
                // Stays disabled until the next successful schedule.
                cancelButton.setEnabled(false);
            }

            @Override
            public void onError(Exception e) {
                if (getActivity() != null) {
                    Util.showError(getActivity(), e);
                }
            }
        });
    }


}
