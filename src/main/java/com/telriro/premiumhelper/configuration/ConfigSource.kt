/*
 * Reads typed settings by key from one named configuration store. Implementations supply resolve,
 * contains, getAllEntries and getSourceName, and the typed getters route through resolve, passing
 * the source itself.
 */
package com.telriro.premiumhelper.configuration

interface ConfigSource {

    fun <T> resolve(source: ConfigSource, key: String, default: T): T

    fun contains(key: String): Boolean

    fun getAllEntries(): Map<String, String>

    fun getSourceName(): String

    fun getString(key: String, default: String ): String {
        return resolve(this, key, default)
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return resolve(this, key, default)
    }

    fun getLong(key: String, default: Long): Long {
        return resolve(this, key, default)
    }
}
