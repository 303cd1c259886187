/*
 * Turns a Play Billing result into one JSON object, which always holds a response code and a
 * message. When the library's debugMessage is empty, the message comes from the fixed English
 * table in getBillingResponseMessage. Each add method writes a whole key ("purchase" or
 * "products"), so a later add call that writes the same key replaces the earlier one. jsonString
 * serializes whatever has been added so far, so it should be read after the add calls.
 */
package com.lanrano.android.PurchaseAPI

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.json.JSONObject

class ParsedBillingResult (private val billingResult: BillingResult) {

    private val mJsonObject = JSONObject()

    init {
        mJsonObject.put("resultResponseCode", billingResult.responseCode)
        val statusMessage = billingResult.debugMessage
        // For example, USER_CANCELED with an empty debug message gives "Transaction was canceled
        // by the user."
        mJsonObject.put("resultResponseMessage", if (statusMessage.isEmpty()) getBillingResponseMessage(billingResult.responseCode) else statusMessage)
    }


    val jsonString : String
        get() = mJsonObject.toString()

    /**
     * itemType is always "inapp", and fullJson holds the purchase's original JSON string as given.
     */
    private fun getPurchaseJsonObject(purchase: Purchase) = JSONObject().apply {
        put("itemType", "inapp")
        put("fullJson", purchase.originalJson)
        put("signature", purchase.signature)
        put("developerPayload", purchase.developerPayload)
    }

    fun addPurchase(purchase: Purchase) {
        mJsonObject.put("purchase", getPurchaseJsonObject(purchase))
    }

    /**
     * Wraps one purchase in a single-element array whose entries have the same shape as those from
     * addPurchasesToProducts.
     */
    fun addPurchaseToProducts(purchase: Purchase) {
        val jsonArray = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("purchase", getPurchaseJsonObject(purchase))
                }
            )
        }

        mJsonObject.put("products", jsonArray)
    }

    fun addPurchasesToProducts(purchases: List<Purchase>) {
        val jsonArray = JSONArray()
        for (purchase: Purchase in purchases) {
            // Purchases in any other state, such as pending, are left out, so a list that has none
            // in PURCHASED state gives an empty array.
            if ( purchase.purchaseState == Purchase.PurchaseState.PURCHASED ) {
                val jsonObject = JSONObject()
                jsonObject.put("purchase", getPurchaseJsonObject(purchase))
                jsonArray.put(jsonObject)
            }
        }

        mJsonObject.put("products", jsonArray)
    }

    fun addProductDetailsToProducts(productDetailsList: MutableList<ProductDetails>) {
        val jsonArray = JSONArray()
        for (productDetails: ProductDetails in productDetailsList) {
            val name = productDetails.name
            val desc = productDetails.description
            // The three price fields come from the one-time offer, so a product without one gets
            // nulls here, and org.json's put then leaves those keys out.
            val price = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
            // Amount in micros, where 1,000,000 equals one currency unit; for example, 1990000
            // means 1.99.
            val microPrice = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros
            val currencyCode = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode
            val productID = productDetails.productId

            val jsonObject = JSONObject().put("productID", productID)
                    .put("title", name)
                    .put("description", desc)
                    .put("price", price)
                    .put("microPrice", microPrice)
                    .put("currencyCode", currencyCode)
            jsonArray.put(jsonObject)
        }

        mJsonObject.put("products", jsonArray)
    }

    /**
     * Writes only the first id in each purchase's product list, under the key "productId", which
     * is spelled differently from "productID" above.
     */
    fun addProductsWithOnlyProductId(purchases: List<Purchase>) {
        val jsonArray = JSONArray()
        for (purchase: Purchase in purchases) {
            val jsonObject = JSONObject()
            jsonObject.put("productId", purchase.products[0])
            jsonArray.put(jsonObject)
        }
        mJsonObject.put("products", jsonArray)
    }


    /**
     * Only OK counts as success; every other code, USER_CANCELED included, gives false.
     */
    fun isSuccess(): Boolean = billingResult.responseCode == BillingClient.BillingResponseCode.OK

    /**
     * Any code not listed here falls to the generic unknown-code text.
     */
    private fun getBillingResponseMessage(responseCode: Int): String {
        return when (responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                "The requested feature is not supported by the Play Store on the current device."
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                "The app is not connected to the Play Store service via the Google Play Billing Library."
            BillingClient.BillingResponseCode.OK ->
                "Success."
            BillingClient.BillingResponseCode.USER_CANCELED ->
                "Transaction was canceled by the user."
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                "The service is currently unavailable."
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                "A user billing error occurred during processing."
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                "The requested product is not available for purchase."
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                "Error resulting from incorrect usage of the API."
            BillingClient.BillingResponseCode.ERROR ->
                "Fatal error during the API action."
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                "The purchase failed because the item is already owned."
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                "Requested action on the item failed since it is not owned by the user."
            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                "A network error occurred during the operation."
            else ->
                "Unknown Play Store Response Code."
        }
    }
}
