/*
 * Contract for storing, listing and clearing past typed search queries.
 */
package app.search

interface QueryHistory {
    fun loadRecent(current: String, limit: Int): List<TypedQuery>
    fun insert(query: TypedQuery)
    fun clear()
}
