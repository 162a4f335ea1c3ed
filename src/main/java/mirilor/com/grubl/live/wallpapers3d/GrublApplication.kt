/*
 * Runs once per process, before any activity or the wallpaper service starts. It sets up the
 * premium library with the app's purchase-signature check, and Coil's shared image loader with an
 * added network fetcher.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Application
import app.network.NetworkFetchers
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.telriro.premiumhelper.PremiumHelper
import mirilor.com.grubl.live.wallpapers3d.custom.PurchaseVerifier

/** Starts the libraries that the app's screens use before any of them opens. */
class GrublApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The library's purchases pass the app's purchase check, as the app's own do.
        PremiumHelper.initialize(this) { PurchaseVerifier().verifyPurchase(Main.BASE_64_ENCODED_PUBLIC_KEY, it.originalJson, it.signature) }
        // The server-driven screens' images come over HTTP through ktor.
        SingletonImageLoader.setSafe { ImageLoader.Builder(it).components { add(NetworkFetchers.fetcherFactory()) }.build() }
    }
}
