/*
 * A plain search that tries each start index and compares bytes one by one.
 */
package util

/** The index of the first occurrence of [sub] in this array, or -1 when it does not occur. */
fun ByteArray.indexOf(sub: ByteArray): Int {
    // An empty sub matches at 0. A sub longer than the array makes the range empty, so the result
    // is -1.
    outer@ for (i in 0..size - sub.size) {
        for (j in sub.indices) if (this[i + j] != sub[j]) continue@outer
        return i
    }
    return -1
}
