/*
 * Logs each refreshed Firebase Cloud Messaging token to logcat at debug level.
 */
package mobile.codechefamit.pubgcontest.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String?) {
        Log.d("<<<<Device Id:>>>>", "Refreshed token: $token")
    }
}
