/*
 * Wraps the Play Billing client for one-time in-app products and reports every outcome to an
 * IPurchaseCallback as a JSON string built by ParsedBillingResult or ManualResult. connect builds
 * the BillingClient once and starts its connection. refresh has to run before purchase, because
 * purchase only looks up the ProductDetails that refresh cached. Purchase outcomes arrive in
 * onPurchasesUpdated, since the singleton is registered as the client's listener. Each billing
 * operation goes through runIfBillingConnected, and the companion-held mPurchases list links the
 * purchase, restore and query paths to consume.
 */
package com.lanrano.android.PurchaseAPI

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.UserChoiceBillingListener
import com.lanrano.android.Common.Debug
import com.lanrano.android.Common.Platform.PlatformManager

/**
 * One shared instance from GetInstance acts both as the facade the callers use and as the
 * PurchasesUpdatedListener of the billing client it builds.
 */
class NTPurchase : PurchasesUpdatedListener, IBaseNTPurchase {

    /**
     * Stays null until the first connect builds the client; the billingClient getter below uses
     * !!, so reading it before then throws a NullPointerException.
     */
    private var mBillingClient: BillingClient? = null
    private val TAG = "NTPurchase"
    internal val billingClient: BillingClient
        get() = mBillingClient!!

    /**
     * Assigned only on the first connect that builds the client, and launchBillingFlow uses it
     * later; reading it before connect throws UninitializedPropertyAccessException.
     */
    internal lateinit var mMainActivity: Activity
    /**
     * Replaced on every connect call, so results from later operations go to whichever callback
     * was passed most recently.
     */
    internal lateinit var mPurchaseCallback: IPurchaseCallback
    /**
     * Null until the first refresh; refresh swaps in a new empty list before querying, so details
     * from an earlier refresh are dropped.
     */
    private var mPurchasableProductDetails: List<ProductDetails>? = null
    /**
     * Set by the setup and disconnect listeners; runIfBillingConnected needs both this and
     * billingClient.isReady to be true before it runs work without reconnecting.
     */
    internal var mIsServiceConnected = false
    /**
     * Makes sure a successful connection is reported through OnConnectComplete at most once per
     * instance, while failed connections are reported every time.
     */
    private var mIsConnectedFirst = false

    companion object {
        private var mInstance: NTPurchase? = null
        /**
         * Lives in the companion, so it is shared by all instances; it holds the purchases last
         * returned by a query or update and is the only source consume reads.
         */
        var mPurchases: List<Purchase> = listOf()

        /**
         * Creates the instance lazily; once the null branch has run, the method always returns a
         * non-null value, even though its type is nullable.
         */
        @JvmStatic
        @Synchronized
        fun GetInstance(): NTPurchase? {
            if (mInstance == null) {
                synchronized(NTPurchase::class.java) {
                    if (mInstance == null) {
                        mInstance = NTPurchase()
                    }
                }
            }
            return mInstance
        }
    }

    /**
     * Takes one of two paths: an existing client is reused, and either reported as connected or
     * reconnected, without looking at activity; otherwise the client is built and connected for
     * the first time.
     */
    override fun connect(purchaseCallback: IPurchaseCallback, activity: Activity?) {
        Debug.Log(TAG, "Start Connect")
        mPurchaseCallback = purchaseCallback

        if (mBillingClient != null) {
            if (mIsServiceConnected) {
                Debug.Log(TAG, "Already connected.")
                purchaseCallback.OnConnectComplete(
                    ManualResult(
                        ManualResultCode.SUCCESS,
                        "Already connected."
                    ).jsonString
                )
            } else {
                // On this reconnect, success is reported only if no earlier connection has already
                // succeeded, because of mIsConnectedFirst.
                attemptPrimaryConnection()
            }
            return
        }

        // A null activity falls back to the platform's main activity, and that is the Activity
        // later handed to launchBillingFlow.
        mMainActivity = activity ?: PlatformManager.getMainActivity()

        val purchaseInstance = GetInstance()
        if (purchaseInstance == null) {
            Debug.Error(TAG, "Get NTPurchase instance fail")
            purchaseCallback.OnConnectComplete(
                ManualResult(
                    ManualResultCode.FAIL,
                    "Get NTPurchase instance fail"
                ).jsonString
            )
            return
        }

        // User-choice billing events are accepted but nothing is done with them.
        val userChoiceBillingListener = UserChoiceBillingListener { _ ->
        }

        // The singleton, not necessarily this object, becomes the purchases listener. Pending
        // one-time purchases are enabled so PENDING states can reach onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mMainActivity)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build()
            )
            .setListener(purchaseInstance)
            .enableUserChoiceBilling(userChoiceBillingListener)
            .build()

