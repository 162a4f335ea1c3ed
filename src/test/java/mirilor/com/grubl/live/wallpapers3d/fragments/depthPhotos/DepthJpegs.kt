/*
 * Builds JPEG byte arrays for the depth-photo tests and stores them where the app's content
 * resolver can read them. plain() is the base image. google() splices APP1 segments holding
 * standard and extended XMP in right after the start-of-image marker, and samsung() appends a
 * trailer after the image. Both reuse plain(), so every variant still decodes as the same 8 by 6
 * blue picture. putInGallery then adds a media row per photo and registers its bytes with the
 * resolver's shadow.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** JPEGs as cameras write them (plain, Google depth XMP, Samsung trailer), and a gallery that holds them. */
object DepthJpegs {
    /**
     * Quality 90 only matters for JPEG; PNG is lossless and ignores it.
     */
    private fun compress(bitmap: Bitmap, format: Bitmap.CompressFormat) =
        ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()

    /** An 8 x 6 blue photo. */
    fun plain(): ByteArray = compress(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }, Bitmap.CompressFormat.JPEG)

    /** A 4 x 3 depth map of one grey level, as a PNG. */
    fun depthPng(level: Int): ByteArray = compress(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(level, level, level)) }, Bitmap.CompressFormat.PNG)

    /** The photo with GDepth's properties in its XMP and the depth data in its extended XMP, in two chunks. */
    fun google(depthPng: ByteArray, format: String): ByteArray {
        val guid = "0123456789ABCDEF0123456789ABCDEF"
        val rdf = """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">"""
        val standard = """$rdf<rdf:Description xmlns:GDepth="http://ns.google.com/photos/1.0/depthmap/" xmlns:xmpNote="http://ns.adobe.com/xmp/note/" GDepth:Format="$format" GDepth:Near="1.0" GDepth:Far="9.0" GDepth:Mime="image/png" xmpNote:HasExtendedXMP="$guid"/></rdf:RDF></x:xmpmeta>"""
        val extended = """$rdf<rdf:Description xmlns:GDepth="http://ns.google.com/photos/1.0/depthmap/" GDepth:Data="${Base64.encodeToString(depthPng, Base64.NO_WRAP)}"/></rdf:RDF></x:xmpmeta>""".toByteArray()
        // Splitting 40 bytes before the end puts the second chunk's start inside the base64 depth
        // data, so a reader has to join the chunks by their offsets.
        val half = extended.size - 40 // the second chunk begins inside the depth data
        // Each chunk holds the extension namespace, a NUL and the 32-character GUID, then the full
        // length and this chunk's offset as big-endian ints (ByteBuffer's default order), then its
        // slice of bytes.
        fun chunk(from: Int, to: Int) = "http://ns.adobe.com/xmp/extension/\u0000$guid".toByteArray() +
            ByteBuffer.allocate(8).putInt(extended.size).putInt(from).array() + extended.copyOfRange(from, to)
        val photo = plain()
        val out = ByteArrayOutputStream()
        // Bytes 0 and 1 are the JPEG start-of-image marker, and the APP1 segments have to come
        // straight after them.
        out.write(photo, 0, 2)
        for (segment in listOf("http://ns.adobe.com/xap/1.0/\u0000$standard".toByteArray(), chunk(0, half), chunk(half, extended.size))) {
            // Each segment gets the APP1 marker 0xFF 0xE1 and a two-byte big-endian length that
            // counts itself, hence size + 2. That length must stay below 65536, which caps a
            // segment at 65533 bytes.
            out.write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), ((segment.size + 2) shr 8).toByte(), (segment.size + 2).toByte()))
            out.write(segment)
        }
        // The rest of the photo follows, from byte 2 to its end.
        out.write(photo, 2, photo.size - 2)
        return out.toByteArray()
    }

    /** The photo with a trailer after its image that holds the raw depth map as DualShot_DepthMap_1. */
    fun samsung(depth: ByteArray): ByteArray {
        val name = "DualShot_DepthMap_1".toByteArray()
        fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        // The block holds two shorts and the name's length, little-endian, followed by the name
        // and the raw depth bytes.
        val block = le(8).putShort(0).putShort(0x0B40).putInt(name.size).array() + name + depth
        // The 20 little-endian bytes after SEFH end with the block's size written twice.
        val directory = "SEFH".toByteArray() + le(20).putInt(106).putInt(1).putShort(0).putShort(0x0B40).putInt(block.size).putInt(block.size).array()
        // The order is image, block, directory, then the directory's length as a little-endian int
        // just before the closing SEFT.
        return plain() + block + directory + le(4).putInt(directory.size).array() + "SEFT".toByteArray()
    }

    /** Puts the photos into Robolectric's media store, as rows and their bytes; their content URIs, in order. */
    fun putInGallery(vararg photos: Pair<String, ByteArray>): List<Uri> {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The Uris come back in the same order as the photos passed in.
        return photos.map { (name, bytes) ->
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            // !! fails the test at once if the store refuses the row. The supplier returns a new
            // stream over the same bytes each time the Uri is opened.
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!.also { uri ->
                shadowOf(resolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            }
        }
    }
}
