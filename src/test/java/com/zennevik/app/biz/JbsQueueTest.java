/*
 * Runs JbsQueue under Robolectric against a local JbsStandIn HTTP server that is started before
 * each test and stopped after it, so each test begins with fresh bidding state. Every reply or
 * error passes through the shared collect callback into replies, and reply() parses the first one
 * that arrives. The progress tests read the dialog that showProgress opens and follow how its
 * message and visibility change as the progress message and then the final reply arrive.
 */
package com.zennevik.app.biz;

import static com.zennevik.app.StandInSupport.startStandIn;
import static com.zennevik.app.StandInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.nortalix.common.async.AsyncResult;
import com.zennevik.app.beta.R;
import com.zennevik.stubs.JbsStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JbsQueueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<String>();
    /**
     * Errors are stored as plain text, so reply() fails with a JSON parse error rather than hiding
     * a failed send.
     */
    private final AsyncResult<String> collect = new AsyncResult<String>() {
        @Override
        public void onSuccess(String value) {
            replies.add(value);
        }

        @Override
        public void onError(Exception exception) {
            replies.add("error " + exception);
        }
    };
    private JbsStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = startStandIn();
        JbsConfig.load(context);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private JSONObject reply() throws Exception {
        // Blocks until at least one reply has arrived and reads only the first one, so any later
        // replies are ignored here.
        waitFor(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    private static Request add(String... ids) {
        return new Request("addByNumbers").put("itemIds", new JSONArray(List.of(ids)));
    }

    @Test
    public void replyWithTheMessageIdComesBack() throws Exception {
        // Only the first id is expected back (see the length check), so an id that the server's
        // catalogue lacks is dropped from the items rather than causing an error.
        new JbsQueue(context).send(add("110000000001", "999999999999"), true, true, collect);
        JSONObject reply = reply();
        assertEquals("addByNumbers", reply.getString("cmd"));
        assertEquals(1, reply.getJSONArray("items").length());
        assertEquals("110000000001", reply.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void refreshListensOnThroughProgress() throws Exception {
        JbsQueue queue = new JbsQueue(context).showProgress(0);
        // The cast relies on showProgress having just opened a ProgressDialog, which makes it the
        // latest dialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        queue.send(new Request("refresh").putItemIds(), true, true, collect);
        // the progress reply comes in on a pool thread meanwhile; the dialog changes on the main thread only
        Thread.sleep(1000);
        assertEquals(context.getString(R.string.please_wait), shadowOf(dialog).getMessage().toString());
        // The final reply comes after the progress message, so the dialog should by then show the
        // progress text and no longer be visible.
        assertEquals("refresh", reply().getString("cmd"));
        assertEquals("Still working..", shadowOf(dialog).getMessage().toString());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void withoutMessageIdThePollAnswers() throws Exception {
        Request bid = new Request("scheduleBid").put("itemId", "110000000002").put("maxBid", 50f).put("leadTime", 8);
        // When the message has no message id, JbsStandIn writes nothing back to the relay file, so
        // these values can only come from the poll's own response.
        new JbsQueue(context).send(bid, true, false, collect);
        JSONObject item = reply().getJSONArray("items").getJSONObject(0);
        // A delta of 0 works because 50 is exact as a float and stays exact when widened to a
        // double.
        assertEquals(50.0, item.getDouble("fMySniperBid"), 0);
        assertEquals(8, item.getInt("nLeadTIme"));
    }

    @Test
    public void cancelDropsTheReplyStillToCome() throws Exception {
        JbsQueue queue = new JbsQueue(context).showProgress(0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        queue.send(new Request("refresh").putItemIds(), true, true, collect);
        // Waiting for the progress text means the cancel falls between the progress message and
        // the final reply, which JbsStandIn writes 300 ms later.
        waitFor(() -> "Still working..".equals(String.valueOf(shadowOf(dialog).getMessage())));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-thread work so that the button's click handling takes effect before
        // the waiting starts.
        shadowOf(Looper.getMainLooper()).idle();
        // a second of real time, well past the final reply
        int[] rounds = {0};
        // The condition counts its own calls and ignores replies, so this returns only after 51
        // checks.
        waitFor(() -> ++rounds[0] > 50);
        // The message shows whatever arrived, to help explain a failure.
        assertTrue(replies.toString(), replies.isEmpty());
    }
}
