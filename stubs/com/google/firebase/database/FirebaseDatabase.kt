// Stand-in for Firebase Realtime Database: one in-process JSON tree per running Application
// (children sorted by key), with the listeners registered on it. Writes change the tree at once;
// the events they cause are posted to the main thread.
package com.google.firebase.database

import com.google.firebase.PerApplication
import com.google.firebase.onMainThread
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private var lastPushTime = 0L
    private var pushCount = 0L

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    internal class Registration(val spec: QuerySpec, val listener: Any) {
        var seen: Any? = null
        var active = true
    }

    internal fun read(spec: QuerySpec): Any? {
        val node = valueAt(root, spec.path)
        if (spec.orderBy == null && spec.equalTo == null && spec.limit == null) return node
        @Suppress("UNCHECKED_CAST")
        val children = (node as? Map<String, Any?>)?.entries ?: return null
        val orderPath = spec.orderBy?.let { splitPath(it) }
        // Keys are ordered as plain strings here. Firebase instead puts keys that parse as 32-bit
        // integers first, in numeric order.
        val orderValue = { e: Map.Entry<String, Any?> -> if (orderPath == null) e.key else valueAt(e.value, orderPath) }
        var entries = children.sortedWith { a, b -> compareOrder(orderValue(a), orderValue(b)) }
        if (spec.equalTo != null) entries = entries.filter { orderValue(it) == spec.equalTo }
        if (spec.limit != null) entries = entries.take(spec.limit)
        return entries.associateTo(LinkedHashMap()) { it.key to it.value }.takeIf { it.isNotEmpty() }
    }

    internal fun write(path: List<String>, value: Any?) {
        root = putAt(root, path, ObjectMapping.toStored(value))
        registrations.toList().forEach { dispatch(it) }
    }

    internal fun listen(spec: QuerySpec, listener: Any) {
        val registration = Registration(spec, listener)
        registrations.add(registration)
        if (listener is ValueEventListener) {
            registration.seen = read(spec)
            val snapshot = DataSnapshot(spec.path.lastOrNull(), registration.seen)
            onMainThread { if (registration.active) listener.onDataChange(snapshot) }
        } else {
            dispatch(registration)
        }
    }

    internal fun unlisten(spec: QuerySpec, listener: Any) {
        registrations.filter { it.spec == spec && it.listener === listener }.forEach {
            it.active = false
            registrations.remove(it)
        }
    }

    /** Posts the events that take a listener from what it last saw to the current result. */
    private fun dispatch(registration: Registration) {
        val now = read(registration.spec)
        val key = registration.spec.path.lastOrNull()
        val listener = registration.listener
        // This stub never calls onCancelled, unlike Firebase, which calls it when security rules
        // refuse a read.
        if (listener is ValueEventListener) {
            if (now == registration.seen) return
            registration.seen = now
            onMainThread { if (registration.active) listener.onDataChange(DataSnapshot(key, now)) }
            return
        }
        listener as ChildEventListener
        @Suppress("UNCHECKED_CAST")
        val before = registration.seen as Map<String, Any?>? ?: emptyMap()
        @Suppress("UNCHECKED_CAST")
        val after = now as Map<String, Any?>? ?: emptyMap()
        registration.seen = after
        val events = mutableListOf<() -> Unit>()
        before.filterKeys { it !in after }.forEach { (k, v) -> events.add { listener.onChildRemoved(DataSnapshot(k, v)) } }
        var previous: String? = null
        // This stub never calls onChildMoved, unlike Firebase, which reports children whose place
        // in the query order changed.
        for ((k, v) in after) {
            val previousKey = previous
            if (k !in before) {
                events.add { listener.onChildAdded(DataSnapshot(k, v), previousKey) }
            } else if (before[k] != v) {
                events.add { listener.onChildChanged(DataSnapshot(k, v), previousKey) }
            }
            previous = k
        }
        events.forEach { event -> onMainThread { if (registration.active) event() } }
    }

    /** A 20-character key: the time in 8 characters and a counter, so keys sort in creation order. */
    internal fun pushKey(): String {
        // The last 12 characters here count every push. Firebase instead makes them random and
        // increments them only within the same millisecond.
        lastPushTime = maxOf(System.currentTimeMillis(), lastPushTime)
        return encode(lastPushTime, 8) + encode(pushCount++, 12)
    }

    private fun encode(number: Long, length: Int): String {
        val chars = CharArray(length)
        var rest = number
        for (i in length - 1 downTo 0) {
            chars[i] = PUSH_CHARS[(rest % 64).toInt()]
            rest /= 64
        }
        return String(chars)
    }

    companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val instances = PerApplication { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instances.get()

        /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
        private fun compareOrder(a: Any?, b: Any?): Int {
            val rankA = rank(a)
            val rankB = rank(b)
            return when {
                rankA != rankB -> rankA.compareTo(rankB)
                a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                a is String && b is String -> a.compareTo(b)
                else -> 0
            }
        }

        private fun rank(value: Any?) = when (value) {
            null -> 0
            false -> 1
            true -> 2
            is Number -> 3
            is String -> 4
            else -> 5
        }
    }
}

internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

internal fun valueAt(node: Any?, path: List<String>): Any? =
        path.fold(node) { current, segment -> (current as? Map<*, *>)?.get(segment) }

/** A copy of [node] with [value] at [path]; maps along the path are copied, never changed. */
private fun putAt(node: Any?, path: List<String>, value: Any?): Any? {
    if (path.isEmpty()) return value
    val map = TreeMap<String, Any?>()
    (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
    val child = putAt(map[path[0]], path.subList(1, path.size), value)
    if (child == null) map.remove(path[0]) else map[path[0]] = child
    return map.takeIf { it.isNotEmpty() }
}
