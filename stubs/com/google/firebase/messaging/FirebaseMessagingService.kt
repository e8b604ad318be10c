// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
// onNewToken subclasses override; nothing here delivers tokens or messages.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String?) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
