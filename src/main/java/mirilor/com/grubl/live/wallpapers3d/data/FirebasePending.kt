package mirilor.com.grubl.live.wallpapers3d.data

/** A special offer that arrived from outside the app (its product, title and message). */
data class FirebasePending(val sku: String?, val title: String, val msg: String)
