package mirilor.com.grubl.live.wallpapers3d.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyPurchaseTest {
    @Test
    fun storedPurchaseGivesItsSkuAndOrderId() {
        val p = MyPurchase("""{"orderId":"GPA.1234","productId":"tokens_5","purchaseToken":"t"}""", "c2ln")
        assertEquals("tokens_5", p.sku)
        assertEquals("GPA.1234", p.orderId)
    }

    @Test
    fun markerSignatureHoldsTheSkuAndIsItsOwnOrderId() {
        val p = MyPurchase("rate", "rate")
        assertEquals("rate", p.sku)
        assertTrue(p.orderId.startsWith("rate") && p.orderId.length > "rate".length)
        assertEquals("premium", MyPurchase("premium", "HuaweiPay").sku)
    }

    @Test(expected = org.json.JSONException::class)
    fun unknownSignatureNeedsJson() {
        MyPurchase("not json", "sig")
    }
}
