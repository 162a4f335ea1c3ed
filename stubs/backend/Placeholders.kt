// Part of the stand-in for the app's backend (stubs/backend/Backend.kt): the placeholder media it
// serves, made on request: a solid-colour WebP image and a short WAV tone.
package backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object Placeholders {

    /**
     * A lossless WebP (VP8L) of one solid colour. Each of its five prefix codes holds a single
     * symbol, and a one-symbol code takes no bits, so the pixels need no data at all.
     */
    fun solidWebp(width: Int, height: Int, rgb: Int): ByteArray {
        val bits = Bits()
        bits.put(0x2f, 8) // VP8L signature
        bits.put(width - 1, 14)
        bits.put(height - 1, 14)
        bits.put(0, 1) // no alpha
        bits.put(0, 3) // version 0
        bits.put(0, 1) // no transform
        bits.put(0, 1) // no colour cache
        bits.put(0, 1) // no meta prefix codes
        // green, red, blue, alpha: a simple code with one 8-bit symbol
        for (value in intArrayOf(rgb shr 8 and 255, rgb shr 16 and 255, rgb and 255, 255)) {
            bits.put(1, 1); bits.put(0, 1); bits.put(1, 1); bits.put(value, 8)
        }
        // distance: a simple code with the one 1-bit symbol 0
        bits.put(1, 1); bits.put(0, 1); bits.put(0, 1); bits.put(0, 1)
        val data = bits.bytes()
        val pad = data.size % 2
        val out = ByteBuffer.allocate(20 + data.size + pad).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(12 + data.size + pad).put("WEBP".toByteArray())
        out.put("VP8L".toByteArray()).putInt(data.size).put(data)
        return out.array()
    }

    /** A mono 8-bit PCM WAV of a sine tone at [hz], [seconds] long. */
    fun toneWav(hz: Double, seconds: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate)
            .putShort(1).putShort(8)
        out.put("data".toByteArray()).putInt(samples)
        for (i in 0 until samples) out.put((128 + 60 * sin(2 * PI * hz * i / rate)).toInt().toByte())
        return out.array()
    }

    /** Writes values least significant bit first, as VP8L reads them. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var acc = 0L
        private var count = 0

        fun put(value: Int, n: Int) {
            acc = acc or ((value.toLong() and ((1L shl n) - 1)) shl count)
            count += n
            while (count >= 8) {
                out.write((acc and 255).toInt())
                acc = acc ushr 8
                count -= 8
            }
        }

        fun bytes(): ByteArray {
            if (count > 0) out.write((acc and 255).toInt())
            return out.toByteArray()
        }
    }
}
