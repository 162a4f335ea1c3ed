/*
 * Pairs a name with a byte pattern and tests whether given bytes match it exactly.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

/** A named byte pattern that the JPEG scan looks for. */
class Tag(val name: String, val mTag: ByteArray) {
    fun equalsToBytes(other: ByteArray) = mTag.contentEquals(other)
}
