/*
 * Decides what a tap on a preview card does. It lists the files the renderer needs for the item;
 * when all of them exist it goes straight to the save toggle. Otherwise it signals the start,
 * downloads only the missing files on a background thread and reports a status code back on the
 * main thread. themeFiles and loopName depend only on the item and the context, so they give the
 * same names wherever they are called.
 */
package mirilor.com.grubl.live.wallpapers3d.data

import android.app.Activity
import android.content.Context
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.fragments.fullprev.MyWallpaperPrevRecyclerViewAdapter.MyViewHolder
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What a tap on a preview card does. The live preview draws the theme's files from filesDir (the
 * folders and names PreviewRenderer reads), so they are fetched from the content server first,
 * with the start and the end (0 done, 1 no connection, 2 the server failed) told to the listener;
 * once they are all there the tap goes on to the card (show the preview, or save the item).
 */
class ThemeHandlerSin {

    /**
     * onItemReady marks the start of a download and onItemShown its end, with the status 0, 1 or 2
     * as i. onItemSaveToggled is a tap on an item whose files are all present.
     */
    interface ThemeListener {
        fun onItemReady(mItem: CategoryItem, holder: MyViewHolder)
        fun onPageChanged(i: Int)
        fun onItemShown(i: Int, mItem: CategoryItem, holder: MyViewHolder, extra: String?)
        fun onItemSaveToggled(mItem: CategoryItem, holder: MyViewHolder, extra: String?)
    }

    /**
     * Null until setThemeListener is called; every callback goes through ?., so a tap before then
     * still downloads but tells nobody.
     */
    private var listener: ThemeListener? = null

    fun setThemeListener(listener: ThemeListener) {
        this.listener = listener
    }

    /**
     * extra is the loop name for a type 3 item and null otherwise. It is passed to both the save
     * toggle and onItemShown.
     */
    fun handleItemClick(holder: MyViewHolder, activity: Activity, item: CategoryItem, isSaved: Boolean) {
        val files = themeFiles(activity, item)
        val extra = loopName(item)
        // all is true on an empty list, so an item that needs no files, such as a type 0 or 1 with
        // only kind 0 layers, goes straight to the save toggle.
        if (files.all { it.second.exists() }) {
            listener?.onItemSaveToggled(item, holder, extra)
            return
        }
        listener?.onItemReady(item, holder)
        // The download runs on IO; withContext returns to the main dispatcher, so onItemShown runs
        // on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val status = withContext(Dispatchers.IO) { download(files.filter { !it.second.exists() }) }
            listener?.onItemShown(status, item, holder, extra)
        }
    }

    companion object {
        /**
         * Lowercases with Locale.US so that device locale rules cannot change the letters; spaces
         * become underscores, so "Blue Sky" gives blue_sky.
         */
        private fun prefix(item: CategoryItem) = item.theme_name.lowercase(Locale.US).replace(" ", "_")

        /** A loop (type 3) plays loops/<name>.mp4, which the renderer gets as its asset name. */
        fun loopName(item: CategoryItem): String? = if (item.type == 3) prefix(item) + ".mp4" else null

        /**
         * (server path, local file) of each file the renderer reads for this item: a colour image
         * per layer of kind 1 or 2, a mask too for kind 2 (none for a mixed video, l1 4), and the
         * video of a type 2 (effects/activeVFX) or type 3 item.
         */
        fun themeFiles(context: Context, item: CategoryItem): List<Pair<String, File>> {
            // Uses pixel4d for any type 1 item, or for any non-zero type with a kind 2 layer;
            // everything else, and every type 0, uses parallax. For example, type 2 with l2 = 2
            // gives pixel4d, while type 0 with l1 = 2 gives parallax.
            val folder = if (item.type != 0 && (item.type == 1 || item.l1 == 2 || item.l2 == 2 || item.l3 == 2)) "pixel4d" else "parallax"
            val names = mutableListOf<String>()
            // l1 = 4 adds no layer images at all, so only the video entries below can be added.
            if (item.l1 != 4) {
                listOf("back" to item.l1, "middle" to item.l2, "front" to item.l3).forEach { (layer, kind) ->
                    if (kind == 1 || kind == 2) names.add("${prefix(item)}_$layer.webp")
                    if (kind == 2) names.add("${prefix(item)}_${layer}Msk.webp")
                }
            }
            // The server path has a webp folder but the local file does not. blue_sky_back.webp is
            // fetched as pixel4d/webp/blue_sky_back.webp and stored as
            // filesDir/pixel4d/blue_sky_back.webp.
            val files = names.map { "$folder/webp/$it" to File(File(context.filesDir, folder), it) }.toMutableList()
            // activeVFX serves as both the server name and the local name under effects.
            if (item.type == 2 && item.activeVFX != null) files.add("effects/${item.activeVFX}" to File(File(context.filesDir, "effects"), item.activeVFX!!))
            loopName(item)?.let { files.add("loops/$it" to File(File(context.filesDir, "loops"), it)) }
            return files
        }

        /** Each file goes to a temporary name first, so a broken download never counts as there. */
        private fun download(files: List<Pair<String, File>>): Int {
            // Files are fetched one at a time in order, and the first failure ends the loop. Files
            // fetched before it stay on disk, so the next tap asks only for the rest.
            for ((path, file) in files) {
                try {
                    val connection = URL(Servers.getHttpsBaseUrl() + "/" + path).openConnection() as HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 60000
                    // Any status other than 200 returns 2 before anything is written.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) return 2
                    file.parentFile?.mkdirs()
                    val part = File(file.path + ".part")
                    connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                    // A rename that fails is reported as 2, like a server error.
                    if (!part.renameTo(file)) return 2
                } catch (e: IOException) {
                    return 1
                }
            }
            return 0
        }
    }
}
