// Stand-in for the Play billing helper: an owned item; purchase state 0 is bought, 1 refunded.
package com.lanbetec.cloud.sync.utils.billing;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
