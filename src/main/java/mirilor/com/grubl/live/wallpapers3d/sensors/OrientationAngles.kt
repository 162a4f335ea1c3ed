/*
 * An immutable pair of tilt angles in degrees, read through angleX and angleY; both default to
 * zero.
 */
package mirilor.com.grubl.live.wallpapers3d.sensors

/** The device tilt in degrees, around the x axis (forward and back) and the y axis (sideways). */
class OrientationAngles(private val x: Float = 0f, private val y: Float = 0f) {
    fun angleX(): Float = x
    fun angleY(): Float = y
}
