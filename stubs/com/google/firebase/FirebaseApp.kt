// Stand-in for Firebase's app registry (Firebase is not served by the registry): it only gives the
// other Firebase stand-ins the application context, as the real SDK's init provider does.
package com.google.firebase

import android.content.Context

/**
 * Has no getInstance or initializeApp and only exposes the application context.
 */
object FirebaseApp {
    val context: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
