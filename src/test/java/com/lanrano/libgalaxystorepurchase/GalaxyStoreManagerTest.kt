/*
 * Tests GalaxyStoreManager, a singleton over the Samsung IapHelper that reports outcomes to
 * IPurchaseCallback as JSON. connect() turns on test mode with setTest(true), and setFailure
 * chooses whether every request then fails with -1. paid() swaps the private mIapHelper for a mock
 * that answers at once with the owned items gem/p1 and gold/p2, records the ids sent to consume
 * and details requests in asked, and, while refuse is set, answers nothing and returns false from
 * boolean methods. Without paid(), the answers come from test mode itself. reset() clears the
 * singleton before each test.
 */
package com.lanrano.libgalaxystorepurchase

import com.lanrano.android.PurchaseAPI.IPurchaseCallback
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.unity3d.player.UnityPlayerActivity
import java.text.SimpleDateFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.stubbing.Answer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalaxyStoreManagerTest {
    private val cb = mock(IPurchaseCallback::class.java)
    private val act = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    private val ok = ErrorVo(0, "Success")
    private val asked = mutableListOf<Any>()
    private var refuse = false
    /**
     * When set, getOwnedList reports this error with a null list instead of the two owned items.
     */
    private var ownedError: ErrorVo? = null
    /**
     * The listener argument sits at index 1 for most calls but at index 2 for startPayment, whose
     * payment echoes the requested item id and payload with purchase id p9.
     */
    private val helper = mock(IapHelper::class.java, Answer { i ->
        val a = i.arguments
        if (!refuse) when (i.method.name) {
            "getOwnedList" -> (a[1] as IapHelper.OnGetOwnedListListener).run {
                ownedError?.let { onGetOwnedProducts(it, null) } ?: onGetOwnedProducts(ok, arrayListOf(vo("gem", "p1"), vo("gold", "p2"))) }
            "consumePurchasedItems" -> (a[1] as IapHelper.OnConsumePurchasedItemsListener).onConsumePurchasedItems(ok, arrayListOf()).also { asked += a[0] }
            "startPayment" -> (a[2] as IapHelper.OnPaymentListener).onPayment(ok, vo(a[0] as String, "p9", a[1] as String))
            "getProductsDetails" -> (a[1] as IapHelper.OnGetProductsDetailsListener).onGetProducts(ok, arrayListOf(ProductVo("gem", "Gem", "d", "$2.00", 2.0, "USD"))).also { asked += a[0] }
        }
        // Boolean methods return true unless refuse is set, so a refused request looks as if it
        // never started; other methods return null.
        if (i.method.returnType == java.lang.Boolean.TYPE) !refuse else null
    })

    /**
     * Each owned item gets paymentId "pay-" plus its purchase id, a fixed purchase date and
     * payload "dp" unless given.
     */
    private fun vo(id: String, pid: String, payload: String = "dp") = OwnedProductVo(id, pid, "pay-$pid", "2024-01-02 03:04:05", payload)
    private fun raw(m: String) = mockingDetails(cb).invocations.filter { it.method.name == m }.map { it.arguments[0] as String }
    private fun codes(m: String) = raw(m).map { JSONObject(it).getInt("resultResponseCode") }
    /**
     * The fixed date is parsed in the default time zone into epoch milliseconds, so the expected
     * purchaseTime matches in whatever zone the test runs.
     */
    private fun receipt(id: String, pid: String) = """{"paymentId":"pay-$pid","purchaseId":"$pid","orderId":"pay-$pid","purchaseTime":""" +
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05")!!.time + ""","productId":"$id","developerPayload":"dp"}"""

    private fun connect(failure: Boolean = false) = GalaxyStoreManager.GetInstance().setTest(true).setFailure(failure).also { it.connect(cb, act) }
    private fun paid() = connect().also { m ->
        GalaxyStoreManager::class.java.getDeclaredField("mIapHelper").apply { isAccessible = true }.set(m, helper) }

    @Before
    fun reset() = GalaxyStoreManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    @Test
    fun connectSucceedsOnceThenReportsAlreadyConnected() {
        // Both reports reach the first callback, so a second connect keeps the one stored earlier.
        connect().connect(mock(IPurchaseCallback::class.java), act)
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Connect succeeded."}""",
            """{"resultResponseCode":0,"resultResponseMessage":"Already connected."}"""), raw("OnConnectComplete"))
    }

    @Test
    fun connectAfterAnEarlyHelperStoresTheCallbackAndTheMode() {
        // Creating the helper early through isIapReady must not stop connect from storing the
        // callback and the failure mode, so refresh still fails with -1.
        GalaxyStoreManager.GetInstance().isIapReady()
        connect(failure = true).refresh(null)
        assertEquals(listOf(0), codes("OnConnectComplete"))
        assertEquals(listOf(-1), codes("OnRefreshProductInfoComplete"))
    }

    @Test
    fun refreshReportsTheCatalogue() {
        connect().refresh(arrayOf("gem"))
        paid().refresh(arrayOf("gem", "gold"))
        // Only the second refresh reaches the mock; ids are joined with a trailing comma.
        assertEquals(listOf("gem,gold,"), asked)
        // Test mode alone answers with an empty catalogue; a price of 2.0 becomes "price":2 and
        // microPrice 2000000.
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Success","products":[]}""",
            """{"resultResponseCode":0,"resultResponseMessage":"Success","products":[{"productID":"gem","title":"Gem","description":"d","priceString":"$2.00","price":2,"currencyCode":"USD","microPrice":2000000}]}"""),
            raw("OnRefreshProductInfoComplete"))
    }

    @Test
    fun unconsumedReceiptsListOwnedItemIds() {
        paid().isExistUnconsumedReceipt()
        // Unlike restore, this report lists only item ids.
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Success","products":["gem","gold"]}"""), raw("OnExistConsumableProductsComplete"))
    }

    @Test
    fun purchaseReportsTheReceiptOrTheStoreRefusal() {
        connect().purchase("gem", "dp")
        paid().purchase("gem", "dp")
        // Test mode alone refuses the payment with code 1; through the mock the receipt carries
        // purchase id p9 and payload "dp".
        assertEquals(listOf("""{"resultResponseCode":1,"resultResponseMessage":"The payment was not made."}""",
            """{"resultResponseCode":0,"resultResponseMessage":"Success","purchase":${receipt("gem", "p9")}}"""), raw("OnPaymentComplete"))
    }

    @Test
    fun restoreReportsAllReceiptsOrTheOneAsked() {
        val m = paid()
        // null restores every owned receipt, an owned id restores just its receipt, and an unknown
        // id gives an empty list with code 0.
        m.restore(null); m.restore("gold"); m.restore("none")
        val head = """{"resultResponseCode":0,"resultResponseMessage":"Success","products":["""
        assertEquals(listOf(head + receipt("gem", "p1") + "," + receipt("gold", "p2") + "]}", head + receipt("gold", "p2") + "]}", "$head]}"),
            raw("OnRestoreComplete"))
    }

    @Test
    fun consumeConsumesTheOwnedPurchaseOfThatItem() {
        val m = paid()
        m.consume("gold"); m.consume("none")
        // Consume sends the purchase id of the owned item, and an item not owned gives -100
        // without any consume request.
        assertEquals(listOf("p2"), asked)
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Success"}""",
            """{"resultResponseCode":-100,"resultResponseMessage":"No Consumable Product."}"""), raw("OnConsumeComplete"))
    }

    @Test
    fun consumeAllConsumesEveryOwnedPurchaseInOneRequest() {
        val m = paid()
        m.consumeAll()
        ownedError = ErrorVo(2, "Owned list failed")
        m.consumeAll()
        // Both purchase ids go out in a single request; when the owned list fails, its error code
        // and message are reported and nothing is consumed.
        assertEquals(listOf("p1,p2,"), asked)
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Success"}""",
            """{"resultResponseCode":2,"resultResponseMessage":"Owned list failed"}"""), raw("OnConsumeComplete"))
    }

    @Test
    fun testFailureModeFailsEveryRequest() {
        val m = connect(failure = true)
        // consume and consumeAll each report once, giving two -1 codes for OnConsumeComplete.
        m.refresh(null); m.isExistUnconsumedReceipt(); m.purchase("gem", "dp"); m.restore(null); m.consume("gem"); m.consumeAll()
        listOf("OnRefreshProductInfoComplete", "OnExistConsumableProductsComplete", "OnPaymentComplete", "OnRestoreComplete")
            .forEach { assertEquals(listOf(-1), codes(it)) }
        assertEquals(listOf(-1, -1), codes("OnConsumeComplete"))
    }

    @Test
    fun aRequestThatDoesNotStartFailsOnce() {
        val m = paid()
        refuse = true
        // A purchase that cannot start reports -100 once, and consume and consumeAll each report
        // the same getOwnedList message once.
        m.purchase("gem", "dp"); m.consume("gem"); m.consumeAll()
        assertEquals(listOf(-100), codes("OnPaymentComplete"))
        assertEquals(listOf("Unable to execute getOwnedList() due to an unexpected error. Please try again later."),
            raw("OnConsumeComplete").map { JSONObject(it).getString("resultResponseMessage") }.distinct())
        assertEquals(2, codes("OnConsumeComplete").size)
    }
}
