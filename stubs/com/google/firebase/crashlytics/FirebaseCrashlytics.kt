// Stand-in for Firebase Crashlytics (Firebase is not served by the registry): it keeps the logs and
// exceptions it is given, in order, and writes them to the device log; nothing is sent anywhere.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    val records: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun log(message: String) {
        records.add(message)
        Log.d("Crashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        records.add(throwable.toString())
        Log.w("Crashlytics", throwable)
    }

    fun setCustomKey(key: String, value: String) = log("$key=$value")

    fun sendUnsentReports() {}

    companion object {
        private val theInstance by lazy { FirebaseCrashlytics() }
        @JvmStatic fun getInstance(): FirebaseCrashlytics = theInstance
    }
}
