package com.telriro.premiumhelper.configuration

data class ConfigurationEntry<T>(
    val key: String,
    val default: T,
) {
    /**
     * Constructing an entry is a side effect: a later entry with the same key overwrites this
     * default.
     */
    init {
        // Registers the default value, lowercased, in the shared defaults map
        Configuration.defaults()[key] = default.toString().lowercase()
    }
}
