/*
 * Stand-in for part of Samsung IAP (not served): one purchase, its date as yyyy-MM-dd HH:mm:ss.
 */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Keeps five constructor values unchecked; each getter returns one as given, the date unparsed.
 */
public class PurchaseVo {
    private final String mItemId;
    private final String mPurchaseId;
    private final String mPaymentId;
    private final String mPurchaseDate;
    private final String mPassThroughParam;

    public PurchaseVo(String itemId, String purchaseId, String paymentId, String purchaseDate, String passThroughParam) {
        mItemId = itemId;
        mPurchaseId = purchaseId;
        mPaymentId = paymentId;
        mPurchaseDate = purchaseDate;
        mPassThroughParam = passThroughParam;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getPaymentId() {
        return mPaymentId;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getPassThroughParam() {
        return mPassThroughParam;
    }
}
