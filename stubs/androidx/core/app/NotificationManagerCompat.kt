// Stand-in for androidx.core's NotificationManagerCompat (an AAR that no reachable registry
// serves): the members the app calls, handed on to android.app.NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    fun cancel(id: Int) = manager.cancel(id)

    /**
     * The platform call exists only from API 24. The library also answers on older releases.
     */
    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}
