// Stand-in for Firebase Cloud Messaging (Firebase is not served by the registry): a registration
// token made once per install and kept in the app's preferences, and the set of subscribed topics.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val prefs get() = FirebaseApp.context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)

    val token: Task<String>
        get() {
            var t = prefs.getString("token", null)
            if (t == null) {
                t = UUID.randomUUID().toString()
                prefs.edit().putString("token", t).apply()
            }
            return Tasks.forResult(t)
        }

    val topics: Set<String> get() = prefs.getStringSet("topics", emptySet())!!

    fun subscribeToTopic(topic: String): Task<Void?> {
        prefs.edit().putStringSet("topics", topics + topic).apply()
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void?> {
        prefs.edit().putStringSet("topics", topics - topic).apply()
        return Tasks.forResult(null)
    }

    companion object {
        private val theInstance by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance(): FirebaseMessaging = theInstance
    }
}
