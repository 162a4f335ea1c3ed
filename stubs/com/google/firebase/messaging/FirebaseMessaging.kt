// Stand-in for Firebase Cloud Messaging (Firebase is not served by the registry): a registration
// token made once per install and kept in the app's preferences, the set of subscribed topics, and
// the push service's delivery of a data message sent to a token (as the backend stand-in sends one).
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseMessaging private constructor() {
    private val prefs get() = FirebaseApp.context.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)

    /** This install's token; the push service takes the messages sent to it from then on. */
    val token: Task<String>
        get() {
            val t = prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            installs[t] = { action, data -> arrive(t, action, data) }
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
     * A message for [to] arrives while the token is still this install's: its data reaches the app
     * as a broadcast with the message's [action], within the app only, sent from the app's main
     * thread (the sender's thread may be any).
     */
    private fun arrive(to: String, action: String, data: Map<String, String>): Boolean {
        if (to != token.result) return false
        val ctx = FirebaseApp.context
        val intent = Intent(action).setPackage(ctx.packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Handler(Looper.getMainLooper()).post { ctx.sendBroadcast(intent) }
        return true
    }

    companion object {
        private val theInstance by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance(): FirebaseMessaging = theInstance

        /**
         * The push service's table, from each token to its install. It is kept in the JVM's system
         * properties: under Robolectric the app runs in a class loader of its own, and the backend
         * stand-in, started outside it, sees this class loaded anew, so that table is the one both see.
         */
        @Suppress("UNCHECKED_CAST")
        private val installs get() = System.getProperties().computeIfAbsent("firebase.messaging.installs") {
            ConcurrentHashMap<String, (String, Map<String, String>) -> Boolean>()
        } as MutableMap<String, (String, Map<String, String>) -> Boolean>

        /** Sends a data message to the install that holds the token [to]; returns whether it was delivered. */
        @JvmStatic fun deliver(to: String, action: String, data: Map<String, String>): Boolean = installs[to]?.invoke(action, data) ?: false
    }
}
