/*
 * Holds one item as it arrives in JSON, with each field mapped from a prefixed server key and
 * unknown keys ignored. Identity is the id alone, shared by equals and hashCode, so collections
 * treat two Items with the same id as one. updateFrom refreshes the server-driven auction fields
 * of an existing Item from a newer copy. It leaves the description, currency, image and the user's
 * own bid settings as they were.
 */
package com.zennevik.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item implements Serializable {
    /**
     * A fixed value lets serialized Items be read back as long as the class stays compatible.
     */
    private static final long serialVersionUID = 198239823L;
    private String id;
    @JsonProperty("sDescription")
    private String description;
    @JsonProperty("fMinBidPrice")
    private float minBidPrice;
    @JsonProperty("fBidPrice")
    private float bidPrice;
    @JsonProperty("nBids")
    private int bids;
    @JsonProperty("sCurrency")
    private String currency;
    @JsonProperty("bAuction")
    private boolean auction;
    @JsonProperty("bEnded")
    private boolean ended;
    /**
     * ItemDetailFragment passes this to TimeZone.getOffset and DateUtils, which take milliseconds.
     */
    @JsonProperty("nEndTime")
    private long endTime;
    @JsonProperty("nViewerItemRelationId")
    private int viewerItemRelationId;
    @JsonProperty("fMyLatestBid")
    private float myLastBid;
    /**
     * ItemDetailFragment sets this after scheduling a bid and resets it to 0 after cancelling.
     */
    @JsonProperty("fMySniperBid")
    private float mySniperBid;
    @JsonProperty("sImage")
    private String imageUrl;
    @JsonProperty("sItemUrl")
    private String itemUrl;
    /**
     * Boxed, so a missing or null shipping value stays null rather than becoming 0.
     */
    @JsonProperty("fShipping")
    private Float shipping;
    /**
     * Matched to the JSON key exactly as written, and also set locally when a bid is scheduled.
     */
    @JsonProperty("nLeadTIme")
    private int leadTime;

    public Item() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getMinBidPrice() {
        return minBidPrice;
    }

    public void setMinBidPrice(float minBidPrice) {
        this.minBidPrice = minBidPrice;
    }

    public float getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(float bidPrice) {
        this.bidPrice = bidPrice;
    }

    public int getBids() {
        return bids;
    }

    public void setBids(int bids) {
        this.bids = bids;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getViewerItemRelationId() {
        return viewerItemRelationId;
    }

    public void setViewerItemRelationId(int viewerItemRelationId) {
        this.viewerItemRelationId = viewerItemRelationId;
    }

    public boolean isAuction() {
        return auction;
    }

    public void setAuction(boolean auction) {
        this.auction = auction;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getMyLastBid() {
        return myLastBid;
    }

    public void setMyLastBid(float myLastBid) {
        this.myLastBid = myLastBid;
    }

    public float getMySniperBid() {
        return mySniperBid;
    }

    public void setMySniperBid(float mySniperBid) {
        this.mySniperBid = mySniperBid;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public Float getShipping() {
        return shipping;
    }

    public void setShipping(Float shipping) {
        this.shipping = shipping;
    }

    @Override
    public boolean equals(Object o) {
        // Every field but id is ignored; this instance's id must be non-null because id.equals is
        // called on it.
        if (this == o) return true;
        if (!(o instanceof Item)) return false;

        Item item = (Item) o;

        return id.equals(item.id);

    }

    @Override
    public int hashCode() {
        // Matches equals and likewise needs a non-null id.
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Includes only id, description, bid price, bid count and end time.
        return "Item{" +
                "id='" + id + '\'' +
                ", description='" + description + '\'' +
                ", bidPrice=" + bidPrice +
                ", bids=" + bids +
                ", endTime=" + endTime +
                '}';
    }

    /**
     * Copies eight fields from newItem, which must be non-null. id, description, currency,
     * auction, image URL, myLastBid, mySniperBid and leadTime keep their current values, so a
     * local sniper bid and lead time survive the refresh.
     */
    public void updateFrom(Item newItem) {
        setMinBidPrice(newItem.getMinBidPrice());
        setBidPrice(newItem.getBidPrice());
        setBids(newItem.getBids());
        setEndTime(newItem.getEndTime());
        setEnded(newItem.isEnded());
        setViewerItemRelationId(newItem.getViewerItemRelationId());
        setShipping(newItem.getShipping());
        setItemUrl(newItem.getItemUrl());
    }

    /**
     * Not copied by updateFrom, so only direct calls change it.
     */
    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public int getLeadTime() {
        return leadTime;
    }
}
