/*
 * Keeps the AiWallpaperItem type at runtime so Gson can build one item.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.data.AiWallpaperItem

class AiWallpaperItemTypeToken : TypeToken<AiWallpaperItem>()
