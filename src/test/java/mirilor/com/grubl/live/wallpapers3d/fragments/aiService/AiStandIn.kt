// What Robolectric itself lacks for the AI Dreams tests (the backend stand-in, stubs/backend, does the
// AI service): a MediaStore that keeps the saved images, and a WallpaperManager that keeps the one set.
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.WallpaperManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** MediaStore for the tests: its images table in SQLite and each image's file, under authority "media". */
class MediaStoreStandIn : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT)")
        }
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("images", null, values))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("images", projection, selection, args, null, null, sort)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    /** The file of a saved image. */
    fun file(uri: Uri) = File(context!!.cacheDir, "media-" + ContentUris.parseId(uri))

    /** The saved images: display name, relative path and the row's Uri. */
    fun saved(): List<Triple<String, String, Uri>> = db.query("images", null, null, null, null, null, "_id").use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            Triple(it.getString(1), it.getString(3), ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)))
        }.toList()
    }
}

/**
 * WallpaperManager for the tests: Robolectric's own shadow of it needs a class that SDK 35 lacks, so
 * this one stands in and keeps the bitmap that is set.
 */
@Implements(WallpaperManager::class)
class WallpaperStandIn {
    @Implementation
    fun setBitmap(bitmap: Bitmap?) {
        wallpaper = bitmap
    }

    companion object {
        var wallpaper: Bitmap? = null
        private var instance: WallpaperManager? = null

        @JvmStatic
        @Implementation
        fun getInstance(context: Context): WallpaperManager =
            instance ?: Shadow.newInstanceOf(WallpaperManager::class.java).also { instance = it }
    }
}
