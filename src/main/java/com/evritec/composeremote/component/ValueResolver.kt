/*
 * Resolves variable references against a variables map and passes an owner's variables down to
 * nested maps, so child nodes can read the same names.
 */
package com.evritec.composeremote.component

import lookup.MapLookup

object ValueResolver {
    /**
     * Resolves a reference holding "#": "{a#b}" gives the value at path a, else at path b, and so
     * on; when no path holds a value, the last part is taken as literal text ("{accent#FF0000}").
     */
    fun resolveVariable(variables: Map<String, Any?>, ref: String): Any? {
        val parts = ref.split('#')
        // Each non-empty part is tried as a path in turn, and a path holding null counts as
        // missing: for "accent#FF0000" with neither path present, "FF0000" is returned.
        return parts.firstNotNullOfOrNull { it.takeIf(String::isNotEmpty)?.let { path -> MapLookup.findValue(variables, path) } }
            ?: parts.last()
    }

    /**
     * Hands the owner's "variables" on to a nested map (or to each map of a list) that has none of
     * its own, so that its "{name}" references resolve as the owner's do.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <T> resolveValue(value: T, owner: Map<*, *>, isGradient: Boolean): T {
        val variables = owner["variables"] ?: return value
        fun inherit(item: Any?): Any? =
            if (item is Map<*, *> && !item.containsKey("variables")) (item as Map<Any?, Any?>) + ("variables" to variables) else item
        return when (value) {
            is Map<*, *> -> inherit(value)
            is List<*> -> value.map(::inherit)
            else -> value
        } as T
    }
}
