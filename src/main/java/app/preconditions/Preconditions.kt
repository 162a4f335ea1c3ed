/*
 * Helpers that throw argument, state or index exceptions carrying the given message.
 */
package app.preconditions

object Preconditions {
    fun failArgument(message: String) {
        throw IllegalArgumentException(message)
    }

    fun failState(message: String) {
        throw IllegalStateException(message)
    }

    /**
     * Its return type is Nothing, so it can be used as an expression.
     */
    fun throwIllegalState(message: String): Nothing {
        throw IllegalStateException(message)
    }

    fun failIndex(message: String) {
        throw IndexOutOfBoundsException(message)
    }
}
