package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import java.io.File

/** The app's private scratch folders. */
object StorageDirs {
    /** Where picked and cropped photos are kept while a screen works on them. */
    fun workDir(ctx: Context): File = File(ctx.cacheDir, "work").apply { mkdirs() }
}
