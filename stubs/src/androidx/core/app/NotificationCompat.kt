package androidx.core.app

import android.app.Notification
import android.content.Context

/**
 * Stand-in for AndroidX core's `androidx.core.app.NotificationCompat` (not available to this
 * build), reduced to the members the app calls. Hands on to the framework `Notification.Builder`
 * and `Notification.BigTextStyle` (API 26+, the app's minimum).
 */
object NotificationCompat {
    /** Same value as `Notification.PRIORITY_DEFAULT`. */
    const val PRIORITY_DEFAULT = 0

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle): Builder = apply { builder.setStyle(style.style) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }

        /** Used below API 26 only; from 26 the channel's importance decides. */
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int): Builder = apply { builder.setPriority(priority) }

        fun build(): Notification = builder.build()
    }

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence?): BigTextStyle = apply { style.bigText(text) }
    }
}
