/*
 * Builds the JSON command message that JbsQueue sends. The constructor fills cmd, an optional
 * securityToken and a biddingInfo map of items in bidding state; chainable put overloads add
 * further fields, and toString yields the JSON text. JSON errors are logged and swallowed, so
 * building never throws.
 */
package com.zennevik.app.biz;

import com.zennevik.app.model.Item;
import com.nortalix.common.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private JSONObject data = new JSONObject();

    /**
     * securityToken is added only when one exists, while biddingInfo is always added, as an empty
     * object if no item is bidding.
     */
    public Request(String cmdName) {
        put("cmd", cmdName);
        String securityToken = JbsConfig.getSecurityToken();
        if (securityToken != null) {
            put("securityToken", securityToken);
        }
        try {
            putBiddingInfo();
        } catch (JSONException e) {
            Log.logErrorWithThrowable("REQUEST", "JSONException", e);
        }
    }

    /**
     * Returns "" when cmd is absent, for example when the constructor got a null name, since
     * putting null removes the key.
     */
    public String getCmd() {
        String cmd = "";
        try {
            cmd = data.getString("cmd");
        } catch (JSONException e) {
        }
        return cmd;
    }

    public Request put(String key, boolean value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.logErrorWithThrowable("REQUEST", "JSONException", e);
        }
        return this;
    }

    public Request put(String key, int value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.logErrorWithThrowable("REQUEST", "JSONException", e);
        }
        return this;
    }

    /**
     * org.json has no float overload, so the value widens to double: 0.1f is stored as
     * 0.10000000149011612. NaN or infinite values throw and are only logged.
     */
    public Request put(String key, float value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.logErrorWithThrowable("REQUEST", "JSONException", e);
        }
        return this;
    }

    public Request put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.logErrorWithThrowable("REQUEST", "JSONException", e);
        }
        return this;
    }

    /**
     * Without a security token, putting null removes itemIds, so the field is not sent at all.
     * Otherwise it lists the ids of items not yet ended, in ItemManager's order.
     */
    public Request putItemIds() {
        if (JbsConfig.getSecurityToken() == null) {
            put("itemIds", null);
            return this;
        }
        JSONArray ids = new JSONArray();
        ItemManager mgr = ItemManager.getInstance();
        for (Item item : mgr.getItems()) {
            if (!item.isEnded()) {
                ids.put(item.getId());
            }
        }
        put("itemIds", ids);
        return this;
    }

    /**
     * Keys are item ids, so each bidding item appears once, with its own sniper bid and lead time.
     */
    private void putBiddingInfo() throws JSONException {
        JSONObject biddingInfo = new JSONObject();
        ItemManager mgr = ItemManager.getInstance();
        for (Item item : mgr.getItems()) {
            if (ItemState.BIDDING.matches(item)) {
                biddingInfo.put(item.getId(), buildBiddingInfo(item));
            }
        }
        put("biddingInfo", biddingInfo);
    }

    private JSONObject buildBiddingInfo(Item item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fMySniperBid", item.getMySniperBid());
        json.put("nLeadTime", item.getLeadTime());

        return json;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
