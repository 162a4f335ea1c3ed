// Stands in for pixymeta's JPGMeta (pixy.meta.jpeg), which no registry serves: the one call the app
// makes, the depth map of a Google depth photo, read from the XMP in the JPEG's APP1 segments.
package pixy.meta.jpeg

import android.app.Activity
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

object JPGMeta {
    private const val XMP = "http://ns.adobe.com/xap/1.0/\u0000"
    private const val EXTENDED_XMP = "http://ns.adobe.com/xmp/extension/\u0000"
    private val depthData = Regex("GDepth:Data(?:\\s*=\\s*[\"']|>)([A-Za-z0-9+/=\\s]*)")
    private val extendedGuid = Regex("xmpNote:HasExtendedXMP(?:\\s*=\\s*[\"']|>)([0-9A-Fa-f]{32})")

    /**
     * The base64 depth image of GDepth:Data (an attribute or an element), from the standard XMP
     * packet or else from the extended XMP that it names (xmpNote:HasExtendedXMP), whose chunks
     * are put together by their offsets. Null when the JPEG holds none. The stream is read up to
     * the image data and closed.
     */
    fun extractDepthMap(activity: Activity?, input: InputStream): String? {
        var standard: String? = null
        val extended = HashMap<String, ByteArray>()
        DataInputStream(input.buffered()).use { jpeg ->
            if (jpeg.readUnsignedShort() != 0xFFD8) return null
            try {
                while (true) {
                    if (jpeg.readUnsignedByte() != 0xFF) return null
                    var marker = jpeg.readUnsignedByte()
                    while (marker == 0xFF) marker = jpeg.readUnsignedByte()
                    if (marker == 0xDA || marker == 0xD9) break // the image data: no metadata follows
                    if (marker == 0x01 || marker in 0xD0..0xD7) continue // markers without a length
                    val payload = ByteArray(jpeg.readUnsignedShort() - 2)
                    jpeg.readFully(payload)
                    if (marker != 0xE1) continue
                    val text = String(payload, Charsets.ISO_8859_1)
                    if (text.startsWith(XMP)) {
                        standard = String(payload, XMP.length, payload.size - XMP.length, Charsets.UTF_8)
                    } else if (text.startsWith(EXTENDED_XMP)) {
                        // GUID (32 characters), full length and this chunk's offset (32-bit big-endian), the chunk
                        var at = EXTENDED_XMP.length
                        val guid = text.substring(at, at + 32)
                        at += 32
                        val full = readInt(payload, at)
                        val offset = readInt(payload, at + 4)
                        at += 8
                        val whole = extended.getOrPut(guid) { ByteArray(full) }
                        System.arraycopy(payload, at, whole, offset, payload.size - at)
                    }
                }
            } catch (_: EOFException) {
            }
        }
        val xmp = standard ?: return null
        depthOf(xmp)?.let { return it }
        val guid = extendedGuid.find(xmp)?.groupValues?.get(1) ?: return null
        return extended[guid]?.let { depthOf(String(it, Charsets.UTF_8)) }
    }

    private fun depthOf(xmp: String): String? =
        depthData.find(xmp)?.groupValues?.get(1)?.filterNot { it.isWhitespace() }?.ifEmpty { null }

    private fun readInt(bytes: ByteArray, at: Int): Int =
        (0 until 4).fold(0) { value, i -> (value shl 8) or (bytes[at + i].toInt() and 0xFF) }
}
