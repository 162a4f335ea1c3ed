package app

import app.packing.IntPacking
import org.junit.Assert.assertEquals
import org.junit.Test

class IntPackingTest {
    @Test
    fun packedPairComesBackWithItsSigns() {
        val packed = IntPacking.pack(-7, -1)
        assertEquals(-7, IntPacking.high(packed))
        assertEquals(-1, IntPacking.low(packed))
        assertEquals(0x00000001FFFFFFFFL, IntPacking.pack(1, -1))
    }
}
