/*
 * Offers three ascending orderings of items: by end time, by number of bids and by bid price. Each
 * constant holds its Comparator, which getComparator returns for sorting.
 */
package com.zennevik.app.biz;

import com.zennevik.app.model.Item;

import java.util.Comparator;

public enum SortMethod {

    END_TIME(new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            // Taking the sign of the long difference avoids an int cast: a difference of
            // 4294967296 would cast to 0 and wrongly compare equal.
            long diff = lhs.getEndTime() - rhs.getEndTime();
            if (diff > 0) {
                return 1;
            }
            if (diff < 0) {
                return -1;
            }
            return 0;
        }
    }),

    BIDS(new Comparator<Item>() {
        @Override public int compare(Item lhs, Item rhs) {
            // Ascending, so an item with 2 bids sorts before one with 5 bids.
            return lhs.getBids() - rhs.getBids();
        }
    }),

    PRICE(new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            // Ascending by price; if either price is NaN, neither test holds and the items compare
            // equal.
            float diff = lhs.getBidPrice() - rhs.getBidPrice();
            if (diff > 0) {
                return 1;
            }
            if (diff < 0) {
                return -1;
            }
            return 0;
        }
    });

    private Comparator<Item> comparator;

    SortMethod(Comparator<Item> comparator) {
        this.comparator = comparator;
    }

    public Comparator<Item> getComparator() {
        return comparator;
    }
}
