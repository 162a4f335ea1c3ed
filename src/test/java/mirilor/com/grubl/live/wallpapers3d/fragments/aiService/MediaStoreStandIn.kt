// What Robolectric itself lacks for the AI Dreams tests (the backend stand-in, stubs/backend, does the
// AI service): a MediaStore that keeps the saved images.
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** MediaStore for the tests: its images table in SQLite and each image's file, under authority "media". */
class MediaStoreStandIn : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) makes an in-memory database. It is built on first use, and its
     * rows last only as long as this provider instance.
     */
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT)")
        }
    }

    /** While set, inserts are refused (no Uri), as on a device whose storage takes no more. */
    var full = false
    /** While set, an insert waits for it to open: a save still running. */
    var hold: CountDownLatch? = null

    /**
     * Returning true reports that the provider was created; the database comes later, on first
     * use.
     */
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Waits up to 20 seconds for hold and then goes on whether or not it opened. full is read
        // after the wait, so a test can change it in the meantime.
        hold?.await(20, TimeUnit.SECONDS)
        // The new row id is appended to the Uri the caller inserted into, and that Uri is what
        // openFile and file() later parse.
        return if (full) null else ContentUris.withAppendedId(uri, db.insert("images", null, values))
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("images", projection, selection, args, null, null, sort)
    /**
     * Reads and writes go to the cache file named by the Uri's id. parseMode turns a mode string
     * such as "w" into open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    /** The file of a saved image. */
    fun file(uri: Uri) = File(context!!.cacheDir, "media-" + ContentUris.parseId(uri))

    /** The saved images: display name, relative path and the row's Uri. */
    fun saved(): List<Triple<String, String, Uri>> = db.query("images", null, null, null, null, null, "_id").use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            // Columns are read by position in the CREATE TABLE order: 0 is _id, 1 is _display_name
            // and 3 is relative_path. The Uri is rebuilt on the external images Uri, whichever Uri
            // was inserted into.
            Triple(it.getString(1), it.getString(3), ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)))
        }.toList()
    }
}
