/*
 * Stand-in for part of Samsung IAP (not served): one product of the store's catalogue.
 */
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Keeps the six constructor values unchecked; each getter returns one of them as given, null
 * included.
 */
public class ProductVo {
    private final String mItemId;
    private final String mItemName;
    private final String mItemDesc;
    private final String mItemPriceString;
    private final Double mItemPrice;
    private final String mCurrencyCode;

    public ProductVo(String itemId, String itemName, String itemDesc, String itemPriceString, Double itemPrice, String currencyCode) {
        mItemId = itemId;
        mItemName = itemName;
        mItemDesc = itemDesc;
        mItemPriceString = itemPriceString;
        mItemPrice = itemPrice;
        mCurrencyCode = currencyCode;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDesc() {
        return mItemDesc;
    }

    public String getItemPriceString() {
        return mItemPriceString;
    }

    public Double getItemPrice() {
        return mItemPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
