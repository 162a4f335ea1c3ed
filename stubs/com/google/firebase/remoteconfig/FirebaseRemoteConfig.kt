// Stand-in for Firebase Remote Config (Firebase is not served by the registry). Its values are the
// app's defaults (setDefaultsAsync with the app's XML defaults map) overlaid, once fetched and
// activated, by the values that the run sets with setRemoteValues: the console's part, which a
// test or the start command plays.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Reads a defaults map: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    fun setDefaultsAsync(xmlResId: Int): Task<Void?> {
        val parser = FirebaseApp.context.resources.getXml(xmlResId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text.trim() }
                }
            }
        }
        return Tasks.forResult(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        fetched = HashMap(remoteValues)
        return Tasks.forResult(null)
    }

    /** True when the activated values changed. */
    fun activate(): Task<Boolean> {
        val changed = active != fetched
        active = fetched
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""
    fun getBoolean(key: String): Boolean = getString(key).lowercase() in setOf("true", "1", "yes", "on")
    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    companion object {
        private val theInstance by lazy { FirebaseRemoteConfig() }
        @Volatile private var remoteValues: Map<String, String> = emptyMap()

        @JvmStatic fun getInstance(): FirebaseRemoteConfig = theInstance

        /** The console's values that the next fetch() returns; set by a test or the start command. */
        @JvmStatic fun setRemoteValues(values: Map<String, String>) {
            remoteValues = HashMap(values)
        }
    }
}
