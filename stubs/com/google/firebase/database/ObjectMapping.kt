// Stand-in for Firebase Realtime Database's object mapping: objects become maps through their
// getters and are read back through their setters (Jackson does the bean work), so a Kotlin
// `var isAdmin` maps to the field "admin". Exclude on a getter leaves the property out; enums are
// stored by name, Int/Short/Byte as Long, other numbers as Double; nulls and empty maps vanish.
package com.google.firebase.database

import android.util.Log
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler
import com.fasterxml.jackson.databind.introspect.AnnotatedMember
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import java.util.TreeMap

internal object ObjectMapping {
    private val mapper = ObjectMapper()
            .setAnnotationIntrospector(object : JacksonAnnotationIntrospector() {
                override fun hasIgnoreMarker(m: AnnotatedMember) =
                        m.hasAnnotation(Exclude::class.java) || super.hasIgnoreMarker(m)
            })
            .addHandler(object : DeserializationProblemHandler() {
                override fun handleUnknownProperty(ctxt: DeserializationContext, p: JsonParser, deserializer: JsonDeserializer<*>,
                                                   beanOrClass: Any?, propertyName: String): Boolean {
                    val type = beanOrClass as? Class<*> ?: beanOrClass?.javaClass
                    if (type?.isAnnotationPresent(IgnoreExtraProperties::class.java) != true) {
                        Log.w("ObjectMapping", "${type?.name} has no property $propertyName; the stored value is skipped")
                    }
                    p.skipChildren()
                    return true
                }
            })

    /** The stored form of [value]: a sorted map, String, Long, Double, Boolean, or null. */
    fun toStored(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble()
        is Enum<*> -> value.name
        is Map<*, *> -> TreeMap<String, Any?>().apply {
            value.forEach { (k, v) -> toStored(v)?.let { put(k.toString(), it) } }
        }.takeIf { it.isNotEmpty() }
        is List<*> -> toStored(value.withIndex().associate { it.index.toString() to it.value })
        else -> toStored(mapper.convertValue(value, Any::class.java))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> toObject(value: Any?, type: Class<T>): T? = when {
        value == null -> null
        type.isInstance(value) -> value as T
        else -> mapper.convertValue(value, type)
    }
}
