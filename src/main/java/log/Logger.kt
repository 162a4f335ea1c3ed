/*
 * Writes debug-level messages through Timber's planted trees.
 */
package log

import timber.log.Timber

object Logger {
    fun log(message: String) {
        Timber.d(message)
    }
}
