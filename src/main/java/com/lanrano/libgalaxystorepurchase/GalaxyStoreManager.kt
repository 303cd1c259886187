/*
 * Adapts the IapHelper in-app purchase library to the IBaseNTPurchase interface. Each operation
 * makes sure a helper exists, starts one asynchronous helper request, and turns the returned
 * ErrorVo and value objects into a JSON string for one method of the IPurchaseCallback stored by
 * connect. Every payload carries resultResponseCode and resultResponseMessage. Products or a
 * purchase are added only when the library's error code is 0, and failures found locally use -100.
 * connect must run first because every report goes through the lateinit callback. The test flags
 * are read only inside connect, when the helper's operation mode is chosen.
 */
package com.lanrano.libgalaxystorepurchase

import android.app.Activity
import com.lanrano.android.Common.Debug
import com.lanrano.android.Common.Platform.PlatformManager
import com.lanrano.android.PurchaseAPI.IBaseNTPurchase
import com.lanrano.android.PurchaseAPI.IPurchaseCallback
import com.samsung.android.sdk.iap.lib.constants.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * GetInstance hands out one shared manager, so the helper, the flags, the cached owned list and
 * the callback are common to every caller.
 */
class GalaxyStoreManager : IBaseNTPurchase {

    /**
     * initializeIap fills this from connect or isIapReady. While it stays null, every operation
     * reports the -100 failure without calling the library.
     */
    private var mIapHelper: IapHelper? = null
    /**
     * Only consulted when mIsTest is also true at connect time; it then replaces the plain test
     * mode with the test-failure mode.
     */
    private var mIsFailure: Boolean = false
    private var mIsTest: Boolean = false

    /**
     * Replaced, not merged, by each successful owned-list query in consume,
     * isExistUnconsumedReceipt and restore.
     */
    private var mUnConsumeProductList: ArrayList<OwnedProductVo>? = null

    private val TAG: String = "GalaxyStorePurchase"

