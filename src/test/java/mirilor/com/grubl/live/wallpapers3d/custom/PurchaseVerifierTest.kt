package mirilor.com.grubl.live.wallpapers3d.custom

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class PurchaseVerifierTest {

    @Test
    fun aPurchaseSignedWithTheKeysPrivateHalfPassesAndNothingElseDoes() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val json = """{"orderId":"GPA.1","productId":"unlock_all","purchaseToken":"t"}"""
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }
        val signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val other = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().public.encoded, Base64.NO_WRAP)

        assertTrue(PurchaseVerifier().verifyPurchase(publicKey, json, signature))
        assertFalse(PurchaseVerifier().verifyPurchase(publicKey, json.replace("unlock_all", "remove_ads"), signature))
        assertFalse(PurchaseVerifier().verifyPurchase(other, json, signature))
        assertFalse(PurchaseVerifier().verifyPurchase(publicKey, json, "bm90IGEgc2lnbmF0dXJl"))
        assertFalse(PurchaseVerifier().verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", json, signature))
    }
}
