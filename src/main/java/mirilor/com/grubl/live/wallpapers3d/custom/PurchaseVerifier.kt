/*
 * Checks a store purchase's RSA signature with the JDK security classes, first decoding both the
 * key and the signature from base64.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The purchase check: Google Play signs a purchase's original JSON (SHA1withRSA) with the key whose
 * public half the app holds (base64 X.509). A purchase passes only when that signature verifies.
 */
class PurchaseVerifier {

    /** True when [signature] (base64) signs [signedData] under [base64PublicKey]; false on any fault. */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // Kotlin's toByteArray encodes as UTF-8, so the bytes checked are the UTF-8 form of
            // the JSON.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }
}
