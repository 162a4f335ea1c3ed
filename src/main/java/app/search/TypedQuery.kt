/*
 * Holds a search query with its numeric uid, and toString prints both.
 */
package app.search

data class TypedQuery(val uid: Int, val query: String) {
    override fun toString(): String = "Typed(uid=$uid, query=$query)"
}
