// Stand-in for Firebase Realtime Database's Query and DatabaseReference. A query is a value
// (location, orderByChild, equalTo, limitToFirst), so an equal query built anew removes a
// listener added through another. Writes return Tasks that are already complete.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.onMainThread

internal data class QuerySpec(
    val path: List<String>,
    val orderBy: String? = null,
    val equalTo: String? = null,
    val limit: Int? = null
)

open class Query internal constructor(internal val database: FirebaseDatabase, internal val spec: QuerySpec) {
    fun orderByChild(path: String) = Query(database, spec.copy(orderBy = path))

    fun equalTo(value: String) = Query(database, spec.copy(equalTo = value))

    fun limitToFirst(limit: Int) = Query(database, spec.copy(limit = limit))

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(spec.path.lastOrNull(), database.read(spec))
        onMainThread { listener.onDataChange(snapshot) }
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(spec, listener)
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.listen(spec, listener)
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) = database.unlisten(spec, listener)

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(spec, listener)
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
        Query(database, QuerySpec(path)) {
    val key: String?
        get() = spec.path.lastOrNull()

    fun child(path: String) = DatabaseReference(database, spec.path + splitPath(path))

    fun push() = child(database.pushKey())

    fun setValue(value: Any?): Task<Void> {
        database.write(spec.path, value)
        return Tasks.forResult(null)
    }

    fun removeValue() = setValue(null)

    /** Writes each value under its child key in one change, leaving the other children. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        database.write(spec.path, (database.read(spec) as? Map<*, *> ?: emptyMap<String, Any?>()) + update)
        return Tasks.forResult(null)
    }

    /**
     * Firebase may call doTransaction several times, first with a cached or null value and again
     * after a conflict; here it runs once on the stored value, and onComplete's error is always
     * null.
     */
    fun runTransaction(handler: Transaction.Handler) {
        onMainThread {
            val data = MutableData(database.read(spec))
            val result = handler.doTransaction(data)
            result.data?.let { database.write(spec.path, it.value) }
            val snapshot = DataSnapshot(key, database.read(spec))
            onMainThread { handler.onComplete(null, result.data != null, snapshot) }
        }
    }
}
