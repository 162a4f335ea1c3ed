/*
 * Checks image files behind content URIs for embedded depth-map markers and turns qualifying
 * photos into wallpapers. get3DPhotosFromList filters a list of Photo3D, reporting each JPEG that
 * carries a marker; makeWallpaperFrom3DPhoto reads the EXIF size, orientation and make, then
 * branches on getDepthMapType to the Google or Samsung wallpaper maker. Both read whole files into
 * memory on Dispatchers.IO and post every callback through runOnUiThread, so no callback fires
 * when activity is null. Marker detection is a plain byte search over the whole file, not a parse
 * of JPEG segments.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.app.Activity
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D
import util.indexOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pixy.meta.jpeg.JPGMeta

class ExifReader {

    private val intelByteOrder = "II".toByteArray()
    private val motorolaByteOrder = "MM".toByteArray()

    /**
     * Closing delimiter that readFormatValue searches for after the GDepth:Format= tag.
     */
    private val quoteByte: Byte = '"'.toByte()
    /**
     * Only the first two bytes of a file are compared with this, by startsWithJpegHeader.
     */
    private val jpegHeaderTag = Tag("JPEG HEADER", byteArrayOf(0xFF.toByte(), 0xD8.toByte()))

    private val exifHeaderTag = Tag("Exif Header", "Exif\u0000\u0000".toByteArray())

    private val depthDataTag = Tag("GDepth:Data=", "GDepth:Data=".toByteArray())
    private val depthFormatTag = Tag("GDepth:Format=", "GDepth:Format=".toByteArray())

    /**
     * getDepthMapType tests this marker first, so a file holding both this and the GDepth data tag
     * counts as SAMSUNG.
     */
    private val samsungDepthTag = Tag("DepthMap Samsung", "DualShot_DepthMap_1".toByteArray())

    // === BASIC CHECKS => startsWithJpegHeader()?

    private fun startsWithJpegHeader(bytes: ByteArray): Boolean {
        // copyOfRange throws for a file shorter than two bytes; both callers catch that and treat
        // the file as unusable.
        return jpegHeaderTag.equalsToBytes(
            bytes.copyOfRange(
                0,
                jpegHeaderTag.mTag.size
            )
        )
    }


    enum class DepthMapType {
        SAMSUNG, GOOGLE_XMP
        , UNDEFINED
    }

    /**
     * Reads the quoted value after GDepth:Format=, skipping the opening quote. Returns null when
     * no closing quote follows, because readUntilByteValue then gives 0.
     */
    private fun readFormatValue(bytes: ByteArray): String? {
        // Example: tag found at index 100 with its 14 bytes gives a start of 115, the byte just
        // past the opening quote.
        val formatValueStart =
            bytes.indexOf(depthFormatTag.mTag) + depthFormatTag.mTag.size + 1 // +1 cause it starts '"'
        val formatValueEnd = readUntilByteValue(bytes, formatValueStart, quoteByte)
        // Also rejects an empty value: for Format="" the closing quote sits at the start index, so
        // end equals start.
        if (formatValueEnd <= formatValueStart) return null
        val length = formatValueEnd - formatValueStart
        return String(bytes, formatValueStart, length)
    }

    // Index of the first occurrence of value at or after startIndex, or 0 when there is none
    private fun readUntilByteValue(bytes: ByteArray, startIndex: Int, value: Byte): Int {
        for (i in startIndex until bytes.size) {
            if (bytes[i] == value) {
                return i
            }
        }
        return 0
    }

    fun get3DPhotosFromList(
        activity: Activity?,
        uris: List<Photo3D>,
        callBack: ExifCallback
    ) {
        // The work runs in GlobalScope, so it is not cancelled with the activity.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                uris.forEach { photo ->
                    try {
                        val uri = Uri.parse(photo.uriString)
                        val inputStream1 = activity?.contentResolver?.openInputStream(uri)
                        val bitmapBinaryData = inputStream1?.readBytes()
                        inputStream1?.close()
                        // A null read fails the !! and a short file fails the header copy; the
                        // catch below swallows either, skips that photo and the loop moves on.
                        if (startsWithJpegHeader(bitmapBinaryData!!) && bitmapBinaryData.let { getDepthMapType(it) } != DepthMapType.UNDEFINED) {
                            if(activity != null)
                            activity.runOnUiThread {
                                callBack.onPhotoLoaded(photo)
                            }
                        }
                    } catch (e: Exception) {

                    }
                }
                // Runs once after the loop, even when every photo failed; posts from this thread
                // run in order, so it follows all onPhotoLoaded posts.
                if(activity != null)
                activity.runOnUiThread {
                    callBack.onLoadingDone()
                }
            }

        }
    }

    fun getDepthMapType(bitmapBinaryData: ByteArray) : DepthMapType{
       // indexOf returns -1 when the marker is absent; a file with neither marker gives UNDEFINED.
       return if(bitmapBinaryData.indexOf(samsungDepthTag.mTag) == -1) {

            if(bitmapBinaryData.indexOf(depthDataTag.mTag) > -1) {
                DepthMapType.GOOGLE_XMP
            }else{
                DepthMapType.UNDEFINED
            }
        }else{
            DepthMapType.SAMSUNG
        }
    }

    fun makeWallpaperFrom3DPhoto(
        activity: Activity?,
        photo: Photo3D,
        callBack: WallpaperCallback
    ) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Filled in step by step below; the zero sizes stay only if the steps fail
                    // before the EXIF reads.
                    val depthMap = DepthMap(photo.uriString, null, null, null, 0, 0, null)
                    val uri = Uri.parse(photo.uriString)
                    val inputStream1 = activity?.contentResolver?.openInputStream(uri)
                    val bitmapBinaryData = inputStream1?.readBytes()
                    inputStream1?.close()
                    // A fresh stream is needed because readBytes above used up the first one.
                    val mInputStream = activity?.contentResolver?.openInputStream(uri)
                    val exif = ExifInterface(mInputStream!!)
                    // Missing EXIF size tags yield 0 instead of throwing.
                    depthMap.exifHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    depthMap.exifWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    depthMap.orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)
                    depthMap.make = exif.getAttribute(ExifInterface.TAG_MAKE)
                    if (startsWithJpegHeader(bitmapBinaryData!!)) {
                        when(getDepthMapType(bitmapBinaryData)){
                            DepthMapType.GOOGLE_XMP -> {
                                // JPGMeta gets its own third stream, because each stream opened
                                // earlier has already been read.
                                val uri2 = Uri.parse(photo.uriString)
                                val mInputStream2 = activity?.contentResolver?.openInputStream(uri2)
                                val depthString = JPGMeta.extractDepthMap(activity,mInputStream2!!)
                                depthMap.depthMapBase64 = depthString
                                // The format value comes from the in-memory bytes, and is null
                                // when no closing quote follows the tag.
                                depthMap.depthType = readFormatValue(bitmapBinaryData)
                                GoogleWallpaperMaker().make(activity?.applicationContext!!,depthMap,photo  )
                            }
                            DepthMapType.SAMSUNG -> {
                                SamsungWallpaperMaker().make(activity?.applicationContext!!,photo, depthMap)
                            }
                            DepthMapType.UNDEFINED ->{
                                if(activity != null)
                                activity.runOnUiThread {
                                    callBack.onResult(null)
                                }
                                // Leaves withContext so the success callback below is not also
                                // sent.
                                return@withContext
                            }
                        }
                        // Reached only after a GOOGLE_XMP or SAMSUNG maker returns without
                        // throwing.
                        if(activity != null)
                        activity.runOnUiThread {
                            callBack.onResult(photo)
                        }
                    } else {
                        if(activity != null){
                            activity.runOnUiThread {
                                callBack.onResult(null)
                            }
                        }
                    }
                }catch (e: Exception){
                    if(activity != null)
                        activity.runOnUiThread {
                            callBack.onResult(null)
                        }
                }
            }
        }
    }

}
