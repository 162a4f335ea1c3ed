/*
 * Keeps one shared empty stack-trace array, and every call returns that same instance.
 */
package app.preconditions

object StackTraces {
    private val EMPTY_TRACE = arrayOf<StackTraceElement>()
    fun getEmptyTrace(): Array<StackTraceElement> {
        return EMPTY_TRACE
    }
}
