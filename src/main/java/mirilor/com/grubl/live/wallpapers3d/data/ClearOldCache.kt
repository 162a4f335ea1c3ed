/*
 * Detects and removes cached wallpaper image files kept in two folders under the app's private
 * files directory: "pixel4d", where layer and mask files are matched, and "parallax", where only
 * layer and image files are matched. Both methods start a GlobalScope coroutine on the main
 * thread, do the file work on the IO dispatcher, then report back on the main thread through a
 * callback interface. clear() also empties Glide's disk cache on the IO thread and its memory
 * cache on the main thread before signalling completion.
 */
package mirilor.com.grubl.live.wallpapers3d.data

import android.content.Context
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state, so each call is independent and is not cancelled with any screen or lifecycle.
 */
class ClearOldCache {


    /**
     * Counts matching files in both folders and reports true when the total is above zero.
     */
    fun checkIfCaseIsOld(ctx: Context, callback: CacheCheckCallback){

        GlobalScope.launch(Dispatchers.Main) {
            var cachedFilesCount = 0

            // The work runs on IO, and the coroutine resumes on the main thread, so onResult is
            // always called on the main thread.
            withContext(Dispatchers.IO){
                try{

                    // Suffixes are matched case-insensitively, so "a.BACKMSK" and "b.Png" both
                    // count.
                    val parallaxFileFilter: FileFilter = FileFilter { file ->
                        return@FileFilter file.name.endsWith(".back", ignoreCase = true) ||
                            file.name.endsWith(".backMsk", ignoreCase = true) ||
                            file.name.endsWith(".middle", ignoreCase = true) ||
                            file.name.endsWith(".middleMsk", ignoreCase = true) ||
                            file.name.endsWith(".front", ignoreCase = true) ||
                            file.name.endsWith(".frontMsk", ignoreCase = true) ||
                            file.name.endsWith(".jpeg", ignoreCase = true) ||
                            file.name.endsWith(".png", ignoreCase = true)
                    }
                    val pixel4dDir = File(ctx.filesDir, "pixel4d");
                    // The folder is created if missing, so checking also leaves empty folders
                    // behind.
                    pixel4dDir.mkdirs();
                    cachedFilesCount += pixel4dDir.listFiles(parallaxFileFilter).size;

                    // Mask files are not matched here, so "a.frontMsk" in the parallax folder is
                    // neither counted nor deleted.
                    val fileFilter: FileFilter = FileFilter { file ->
                        return@FileFilter file.name.endsWith(".back", ignoreCase = true) ||
                            file.name.endsWith(".middle", ignoreCase = true) ||
                            file.name.endsWith(".front", ignoreCase = true) ||
                            file.name.endsWith(".jpeg", ignoreCase = true) ||
                            file.name.endsWith(".png", ignoreCase = true)
                    }
                    val parallaxDir = File(ctx.filesDir, "parallax");
                    parallaxDir.mkdirs();
                    cachedFilesCount += parallaxDir.listFiles(fileFilter).size;

                }catch (ex: Exception){
                    // failures leave the count as it is
                }
            }
            // An exception keeps the partial count: if pixel4d held 2 files and the parallax
            // listing then threw, the result is still true.
            callback.onResult(cachedFilesCount > 0);
        }
    }

    /**
     * Lists both folders first and deletes afterwards, using the same filters as checkIfCaseIsOld.
     */
    fun clear(ctx: Context, callback: ClearCallback) {


        GlobalScope.launch(Dispatchers.Main) {
            var cachedFilesCount = 0

            withContext(Dispatchers.IO){
                try{


                    val parallaxFileFilter: FileFilter = FileFilter { file ->
                        return@FileFilter file.name.endsWith(".back", ignoreCase = true) ||
                            file.name.endsWith(".backMsk", ignoreCase = true) ||
                            file.name.endsWith(".middle", ignoreCase = true) ||
                            file.name.endsWith(".middleMsk", ignoreCase = true) ||
                            file.name.endsWith(".front", ignoreCase = true) ||
                            file.name.endsWith(".frontMsk", ignoreCase = true) ||
                            file.name.endsWith(".png", ignoreCase = true) ||
                            file.name.endsWith(".jpeg", ignoreCase = true)
                    }
                    val pixel4dDir = File(ctx.filesDir, "pixel4d");
                    pixel4dDir.mkdirs();
                    // The array is kept so that exactly the listed files are deleted later.
                    val pixel4dFiles = pixel4dDir.listFiles(parallaxFileFilter)
                    cachedFilesCount += pixel4dFiles.size


                    val fileFilter: FileFilter = FileFilter { file ->
                        return@FileFilter file.name.endsWith(".back", ignoreCase = true) ||
                            file.name.endsWith(".middle", ignoreCase = true) ||
                            file.name.endsWith(".front", ignoreCase = true) ||//extensions
                            file.name.endsWith(".png", ignoreCase = true) ||
                            file.name.endsWith(".jpeg", ignoreCase = true)
                    }
                    val parallaxDir = File(ctx.filesDir, "parallax");
                    parallaxDir.mkdirs();
                    val files = parallaxDir.listFiles(fileFilter)
                    cachedFilesCount += files.size

                    // The result of delete() is ignored, so a file that cannot be removed is
                    // skipped silently.
                    pixel4dFiles.asSequence().forEach {

                        it.delete()
                    }
                    files.asSequence().forEach {

                        it.delete()
                    }
                    // Glide requires its disk cache to be cleared off the main thread, which is
                    // why this call sits inside the IO block.
                    Glide.get(ctx).clearDiskCache()

                }catch (ex: Exception){
                    // failures are ignored, the callback still fires
                }
            }

            // Glide clears its memory cache on the main thread only.
            Glide.get(ctx).clearMemory()
            // Runs after both Glide caches are cleared, even when the file work threw.
            callback.onCleared();
        }

    }

}

/** Told whether old cached wallpaper files exist. */
interface CacheCheckCallback {
    /**
     * Called on the main thread.
     */
    fun onResult(hasOldFiles: Boolean)
}

/** Told when clear() has finished, whether or not anything was deleted. */
interface ClearCallback {
    /**
     * Called on the main thread.
     */
    fun onCleared()
}
