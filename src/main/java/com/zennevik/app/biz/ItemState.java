/*
 * Labels for a list row; MainActivity shows the name of the constant whose matches returns true.
 */
package com.zennevik.app.biz;

import com.zennevik.app.model.Item;

public enum ItemState {

    /** Not ended, with a sniper bid scheduled. */
    BIDDING {
        @Override
        public boolean matches(Item item) {
            return !item.isEnded() && item.getMySniperBid() > 0;
        }
    },

    /**
     * BIDDING requires the item not to have ended, so at most one of the two states matches any
     * item.
     */
    ENDED {
        @Override
        public boolean matches(Item item) {
            return item.isEnded();
        }
    };

    public abstract boolean matches(Item item);
}
