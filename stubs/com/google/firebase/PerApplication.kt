// Stand-in support shared by the Firebase stand-ins (database, auth, storage); no Firebase class
// of this name exists. Keeps one instance per running Application, so every Robolectric test (a
// new Application in the same JVM) starts from empty state, and posts callbacks to the main thread.
package com.google.firebase

import android.app.Application
import android.os.Handler
import android.os.Looper

internal fun currentApplication(): Application? =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?

internal class PerApplication<T : Any>(private val create: (Application?) -> T) {
    private var application: Application? = null
    private var instance: T? = null

    @Synchronized
    fun get(): T {
        val app = currentApplication()
        val current = instance
        if (current != null && app === application) return current
        application = app
        return create(app).also { instance = it }
    }
}

internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
