package mirilor.com.grubl.live.wallpapers3d

import android.app.Application
import app.network.NetworkFetchers
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.telriro.premiumhelper.PremiumHelper

/** Starts the libraries that the app's screens use before any of them opens. */
class GrublApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PremiumHelper.initialize(this)
        // The server-driven screens' images come over HTTP through ktor.
        SingletonImageLoader.setSafe { ImageLoader.Builder(it).components { add(NetworkFetchers.fetcherFactory()) }.build() }
    }
}
