// Stand-in for Firebase Realtime Database's mapping annotations: Exclude leaves a getter, setter
// or field out of the object mapping; IgnoreExtraProperties reads records with unknown fields
// without a warning.
package com.google.firebase.database

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
