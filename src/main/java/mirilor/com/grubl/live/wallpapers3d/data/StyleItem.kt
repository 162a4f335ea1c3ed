package mirilor.com.grubl.live.wallpapers3d.data

import androidx.annotation.DrawableRes

/** An AI Dreams style: the name sent to the server as extraData, and its preview image. */
data class StyleItem(val name: String, @DrawableRes val imageRes: Int)
