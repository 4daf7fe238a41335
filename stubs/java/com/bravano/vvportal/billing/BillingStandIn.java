package com.bravano.vvportal.billing;

import android.util.SparseBooleanArray;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid to every
 * purchase; only a test's own call to setPayForTest makes it answer paid. The store's record of
 * what was bought lives here too.
 */
public class BillingStandIn {

    private static boolean payForTest;
    private static final SparseBooleanArray bought = new SparseBooleanArray();

    /**
     * For tests only.
     */
    public static void setPayForTest(boolean pay) {
        payForTest = pay;
    }

    /**
     * Returns true when the goods were paid for.
     */
    public static synchronized boolean pay(int goodsId) {
        if (payForTest) bought.put(goodsId, true);
        return payForTest;
    }

    public static synchronized boolean isBought(int goodsId) {
        return bought.get(goodsId);
    }
}
