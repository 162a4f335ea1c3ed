package app.packing

object IntPacking {

    // Packs first into the high 32 bits and second into the low 32 bits.
    fun pack(first: Int, second: Int): Long {
        val long = first.toLong()
        val one = long shl (Int.SIZE_BITS)
        // Masking stops a negative second from sign-extending over the high half, so pack(1, -1)
        // gives 0x00000001FFFFFFFF.
        val oneoot = asLong((second.toLong() and 0xFFFFFFFFL) or one)

        return oneoot
    }
    fun asLong(packedValue: Long): Long = packedValue
    /**
     * The arithmetic shift then toInt gives back first exactly, including its sign.
     */
    fun high(l: Long): Int = ((l shr Int.SIZE_BITS)).toInt()
    fun low(l: Long): Int = (l and 0xFFFFFFFFL).toInt()

}
