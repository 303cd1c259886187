/*
 * Receives each purchase operation's outcome as a message string, with one method per operation.
 */
package com.lanrano.android.PurchaseAPI

interface IPurchaseCallback {

    fun OnConnectComplete(message: String)
    fun OnExistConsumableProductsComplete(message: String)
    fun OnRefreshProductInfoComplete(message: String)
    fun OnPaymentComplete(message: String)
    fun OnRestoreComplete(message: String)
    fun OnConsumeComplete(message: String)
}
