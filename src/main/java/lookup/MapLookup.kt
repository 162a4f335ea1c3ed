/*
 * Resolves dotted paths in nested maps; a key containing a dot cannot be reached.
 */
package lookup

object MapLookup {
    /**
     * Follows a dot path through nested maps: "user.name" reads variables["user"]["name"].
     * A step that is missing or not a map gives null.
     */
    fun findValue(variables: Map<String, Any?>, path: String): Any? =
        path.split('.').fold(variables as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
}
