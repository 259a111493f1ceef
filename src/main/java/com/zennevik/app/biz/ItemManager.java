/*
 * Keeps one process-wide list of items and one credit record: loaded from a private file, merged
 * with the server's JSON replies, and written back after every change. load must run before
 * saveCache, because load sets cacheFile; MainActivity calls it in onCreate. getItems returns the
 * live list, which callers sort and edit directly and then save with saveCache.
 */
package com.zennevik.app.biz;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortalix.common.log.Log;
import com.zennevik.app.model.Credit;
import com.zennevik.app.model.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's items and credit as the server last sent them, kept in one list that the UI shows
 * and Java-serialized to a file in the app's private storage.
 */
public class ItemManager {
    private static final String CACHE_FILE = "items.cache";
    private static final ItemManager INSTANCE = new ItemManager();
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Final and only cleared or appended to, so a reference handed out before a later load stays
     * current.
     */
    private final List<Item> items = new ArrayList<Item>();
    private Credit credit;
    private File cacheFile;

    public static ItemManager getInstance() {
        return INSTANCE;
    }

    /** Reads back what saveCache wrote; a missing or unreadable cache leaves the list empty. */
    @SuppressWarnings("unchecked")
    public void load(Context context) {
        cacheFile = new File(context.getFilesDir(), CACHE_FILE);
        // Reset before reading, so a missing or unreadable file leaves an empty list and no credit
        // instead of data from an earlier load. If the list reads but the credit fails, the list
        // is kept and credit stays null.
        items.clear();
        credit = null;
        if (!cacheFile.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile))) {
            // Read in the same order saveCache writes: the list first, then the credit, which may
            // be null.
            items.addAll((List<Item>) in.readObject());
            credit = (Credit) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.logErrorWithThrowable("ItemManager", "Unable to read the cache", e);
        }
    }

    public void saveCache() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile))) {
            out.writeObject(new ArrayList<Item>(items));
            out.writeObject(credit);
        } catch (IOException e) {
            Log.logErrorWithThrowable("ItemManager", "Unable to save the cache", e);
        }
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Linear search that returns the first item with an equal id, or null when none matches. Every
     * stored item needs a non-null id.
     */
    public Item getItem(String id) {
        for (Item item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public boolean canBid() {
        // False until a reply has carried a credit object; after that the Credit decides.
        return credit != null && credit.canUse();
    }

    /**
     * Merges a reply {"items":[...], "credit":{...}}: a known item is updated in place (its local
     * sniper bid kept), a new one is added. The credit is replaced, and everything is saved.
     */
    public void updateFromServer(String json) {
        try {
            JsonNode reply = mapper.readTree(json);
            // path returns a missing node with no elements when "items" is absent, so such a reply
            // only touches the credit.
            for (JsonNode node : reply.path("items")) {
                Item newItem = mapper.treeToValue(node, Item.class);
                Item item = getItem(newItem.getId());
                // An id already present is updated in that Item object; a new id is appended at
                // the end and stays unsorted until the UI re-sorts.
                if (item == null) {
                    items.add(newItem);
                } else {
                    item.updateFrom(newItem);
                }
            }
            // A reply without "credit" keeps the previous credit.
            if (reply.has("credit")) {
                credit = mapper.treeToValue(reply.get("credit"), Credit.class);
            }
            // Reached only when the whole reply parsed. If parsing fails partway, items already
            // merged stay in memory but are not saved.
            saveCache();
        } catch (IOException e) {
            Log.logErrorWithThrowable("ItemManager", "Unable to read the reply", e);
        }
    }
}
