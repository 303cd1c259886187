/*
 * Tests NTPurchase, a singleton over the Play Billing client that reports every outcome to
 * IPurchaseCallback as a JSON string with resultResponseCode and resultResponseMessage. The
 * BillingClient here is a Mockito mock whose answer calls each listener at once with success and
 * the current owned list; paid() injects it into private fields after a real connect, while
 * connect() alone keeps the real client, which under Robolectric reports the billing service as
 * unavailable. Reports are read back from the callback mock's recorded calls by method name, and
 * reset() drops the singleton and the static purchase cache before each test.
 */
package com.lanrano.android.PurchaseAPI

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.stubbing.Answer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NTPurchaseTest {
    private val cb = mock(IPurchaseCallback::class.java)
    private val act = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    private val ok = result(0)
    /**
     * A var so a test can change what later purchase queries return; "gold" is built with
     * purchaseState 4 while "gem" keeps the default 0.
     */
    private var owned = listOf(buy("gem", "t1"), buy("gold", "t2", 4))
    /**
     * Tokens passed to consumeAsync, in call order.
     */
    private val consumed = mutableListOf<String>()
    /**
     * isReady is always true, the purchase and product queries answer with owned and a single
     * "gem" details object, and consumeAsync records the token before reporting success; other
     * methods answer null. Listener calls evaluate to Unit, and takeUnless turns that into null so
     * void methods are not given a Unit return value.
     */
    private val bc = mock(BillingClient::class.java, Answer { i ->
        val a = i.arguments
        when (i.method.name) {
            "isReady" -> true
            "queryPurchasesAsync" -> (a[1] as PurchasesResponseListener).onQueryPurchasesResponse(ok, owned)
            "queryProductDetailsAsync" -> (a[1] as ProductDetailsResponseListener).onProductDetailsResponse(ok, mutableListOf(details()))
            "consumeAsync" -> (a[1] as ConsumeResponseListener).onConsumeResponse(ok, (a[0] as ConsumeParams).purchaseToken.also { consumed += it })
            else -> null
        }.takeUnless { it == Unit }
    })

    private fun result(c: Int) = BillingResult.newBuilder().setResponseCode(c).build()
    /**
     * First argument of every recorded call to callback method m, in call order.
     */
    private fun raw(m: String) = mockingDetails(cb).invocations.filter { it.method.name == m }.map { it.arguments[0] as String }
    private fun codes(m: String) = raw(m).map { JSONObject(it).getInt("resultResponseCode") }
    private fun msgs(m: String) = raw(m).map { JSONObject(it).getString("resultResponseMessage") }
    /**
     * Builds a Purchase from its JSON form with a fixed signature; only productId, purchaseState
     * and purchaseToken vary.
     */
    private fun buy(id: String, token: String, state: Int = 0) =
        Purchase("""{"orderId":"o","packageName":"p","productId":"$id","purchaseTime":1,"purchaseState":$state,"purchaseToken":"$token"}""", "sig")
    /**
     * The String constructor of ProductDetails is not public, so reflection opens it;
     * priceAmountMicros 1990000 corresponds to the formatted "$1.99".
     */
    private fun details() = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
        .newInstance("""{"productId":"gem","type":"inapp","title":"t","name":"Gem","description":"d","oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"USD","formattedPrice":"$1.99"}}""")
    /**
     * Pulls purchaseToken out of products[i].purchase.fullJson for each entry of a report.
     */
    private fun tokens(j: String) = JSONObject(j).getJSONArray("products").let { p ->
        (0 until p.length()).map { JSONObject(p.getJSONObject(it).getJSONObject("purchase").getString("fullJson")).getString("purchaseToken") } }

    /**
     * The connection result arrives through the main looper, so idling it makes OnConnectComplete
     * land before connect() returns.
     */
    private fun connect() = NTPurchase.GetInstance()!!.also { it.connect(cb, act); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * After the real connect, the mock replaces mBillingClient and mIsServiceConnected is forced
     * true so later calls reach the mock.
     */
    private fun paid() = connect().also { p ->
        listOf("mBillingClient" to bc, "mIsServiceConnected" to true).forEach { (f, v) ->
            NTPurchase::class.java.getDeclaredField(f).apply { isAccessible = true }.set(p, v) }
    }

    @Before
    fun reset() {
        // Clearing mInstance makes GetInstance build a fresh object, so no connection state
        // carries between tests.
        NTPurchase::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        NTPurchase.mPurchases = listOf()
    }

    @Test
    fun connectReportsThePlayStoreAnswer() {
        paid().connect(cb, act)
        // The first report comes from the real client inside paid() (code 3); the second connect,
        // made after injection, answers 0 "Already connected.".
        assertEquals(listOf("Billing service unavailable on device.", "Already connected."), msgs("OnConnectComplete"))
        assertEquals(listOf(3, 0), codes("OnConnectComplete"))
    }

    @Test
    fun withoutPlayStoreEveryCallReportsReconnectionFailed() {
        // Plain connect leaves the real client, which is never ready.
        val p = connect()
        p.refresh(arrayOf("gem")); p.isExistUnconsumedReceipt(); p.restore(null); p.consumeAll()
        // With the cache filled, consume also reports -99, as does consumeAll above, giving two
        // consume reports.
        NTPurchase.mPurchases = owned; p.consume("gem")
        listOf("OnRefreshProductInfoComplete", "OnExistConsumableProductsComplete", "OnRestoreComplete").forEach { assertEquals(listOf(-99), codes(it)) }
        assertEquals(listOf(-99, -99), codes("OnConsumeComplete"))
        // The not-ready message is followed by the reason the real client gave when connecting.
        assertEquals("BillingClient is not ready. refresh failed: Billing service unavailable on device.", msgs("OnRefreshProductInfoComplete")[0])
    }

    @Test
    fun refreshReportsProductDetails() {
        paid().refresh(arrayOf("gem"))
        // microPrice carries priceAmountMicros unchanged and price carries the formatted string.
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Success.","products":[{"productID":"gem","title":"Gem","description":"d","price":"$1.99","microPrice":1990000,"currencyCode":"USD"}]}"""),
            raw("OnRefreshProductInfoComplete"))
    }

    @Test
    fun unconsumedReceiptsListProductIdsAndFillTheCache() {
        paid().isExistUnconsumedReceipt()
        // Both owned purchases are listed, whatever their purchaseState, and the cache is replaced
        // by the query result.
        assertEquals(listOf("""{"resultResponseCode":0,"resultResponseMessage":"Success.","products":[{"productId":"gem"},{"productId":"gold"}]}"""),
            raw("OnExistConsumableProductsComplete"))
        assertEquals(owned, NTPurchase.mPurchases)
    }

    @Test
    fun purchaseLaunchesTheFlowAndEachUpdateIsReported() {
        val p = paid()
        // purchase needs details from an earlier refresh; the uppercase "GEM" still finds the
        // "gem" details and launches the flow.
        p.refresh(arrayOf("gem")); p.purchase("GEM", "acct")
        verify(bc).launchBillingFlow(eq(act), any())
        p.onPurchasesUpdated(ok, owned)
        p.onPurchasesUpdated(result(1), null)
        // One report per purchase in an update, giving 0 for "gem" and -98 for "gold", then a
        // failed update with a null list passes its code 1 through.
        assertEquals(listOf(0, -98, 1), codes("OnPaymentComplete"))
        // The first report carries the purchase's original JSON as fullJson.
        assertEquals(owned[0].originalJson, JSONObject(raw("OnPaymentComplete")[0]).getJSONObject("purchase").getString("fullJson"))
        assertEquals(owned, NTPurchase.mPurchases)
    }

    @Test
    fun purchaseNeedsRefreshAndConsumeNeedsAnIdAndACache() {
        val p = paid()
        // Before any refresh there are no details at all; after refresh, an unknown id fails on
        // the lookup instead.
        p.purchase("gem", "acct")
        p.refresh(arrayOf("gem")); p.purchase("sword", "acct")
        p.consume(""); p.consume("gem")
        assertEquals(listOf("purchasableProductDetails is null. purchase failed", "productDetails is null. purchase failed"), msgs("OnPaymentComplete"))
        assertEquals(listOf("storeProductID is empty. consume failed", "purchasesList is empty. consume failed"), msgs("OnConsumeComplete"))
        // Both consume failures use -100, and no billing flow was ever launched.
        assertEquals(listOf(-100, -100), codes("OnConsumeComplete"))
        verify(bc, never()).launchBillingFlow(any(), any())
    }

    @Test
    fun restoreReportsPurchasedReceiptsOrTheOneAsked() {
        val p = paid()
        // restore(null) reports only t1 while restore("gold") reports t2, and an id not owned
        // gives -100.
        p.restore(null); p.restore("gold"); p.restore("none")
        assertEquals(listOf(0, 0, -100), codes("OnRestoreComplete"))
        assertEquals(listOf(listOf("t1"), listOf("t2")), raw("OnRestoreComplete").take(2).map { tokens(it) })
    }

    @Test
    fun consumeUsesTheCachedTokenThenRequeries() {
        val p = paid()
        p.isExistUnconsumedReceipt()
        // Emptying owned only affects the query that consume makes after consuming, so the cached
        // t2 is still used.
        owned = listOf()
        p.consume("gold")
        assertEquals(listOf("t2"), consumed)
        assertEquals(listOf(0), codes("OnConsumeComplete"))
        // The consume report carries the consumed purchase, and the cache ends as the empty
        // re-query result.
        assertEquals("t2", JSONObject(JSONObject(raw("OnConsumeComplete")[0]).getJSONObject("purchase").getString("fullJson")).getString("purchaseToken"))
        assertEquals(listOf<Purchase>(), NTPurchase.mPurchases)
    }

    @Test
    fun consumeAllConsumesEveryOwnedPurchase() {
        val p = paid()
        p.isExistUnconsumedReceipt(); p.consumeAll()
        // Every cached purchase is consumed in order, yet only one success report is sent and the
        // cache ends empty.
        assertEquals(listOf("t1", "t2"), consumed)
        assertEquals(listOf(0), codes("OnConsumeComplete"))
        assertEquals(listOf<Purchase>(), NTPurchase.mPurchases)
    }
}
