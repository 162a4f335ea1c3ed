// Stand-in for Firebase Crashlytics (Firebase is not served by the registry): it writes the logs and
// exceptions it is given to the device log; nothing is sent anywhere.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Lacks the real setCustomKey, setUserId and collection switch.
 */
class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.d("Crashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        Log.w("Crashlytics", throwable)
    }

    fun sendUnsentReports() {}

    companion object {
        private val theInstance by lazy { FirebaseCrashlytics() }
        @JvmStatic fun getInstance(): FirebaseCrashlytics = theInstance
    }
}