    /**
     * Assigned only in connect, so reporting from any other operation before connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGalaxyStoreCallback: IPurchaseCallback

    companion object {
        private var instance: GalaxyStoreManager? = null
        @Synchronized
        @JvmStatic
        fun GetInstance(): GalaxyStoreManager {
            // Returns the cached instance, or builds it under a lock on the class object so that
            // concurrent first calls still share a single manager.
            return instance ?: synchronized(GalaxyStoreManager::class.java) {
                instance ?: GalaxyStoreManager().also { instance = it }
            }
        }
    }

    override fun consume(productId: String) {
        // Two paths can try to report: the false return of a helper call and that call's listener.
        // The flag lets only the first of them reach OnConsumeComplete.
        val completed = AtomicBoolean(false)

        // Delivers the result to the callback only once.
        fun finish(response: Response) {
            if (completed.compareAndSet(false, true)) {
                mGalaxyStoreCallback.OnConsumeComplete(response.toJsonObjectString())
            }
        }

        // isIapReady retries creating the helper before giving up with -100.
        if (!isIapReady()) {
            return finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to set mIapHelper due to an unexpected error. Please try again later."
                )
            )
        }

        // A false return is treated as a request that never started and is reported as -100.
        // Otherwise the result comes from the listener.
        if (mIapHelper?.getOwnedList(
                "item"
            ) { errorVo, arrayList ->

                if (errorVo.errorCode == 0) {
                    mUnConsumeProductList = arrayList
                    // Consumes only the first owned entry whose itemId matches, using its
                    // purchaseId. If no entry matches, -100 with "No Consumable Product." is
                    // reported.
                    mUnConsumeProductList?.firstOrNull { productVo -> productVo.itemId == productId }
                        ?.let { p ->
                            if (mIapHelper?.consumePurchasedItems(
                                    p.purchaseId
                                ) { consumeErrorVo, consumedList ->
                                    finish(Response(consumeErrorVo.errorCode, consumeErrorVo.errorDetailsString))
                                } == false
                            ) {
                                // The nested consume request can also fail to start; this goes
                                // through the same once-only finish.
                                finish(
                                    Response(
                                        ManualResultCode.FAIL.intValue,
                                        "Unable to execute consumePurchasedItems() due to an unexpected error. Please try again later."
                                    )
                                )
                            }
                        }
                        ?: finish(Response(ManualResultCode.FAIL.intValue, "No Consumable Product."))
                } else {
                    // A non-zero owned-list error is passed on with the library's own code and
                    // message.
                    finish(Response(errorVo.errorCode, errorVo.errorDetailsString))
                }
            } == false
        ) {
            finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to execute getOwnedList() due to an unexpected error. Please try again later."
                )
            )
        }
    }

    /**
     * Consumes every owned entry in a single consumePurchasedItems request and reports only that
     * request's outcome through OnConsumeComplete; an owned-list error is reported instead, with
     * the library's own code and message.
     */
    override fun consumeAll() {
        val completed = AtomicBoolean(false)

        fun finish(response: Response) {
            if (completed.compareAndSet(false, true)) {
                mGalaxyStoreCallback.OnConsumeComplete(response.toJsonObjectString())
            }
        }

        if (!isIapReady()) {
            return finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to set mIapHelper due to an unexpected error. Please try again later."
                )
            )
        }

        if (mIapHelper?.getOwnedList(
                "item"
            ) { errorVo, arrayList ->
                if (errorVo.errorCode != 0) {
                    return@getOwnedList finish(Response(errorVo.errorCode, errorVo.errorDetailsString))
                }
                val purchaseIdList = StringBuilder()
                // Joins the purchaseIds with a trailing comma, so owned ids A and B give "A,B,".
                // An empty list sends an empty string.
                arrayList.forEach { productVo ->
                    purchaseIdList.append(productVo.purchaseId)
                    purchaseIdList.append(",")
                }

                if (mIapHelper?.consumePurchasedItems(
                        purchaseIdList.toString()
                    ) { consumeErrorVo, consumedList ->
                        finish(Response(consumeErrorVo.errorCode, consumeErrorVo.errorDetailsString))
                    } == false
                ) {
                    finish(
                        Response(
                            ManualResultCode.FAIL.intValue,
                            "Unable to execute consumePurchasedItems() due to an unexpected error. Please try again later."
                        )
                    )
                }
            } == false
        ) {
            finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to execute getOwnedList() due to an unexpected error. Please try again later."
                )
            )
        }
    }

    /**
     * Formats an error for log lines as code and message, for example "0 : message".
     */
    private fun logErrorVo(errorVo: ErrorVo) : String {
        return "${errorVo.errorCode} : ${errorVo.errorDetailsString}"
    }

    /**
     * Builds the receipt JSON for a successful payment. paymentId fills both paymentId and
     * orderId. purchaseTime is purchaseDate parsed as yyyy-MM-dd HH:mm:ss in the device's default
     * time zone, as epoch milliseconds. A date in any other format makes parse throw
     * ParseException.
     */
    private fun createReceipt(purchaseVo: PurchaseVo): JSONObject {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = dateFormat.parse(purchaseVo.purchaseDate)
        val orderId = purchaseVo.paymentId
        val productId = purchaseVo.itemId
        val purchaseTime = date.time
        val developerPayload = purchaseVo.passThroughParam

        return JSONObject()
            .put("paymentId", orderId)
            .put("purchaseId", purchaseVo.purchaseId)
            .put("orderId", orderId)
            .put("purchaseTime", purchaseTime)
            .put("productId", productId)
            .put("developerPayload", developerPayload)
    }

    /**
     * Uses the same field mapping as createReceipt, applied to an owned entry, so restored
     * receipts and new receipts share one shape.
     */
    private fun createRestoreReceipt(ownedProductVo: OwnedProductVo): JSONObject {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = dateFormat.parse(ownedProductVo.purchaseDate)
        val orderId = ownedProductVo.paymentId
        val productId = ownedProductVo.itemId
        val purchaseTime = date.time
        val developerPayload = ownedProductVo.passThroughParam

        return JSONObject()
            .put("paymentId", orderId)
            .put("purchaseId", ownedProductVo.purchaseId)
            .put("orderId", orderId)
            .put("purchaseTime", purchaseTime)
            .put("productId", productId)
            .put("developerPayload", developerPayload)
    }

    /**
     * microPrice scales itemPrice by one million, so a price of 2 gives 2000000, while price keeps
     * the plain value as a double.
     */
    private fun createProduct(productVo: ProductVo): JSONObject {
        return JSONObject()
            .put("productID", productVo.itemId)
            .put("title", productVo.itemName)
            .put("description", productVo.itemDesc)
            .put("priceString", productVo.itemPriceString)
            .put("price", productVo.itemPrice.toDouble())
            .put("currencyCode", productVo.currencyCode)
            .put("microPrice", productVo.itemPrice * 1000000)
    }

    override fun connect(purchaseCallback: IPurchaseCallback, activity: Activity?) {

        Debug.Log(TAG, "Start Connect")

        // A repeated connect reports success through the callback stored earlier, not the one just
        // passed, and leaves the operation mode unchanged. A helper made by isIapReady before any
        // connect does not count.
        if (mIapHelper != null && ::mGalaxyStoreCallback.isInitialized) {
            mGalaxyStoreCallback.OnConnectComplete(
                Response(ManualResultCode.SUCCESS.intValue, "Already connected.")
                    .toJsonObjectString()
            )
            return
        }

        initializeIap()

        // When both flags are true, the test-failure mode is set last and therefore wins. With
        // mIsTest false, mIsFailure is ignored.
        if (mIsTest) {
            mIapHelper?.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
            if (mIsFailure) {
                mIapHelper?.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE)
            }
        } else {
            mIapHelper?.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
        }

        // Stored before reporting so that every later operation reports to this callback.
        mGalaxyStoreCallback = purchaseCallback

        // Reports failure when initializeIap left the helper null.
        if (mIapHelper == null) {
            purchaseCallback.OnConnectComplete(
                Response(ManualResultCode.FAIL.intValue, "Connect failed.").toJsonObjectString()
            )
        } else {
            purchaseCallback.OnConnectComplete(
                Response(ManualResultCode.SUCCESS.intValue, "Connect succeeded.").toJsonObjectString()
            )
        }
    }

    /**
     * Takes its context from PlatformManager.getMainActivity(), never from the activity given to
     * connect, and reassigns the field on every call.
     */
    fun initializeIap() {
        mIapHelper =
            IapHelper.getInstance(PlatformManager.getMainActivity())
    }

    /**
     * On success the payload gains a products array holding the itemId of each owned entry, and
     * the list is cached. On error it holds only the code and message.
     */
    override fun isExistUnconsumedReceipt() {
        val completed = AtomicBoolean(false)

        fun finish(response: Response) {
            if (completed.compareAndSet(false, true)) {
                mGalaxyStoreCallback.OnExistConsumableProductsComplete(response.toJsonObjectString())
            }
        }

        if (!isIapReady()) {
            return finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to set mIapHelper due to an unexpected error. Please try again later."
                )
            )
        }

        if (mIapHelper?.getOwnedList(
                "item"
            ) { errorVo, arrayList ->
                Debug.Log(TAG, "isExistUnconsumedReceipt :: ${logErrorVo(errorVo)}")
                val response = Response(errorVo.errorCode, errorVo.errorDetailsString)
                val jObj = response.toJsonObject()
                if (errorVo.errorCode == 0) {
                    mUnConsumeProductList = arrayList
                    val jsonProducts = JSONArray()
                    arrayList.forEach { productVo ->
                        jsonProducts.put(productVo.itemId)
                    }
                    jObj.put("products", jsonProducts)
                }
                // Repeats the once-only guard inline because this path sends the enriched object
                // rather than a plain Response.
                if (completed.compareAndSet(false, true)) {
                    mGalaxyStoreCallback.OnExistConsumableProductsComplete(jObj.toString())
                }
            } == false
        ) {
            finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to execute getOwnedList() due to an unexpected error. Please try again later."
                )
            )
        }
    }

    /**
     * Creates the helper on first use and returns true once one exists. No operation mode is
     * applied on this path.
     */
    fun isIapReady(): Boolean {
        if (mIapHelper == null) {
            initializeIap()
        }
        return mIapHelper != null
    }

    override fun purchase(productId: String, developerPayload: String) {
        val completed = AtomicBoolean(false)

        fun finish(response: Response) {
            if (completed.compareAndSet(false, true)) {
                mGalaxyStoreCallback.OnPaymentComplete(response.toJsonObjectString())
            }
        }

        if (!isIapReady()) {
            return finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to set mIapHelper due to an unexpected error. Please try again later."
                )
            )
        }

        // developerPayload is passed to startPayment. The receipt's developerPayload is read back
        // from purchaseVo.passThroughParam.
        if (mIapHelper?.startPayment(
                productId, developerPayload
            ) { errorVo, purchaseVo ->
                Debug.Log(TAG, logErrorVo(errorVo))
                val response = Response(errorVo.errorCode, errorVo.errorDetailsString)
                val jObj = response.toJsonObject()
                if (errorVo.errorCode == 0) {
                    // If purchaseVo is null on success, the purchase key stays absent, because
                    // JSONObject.put with a null value removes the key.
                    val json = purchaseVo?.let{ createReceipt(it) }
                    jObj.put("purchase", json)
                }
                if (completed.compareAndSet(false, true)) {
                    mGalaxyStoreCallback.OnPaymentComplete(jObj.toString())
                }
            } == false
        ) {
            finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to execute startPayment() due to a previously initiated request or an unknown error. Please try again later."
                )
            )
        }
    }

    /**
     * Joins the ids with commas and keeps the trailing one, so ["a","b"] becomes "a,b,". Null or
     * empty input sends an empty string.
     */
    override fun refresh(storeProductIDs: Array<out String>?) {
        Debug.Log(TAG, "Refresh Count : ${storeProductIDs?.size}")
        val stringBuilder = StringBuilder()
        if (storeProductIDs != null) {
            for (productId in storeProductIDs) {
                stringBuilder
                    .append(productId)
                    .append(",")
            }
        }

        // Without a helper it reports straight to OnRefreshProductInfoComplete. Only the listener
        // reports after that, so this path has no once-only flag.
        if (!isIapReady()) {
            val response = Response(
                ManualResultCode.FAIL.intValue,
                "Unable to set mIapHelper due to an unexpected error. Please try again later."
            )
            return mGalaxyStoreCallback.OnRefreshProductInfoComplete(response.toJsonObjectString())
        }

        mIapHelper?.getProductsDetails(stringBuilder.toString()) { errorVo, arrayList ->
            val response = Response(errorVo.errorCode, errorVo.errorDetailsString)
            val jObj = response.toJsonObject()
            if (errorVo.errorCode == 0) {
                val jsonProducts = JSONArray()
                arrayList.forEach { productVo ->
                    jsonProducts.put(createProduct(productVo))
                }
                jObj.put("products", jsonProducts)
            }
            mGalaxyStoreCallback.OnRefreshProductInfoComplete(jObj.toString())
        }
    }

    override fun restore(productId: String?) {
        val completed = AtomicBoolean(false)

        fun finish(response: Response) {
            if (completed.compareAndSet(false, true)) {
                mGalaxyStoreCallback.OnRestoreComplete(response.toJsonObjectString())
            }
        }

        if (!isIapReady()) {
            return finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to set mIapHelper due to an unexpected error. Please try again later."
                )
            )
        }

        if (mIapHelper?.getOwnedList(
                "item"
            ) { errorVo, arrayList ->

                val response = Response(errorVo.errorCode, errorVo.errorDetailsString)
                val jsonProducts = JSONArray()
                val jObj = response.toJsonObject()
                if (errorVo.errorCode == 0) {
                    mUnConsumeProductList = arrayList
                    // With a product id only its receipts are restored, otherwise all of them.
                    mUnConsumeProductList?.forEach { productVo ->
                        productId?.let {
                            // A non-null productId that matches no owned entry gives an empty
                            // products array with the success code, not an error.
                            if (it == productVo.itemId) {
                                jsonProducts.put(createRestoreReceipt(productVo))
                            }
                        } ?: jsonProducts.put(createRestoreReceipt(productVo))
                    }
                    jObj.put("products", jsonProducts)
                }
                if (completed.compareAndSet(false, true)) {
                    mGalaxyStoreCallback.OnRestoreComplete(jObj.toString())
                }
            } == false
        ) {
            finish(
                Response(
                    ManualResultCode.FAIL.intValue,
                    "Unable to execute getOwnedList() due to an unexpected error. Please try again later."
                )
            )
        }
    }

    /**
     * The envelope every callback payload starts from. Operations add their products or purchase
     * keys to the object it returns.
     */
    private class Response(var responseCode: Int, var responseMessage: String) {

        fun toJsonObject(): JSONObject {
            return JSONObject()
                .put("resultResponseCode", responseCode)
                .put("resultResponseMessage", responseMessage)
        }

        fun toJsonObjectString(): String {
            return toJsonObject().toString()
        }
    }

    /**
     * FAIL marks failures detected in this class rather than by the library. SUCCESS is used only
     * by connect.
     */
    private enum class ManualResultCode(val intValue: Int) {
        SUCCESS(0),
        FAIL(-100)
    }

    /**
     * Fluent setter. It must be called before the first connect, because the flag is read only
     * there.
     */
    fun setTest(testMode: Boolean): GalaxyStoreManager {
        mIsTest = testMode
        return this
    }

    /**
     * Fluent setter that takes effect only together with setTest(true) before the first connect.
     */
    fun setFailure(isFailureCode: Boolean): GalaxyStoreManager {
        mIsFailure = isFailureCode
        return this
    }
}
