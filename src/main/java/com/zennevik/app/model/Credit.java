/*
 * Holds the user's credit balance and expiry time as read from JSON, ignoring unknown keys, and
 * decides from them whether credit can be used.
 */
package com.zennevik.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Credit implements Serializable {
    private float balance;
    private long expireTime;

    public Credit() {
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    // expireTime is in seconds since the epoch
    public boolean isNotExpired() {
        // An expireTime of zero or less never counts as unexpired; a positive value must still lie
        // after the current second.
        if (expireTime > 0) {
            if (expireTime > (System.currentTimeMillis() / 1000 ) )
                return true;
        }
        return false;
    }

    public boolean canUse() {
        // Either unexpired time or a balance of at least 0.01 is enough; balance 0.005 with
        // expireTime 0 gives false.
        return isNotExpired() || balance >= 0.01f;
    }
}
