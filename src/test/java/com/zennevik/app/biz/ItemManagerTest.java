/*
 * Checks ItemManager's merge of server JSON and its credit rule through the real cache file.
 * Calling load again proves what saveCache wrote. Each test begins with load, so the shared
 * singleton's state comes from the cache file.
 */
package com.zennevik.app.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ItemManager manager = ItemManager.getInstance();

    /**
     * One item with id "1". The extra "cmd" and "unknown" fields must be ignored for the merge to
     * work.
     */
    private static String reply(int bids, String credit) {
        return "{\"cmd\":\"refresh\",\"items\":[{\"id\":\"1\",\"sDescription\":\"Pen\",\"nBids\":" + bids
                + ",\"fMySniperBid\":0,\"unknown\":1}],\"credit\":" + credit + "}";
    }

    @Test
    public void updateFromServerMergesKeepsTheSniperBidAndSaves() {
        manager.load(context);
        manager.updateFromServer(reply(1, "{\"balance\":0}"));
        manager.getItem("1").setMySniperBid(12f);
        // The second reply raises bids to 5 and balance to 0.01, and the replace appends item "2".
        // After a reload there are 2 items, bids 5, the sniper bid of 12 kept, and canBid is true.
        manager.updateFromServer(reply(5, "{\"balance\":0.01}").replace("]", ",{\"id\":\"2\"}]"));

        manager.load(context);
        assertEquals(2, manager.getItems().size());
        assertEquals(5, manager.getItem("1").getBids());
        assertEquals(12f, manager.getItem("1").getMySniperBid(), 0);
        assertTrue(manager.canBid());
    }

    @Test
    public void creditIsUsableWhileUnexpiredOrWithABalance() {
        manager.load(context);
        assertFalse(manager.canBid());
        // Seconds since the epoch, matching expireTime.
        long now = System.currentTimeMillis() / 1000;
        manager.updateFromServer(reply(1, "{\"balance\":0,\"expireTime\":" + (now + 60) + "}"));
        assertTrue(manager.canBid());
        // An expired credit stays usable with a balance of 0.01 but not with 0.009, so the balance
        // limit lies between those two values.
        manager.updateFromServer(reply(1, "{\"balance\":0.01,\"expireTime\":" + (now - 60) + "}"));
        assertTrue(manager.canBid());
        manager.updateFromServer(reply(1, "{\"balance\":0.009,\"expireTime\":" + (now - 60) + "}"));
        assertFalse(manager.canBid());
    }
}
