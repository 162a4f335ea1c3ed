package app.preconditions

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PreconditionsTest {
    @Test
    fun eachCheckThrowsItsKindWithTheMessage() {
        assertEquals("arg", assertThrows(IllegalArgumentException::class.java) { Preconditions.failArgument("arg") }.message)
        assertEquals("state", assertThrows(IllegalStateException::class.java) { Preconditions.failState("state") }.message)
        assertEquals("expr", assertThrows(IllegalStateException::class.java) { Preconditions.throwIllegalState("expr") }.message)
        assertEquals("index", assertThrows(IndexOutOfBoundsException::class.java) { Preconditions.failIndex("index") }.message)
    }
}
