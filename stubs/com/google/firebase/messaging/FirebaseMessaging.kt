// Stand-in for Firebase Cloud Messaging (Firebase is not served by the registry): a registration
// token made once per install and kept in the app's preferences, the set of subscribed topics, and
// the delivery of a data message sent to this install's token (as the backend stand-in sends one).
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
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

    /**
     * A data message sent to the token [to] arrives as a push would: when the token is this
     * install's, its data reaches the app as a broadcast with the message's [action], within the app
     * only. Returns whether it was delivered.
     */
    fun deliver(to: String, action: String, data: Map<String, String>): Boolean {
        if (to != token.result) return false
        val ctx = FirebaseApp.context
        val intent = Intent(action).setPackage(ctx.packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        ctx.sendBroadcast(intent)
        return true
    }

    companion object {
        private val theInstance by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance(): FirebaseMessaging = theInstance
    }
}
