// Stand-in for Firebase Realtime Database's read side: DataSnapshot, an immutable copy of the
// value at a location (a map of children, a String, Long, Double or Boolean, or null when there
// is nothing), and DatabaseError, which the listeners receive.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = childMap()?.map { DataSnapshot(it.key, it.value) } ?: emptyList()

    val childrenCount: Long
        get() = (childMap()?.size ?: 0).toLong()

    fun exists() = value != null

    fun child(path: String): DataSnapshot {
        val segments = splitPath(path)
        return DataSnapshot(segments.lastOrNull() ?: key, valueAt(value, segments))
    }

    fun <T> getValue(valueType: Class<T>): T? = ObjectMapping.toObject(value, valueType)

    @Suppress("UNCHECKED_CAST")
    private fun childMap() = value as? Map<String, Any?>
}

/**
 * Only a message is kept here; Firebase's DatabaseError also gives a code, details and
 * toException().
 */
class DatabaseError internal constructor(val message: String)
