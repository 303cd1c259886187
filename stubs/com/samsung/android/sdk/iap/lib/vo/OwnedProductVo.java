/*
 * Stand-in for part of Samsung IAP (not served): an owned, not yet consumed purchase.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    public OwnedProductVo(String itemId, String purchaseId, String paymentId, String purchaseDate, String passThroughParam) {
        super(itemId, purchaseId, paymentId, purchaseDate, passThroughParam);
    }
}
