package com.talrator.analytics;

/**
 * A reward of some type and amount, as the reward server's JSON gives it.
 */
public class Reward {

    /**
     * Package-private with no getter; only the amount is readable outside the package.
     */
    int type;
    int amount;

    public Reward(int type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