        attemptPrimaryConnection()
    }

    private fun attemptPrimaryConnection() {
        // Example: the first success calls OnConnectComplete and sets the flag; a later reconnect
        // after a disconnect succeeds without calling it again.
        initializeConnection { parsedBillingResult ->
            Debug.Log(TAG, "Connect successful.")
            if (!mIsConnectedFirst) {
                mPurchaseCallback.OnConnectComplete(parsedBillingResult.jsonString)
                mIsConnectedFirst = true
            }
        }
    }

    /**
     * startConnection is asynchronous, so the result arrives in onBillingSetupFinished. Success
     * sets the connected flag and then runs executeOnSuccess; failure clears the flag and reports
     * the parsed result directly.
     */
    private fun initializeConnection(executeOnSuccess: (ParsedBillingResult) -> Unit) {
        try {
            billingClient.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        Debug.Log(
                            TAG,
                            "initializeConnection finished. Response code: ${billingResult.responseCode}"
                        )
                        val parsedBillingResult = ParsedBillingResult(billingResult)
                        if (parsedBillingResult.isSuccess()) {
                            mIsServiceConnected = true

                            executeOnSuccess(parsedBillingResult)
                        } else {
                            mIsServiceConnected = false

                            Debug.Error(
                                TAG,
                                "initializeConnection failed: ${billingResult.debugMessage}"
                            )
                            mPurchaseCallback.OnConnectComplete(parsedBillingResult.jsonString)
                        }
                    }

                    // Only the flag is cleared here; the next call through runIfBillingConnected
                    // is what tries to reconnect.
                    override fun onBillingServiceDisconnected() {
                        Debug.Log(TAG, "initializeConnection onBillingServiceDisconnected")
                        mIsServiceConnected = false
                    }
                }
            )
        } catch (e: Exception) {
            // Covers exceptions thrown synchronously, such as the billingClient getter throwing
            // while the client is still null.
            mPurchaseCallback.OnConnectComplete(
                ManualResult(
                    ManualResultCode.FAIL,
                    "initializeConnection failed. ${e.message}"
                ).jsonString
            )
        }
    }

    /**
     * Each ID becomes one INAPP product entry in a single query; for example, an array of two IDs
     * produces two Product entries, and a null array produces an empty product list.
     */
    override fun refresh(storeProductIDs: Array<out String>?) {
        Debug.Log(TAG, "Refresh Count : " + storeProductIDs?.count())

        runIfBillingConnected(onSucceeded = {
            val productIds: MutableList<String> = storeProductIDs?.toMutableList() ?: mutableListOf()
            mPurchasableProductDetails = mutableListOf()

            Debug.Log(TAG, "total productId count: ${productIds.size}")
            val productList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
            for (id in productIds) {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                productList.add(product)
            }

            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()

            billingClient.queryProductDetailsAsync(queryProductDetailsParams) {
                    billingResult,
                    productDetailsList ->
                Debug.Log(TAG, "queryProductDetailsAsync")
                // A non-success result is still reported through OnRefreshProductInfoComplete with
                // its own code, just without product details.
                val parsedBillingResult = ParsedBillingResult(billingResult)

                try {
                    // Details are appended to the list that refresh just created, so purchase can
                    // find them afterwards; any exception while adding them or building the result
                    // is reported as FAIL.
                    if (parsedBillingResult.isSuccess()) {
                        (mPurchasableProductDetails as ArrayList<ProductDetails>).addAll(productDetailsList)

                        parsedBillingResult.addProductDetailsToProducts(productDetailsList)
                    }

                    Debug.Log(TAG, "refresh queryProductDetailsAsync completed.")
                    mPurchaseCallback.OnRefreshProductInfoComplete(parsedBillingResult.jsonString)
                } catch (e: Exception) {
                    val errorMsg = "refresh queryProductDetailsAsync failed. ${e.message}"
                    Debug.Error(
                        TAG,
                        errorMsg
                    )
                    mPurchaseCallback.OnRefreshProductInfoComplete(
                        ManualResult(
                            ManualResultCode.FAIL,
                            errorMsg
                        ).jsonString
                    )
                }
            }
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. refresh failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnRefreshProductInfoComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Queries the owned INAPP purchases; on success it replaces the shared mPurchases cache that
     * consume depends on, and the reported JSON carries only product IDs.
     */
    override fun isExistUnconsumedReceipt() {
        runIfBillingConnected(onSucceeded = {
            val queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()

            billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
                val parsedBillingResult = ParsedBillingResult(billingResult)
                if (parsedBillingResult.isSuccess()) {
                    mPurchases = purchasesList
                    parsedBillingResult.addProductsWithOnlyProductId(purchasesList)
                }
                mPurchaseCallback.OnExistConsumableProductsComplete(parsedBillingResult.jsonString)
            }
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. isExistUnconsumedReceipt failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnExistConsumableProductsComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Needs a refresh to have completed first: a null cache, or an ID that refresh did not return,
     * ends in FAIL without touching the client.
     */
    override fun purchase(productId: String, developerPayload: String) {
        if (mPurchasableProductDetails == null) {
            Debug.Error(TAG, "purchasableProductDetails is null. purchase failed")
            mPurchaseCallback.OnPaymentComplete(
                ManualResult(
                    ManualResultCode.FAIL,
                    "purchasableProductDetails is null. purchase failed"
                ).jsonString
            )
            return
        }

        var productDetails: ProductDetails? = null
        // The match ignores case, and the loop has no break, so the last matching entry wins; for
        // example, "GEM_100" matches a detail whose ID is "gem_100".
        for (i in mPurchasableProductDetails!!.indices) {
            if (mPurchasableProductDetails!![i].productId.equals(productId, true)) {
                productDetails = mPurchasableProductDetails!![i]
            }
        }

        if (productDetails == null) {
            Debug.Error(TAG, "productDetails is null. purchase failed")
            mPurchaseCallback.OnPaymentComplete(
                ManualResult(
                    ManualResultCode.FAIL,
                    "productDetails is null. purchase failed"
                ).jsonString
            )
            return
        }

        // The return value of launchBillingFlow is not inspected; the outcome arrives later in
        // onPurchasesUpdated. developerPayload is passed as the account identifier.
        runIfBillingConnected(onSucceeded = {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(developerPayload)
                .build()

            billingClient.launchBillingFlow(mMainActivity, billingFlowParams)
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. purchase failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnPaymentComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Called by the billing client after a billing flow, and also goes through
     * runIfBillingConnected before it parses the result.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // A successful update with a list sends one OnPaymentComplete per purchase; any other
        // case, such as a cancelled flow, sends one callback carrying the client's own result.
        runIfBillingConnected(onSucceeded = {
            val parsedBillingResult = ParsedBillingResult(billingResult)
            Debug.Log(TAG, "onPurchasesUpdated, ${billingResult.responseCode}")

            if (parsedBillingResult.isSuccess() && purchases != null) {
                // Caching the delivered purchases here is what allows consume to run right after a
                // purchase without another query.
                mPurchases = purchases

                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // A fresh result object per purchase keeps each callback's JSON limited to
                        // that one purchase; for example, two purchased items produce two separate
                        // callbacks.
                        val successParsedBillingResult = ParsedBillingResult(billingResult)
                        successParsedBillingResult.addPurchase(purchase)

                        mPurchaseCallback.OnPaymentComplete(successParsedBillingResult.jsonString)
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        mPurchaseCallback.OnPaymentComplete(
                            ManualResult(
                                ManualResultCode.PENDING,
                                "A purchase is pending."
                            ).jsonString
                        )
                    } else {
                        mPurchaseCallback.OnPaymentComplete(
                            ManualResult(
                                ManualResultCode.FAIL,
                                "An unknown purchase error occurred."
                            ).jsonString
                        )
                    }
                }
            } else {
                mPurchaseCallback.OnPaymentComplete(parsedBillingResult.jsonString)
            }
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. onPurchasesUpdated failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnPaymentComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Queries owned purchases through getRestoreProducts, which replaces mPurchases whatever the
     * result, and then reports either one matching purchase or all of them.
     */
    override fun restore(productId: String?) {
        runIfBillingConnected(onSucceeded = {
            getRestoreProducts { billingResult, purchases ->
                val parsedBillingResult = ParsedBillingResult(billingResult)

                if (productId != null) {
                    // Compares only the first product ID of each purchase and is case-sensitive,
                    // unlike the lookup in purchase.
                    val targetPurchase = purchases.firstOrNull { it.products[0] == productId }

                    if (targetPurchase != null) {
                        parsedBillingResult.addPurchaseToProducts(targetPurchase)
                    } else {
                        val errorMessage =
                            "There is no purchase matching the specified productId. restore failed. productId: $productId"
                        Debug.Error(TAG, errorMessage)
                        mPurchaseCallback.OnRestoreComplete(
                            ManualResult(
                                ManualResultCode.FAIL,
                                errorMessage
                            ).jsonString
                        )
                        // Leaves only the lambda, so OnRestoreComplete is not sent a second time
                        // below.
                        return@getRestoreProducts
                    }
                } else {
                    // An exception while adding purchases is only logged, and the result is still
                    // reported without them.
                    try {
                        parsedBillingResult.addPurchasesToProducts(purchases)
                    } catch (e: Exception) {
                        Debug.Error(TAG, e.message)
                    }
                }

                mPurchaseCallback.OnRestoreComplete(parsedBillingResult.jsonString)
            }
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. restore failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnRestoreComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Consumes every owned INAPP purchase returned by the query. The consume requests are sent
     * without waiting for them, so OnConsumeComplete reports the query result, not the consume
     * results.
     */
    override fun consumeAll() {
        runIfBillingConnected(onSucceeded = {
            val queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()

            billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
                val parsedBillingResult = ParsedBillingResult(billingResult)

                if (parsedBillingResult.isSuccess()) {
                    for (purchase in purchasesList) {
                        val consumeParams =
                            ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()

                        // Consume results are not reported individually
                        billingClient.consumeAsync(consumeParams) { _, _ ->
                        }
                    }
                    mPurchaseCallback.OnConsumeComplete(parsedBillingResult.jsonString)
                    // The cache is cleared at once, before the consume requests have finished.
                    mPurchases = listOf()
                }
            }
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. consumeAll failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnConsumeComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Needs a non-empty ID and a non-empty mPurchases cache, which is filled by
     * isExistUnconsumedReceipt, restore, onPurchasesUpdated or getRestoreProducts.
     */
    override fun consume(storeProductID: String) {
        if (storeProductID.isEmpty()) {
            Debug.Error(TAG, "storeProductID is empty. consume failed")
            mPurchaseCallback.OnConsumeComplete(
                ManualResult(
                    ManualResultCode.FAIL,
                    "storeProductID is empty. consume failed"
                ).jsonString
            )
            return
        }

        if (mPurchases.isEmpty()) {
            Debug.Error(TAG, "purchasesList is empty. consume failed")
            mPurchaseCallback.OnConsumeComplete(
                ManualResult(
                    ManualResultCode.FAIL,
                    "purchasesList is empty. consume failed"
                ).jsonString
            )
            return
        }

        runIfBillingConnected(onSucceeded = {
            for (purchase in mPurchases) {
                // Uses the first cached purchase whose product list contains the ID; the break
                // after the request stops the loop, so only one purchase is consumed.
                if (purchase.products.contains(storeProductID)) {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                        val parsedBillingResult = ParsedBillingResult(billingResult)
                        if (parsedBillingResult.isSuccess()) {
                            parsedBillingResult.addPurchase(purchase)
                        }

                        // The callback gets the consume result, and the purchase is included only
                        // when the consume succeeded.
                        mPurchaseCallback.OnConsumeComplete(parsedBillingResult.jsonString)

                        val params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                        // Re-queries owned purchases after each consume so that the cache no
                        // longer lists the consumed item, assuming the query succeeds.
                        billingClient.queryPurchasesAsync(params) { queriedResult, list ->
                            val queriedParsedResult = ParsedBillingResult(queriedResult)
                            if (queriedParsedResult.isSuccess()) {
                                mPurchases = list
                            }
                        }
                    }

                    break
                }

            }
        }, onFailed = { failedBillingResultMessage ->
            val errorMessage = "BillingClient is not ready. consume failed: $failedBillingResultMessage"
            Debug.Error(TAG, errorMessage)
            mPurchaseCallback.OnConsumeComplete(
                ManualResult(
                    ManualResultCode.RECONNECTION_FAILED,
                    errorMessage
                ).jsonString
            )
        })
    }

    /**
     * Fetches owned INAPP purchases and writes them into mPurchases before the caller's handler
     * runs, even when the result is not a success.
     */
    private fun getRestoreProducts(onGetPurchaseList: (BillingResult, List<Purchase>) -> Unit) {
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
            mPurchases = purchasesList
            onGetPurchaseList(billingResult, purchasesList)
        }
    }

    /**
     * The outcome depends on the client's state: a null client fails right away, a ready and
     * connected client runs onSucceeded directly, and anything else goes through the reconnect
     * attempts first.
     */
    private fun runIfBillingConnected(onSucceeded: () -> Unit, onFailed: (String) -> Unit) {
        if (mBillingClient == null) {
            onFailed("BillingClient is null.")
            return
        }

        if (billingClient.isReady && mIsServiceConnected) {
            onSucceeded()
        } else {
            retryBillingServiceConnection(onSucceeded, onFailed)
        }
    }

    /**
     * Calls startConnection up to three times. The listener callbacks write
     * isConnectionEstablished, mIsServiceConnected and the last debug message, and the loop
     * condition reads the flag after each call.
     */
    private fun retryBillingServiceConnection(
        onSucceeded: () -> Unit,
        onFailed: (String) -> Unit
    ) {
        // The attempt counter starts at 1, and ++attempt yields 2 and 3, which continue the loop,
        // then 4, which stops it, so three calls at most.
        var attempt = 1
        var isConnectionEstablished = false
        lateinit var lastBillingResultDebugMessage: String

        // Up to three connection attempts, stopping once one succeeds
        do {
            try {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            isConnectionEstablished = true
                            mIsServiceConnected = true
                            Debug.Log(TAG, "Billing connection retry succeeded.")
                        } else {
                            Debug.Error(
                                TAG,
                                "Billing connection retry failed: ${billingResult.debugMessage}"
                            )
                        }
                        // Saved on both success and failure, so that onFailed can pass on the most
                        // recent message from the client.
                        lastBillingResultDebugMessage = billingResult.debugMessage
                    }

                    override fun onBillingServiceDisconnected() {
                        Debug.Log(TAG, "retryBillingServiceConnection onBillingServiceDisconnected")
                        mIsServiceConnected = false
                    }
                })
            } catch (e: Exception) {
                // An exception from startConnection is only logged, and the loop moves on to the
                // next attempt.
                e.message?.let { Debug.Log(TAG, it) }
            }
        } while (++attempt <= 3 && !isConnectionEstablished)

        // Exactly one of the two handlers runs, chosen by the flag's value after the loop ends.
        if (isConnectionEstablished) {
            onSucceeded()
        } else {
            onFailed(lastBillingResultDebugMessage)
        }
    }
}
