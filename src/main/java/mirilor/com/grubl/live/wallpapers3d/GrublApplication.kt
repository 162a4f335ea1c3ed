package mirilor.com.grubl.live.wallpapers3d

import android.app.Application
import com.telriro.premiumhelper.PremiumHelper

/** Starts the libraries that the app's screens use before any of them opens. */
class GrublApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PremiumHelper.initialize(this)
    }
}
