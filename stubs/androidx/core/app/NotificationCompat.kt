// Stand-in for androidx.core's NotificationCompat (an AAR that no reachable registry serves):
// the Builder members and constants the app calls, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_DEFAULT = 0
    const val CATEGORY_RECOMMENDATION = Notification.CATEGORY_RECOMMENDATION
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder with a channel exists only from API 26, while the library's compat
         * builder also works on older releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        /** Channels carry the importance from Android 8 on; the priority is kept for older releases only. */
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun build(): Notification = builder.build()
    }
}
