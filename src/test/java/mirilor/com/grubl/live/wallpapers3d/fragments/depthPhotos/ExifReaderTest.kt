/*
 * Feeds each JPEG from DepthJpegs through the gallery to ExifReader.makeWallpaperFrom3DPhoto. It
 * checks both what the callback reports and the image and depth files written for the Photo3D.
 * make() stores the latest Photo3D in the photo field, which depthPixel and the assertions read
 * afterwards, so make must run first in each test.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D
import mirilor.com.grubl.live.wallpapers3d.idle
import mirilor.com.grubl.live.wallpapers3d.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExifReaderTest {
    /**
     * One plain activity per test instance is the context for reading the photo and locating its
     * files.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var photo: Photo3D

    /** Makes the wallpaper of the photo, put into the gallery; the results that the callback got. */
    private fun make(jpeg: ByteArray): List<Photo3D?> {
        // Each call replaces photo with one built from the newly stored Uri and the name a.jpg.
        photo = Photo3D(DepthJpegs.putInGallery("a.jpg" to jpeg)[0].toString(), "a.jpg")
        val results = mutableListOf<Photo3D?>()
        ExifReader().makeWallpaperFrom3DPhoto(activity, photo, object : WallpaperCallback {
            override fun onResult(photo3D: Photo3D?) { results.add(photo3D) }
        })
        waitFor("the report") { results.isNotEmpty() }
        // A second report would be posted right behind the first: it is let in before the results are read
        Thread.sleep(100)
        idle()
        return results
    }

    private fun decode(file: File) = file.inputStream().use { BitmapFactory.decodeStream(it) }

    /**
     * Only pixel (0, 0) is read, since the depth map is a single grey level.
     */
    private fun depthPixel() = decode(photo.depthFile(activity)).getPixel(0, 0)

    @Test
    fun theGoogleDepthMapIsReadWithItsFormatAndTurnedNearWhite() {
        val results = make(DepthJpegs.google(DepthJpegs.depthPng(64), "RangeInverse"))
        assertEquals(listOf(photo), results)
        // With RangeInverse, the stored level 64 must come back as 191, which is 255 - 64.
        assertEquals(Color.rgb(191, 191, 191), depthPixel())
        val image = decode(photo.imageFile(activity))
        // The image file keeps the photo's 8 by 6 size.
        assertEquals(8 to 6, image.width to image.height)

        // a format that isn't GDepth's leaves the photo flat
        make(DepthJpegs.google(DepthJpegs.depthPng(64), "RangeOther"))
        // photo now refers to the second call's photo, and a missing depth file is how a flat
        // result shows.
        assertFalse(photo.depthFile(activity).exists())
    }

    @Test
    fun theSamsungDepthMapIsReadFromTheTrailerInThePhotosAspect() {
        // Twelve bytes of 200 form a raw 4 by 3 map at one byte per pixel. It must decode at that
        // size, with grey 200 at the far corner (3, 2).
        val results = make(DepthJpegs.samsung(ByteArray(12) { 200.toByte() }))
        assertEquals(listOf(photo), results)
        val depth = decode(photo.depthFile(activity))
        assertEquals(4 to 3, depth.width to depth.height)
        assertEquals(Color.rgb(200, 200, 200), depth.getPixel(3, 2))
    }

    @Test
    fun aPhotoWithoutDepthIsReportedOnceAsNone() {
        // Exactly one null is expected: the sleep in make gives any second report time to arrive
        // before this check.
        assertEquals(listOf<Photo3D?>(null), make(DepthJpegs.plain()))
    }
}
