/*
 * Passes caught exceptions to Firebase Crashlytics as non-fatal reports, with no other handling.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Sends a caught exception to the crash reports. */
class ErrorReporter {
    fun log(e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
