/*
 * Turns each accelerometer sample into two tilt angles and stores them in volatile fields, so
 * another thread can read the latest values. getAngles subtracts a stored reference from the
 * current tilt.
 */
package mirilor.com.grubl.live.wallpapers3d.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * The device tilt from the accelerometer, relative to the position taken as neutral: the first
 * reading after reset(), or any reading asked for with a new reference. Readings arrive between
 * start() and stop().
 */
class OrientationProvider(context: Context) : SensorEventListener {
    /**
     * Null when the system has no sensor service; start and stop then do nothing.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    @Volatile private var tiltX = 0f
    @Volatile private var tiltY = 0f
    private var reference: OrientationAngles? = null

    fun start() {
        // A device without an accelerometer registers nothing, so the tilt stays at 0, 0.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
    }

    fun reset() {
        reference = null
    }

    /** With newReference (or none yet) the current tilt becomes neutral, and this returns 0, 0. */
    fun getAngles(newReference: Boolean): OrientationAngles {
        val ref = reference.takeUnless { newReference } ?: OrientationAngles(tiltX, tiltY).also { reference = it }
        // Example: with a reference of 10, 5 and a current tilt of 15, 5, this returns 5, 0.
        return OrientationAngles(tiltX - ref.angleX(), tiltY - ref.angleY())
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // The gravity vector's angle in the y-z plane: lying flat (0, 0, 9.8) gives 0, and
        // standing upright (0, 9.8, 0) gives 90.
        tiltX = Math.toDegrees(atan2(y.toDouble(), z.toDouble())).toFloat()
        // x against the length of the y-z part: a phone on its side reading (9.8, 0, 0) gives 90.
        tiltY = Math.toDegrees(atan2(x.toDouble(), sqrt((y * y + z * z).toDouble()))).toFloat()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
